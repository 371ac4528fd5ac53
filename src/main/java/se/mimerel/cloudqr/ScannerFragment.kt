/*
 * Reads QR codes either live from the camera through ZXingScannerView or from a gallery image
 * decoded with ZXing's QRCodeReader, and passes each decoded text to LinkPreviewFactory. The
 * factory reports back through the listener methods: presentResult starts the intent it built, and
 * continueScanning restarts the camera that handleResult stops after each hit. Camera use follows
 * the lifecycle: onResume starts scanning once the CAMERA permission is held, and onPause detaches
 * the handler and stops the camera. Permission results and activity results go either to
 * EasyPermissions or to the AttachmentManager, which runs the gallery flow.
 */
package se.mimerel.cloudqr

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.io.File

import me.dm7.barcodescanner.zxing.ZXingScannerView

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class ScannerFragment : Fragment(), ZXingScannerView.ResultHandler,
        EasyPermissions.PermissionCallbacks, LinkPreviewFactory.ILinkPreviewListener {

    /**
     * When true, no camera view is created and a static screenshot view is shown instead, so
     * mScannerView stays null and the start and stop calls skip it.
     */
    private var TESTMODE  = false

    private var attachmentManager: AttachmentManager? = null
    private var linkParser: LinkPreviewFactory? = null
    private var mScannerView: ZXingScannerView? = null
    /**
     * Request codes for the camera prompt and the settings screen; onRequestPermissionsResult
     * sends any code other than RC_CAMERA_PERMISSION to the attachment manager.
     */
    private val RC_CAMERA_PERMISSION = 0x01
    private val RC_SETTINGS_SCREEN = 0x02
    private val perms = arrayOf(Manifest.permission.CAMERA)
    /**
     * Set after the first camera prompt so that later onResume calls, including the one after the
     * system dialog closes, do not ask again.
     */
    private var hasAskedForPermissions = false
    companion object {
        fun newInstance() = ScannerFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<Fragment>.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called and the gallery menu item to appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.fragment_scanner, container, false)

        linkParser = LinkPreviewFactory(activity, this)

        if(!TESTMODE) {
            // The scanner is built with the application context and added to fill the
            // scanner_camera container.
            mScannerView = ZXingScannerView(activity.applicationContext)
            mScannerView!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

            val scannerLayout = rootView?.findViewById(R.id.scanner_camera) as LinearLayout?
            scannerLayout?.addView(mScannerView)
        } else {
            val screenShot = rootView?.findViewById(R.id.cameraScreenshot) as ImageView?
            screenShot?.visibility = View.VISIBLE
        }

        // The picked file is decoded to a bitmap; a null bitmap, as for a file BitmapFactory
        // cannot decode, is skipped.
        attachmentManager = object: AttachmentManager(this, true){
            override fun onImagePicked(file: File?) {
                val myBitmap = BitmapFactory.decodeFile(file?.absolutePath)
                if (myBitmap != null) decodeImage(myBitmap)
            }
        }

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The attachment manager sees every activity result first, which is how the gallery pick
        // comes back.
        attachmentManager?.handleActivityResult(requestCode, resultCode, data)

        super<Fragment>.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.scanner_fragment, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item!!.itemId) {
            R.id.scanButton -> {
                // The scan button opens the gallery rather than the camera, which is already
                // running while the fragment is resumed.
                attachmentManager?.openGallery()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        startScanning()
    }

    override fun onPause() {
        super.onPause()

        if(mScannerView != null) {
            Log.i(activity.packageName, "stopScanning")
            // Clearing the handler before stopping means no result is delivered while paused.
            mScannerView!!.setResultHandler(null)
            mScannerView!!.stopCamera()
        }
    }

    private fun startScanning() {
        // If permission is missing and the prompt was already shown once, scanning stays off until
        // onPermissionsGranted calls this again.
        if (EasyPermissions.hasPermissions(activity, *perms)) {
            if (mScannerView != null) {
                Log.i(activity.packageName, "startScanning")
                mScannerView!!.setResultHandler(this)
                mScannerView!!.startCamera()
            }
        } else if(!hasAskedForPermissions) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_camera_description),
                    RC_CAMERA_PERMISSION, *perms)
            hasAskedForPermissions = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super<Fragment>.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwarding to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied. Any other request is the attachment manager's.
        if (requestCode == RC_CAMERA_PERMISSION)
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        else
            attachmentManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionsGranted(requestCode: Int, list: MutableList<String>) {
        startScanning()
    }

    override fun onPermissionsDenied(requestCode: Int, list: MutableList<String>) {
        // Only a permanent denial opens the dialog that leads to app settings; an ordinary denial
        // leaves the camera off.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list))
            AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show()
    }

    override fun handleResult(rawResult: Result) {

        Log.i(activity.packageName, "Scanning result: " + rawResult.text)

        // The camera stops after the text is handed over, so only one code is read until
        // continueScanning calls startScanning again.
        linkParser?.parseText(rawResult.text)

        mScannerView?.stopCamera()
    }

    override fun presentResult(intent: Intent?) {
        // A null intent means nothing is started.
        if(intent != null) {
            startActivity(intent)
        }
    }

    override fun willStartDownload() {
        Log.i(context.packageName, "WillStartDownload")
    }

    override fun didFinishDownload() {
        Log.i(context.packageName, "DidFinishDownload")
    }

    override fun continueScanning() {
        startScanning()
    }

    fun decodeImage(bitmap: Bitmap) {

        try {
            val reader = QRCodeReader()
            // One int per pixel, with the row stride equal to the width; a 640 by 480 bitmap gives
            // 307200 ARGB values.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            // HybridBinarizer turns the luminance into black and white, and TRY_HARDER makes the
            // reader search the image more thoroughly for a code.
            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            val hints = HashMap<DecodeHintType, Any>()
            hints.put(DecodeHintType.TRY_HARDER, true)
            val result = reader.decode(binaryBitmap, hints)

            linkParser?.parseText(result.text)
        }catch(ex: NotFoundException){
            Log.e(context.packageName, "Not found: " + ex.message, ex)
        }catch(ex: ChecksumException){
            Log.e(context.packageName, "Checksum error", ex)
        }catch(ex: FormatException){
            Log.e(context.packageName, "Format error", ex)
        }
    }

}
