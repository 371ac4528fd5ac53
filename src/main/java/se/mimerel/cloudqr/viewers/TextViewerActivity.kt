/*
 * Shows a text media in a TextView. The text and an optional title travel as intent extras.
 * onCreate decides whether the text is a web link. For a link, downloadText fetches the body on a
 * background thread and posts it to the view on the UI thread; any other text is shown directly.
 */
package se.mimerel.cloudqr.viewers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.mediaOfType

class TextViewerActivity : AppCompatActivity(), IViewerActivity {
    companion object {
        private val ARG_TEXT = "text"
        private val ARG_TITLE = "title"

        /**
         * Throws IllegalArgumentException when the code has no text media or that media's data is
         * null.
         */
        fun newInstance(context: Context, qrCode: QrCode): Intent {
            val media = qrCode.mediaOfType(QrMediaTypes.text)
            val text = media?.data ?: throw IllegalArgumentException("text cannot be null")
            return newInstance(context, text, qrCode.name)
        }

        fun newInstance(context: Context, text: String, title: String? = null): Intent {
            val intent = Intent(context, TextViewerActivity::class.java)
            intent.putExtra(ARG_TEXT, text)
            // The title extra is left out when it is null, so onCreate keeps the activity's
            // default title.
            if (title != null) {
                intent.putExtra(ARG_TITLE, title)
            }
            return intent
        }
    }

    var text: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_viewer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent.getStringExtra(ARG_TITLE) != null) {
            title = intent.getStringExtra(ARG_TITLE)
        }

        text = intent.getStringExtra(ARG_TEXT)
        if (text != null) {
            Log.i(packageName, text)

            // An http or https link is downloaded. Anything else, other schemes included, is
            // shown as it is.
            val url = parseUrl(text!!)
            if (url != null && (url.protocol == "http" || url.protocol == "https")) {
                downloadText(url)
            } else {
                findViewById<TextView>(R.id.text_view).text = text
            }
        }
    }

    /**
     * Returns null for any string that java.net.URL rejects, such as plain words without a scheme,
     * so onCreate falls back to showing it as text.
     */
    fun parseUrl(text: String): URL? {
        try {
            return URL(text)
        } catch (e: MalformedURLException) {
            return null
        }
    }

    /**
     * Returns at once. The downloaded text replaces the view's content later, from the UI thread.
     */
    fun downloadText(url: URL) {
        Log.i(packageName, "Download text: " + url)
        val ctx = this

        val thread = Thread(object : Runnable {
            override fun run() {
                val urlConnection = url.openConnection() as HttpURLConnection
                // The connect timeout is one minute: 1 * 60 * 1000 = 60000 ms.
                urlConnection.setConnectTimeout(1 * 60 * 1000)

                var reader: BufferedReader? = null
                val sb = StringBuilder()

                // A failed connection or a read error stops here but keeps the lines read so far,
                // and they are still shown. Each line gets "\n", so any text shown ends with a
                // newline.
                try {
                    reader = BufferedReader(InputStreamReader(urlConnection.getInputStream()))
                    var line: String? = reader.readLine()
                    while (line != null) {
                        sb.append(line)
                        sb.append("\n")
                        line = reader.readLine()
                    }
                } catch (e: Exception) {
                    Log.d(ctx.packageName, e.toString())
                }
                finally {
                    // Closing the reader also closes the response stream. The reader stays null
                    // when getInputStream failed, and then nothing is closed.
                    reader?.close()
                }

                // Back on UI thread!
                ctx.runOnUiThread(object: Runnable {
                    override fun run() {
                        // This findViewById belongs to the enclosing activity and touches a view,
                        // so it has to run inside the posted runnable.
                        findViewById<TextView>(R.id.text_view).text = sb.toString()
                    }
                })
            }
        })

        thread.start()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Every item returns true. Only the up button does anything, and it goes back.
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return true
    }
}
