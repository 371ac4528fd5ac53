/*
 * Shows a list of QR codes as an HTML grid in a WebView and hands that page to the Android print
 * framework. The codes arrive as a JSON string extra written by newInstance and are read back in
 * onCreate with the same date format. The segmented control sets the column count, and each choice
 * rebuilds the whole page through generateHtml. generateHtml turns every item into a PNG QR image
 * embedded as a data URL. The print menu item prints whatever page the WebView holds at that
 * moment.
 */
package se.mimerel.cloudqr

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView

import co.ceryle.segmentedbutton.SegmentedButtonGroup

import com.google.gson.GsonBuilder

import java.io.ByteArrayOutputStream

import net.glxn.qrgen.android.QRCode

import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.services.BaseService

class PrintActivity : AppCompatActivity() {
    private var webview: WebView? = null;
    /**
     * Null until onCreate parses the extra; while it is null, generateHtml emits a page with no
     * items.
     */
    var items: Array<QrCode>? = null

    companion object {
        val ARG_ITEMS = "JSON";

        fun newInstance(context: Context, items: Array<QrCode>): Intent {
            // This date pattern must match the one used in onCreate, or the Date fields in QrCode
            // would not parse back.
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            val intent = Intent(context, PrintActivity::class.java);
            intent.putExtra(ARG_ITEMS, gson.toJson(items));
            return intent;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print);

        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        val segmentedButtonGroup = findViewById<SegmentedButtonGroup>(R.id.columnsSegmentedControl);
        // Button positions are zero-based, so position 0 means one column and position 1 means
        // two.
        segmentedButtonGroup.setOnClickedButtonPosition{ updateWebView(it + 1) };

        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        items = gson.fromJson(intent.getStringExtra(ARG_ITEMS), Array<QrCode>::class.java);

        webview = findViewById(se.mimerel.cloudqr.scanner.R.id.webView);
        webview?.let {
            val webSettings = it.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            // The page starts at two columns, and position 1 is selected so the control shows the
            // same choice.
            updateWebView(2);
            findViewById<SegmentedButtonGroup>(R.id.columnsSegmentedControl).setPosition(1, false);
        };
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_print, menu);
        return true;
    }

    /**
     * Every item is reported as handled, including ones not matched here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed();
            R.id.action_print -> print();
        }

        return true;
    }

    /**
     * The adapter renders the WebView's current page, so the printout uses whichever column count
     * was last chosen. The empty PrintAttributes sets no preferences.
     */
    private fun print() {
        val webView = findViewById<WebView>(R.id.webView);
        val printAdapter = webView.createPrintDocumentAdapter("cloudqr");
        val jobName = getString(R.string.app_name) + " Document";
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager;
        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build());
    }

    fun updateWebView(columns: Int) {
        val webView = findViewById<WebView>(R.id.webView);
        // Blanks the view so the old grid is cleared before the new data loads.
        webView.loadUrl("about:blank");
        // The HTML goes as base64, so its '#' and '%' characters are not read as parts of a data
        // URL; the charset is given in the MIME type.
        webview!!.loadData(Base64.encodeToString(generateHtml(columns).toByteArray(), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
    }

    /**
     * Builds a standalone page with the inline CSS from getCss. The body class "columns-N" picks
     * each item's width, and the items are grouped into row divs of N.
     */
    fun generateHtml(columns: Int): String {
        var html = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head lang=\"en\">\n" +
                "   <meta charset=\"UTF-8\">\n" +
                "   <title>Created with Cloud QR</title>\n" +
                "<style> ${getCss()}</style>" +
                "<script>" +
                " function setColumns(columns) {" +
                " document.body.className = 'columns-' + columns;" +
                " } " +
                "</script>" +
                "</head>" +
                "<body class=\"columns-${columns}\">";

        html += "<div class=row>";
        // Counts the items emitted so far. Each time the count reaches a multiple of columns, the
        // row is closed and a new one opened. For 5 items and 2 columns this gives rows of 2, 2
        // and 1; for 4 items the last row div is left empty.
        var counter = 0;

        items?.forEach { qrCode ->
            val bitmap = getQrBitmap(qrCode)

            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()

            val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)

            // Names are HTML-escaped so characters like '<' or '&' show as text. A missing name
            // gives an empty caption.
            val title = qrCode.name?.let { TextUtils.htmlEncode(it) } ?: "";
            html += "<div class=item><img src=\"data:image/png;base64,${encoded}\"/>" +
                    "<span>${title}</span>" +
                    "</div>";
            counter++;

            if (counter%columns == 0) {
                html += "</div><div class=row>";
            }
        }

        html += "</div>";
        html += "</body></html>";

        return html;
    }

    /**
     * page-break-inside keeps each row on one printed page, and overflow:auto makes the row
     * enclose its floated items. Only column counts 1 to 6 have a width rule; at 6 columns each
     * item is 16.6% wide.
     */
    fun getCss(): String {
        return "* { " +
                "box-sizing: border-box; " +
                "} " +
                "body { " +
                "    margin: 0; " +
                "    font-family: Arial, sans-serif; " +
                "    font-size: 14pt; " +
                "    color: #333; " +
                "} " +
                ".row { " +
                "    page-break-inside: avoid; " +
                "    overflow: auto; " +
                "} " +
                ".item { " +
                "    display: block; " +
                "    float: left; " +
                "    padding: 0.5cm; " +
                "} " +
                ".item img { " +
                "    display: block; " +
                "    max-width: 100%; " +
                "    height: auto; " +
                "    margin: 0 auto; " +
                "}" +
                ".item span { " +
                "    display: block; " +
                "    text-align: center; " +
                "    margin-top: 1em; " +
                "} " +

                ".columns-1 .item { width: 100%; } " +
                ".columns-2 .item { width: 50%; } " +
                ".columns-3 .item { width: 33%; } " +
                ".columns-4 .item { width: 25%; } " +
                ".columns-5 .item { width: 20%; } " +
                ".columns-6 .item { width: 16.6%; } ";
    }

    /**
     * Passes the item's url through BaseService.buildUrl and encodes the result as a 500 by 500
     * pixel bitmap, black on a transparent background.
     */
    fun getQrBitmap(qrCode: QrCode): Bitmap {
        val url = BaseService.buildUrl(qrCode.url);
        return QRCode.from(url).withSize(500, 500)
                .withColor(AppHolder.getColor(R.color.black), AppHolder.getColor(R.color.transparent))
                .bitmap();
    }
}
