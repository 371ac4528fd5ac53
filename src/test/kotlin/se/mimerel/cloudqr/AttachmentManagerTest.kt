/*
 * A Robolectric test of AttachmentManager with native graphics. It opens the source picker from an
 * activity and from a fragment, feeds a gallery result back, and checks the picked image and its
 * upload. A subclass records what onImagePicked, onAttachmentUploaded and onFailure receive, and
 * the test waits on those fields. The picked JPEG carries an EXIF rotation, so the image must come
 * out upright, scaled to the manager's size and stored on the server as JPEG; then the server is
 * made unreachable and onFailure must be called.
 */
package se.mimerel.cloudqr

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.util.Size
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import se.mimerel.cloudqr.TestSupport.waitFor
import se.mimerel.cloudqr.creators.TextSourceActivity
import se.mimerel.cloudqr.models.QrFile
import se.mimerel.cloudqr.services.CarehoodError
import java.io.File
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the source picker on the anchor, taps the item at the position, and returns what it started. */
    private fun pick(activity: Activity, manager: AttachmentManager, position: Int): IntentForResult {
        // Anchored on the activity's text view; waitFor lets the popup window show before it is
        // read.
        manager.openSourcePicker(activity.findViewById(R.id.textView))
        waitFor("popup") { true }
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // Position 0 starts the camera and position 1 the gallery, as the asserts below show.
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        return shadowOf(activity).nextStartedActivityForResult
    }

    @Test
    fun pickerOpensSourcesAndPickedImageIsRotatedScaledAndUploaded() {
        TestSupport.startServer()
        // Granted up front so picking does not stop at a permission request.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        TestSupport.forgetFileProviderRoots()
        val activity = start<TextSourceActivity>(TextSourceActivity.newInstance(app))
        var picked: Bitmap? = null
        var uploaded: QrFile? = null
        var failure: CarehoodError? = null
        val manager = object : AttachmentManager(activity) {
            override fun onImagePicked(file: File) { picked = BitmapFactory.decodeFile(file.path) }
            override fun onAttachmentUploaded(attachment: QrFile) { uploaded = attachment }
            override fun onFailure(error: CarehoodError) { failure = error }
        }
        manager.size = Size(50, 50)

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(activity, manager, 0).intent.action)
        val gallery = pick(activity, manager, 1)
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // A manager made for a fragment opens the picker too, and the fragment starts the pick.
        val fragment = Fragment()
        // commitNow attaches the fragment at once, so it can start the pick straight away.
        activity.supportFragmentManager.beginTransaction().add(fragment, "picker").commitNow()
        assertEquals(Intent.ACTION_PICK, pick(activity, AttachmentManager(fragment), 1).intent.action)

        // A landscape photo (red left, blue right) whose EXIF says to turn it 90 degrees clockwise.
        val photo = writePicture(File(app.cacheDir, "photo.jpg"), Bitmap.CompressFormat.JPEG)
        ExifInterface(photo.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // The gallery hands the photo over as a media store entry.
        val entry = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(entry) { photo.inputStream() }
        val chosen = Intent().setData(entry)
        // Fed back with the gallery pick's own request code and a result of OK.
        manager.handleActivityResult(gallery.requestCode, Activity.RESULT_OK, chosen)
        waitFor("upload") { uploaded != null || failure != null }
        assertNull(failure)
        // Turned upright (red on top) and scaled so its longest side is the size's width.
        val upright = picked!!
        // Worked through: picture() is 200 by 100, turned it is 100 by 200, and scaling the 200
        // side to 50 is a quarter, giving 25 by 50.
        assertEquals(listOf(25, 50), listOf(upright.width, upright.height))
        fun redness(x: Int, y: Int) = upright.getPixel(x, y).let { Color.red(it) - Color.blue(it) }
        // Near the top it is red and lower down blue; the wide margins allow for JPEG colour
        // drift.
        assertTrue(redness(12, 5) > 150 && redness(12, 45) < -150)
        // absoluteUrl is relative to base_url; the stored file is downloaded to check its type and
        // size.
        val sent = URL(app.getString(R.string.base_url) + uploaded!!.absoluteUrl).openConnection()
        assertEquals("image/jpeg", sent.contentType)
        assertEquals("image/jpeg", uploaded!!.contentType)
        val bytes = sent.getInputStream().readBytes()
        val stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(25, 50), listOf(stored.width, stored.height))

        // With the server out of reach the upload fails and onFailure hears of it.
        val closedPort = ServerSocket(0).use { it.localPort }
        val port = System.getProperty("http.proxyPort")
        try {
            // The old value is put back in finally so that later tests reach the server again.
            System.setProperty("http.proxyPort", closedPort.toString())
            manager.handleActivityResult(gallery.requestCode, Activity.RESULT_OK, chosen)
            waitFor("failure") { failure != null }
        } finally {
            System.setProperty("http.proxyPort", port)
        }
    }
}
