/*
 * Robolectric tests of the code creators for text, URL, recorded audio and spoken image. Most
 * tests call signUp() first, drive a creator by typing, clicking buttons and the save menu item,
 * then read the QrCode handed back as JSON in the result intent and fetch it from the server by
 * key to compare its medias. Uploaded files are downloaded from their URLs and compared byte for
 * byte, or by image size and content type. Other tests check that empty input sends nothing, that
 * refusals and missing parts show alerts, and that MediaRecorder instances are released, including
 * with a shadow microphone that cannot record.
 */
package se.mimerel.cloudqr

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import se.mimerel.cloudqr.TestSupport.waitFor
import se.mimerel.cloudqr.creators.AudioSourceActivity
import se.mimerel.cloudqr.creators.QRActivity
import se.mimerel.cloudqr.creators.SpokenImageSourceActivity
import se.mimerel.cloudqr.creators.TextSourceActivity
import se.mimerel.cloudqr.creators.UrlSourceActivity
import se.mimerel.cloudqr.models.CloudQRUser
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.fromJSON
import se.mimerel.cloudqr.services.QrCodeService
import se.mimerel.cloudqr.services.UserService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/** A two-coloured picture: red left half, blue right half. */
fun picture(): Bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
    // 200 by 100 pixels, columns 0 to 99 red and 100 to 199 blue, so turning and scaling can be
    // checked by colour.
    for (x in 0 until 200) for (y in 0 until 100) setPixel(x, y, if (x < 100) Color.RED else Color.BLUE)
}

fun writePicture(file: File, format: Bitmap.CompressFormat): File {
    // Quality 100 keeps JPEG loss small; the file is returned so callers can use it in one
    // expression.
    FileOutputStream(file).use { picture().compress(format, 100, it) }
    return file
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreatorsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun returnedCode(activity: Activity): QrCode {
        // Waits for the creator to finish before reading its result.
        waitFor("the created code") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val code = QrCode.fromJSON(shadowOf(activity).resultIntent.getStringExtra(QRActivity.ARG_QRCODE)!!)
        // The server holds the same code.
        val stored = await<QrCode>("stored code") { QrCodeService().get(code.key, it) }.value!!
        // Compared as lists, so the medias must also be in the same order.
        assertEquals(code.medias!!.toList(), stored.medias!!.toList())
        return code
    }

    private fun typeAndSave(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.textView).setText(text)
        shadowOf(activity).clickMenuItem(R.id.saveButton)
    }

    /** The message of the alert that the action brings up. */
    private fun alertAfter(action: () -> Unit): String {
        // Counts the dialogs shown before the action, so an alert already on screen does not end
        // the wait.
        val shown = ShadowDialog.getShownDialogs().size
        action()
        waitFor("an alert") { ShadowDialog.getShownDialogs().size > shown }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    /** Types the input, saves, and checks the one media of the code handed back. */
    private fun savesCode(intent: Intent, input: String, name: Int, type: QrMediaTypes) {
        signUp()
        val activity = start<Activity>(intent)
        typeAndSave(activity, input)
        val code = returnedCode(activity)
        assertEquals(app.getString(name), code.name)
        // Exactly one media, whose data is the typed input unchanged.
        assertEquals(listOf(type to input), code.medias!!.map { it.mediaType to it.data })
    }

    @Test
    fun textSaveCreatesTextCode() =
            savesCode(TextSourceActivity.newInstance(app), "Hello code", R.string.source_text, QrMediaTypes.text)

    @Test
    fun urlSaveCreatesUrlCode() =
            savesCode(UrlSourceActivity.newInstance(app), "https://example.org/page", R.string.source_url, QrMediaTypes.url)

    @Test
    fun emptyInputSendsNothingAndServerRefusalShowsMessage() {
        // The same checks run on the text and on the URL creator.
        for (intent in listOf(TextSourceActivity.newInstance(app), UrlSourceActivity.newInstance(app))) {
            signUp()
            val activity = start<Activity>(intent)
            typeAndSave(activity, "")
            // The sleep and then the idle wait give a save sent by mistake time to reach the
            // server before the list is read.
            Thread.sleep(300)
            waitFor("idle") { true }
            assertFalse(activity.isFinishing)
            // An empty list means the empty save stored nothing.
            assertEquals(0, await<Array<QrCode>>("list") { QrCodeService().list(it) }.value!!.size)

            await<CloudQRUser>("logout") { UserService().logout(it) }
            // After logout, a save is refused with an alert and the screen stays open.
            assertEquals("Not signed in", alertAfter { typeAndSave(activity, "nobody signed in") })
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun audioRecordPlayRecordAgainAndSaveUploadsRecording() {
        signUp()
        val activity = start<AudioSourceActivity>(AudioSourceActivity.newInstance(app))
        val record = activity.findViewById<View>(R.id.recordButton)
        val pause = activity.findViewById<View>(R.id.pauseButton)
        val play = activity.findViewById<View>(R.id.playButton)
        val again = activity.findViewById<View>(R.id.recordAgainButton)
        // Without the permission the buttons stay off and it is asked for; granting turns them on.
        assertFalse(record.isEnabled)
        val request = shadowOf(activity).lastRequestedPermission
        // RECORD_AUDIO is the only permission asked for.
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The grant is passed to the activity by hand, with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(record.isEnabled && pause.isEnabled && play.isEnabled)

        // Visibility of record, pause, play and record-again, in that order.
        fun visible() = listOf(record, pause, play, again).map { it.visibility == View.VISIBLE }
        // Nothing to play before the first recording.
        assertEquals(listOf(true, false, false, false), visible())
        record.performClick()
        assertEquals(listOf(false, true, false, false), visible())
        // The recorder shadow writes nothing: the test puts the "recording" where the activity chose.
        val audio = ByteArray(4096) { (it % 251).toByte() }
        File(activity.filename!!).writeBytes(audio)
        // Tells the player shadow the file lasts 1000 ms with no preparation delay, so play can
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.filename), ShadowMediaPlayer.MediaInfo(1000, 0))
        pause.performClick()
        // Stopping the recording shows play and record-again; play then swaps to pause and back,
        // and record-again returns to the first state.
        assertEquals(listOf(false, false, true, true), visible())
        play.performClick()
        assertEquals(listOf(false, true, false, true), visible())
        pause.performClick()
        assertEquals(listOf(false, false, true, true), visible())
        again.performClick()
        assertEquals(listOf(true, false, false, false), visible())
        record.performClick()
        // The new take's file is filled again before saving.
        File(activity.filename!!).writeBytes(audio)

        shadowOf(activity).clickMenuItem(R.id.saveButton)
        val code = returnedCode(activity)
        assertEquals(app.getString(R.string.source_recordaudio), code.name)
        val media = code.medias!!.single()
        assertEquals(QrMediaTypes.audio, media.mediaType)
        // The audio media holds an absolute file URL on the server, and the bytes found there must
        // equal the recording.
        assertTrue(media.data!!.startsWith(app.getString(R.string.base_url) + "/api/file/"))
        assertArrayEquals(audio, URL(media.data).readBytes())
    }

    @Test
    fun spokenImageNeedsBothThenUploadsAudioAndImage() {
        signUp()
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE)
        TestSupport.forgetFileProviderRoots()
        val activity = start<SpokenImageSourceActivity>(SpokenImageSourceActivity.newInstance(app))
        val need = app.getString(R.string.spoken_image_need_both_image_and_audio)
        // Saving with neither image nor audio asks for both.
        assertEquals(need, alertAfter { shadowOf(activity).clickMenuItem(R.id.saveButton) })

        // The camera hands back a picture in the file it was asked to fill.
        activity.findViewById<View>(R.id.cameraButton).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera intent names the output URI; the test writes the picture there as a camera
        // would.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val shown = (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        // Shown at 1000 by 500, the same 2:1 shape as the 200 by 100 picture.
        assertEquals(listOf(1000, 500), listOf(shown.width, shown.height))

        // An image alone is still not enough to save.
        assertEquals(need, alertAfter { shadowOf(activity).clickMenuItem(R.id.saveButton) })

        activity.findViewById<View>(R.id.recordButton).performClick()
        val audio = ByteArray(3000) { (it % 7).toByte() }
        // Written where the activity records, since the recorder shadow writes nothing.
        File(activity.externalCacheDir, "clourqr-audio.m4a").writeBytes(audio)
        shadowOf(activity).clickMenuItem(R.id.saveButton)
        val code = returnedCode(activity)
        assertEquals(app.getString(R.string.source_spokenimage), code.name)
        // The audio media comes first and the image second.
        val (sound, image) = code.medias!!.toList()
        assertEquals(QrMediaTypes.audio, sound.mediaType)
        assertArrayEquals(audio, URL(sound.data).readBytes())
        assertEquals(QrMediaTypes.image, image.mediaType)
        val sent = URL(image.data).openConnection()
        assertEquals("image/jpeg", sent.contentType)
        val bytes = sent.getInputStream().readBytes()
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The uploaded image is a JPEG at the same 1000 by 500.
        assertEquals(listOf(1000, 500), listOf(picture.width, picture.height))
    }

    @Test
    fun recordersAreReleasedWhenRecordingAgainOrLeaving() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Reads the activity's private mediaRecorder field by reflection.
        fun recorder(activity: Activity) = ReflectionHelpers.getField<MediaRecorder>(activity, "mediaRecorder")
        val spoken = Robolectric.buildActivity(SpokenImageSourceActivity::class.java).setup()
        val record = spoken.get().findViewById<View>(R.id.recordButton)
        record.performClick()
        val first = recorder(spoken.get())
        // Record stays shown while recording here; a new take frees the one before.
        record.performClick()
        // Clicking record a second time released the first recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).state)
        for (controller in listOf(spoken, Robolectric.buildActivity(AudioSourceActivity::class.java).setup())) {
            controller.get().findViewById<View>(R.id.recordButton).performClick()
            val recording = recorder(controller.get())
            // Leaving the activity through pause, stop and destroy releases the recorder in use.
            controller.pause().stop().destroy()
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording).state)
        }
    }

    /** A microphone that can't be had: prepare fails, and start and stop then throw as on a device. */
    @Implements(MediaRecorder::class)
    class BrokenMicrophone : ShadowMediaRecorder() {
        /**
         * prepare fails as a busy microphone would, so the activity never gets a working recorder.
         */
        @Implementation override fun prepare(): Unit = throw IOException("microphone in use")
        @Implementation override fun start(): Unit = throw IllegalStateException("not prepared")
        @Implementation override fun stop(): Unit = throw IllegalStateException("not started")
    }

    @Test
    @Config(shadows = [BrokenMicrophone::class])
    fun aRecordingThatCannotStartLeavesNothingToStopOrPlay() {
        TestSupport.startServer()
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val audio = start<AudioSourceActivity>(AudioSourceActivity.newInstance(app))
        // A recording that cannot start shows the failed-to-record alert.
        assertEquals(app.getString(R.string.audio_source_failed_to_record),
                alertAfter { audio.findViewById<View>(R.id.recordButton).performClick() })
        // Saving afterwards brings up an alert too; its text is not checked.
        alertAfter { shadowOf(audio).clickMenuItem(R.id.saveButton) }

        val spoken = start<SpokenImageSourceActivity>(SpokenImageSourceActivity.newInstance(app))
        spoken.findViewById<View>(R.id.recordButton).performClick()
        spoken.findViewById<View>(R.id.playButton).performClick()
        // A failed recording counts as no audio, so the spoken image still asks for both.
        assertEquals(app.getString(R.string.spoken_image_need_both_image_and_audio),
                alertAfter { shadowOf(spoken).clickMenuItem(R.id.saveButton) })
    }
}
