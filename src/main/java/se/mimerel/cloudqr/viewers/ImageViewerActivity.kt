/*
 * Shows the image media of a QR code as swipeable pages. A caller builds the launch intent with
 * newInstance, which carries the code as JSON in one extra. onCreate parses it back, sets the
 * title and gives the pager an adapter that makes one ImageViewerItemFragment per media entry from
 * that entry's data.
 */
package se.mimerel.cloudqr.viewers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMedia
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.fromJSON
import se.mimerel.cloudqr.models.toJSON

class ImageViewerActivity : AppCompatActivity(), IViewerActivity {
    companion object {
        private val ARG_QRCODE = "qrcode"

        fun newInstance(context: Context, qrCode: QrCode): Intent {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra(ARG_QRCODE, qrCode.toJSON())
            return intent
        }

        /**
         * Wraps a single image uri in a QrCode with one image media, so both entry points reach
         * onCreate the same way.
         */
        fun newInstance(context: Context, uri: Uri, title: String? = null): Intent {
            val qrCode = QrCode(name = title, medias = arrayOf(QrMedia(null, QrMediaTypes.image, uri.toString())))
            return newInstance(context, qrCode)
        }
    }

    var qrCode: QrCode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val qrCodeJson = intent.getStringExtra(ARG_QRCODE)
        qrCode = QrCode.fromJSON(qrCodeJson)
        if (qrCode?.name != null) {
            title = qrCode?.name
        }

        // Every media entry becomes a page whatever its type. getItem needs qrCode, its medias and
        // the entry's data to be non-null, while getCount gives zero pages when there are no
        // medias.
        findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return ImageViewerItemFragment(qrCode!!.medias!![position].data!!)
            }

            override fun getCount(): Int {
                return qrCode?.medias?.size ?: 0
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return true
    }
}
