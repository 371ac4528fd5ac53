/*
 * Shows one QR code received as JSON and lets the user restyle it with a solid colour or a
 * texture, then save, share, print, rename or preview it. onCreate decodes the extra, matches the
 * stored colour or texture against the palette and draws it. Each picker callback writes the
 * choice into qrCode, redraws and sends the change through QrCodeService. Drawing, saving, sharing
 * and printing all call getQrBitmap, which reads currentDecoration and qrCode, so both must be set
 * before any image is made. Save and share first pass through askForPermissions, whose grant comes
 * back either at once or through the EasyPermissions callbacks under the same request code.
 */
package se.mimerel.cloudqr.creators

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.print.PrintHelper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

import com.google.zxing.EncodeHintType

import net.glxn.qrgen.android.QRCode

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import se.mimerel.cloudqr.EditTextDialog
import se.mimerel.cloudqr.LinkPreviewFactory
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.SimpleAlert
import se.mimerel.cloudqr.adapters.QrDecorationAdapter
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrColor
import se.mimerel.cloudqr.models.QrDecoration
import se.mimerel.cloudqr.models.QrTexture
import se.mimerel.cloudqr.models.fromJSON
import se.mimerel.cloudqr.models.toJSON
import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.services.BaseService
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.QrCodeService
import se.mimerel.cloudqr.services.Result

/**
 * Acts as the LinkPreviewFactory listener for the preview flow and as the EasyPermissions callback
 * target for the storage permission flow.
 */
class QRActivity : AppCompatActivity(), LinkPreviewFactory.ILinkPreviewListener, EasyPermissions.PermissionCallbacks {

    private val RC_PREVIEW = 1000
    private val RC_SETTINGS_SCREEN = 9000
    /**
     * Save and share request codes are shared by askForPermissions and onPermissionsGranted, which
     * both use them to pick the action to run.
     */
    private val RC_SAVE_QR_CODE = 200
    private val RC_SHARE_QR_CODE = 201
    /**
     * Set after the first permission request. If the permissions are still missing later,
     * askForPermissions does nothing and the tap has no effect while this activity lives.
     */
    private var hasAskedForPermissions = false
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * When null, getQrBitmap falls back to black on white with no texture.
     */
    private var currentDecoration: QrDecoration? = null
    private var linkParser: LinkPreviewFactory? = null

    /**
     * The order here is the order of the picker grid. The light flag decides how getQrBitmap
     * splits foreground and background for a texture; only "nightsky" sets it.
     */
    private val decorations = arrayOf(
        QrColor("#000000"),
        QrColor("#444444"),
        QrColor("#58520E"),
        QrColor("#8C8317"),
        QrColor("#5d1709"),
        QrColor("#82200d"),
        QrColor("#AE5900"),
        QrColor("#DF7200"),
        QrColor("#A5005D"),
        QrColor("#D2328D"),
        QrColor("#0E1358"),
        QrColor("#19229F"),
        QrColor("#073A9E"),
        QrColor("#4D7DDC"),
        QrColor("#007B7B"),
        QrColor("#27A5A5"),
        QrColor("#0B3904"),
        QrColor("#135F07"),
        QrColor("#008100"),
        QrColor("#32D232"),
        QrColor("#360A5C"),
        QrColor("#4B0E81"),
        QrColor("#5B0789"),
        QrColor("#9D55C4"),
        QrTexture("bricks", false),
        QrTexture("water", false),
        QrTexture("sky", false),
        QrTexture("clouds", false),
        QrTexture("dawn", false),
        QrTexture("sunset", false),
        QrTexture("nightsky", true),
        QrTexture("sand", false)
    )
    /**
     * Stays null when fromJSON yields null; then onCreate draws nothing and the menu actions skip
     * their work.
     */
    var qrCode: QrCode? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        linkParser = LinkPreviewFactory(this, this)

        val stringExtra = intent.getStringExtra(ARG_QRCODE)
        qrCode = QrCode.fromJSON(stringExtra)
        qrCode?.let { qr ->

            if (qr.color != null) {
                // If no palette entry matches, currentDecoration stays null and the default black
                // rendering is shown.
                currentDecoration = decorations.firstOrNull { it is QrColor && it.color == qr.color }
            }
            else if (qr.texture != null) {
                currentDecoration = decorations.firstOrNull { it is QrTexture && it.texture == qr.texture }
            }

            // Must run after currentDecoration is set, because getQrBitmap reads it.
            regenerateQrBitmap()
            setActionBarTitle()
        }

        // The first lambda handles colours and the second handles textures. Each clears the other
        // field so the model never carries both when it is sent by updateQrCode.
        val adapter = QrDecorationAdapter(this, decorations, {
            Log.i("se.mimerel.cloudqr", "Color selected: ${it.color}")
            currentDecoration = it
            qrCode?.color = it.color
            qrCode?.texture = null
            regenerateQrBitmap()
            // The change is drawn locally first. A failed update is only logged, and the new look
            // is not rolled back.
            updateQrCode()
        }, {
            Log.i("se.mimerel.cloudqr", "Texture selected: ${it.texture}")
            currentDecoration = it
            qrCode?.color = null
            qrCode?.texture = it.texture
            regenerateQrBitmap()
            updateQrCode()
        })
        findViewById<RecyclerView>(R.id.colorsRecyclerView).adapter = adapter
        // A span count of 2 with horizontal orientation gives two rows that scroll sideways, so
        // the 32 entries fill 16 columns.
        findViewById<RecyclerView>(R.id.colorsRecyclerView).layoutManager = GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false)
    }

    private fun regenerateQrBitmap() {
        val myBitmap = this.getQrBitmap()
        findViewById<ImageView>(R.id.qrImage).setImageBitmap(myBitmap)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_qr_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Returns true for every item, including ids not handled here.
        when (item!!.itemId) {
            R.id.scanButton -> {
                previewCode()
            }
            R.id.saveButton -> {
                askForPermissions(RC_SAVE_QR_CODE)
            }
            R.id.shareButton -> {
                askForPermissions(RC_SHARE_QR_CODE)
            }
            R.id.printButton -> {
                printQrImage()
            }
            R.id.renameButton -> {
                renameQrCode()
            }
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return true
    }

    /**
     * With both storage permissions held the action runs at once. Otherwise the system dialog is
     * shown, but only once.
     */
    fun askForPermissions(requestCode: Int) {
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            when (requestCode) {
                RC_SAVE_QR_CODE -> saveQrImage()
                RC_SHARE_QR_CODE -> shareQrImage()
            }
        }
        else {
            if (hasAskedForPermissions == false) {
                val rationale = getString(R.string.permission_external_storage_description)
                // The answer returns through onRequestPermissionsResult to onPermissionsGranted or
                // onPermissionsDenied with this same requestCode.
                EasyPermissions.requestPermissions(this, rationale, requestCode, *permissions)
                hasAskedForPermissions = true
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i(packageName, "${requestCode}")
        // Routes to the same actions as the direct path in askForPermissions.
        when (requestCode) {
            RC_SAVE_QR_CODE -> saveQrImage()
            RC_SHARE_QR_CODE -> shareQrImage()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial leads to the settings dialog; any other denial shows nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                .setTitle(getString(R.string.title_settings_dialog))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.cancel), null)
                .setRequestCode(RC_SETTINGS_SCREEN)
                .build()
                .show()
        }
    }

    fun previewCode() {
        if (qrCode != null) {
            // Uses the same URL that getQrBitmap encodes, so the preview matches what a scan would
            // open. The resulting intent arrives in presentResult.
            linkParser?.parseText(BaseService.buildUrl(qrCode!!.url))
        }
    }

    fun saveQrImage() {
        if (qrCode != null) {
            val bitmap = this.getQrBitmap()
            // Uses the code name as both title and description. The alert is shown without
            // checking the returned URI.
            MediaStore.Images.Media.insertImage(contentResolver, bitmap, qrCode!!.name, qrCode!!.name)
            SimpleAlert.show(this, R.string.qr_activity_saved_qr_image)
        }
    }

    fun shareQrImage() {
        if (qrCode != null) {
            val bitmap = this.getQrBitmap()
            // The returned string is the content URI of the stored copy, so sharing also adds the
            // image to the gallery.
            val path = MediaStore.Images.Media.insertImage(this.contentResolver, bitmap, qrCode!!.name, qrCode!!.name )
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
            try {
                this.startActivity(Intent.createChooser(shareIntent, AppHolder.getString(R.string.share_intent)))
            }
            catch (ex: ActivityNotFoundException) {
                // With no app to receive the share, the error is only printed.
                ex.printStackTrace()
            }
        }
    }

    fun printQrImage() {
        if (qrCode != null) {
            val photoPrinter = PrintHelper(this)
            // FIT scales the whole 1024 by 1024 image to fit inside the printable area.
            photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT
            val bitmap = this.getQrBitmap()
            photoPrinter.printBitmap(qrCode!!.name, bitmap)
        }
    }
    
    fun renameQrCode() {
        if (qrCode != null) {
            // Requires a non-null name.
            val currentName = qrCode!!.name!!
            // The callback gets the new name and then updates the title and the server copy.
            EditTextDialog.show(this, R.string.qr_activity_rename_title, R.string.qr_activity_rename_message, currentName, { name ->
                qrCode!!.name = name
                setActionBarTitle()
                updateQrCode()
            })
        }
    }

    companion object {
        /**
         * The extra key used by both newInstance and onCreate.
         */
        val ARG_QRCODE = "QRCODE"
        fun newInstance(context: Context, qrCode: QrCode): Intent {
            val intent = Intent(context, QRActivity::class.java)
            // The code travels as a JSON string, so this activity edits a decoded copy, and
            // changes do not reach the caller's object.
            intent.putExtra(ARG_QRCODE, qrCode.toJSON())
            return intent
        }
    }

    private fun updateQrCode() {
        val service = QrCodeService()
        // The result is only logged either way; nothing on screen reacts to it.
        service.update(qrCode!!, object: Result<QrCode>() {
            override fun onSuccess(value: QrCode?) {
                Log.i("se.mimerel.cloudqr", "Updated QR code")
            }

            override fun onFailure(error: CarehoodError?) {
                Log.e("se.mimerel.cloudqr", "Failed to update QR code", error)
            }
        })
    }

    private fun setActionBarTitle() {
        // Sets the activity title, which the action bar shows.
        title = qrCode!!.name
    }

    /**
     * Renders the QR image for the current decoration. A colour gives coloured modules on white. A
     * light texture gives white modules over a textured background. A dark texture gives textured
     * modules on black, since blendBitmaps fills transparent pixels with solidColor.
     */
    public fun getQrBitmap(): Bitmap {
        var fgColor = AppHolder.getColor(R.color.black)
        var bgColor = AppHolder.getColor(R.color.white)
        // solidColor is used only by blendBitmaps, so it matters only for textures.
        var solidColor = AppHolder.getColor(R.color.black)
        when (currentDecoration) {
            is QrColor -> {
                val color = (currentDecoration as QrColor)
                fgColor = color.toColor()
                bgColor = AppHolder.getColor(R.color.white)
            }
            is QrTexture -> {
                val texture = (currentDecoration as QrTexture)
                // For a light texture the modules become transparent and the rest white. After the
                // multiply, the white areas take the texture and the modules show the white
                // solidColor.
                if (texture.light) {
                    fgColor = AppHolder.getColor(R.color.transparent)
                    bgColor = AppHolder.getColor(R.color.white)
                    solidColor = AppHolder.getColor(R.color.white)
                }
                else {
                    // For a dark texture the background becomes transparent and the modules white.
                    // The multiply then textures the modules, and the black solidColor fills the
                    // background.
                    bgColor = AppHolder.getColor(R.color.transparent)
                    fgColor = AppHolder.getColor(R.color.white)
                    solidColor = AppHolder.getColor(R.color.black)
                }
            }
        }
        // Encodes the full URL at 1024 by 1024 with a margin hint of 0, so the modules reach the
        // edges with no quiet zone. qrCode must be non-null here.
        var bitmap = QRCode.from(BaseService.buildUrl(qrCode!!.url))
                .withSize(1024, 1024)
                .withColor(fgColor, bgColor)
                .withHint(EncodeHintType.MARGIN, 0)
                .bitmap()

        // Only textures are blended; a colour result is returned as encoded.
        if (currentDecoration is QrTexture) {
            val texture = (currentDecoration as QrTexture)
            bitmap = blendBitmaps(bitmap, texture.toBitmap(), solidColor)
        }

        return bitmap
    }

    override fun presentResult(previewIntent: Intent?) {
        if (previewIntent != null) {
            // RC_PREVIEW tags the result of the preview activity.
            startActivityForResult(previewIntent, RC_PREVIEW)
        }
    }

    override fun willStartDownload() {
        Log.i(packageName, "WillStartDownload")
    }

    override fun didFinishDownload() {
        Log.i(packageName, "DidFinishDownload")
    }

    /**
     * Left empty, so nothing happens when the listener asks to continue scanning.
     */
    override fun continueScanning() { }

    /**
     * Draws the QR bitmap, multiplies the texture over it, then lays the result on solidColor.
     * MULTIPLY keeps alpha as the product of both alphas, so pixels that are transparent in the QR
     * bitmap stay transparent and solidColor shows there. The texture is drawn unscaled at the
     * origin, and the output always takes qrCodeBitmap's size.
     */
    private fun blendBitmaps(qrCodeBitmap: Bitmap, textureBitmap: Bitmap, solidColor: Int): Bitmap {
        val w = qrCodeBitmap.width
        val h = qrCodeBitmap.height
        // A bitmap's config can be null, and ARGB_8888 is used then so that alpha is kept.
        val config = if (qrCodeBitmap.config != null) qrCodeBitmap.config else Bitmap.Config.ARGB_8888
        val newBitmap = Bitmap.createBitmap(w, h, config)

        val newCanvas = Canvas(newBitmap)
        // The QR bitmap must be drawn first, because it is the destination that MULTIPLY combines
        // with.
        newCanvas.drawBitmap(qrCodeBitmap, 0f, 0f, null)

        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)

        // Only pixels inside the texture's bounds are touched. If the texture is smaller than the
        // QR bitmap, the rest keeps the plain QR pixels.
        newCanvas.drawBitmap(textureBitmap, 0f, 0f, paint)

        val qrBitmap = Bitmap.createBitmap(w, h, config)
        val qrCanvas = Canvas(qrBitmap)
        // The solid colour goes down first, and the blended image is drawn over it with normal
        // alpha, so it shows only where the blend left transparency.
        qrCanvas.drawColor(solidColor)
        qrCanvas.drawBitmap(newBitmap, 0f, 0f, null)

        return qrBitmap
    }

}
