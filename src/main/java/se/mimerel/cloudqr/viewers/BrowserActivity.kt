/*
 * Opens the URI carried in its intent inside an in-app WebView, with JavaScript and DOM storage
 * enabled. The up arrow in the action bar behaves like the back button.
 */
package se.mimerel.cloudqr.viewers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView
import se.mimerel.cloudqr.R

/**
 * Shows a webpage in app
 */
class BrowserActivity : AppCompatActivity() {
    companion object {
        fun newInstance(context: Context, uri: Uri) : Intent {
            val intent = Intent(context, BrowserActivity::class.java)
            intent.data = uri
            return intent
        }
    }
    var url : Uri? = null
    private var webview: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        url = intent.data

        // The view id comes from the scanner module's R class, while the layout comes from
        // se.mimerel.cloudqr.R.
        webview = findViewById(se.mimerel.cloudqr.scanner.R.id.webView)
        webview?.apply {
            settings.apply {
                // Lets loaded pages use the Web Storage API, such as localStorage.
                domStorageEnabled = true
                javaScriptEnabled = true
            }
            // Inside apply, a bare url would resolve to the WebView's own url property, so the
            // activity's field is named explicitly.
            loadUrl("${this@BrowserActivity.url}")
        }
    }

    /**
     * Returns true for every item, so all menu events are consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }
}
