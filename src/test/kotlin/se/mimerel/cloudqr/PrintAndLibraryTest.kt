/*
 * Tests two views that show several codes. PrintActivity renders the codes as base64 HTML in a
 * WebView with one QR image per code, re-renders it whenever a column count is chosen, and prints
 * the WebView's adapter under a fixed job name. LibraryAdapter rows show a name, an icon picked
 * from the code's media kinds and an optional checkmark. A recycled row must not keep the checked
 * state of its earlier use. RecordingPrintManager stands in for PrintManager so the print job can
 * be read back.
 */
package se.mimerel.cloudqr

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.WebView
import android.widget.*
import co.ceryle.segmentedbutton.SegmentedButtonGroup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.fakes.RoboMenuItem
import se.mimerel.cloudqr.adapters.LibraryAdapter
import se.mimerel.cloudqr.models.*

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class])
class PrintAndLibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // Builds a QrCode locally with key, name and the /qr/ path from one name and with a null id on
    // each media; nothing is sent to a server.
    private fun code(name: String, vararg medias: Pair<QrMediaTypes, String>) =
        QrCode(key = name, url = "/qr/$name", name = name, medias = medias.map { QrMedia(null, it.first, it.second) }.toTypedArray())

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printPageShowsEveryCodeInTheChosenColumnsAndPrintsTheWebView() {
        // The second code's url is set to a plain path, so its QR encodes a simple link while its
        // name still needs HTML escaping.
        val codes = arrayOf(code("One"), code("<Two & co>").apply { url = "/qr/two" }, code("Three"))
        val activity = Robolectric.buildActivity(PrintActivity::class.java, PrintActivity.newInstance(app, codes)).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val segments = activity.findViewById<SegmentedButtonGroup>(R.id.columnsSegmentedControl)

        fun checkPage(columns: Int) {
            // Sent as base64, so the stylesheet's '#' and '%' are not read as parts of a data URL.
            val page = shadowOf(webView).lastLoadData
            assertEquals("base64", page.encoding)
            val html = String(Base64.decode(page.data, Base64.DEFAULT))
            assertTrue(html.contains(activity.getCss()))
            assertTrue(html.contains("<body class=\"columns-$columns\">"))
            // Every embedded PNG is decoded as a QR code, and the links must match the codes in
            // order, each being the scan host plus the code's url.
            val images = Regex("data:image/png;base64,([^\"]+)").findAll(html).map { it.groupValues[1] }.toList()
            assertEquals(codes.map { "http://scanlink.example" + it.url }, images.map {
                val png = Base64.decode(it, Base64.DEFAULT)
                decodeQr(BitmapFactory.decodeByteArray(png, 0, png.size))
            })
            // Names appear HTML-escaped inside span elements, so markup in a name is shown as
            // text.
            assertEquals(listOf("One", "&lt;Two &amp; co&gt;", "Three"),
                Regex("<span>(.*?)</span>").findAll(html).map { it.groupValues[1] }.toList())
            // The row separator follows each full row, so its count is the integer quotient: 3
            // codes in 2 columns give 1, in 1 column 3, and in 4 to 6 columns 0.
            assertEquals(codes.size / columns, html.split("</div><div class=row>").size - 1)
        }

        // The page opens with two columns, and the second segment is selected to match.
        checkPage(2)
        assertTrue(segments.getChildAt(1).isSelected)
        // Segment positions 0 to 5 stand for 1 to 6 columns, and each click must re-render the
        // page.
        for (position in 0..5) {
            segments.getChildAt(position).performClick()
            checkPage(position + 1)
        }

        // jobs is a shared companion list, so it is cleared before the one print call is counted.
        RecordingPrintManager.jobs.clear()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_print))
        val (job, adapter) = RecordingPrintManager.jobs.single()
        assertEquals("Cloud QR Scanner Document", job)
        // Robolectric's WebView has no engine, so its print adapter is null here.
        assertSame(webView.createPrintDocumentAdapter("cloudqr"), adapter)
    }

    @Test
    fun libraryRowsShowNameAndMediaIconAndCheckmarksAndKeepNoStateWhenReused() {
        val youtube = QrMediaTypes.url to "https://youtu.be/abc"
        // Each code is paired with the icon its row must show. Audio with an image gives the
        // spoken-image icon, audio with text gives audio, text beside a YouTube link gives text, a
        // YouTube link alone gives video, any other link gives url, and an image alone gives the
        // gallery icon.
        val rows = mutableListOf(
            code("Spoken", QrMediaTypes.audio to "a.mp3", QrMediaTypes.image to "i.png") to R.drawable.ic_data_spokenimage,
            code("Audio", QrMediaTypes.text to "t", QrMediaTypes.audio to "a.mp3") to R.drawable.ic_data_audio,
            code("Text", youtube, QrMediaTypes.text to "t") to R.drawable.ic_data_text,
            code("Video", youtube) to R.drawable.ic_data_video,
            code("Link", QrMediaTypes.url to "http://example.com/") to R.drawable.ic_data_url,
            code("Picture", QrMediaTypes.image to "i.png") to android.R.drawable.ic_menu_gallery)
        val context = ContextThemeWrapper(app, R.style.AppTheme)
        val codes = rows.map { it.first }.toMutableList()
        val adapter = LibraryAdapter(context, codes)
        val list = ListView(context).apply { this.adapter = adapter }
        fun layout(): List<View> {
            // A fixed 480 by 2000 frame is measured and laid out so that all six rows become
            // children and can be read without scrolling.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 2000)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        fun name(row: View) = row.findViewById<CheckedTextView>(R.id.nameTextView)
        fun icon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.imageView).drawable).createdFromResId

        val shown = layout()
        assertEquals(rows.map { it.first.name }, shown.map { name(it).text.toString() })
        assertEquals(rows.map { it.second }, shown.map { icon(it) })
        assertNull(name(shown[0]).checkMarkDrawable)

        // Checks the first row by hand, then reverses the list and turns on checkmarks, so the
        // next layout reuses that row for the last code.
        name(shown[0]).isChecked = true
        codes.reverse()
        adapter.showCheckmarks = true
        adapter.notifyDataSetChanged()
        val reused = layout()
        assertSame(shown[0], reused[0])
        assertEquals("Picture", name(reused[0]).text.toString())
        assertEquals(android.R.drawable.ic_menu_gallery, icon(reused[0]))
        // The reused row shows "Picture" unchecked, so binding resets the checked state rather
        // than keeping it.
        assertEquals(false, name(reused[0]).isChecked)
        // Every row's checkmark must be the theme's multiple-choice indicator, resolved from the
        // AppTheme context.
        val checkMark = TypedValue().also { context.theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, it, true) }.resourceId
        assertEquals(List(rows.size) { checkMark }, reused.map { shadowOf(name(it).checkMarkDrawable).createdFromResId })
    }
}
