/*
 * Tests QRActivity, the screen for one code. The code is created on the stub server and opened
 * through QRActivity.newInstance, and the shown bitmap is decoded back to the code's link. The
 * tests drive its menu and colour grid: preview routes the link to a viewer, picking a colour or
 * texture redraws and saves just one of the two, save and share ask once for storage and then
 * write images to MediaStore, print hands a bitmap to PrintManager, and rename saves only when
 * confirmed. RecordingPrintManager stands in for PrintManager in the tests that use it through
 * @Config.
 */
package se.mimerel.cloudqr

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.print.*
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.widget.*
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import se.mimerel.cloudqr.creators.QRActivity
import se.mimerel.cloudqr.models.*
import se.mimerel.cloudqr.services.*
import se.mimerel.cloudqr.services.Result
import se.mimerel.cloudqr.viewers.TextViewerActivity
import java.util.UUID

/** The device's print service: records the jobs handed to PrintManager.print. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Shared by every test that uses this shadow and never reset by it, so callers clear it before
     * counting jobs.
     */
    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter?>>() }

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name to adapter)
        // No PrintJob is returned, so code that uses the return value gets null.
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingPrintManager::class])
class QrCodeScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds, creates, starts and resumes QRActivity with the Intent from newInstance and returns
     * it.
     */
    private fun open(code: QrCode) = Robolectric.buildActivity(QRActivity::class.java, QRActivity.newInstance(app, code)).setup().get()
    private fun shown(activity: QRActivity) = (activity.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap
    private fun link(code: QrCode) = BaseService.buildUrl(code.url)

    @Test
    fun showsTheCodesQrAndPreviewRoutesItsLinkToTheViewer() {
        signUp()
        val code = createCode("Greeting", QrMedia(null, QrMediaTypes.text, "Hello there"))
        val activity = open(code)

        assertEquals("Greeting", activity.title)
        val image = shown(activity)
        assertEquals(1024 to 1024, image.width to image.height)
        // The 1024 by 1024 image decodes to the scan host's /qr/ path with the server-assigned
        // key.
        assertEquals("http://scanlink.example/qr/${code.key}", decodeQr(image))

        // Preview looks the link up and routes it like a scan. The viewer is started for a result
        // with request code 1000, so it is read from the for-result queue once it appears.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.scanButton))
        TestSupport.waitFor("preview") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1000, started.requestCode)
        assertEquals(TextViewerActivity::class.java.name, started.intent.component!!.className)
        assertEquals("Hello there", started.intent.getStringExtra("text"))
    }

    @Test
    fun opensWithTheSavedDecorationAndTheGridRedrawsAndSavesOneOfColorOrTexture() {
        signUp()
        val code = createCode("Decorated", QrMedia(null, QrMediaTypes.text, "x"), color = "#82200d")
        val activity = open(code)
        val colored = shown(activity)
        // A saved colour replaces black, so every pixel is either that colour or white.
        assertTrue(pixels(colored).all { it == Color.parseColor("#82200d") || it == Color.WHITE })

        val grid = activity.findViewById<RecyclerView>(R.id.colorsRecyclerView)
        fun tap(position: Int) {
            // The grid only makes view holders for visible positions, so it scrolls first and
            // waits until the holder for that position exists.
            grid.scrollToPosition(position)
            TestSupport.waitFor("grid item $position") { grid.findViewHolderForAdapterPosition(position) != null }
            grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }

        tap(25) // the "water" texture
        assertFalse(shown(activity).sameAs(colored))
        // Choosing a texture clears the saved colour, and opening the code as the server now
        // stores it gives the same bitmap as the redrawn one.
        TestSupport.waitFor("texture saved") { serverCode(code.key!!).texture == "water" }
        val textured = serverCode(code.key!!)
        assertNull(textured.color)
        assertTrue(shown(open(textured)).sameAs(shown(activity))) // reopens with the texture

        tap(1) // #444444
        // Choosing a colour clears the saved texture again, so only one of the two is stored at a
        // time.
        TestSupport.waitFor("colour saved") { serverCode(code.key!!).color == "#444444" }
        assertNull(serverCode(code.key!!).texture)
        assertTrue(pixels(shown(activity)).contains(Color.parseColor("#444444")))
    }

    @Test
    fun saveAndShareAskForStorageOnceThenPutTheImageInTheMediaStore() {
        signUp()
        val code = createCode("Shared", QrMedia(null, QrMediaTypes.text, "x"))
        val activity = open(code)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Lists the images in MediaStore as content URIs built from each row's _ID, so images
        // added later can be found by list difference.
        fun gallery() = activity.contentResolver.query(images, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) Uri.withAppendedPath(images, c.getString(0)) else null }.toList() }
        fun qrIn(image: Uri) = decodeQr(activity.contentResolver.openInputStream(image)!!.use { BitmapFactory.decodeStream(it) })

        val before = gallery()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.saveButton))
        // Save asks for WRITE_EXTERNAL_STORAGE. Share while that request is open makes no new
        // request, and nothing is written before the permission is granted.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        activity.onOptionsItemSelected(RoboMenuItem(R.id.shareButton))
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        assertEquals(before, gallery())

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // After the grant exactly one image is added, and it decodes to the code's link.
        val saved = gallery() - before
        assertEquals(link(code), qrIn(saved.single()))
        assertEquals(app.getString(R.string.qr_activity_saved_qr_image),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        activity.onOptionsItemSelected(RoboMenuItem(R.id.shareButton))
        val chooser = shadowOf(activity).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/*", send.action to send.type)
        val sharedImage = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(sharedImage), gallery() - before - saved)
        assertEquals(link(code), qrIn(sharedImage))
    }

    @Test
    fun printHandsTheBitmapToThePrinterAndRenameSavesOnlyOnOk() {
        signUp()
        val code = createCode("Old name", QrMedia(null, QrMediaTypes.text, "x"))
        val activity = open(code)

        RecordingPrintManager.jobs.clear()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.printButton))
        // The job is named after the code.
        val (job, adapter) = RecordingPrintManager.jobs.single()
        assertEquals("Old name", job)
        // PrintHelper's adapter carries the bitmap it will draw on the page.
        val bitmap = adapter!!.javaClass.declaredFields.single { it.type == Bitmap::class.java }.apply { isAccessible = true }
        assertEquals(link(code), decodeQr(bitmap.get(adapter) as Bitmap))

        fun rename(to: String, button: Int) {
            activity.onOptionsItemSelected(RoboMenuItem(R.id.renameButton))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val field = dialog.findViewById<EditText>(R.id.editText)
            // The dialog is filled with the current title each time it opens.
            assertEquals(activity.title.toString(), field.text.toString())
            field.setText(to)
            dialog.getButton(button).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // Cancel leaves the title as it was; OK changes the title and saves the name on the
        // server.
        rename("Not this", AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Old name", activity.title)
        rename("New name", AlertDialog.BUTTON_POSITIVE)
        assertEquals("New name", activity.title)
        TestSupport.waitFor("name saved") { serverCode(code.key!!).name == "New name" }
    }
}
