/*
 * Tests the two scan paths. launch grants the given permissions before MainScannerActivity is
 * built, so the permission flow depends only on what was granted. The camera test reaches the
 * scanner view's private camera and preview fields by reflection, fakes the preview surface and
 * feeds one NV21 frame holding a drawn QR code. The picture test draws a code into a bitmap, saves
 * it as a PNG and returns its file URI from the pick request. Every decoded text must end up in
 * TextViewerActivity, and the texts include System.nanoTime so that a match can only come from the
 * image drawn in that test.
 */
package se.mimerel.cloudqr

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import se.mimerel.cloudqr.scanner.MainScannerActivity
import se.mimerel.cloudqr.viewers.TextViewerActivity
import java.io.File
import java.io.FileOutputStream

/** Jobs 3 and 4: camera scan and scan from a picture, from the launcher's ScannerFragment. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerTest {

    private fun launch(vararg granted: String): ActivityController<MainScannerActivity> {
        // Permissions are granted before setup, so the activity's first permission check already
        // sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        val controller = Robolectric.buildActivity(MainScannerActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun scannerView(activity: Activity) =
            activity.findViewById<LinearLayout>(R.id.scanner_camera).getChildAt(0) as ZXingScannerView

    private fun openedCamera(view: ZXingScannerView): Camera {
        // The camera is read from ZXingScannerView's private mCamera field, waiting until it is
        // set.
        TestSupport.waitFor("camera opened") { ReflectionHelpers.getField<Camera?>(view, "mCamera") != null }
        return ReflectionHelpers.getField(view, "mCamera")
    }

    private fun qrMatrix(text: String, size: Int) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)

    private fun scannedText(activity: Activity): String? {
        // Returns null when nothing was started; otherwise the Intent must open
        // TextViewerActivity, and its text is returned.
        val intent = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(TextViewerActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("text")
    }

    @Test
    fun cameraAsksOnceAndPermanentDenialShowsSettingsDialog() {
        val controller = launch()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // A pause and resume while the request is open must not ask again, so the same request
        // object stays last.
        controller.pause().resume()
        assertSame(request, shadowOf(activity).lastRequestedPermission)

        // Denying makes the activity show a dialog with the ask-again rationale, and idling lets
        // that dialog appear.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertEquals(activity.getString(R.string.rationale_ask_again),
                dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun grantedCameraDecodesPreviewFrameAndStopsOnPause() {
        // Gives the shadow camera one back-facing camera rotated 90 degrees, so the scanner view
        // has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val controller = launch(Manifest.permission.CAMERA)
        val activity = controller.get()
        val view = scannerView(activity)
        val first = openedCamera(view)

        // Pausing releases the camera, and resuming opens a new one that is not released.
        controller.pause()
        assertTrue(shadowOf(first).isReleased)
        controller.resume()
        val camera = openedCamera(view)
        assertFalse(shadowOf(camera).isReleased)

        // The surface appears, the preview starts, and the camera hands over one frame (NV21).
        val preview = ReflectionHelpers.getField<SurfaceView>(view, "mPreview")
        val fake = shadowOf(preview).fakeSurfaceHolder
        // Wraps the fake holder and only replaces getSurface with a Surface built by reflection;
        // every other call goes to the fake.
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = ReflectionHelpers.callConstructor(Surface::class.java)
        }
        fake.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.width, preview.height) }
        val size = camera.parameters.previewSize
        val text = "camera frame " + System.nanoTime()
        // The code's side is half the shorter preview side and it is centred: a 640 by 480 preview
        // would give side 240 with offsets 200 and 120.
        val side = minOf(size.width, size.height) / 2
        val matrix = qrMatrix(text, side)
        // An NV21 frame is width times height luma bytes followed by half as many chroma bytes.
        // All of them start at 128, which leaves the chroma neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            val mx = x - (size.width - side) / 2
            val my = y - (size.height - side) / 2
            val dark = mx in 0 until side && my in 0 until side && matrix.get(mx, my)
            // Luma 16 marks dark modules and 235 light ones; 235 overflows Byte, so it is stored
            // through toByte.
            frame[y * size.width + x] = if (dark) 16 else 235.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)

        TestSupport.waitFor("routed scan") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(text, scannedText(activity))
    }

    private fun pickPicture(activity: Activity, png: Bitmap) {
        // The scan menu item starts the pick for a result, and the same start can also be read as
        // an ACTION_PICK Intent.
        shadowOf(activity).clickMenuItem(R.id.scanButton)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivity.action)
        val file = File.createTempFile("pick", ".png", activity.cacheDir)
        FileOutputStream(file).use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The PNG is written to the cache and its file URI is returned as the picked item's data.
        // Idling the main looper lets the activity decode it and route the text.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantingThePictureRequestOpensTheGallery() {
        val activity = launch(Manifest.permission.CAMERA).get()
        shadowOf(activity).clickMenuItem(R.id.scanButton)
        val request = shadowOf(activity).lastRequestedPermission
        // With only the camera granted, the picture request asks for the camera and storage
        // together.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Clears the queued Intents, so the check below sees only the pick opened after the grant.
        shadowOf(activity).clearNextStartedActivities()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivity?.action)
    }

    @Test
    fun pictureFromGalleryIsDecodedAndRouted() {
        val activity = launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).get()

        val blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        pickPicture(activity, blank)
        // A blank white picture starts no activity and only logs a "Not found" line.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Not found") })

        val text = "picture " + System.nanoTime()
        val matrix = qrMatrix(text, 240)
        val picture = Bitmap.createBitmap(320, 280, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Only dark modules are painted, at offset 40 by 20, which leaves 40 white pixels left and
        // right and 20 above and below in the 320 by 280 picture.
        for (y in 0 until 240) for (x in 0 until 240) if (matrix.get(x, y)) picture.setPixel(x + 40, y + 20, Color.BLACK)
        pickPicture(activity, picture)
        assertEquals(text, scannedText(activity))
    }
}
