/*
 * Lets the user enter a URL and saves it as a new QR code holding one url media item. Tapping save
 * builds a QrCode from the EditText and passes it to QrCodeService.create. On success the created
 * code is returned as JSON through setResult and the screen closes; on failure the error is logged
 * and shown in an alert while the screen stays open.
 */
package se.mimerel.cloudqr.creators

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.SimpleAlert
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMedia
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.toJSON
import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.QrCodeService
import se.mimerel.cloudqr.services.Result

class UrlSourceActivity : AppCompatActivity() {

    companion object {
        /**
         * Explicit intent for this screen; the saved code is delivered only as an activity result.
         */
        fun newInstance(context: Context) : Intent {
            return Intent(context, UrlSourceActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_url_source)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_creator, menu)

        return true
    }

    /**
     * Up navigation ends the screen through onBackPressed without a result, which the caller sees
     * as RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem?)
            = when (item!!.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.saveButton -> {
            save()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun save() {
        val text = findViewById<EditText>(R.id.textView).editableText.toString()
        // The input is not checked as a URL; only empty text is skipped, silently.
        if (!TextUtils.isEmpty(text)) {
            // One media typed as url with a null id; the QrCode's other optional fields stay at
            // their defaults.
            val medias = arrayOf(QrMedia(null, QrMediaTypes.url, text))
            val qrcode = QrCode(name = AppHolder.getString(R.string.source_url), medias = medias)
            val qrCodeService = QrCodeService()
            qrCodeService.create(qrcode, object: Result<QrCode>() {
                override fun onSuccess(value: QrCode?) {
                    Log.i("se.mimerel.cloudqr", "Successfully created QrCode")
                    val intent = Intent()
                    // The caller rebuilds the code from this JSON extra.
                    intent.putExtra(QRActivity.ARG_QRCODE, value!!.toJSON())
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                // Failure leaves the activity open with its input, so saving can be retried.
                override fun onFailure(error: CarehoodError?) {
                    Log.e("se.mimerel.cloudqr", "Failed to save Qr Code", error)
                    SimpleAlert.show(this@UrlSourceActivity, AppHolder.getString(error!!.message))
                }
            })
        }
    }
}
