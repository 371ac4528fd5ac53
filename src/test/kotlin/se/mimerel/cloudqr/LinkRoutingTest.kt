/*
 * Checks where a scanned text or link is sent by handing strings to ScannerFragment.handleResult
 * and reading the Intent the activity starts. Each test builds MainScannerActivity on a started
 * stub server and clears the permission request it makes. The scan helper waits for the routed
 * Intent and consumes it, so every scan starts from an empty queue. Plain links are routed by host
 * and file ending, the app's own links by the media kinds of the looked-up code, and svtplay pages
 * by a video id read from their HTML.
 */
package se.mimerel.cloudqr

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMedia
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.fromJSON
import se.mimerel.cloudqr.scanner.MainScannerActivity
import se.mimerel.cloudqr.viewers.AudioViewerActivity
import se.mimerel.cloudqr.viewers.BrowserActivity
import se.mimerel.cloudqr.viewers.FotobabbleViewerActivity
import se.mimerel.cloudqr.viewers.ImageViewerActivity
import se.mimerel.cloudqr.viewers.TextViewerActivity
import se.mimerel.cloudqr.viewers.YoutubeViewerActivity
import java.net.InetSocketAddress

/** Jobs 5-8: LinkPreviewFactory's routes, each reached from a scan in MainScannerActivity's ScannerFragment. */
@RunWith(RobolectricTestRunner::class)
class LinkRoutingTest {

    private lateinit var activity: MainScannerActivity
    private lateinit var fragment: ScannerFragment

    @Before
    fun start() {
        // The shared stub server is started for each test before the activity that routes the
        // scans is built.
        TestSupport.startServer()
        activity = Robolectric.buildActivity(MainScannerActivity::class.java).setup().get()
        // Runs pending main-thread work, so the fragment transaction that installs ScannerFragment
        // in main_container has run before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.main_container) as ScannerFragment
        // Drops the already queued Intent, so the first peekNextStartedActivity in scan sees only
        // a routed Intent.
        shadowOf(activity).clearNextStartedActivities() // the camera permission request
    }

    /** Hands the text to the fragment as the camera scanner does and returns the Intent it starts. */
    private fun scan(text: String): Intent {
        // The zxing Result carries only the text and format, with no raw bytes or points. The
        // route may be started later, so this waits until an Intent is queued and then consumes
        // it.
        fragment.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        TestSupport.waitFor("route of $text") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun assertOpens(viewer: Class<*>, intent: Intent) = assertEquals(viewer.name, intent.component?.className)

    private fun assertView(url: String, intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
    }

    private fun assertBrowser(url: String, intent: Intent) {
        assertOpens(BrowserActivity::class.java, intent)
        assertEquals(Uri.parse(url), intent.data)
    }

    /**
     * Reads the "qrcode" extra back into a QrCode; the !! fails the test if the extra or its
     * medias are absent.
     */
    private fun mediasOf(intent: Intent) = QrCode.fromJSON(intent.getStringExtra("qrcode")!!).medias!!.toList()

    @Test
    fun textVideoSitesAndUrlsByFileType() {
        scan("just some words").let {
            assertOpens(TextViewerActivity::class.java, it)
            assertEquals("just some words", it.getStringExtra("text"))
        }
        // Product pages are embedded by the number in front of the slug: "172626-Lilla-Aktuellt"
        // gives /embed/172626, while /Om has no such number and is opened with ACTION_VIEW.
        assertBrowser("http://urskola.se/embed/172626", scan("http://urskola.se/Produkter/172626-Lilla-Aktuellt"))
        assertView("http://urskola.se/Om", scan("http://urskola.se/Om"))
        assertBrowser("http://urplay.se/embed/190398", scan("http://urplay.se/program/190398-ur-samtiden"))
        assertView("http://urplay.se/kategori", scan("http://urplay.se/kategori"))
        // A numeric Vimeo path becomes the player URL, but /about still goes to the in-app browser
        // with its URL unchanged rather than to ACTION_VIEW.
        assertBrowser("https://player.vimeo.com/video/76979871", scan("https://vimeo.com/76979871"))
        assertBrowser("https://vimeo.com/about", scan("https://vimeo.com/about"))
        scan("https://www.youtube.com/watch?v=dQw4w9WgXcQ").let {
            assertOpens(YoutubeViewerActivity::class.java, it)
            assertEquals("dQw4w9WgXcQ", it.getStringExtra(YoutubeViewerActivity.ARG_YOUTUBEID))
        }
        // A .png link opens the image viewer with a QrCode holding one media whose data is the
        // link.
        scan("http://files.example.com/pics/cat.png").let {
            assertOpens(ImageViewerActivity::class.java, it)
            assertEquals("http://files.example.com/pics/cat.png", mediasOf(it).single().data)
        }
        scan("http://files.example.com/song.mp3").let {
            assertOpens(AudioViewerActivity::class.java, it)
            assertEquals(Uri.parse("http://files.example.com/song.mp3"), it.data)
        }
        // A .txt link shows the link itself as the text, not the file's contents.
        scan("http://files.example.com/notes.txt").let {
            assertOpens(TextViewerActivity::class.java, it)
            assertEquals("http://files.example.com/notes.txt", it.getStringExtra("text"))
        }
        assertView("http://files.example.com/doc.pdf", scan("http://files.example.com/doc.pdf"))
        assertView("http://files.example.com/page", scan("http://files.example.com/page"))
        // A link without a scheme is read as http; one of another scheme goes to what opens it.
        assertView("http://files.example.com/page", scan("files.example.com/page"))
        assertView("ftp://files.example.com/a.zip", scan("ftp://files.example.com/a.zip"))
    }

    /**
     * Creates a code holding the given medias through the top-level createCode and prefixes its
     * relative url with base_url, giving the link a printed code would carry.
     */
    private fun createCode(vararg medias: Pair<QrMediaTypes, String>): String =
            activity.getString(R.string.base_url) +
                    createCode("code", *medias.map { QrMedia(null, it.first, it.second) }.toTypedArray()).url

    @Test
    fun ownCodeLinksOpenByMediaKind() {
        // Creating codes needs a signed-up user.
        signUp()
        val image = "http://files.example.com/a.jpg"
        val audio = "http://files.example.com/a.mp3"

        // Image plus audio opens FotobabbleViewerActivity with both medias in their created order;
        // a single image or audio goes to its own viewer.
        scan(createCode(QrMediaTypes.image to image, QrMediaTypes.audio to audio)).let {
            assertOpens(FotobabbleViewerActivity::class.java, it)
            assertEquals(listOf(image, audio), mediasOf(it).map { m -> m.data })
        }
        scan(createCode(QrMediaTypes.image to image)).let {
            assertOpens(ImageViewerActivity::class.java, it)
            assertEquals(image, mediasOf(it).single().data)
        }
        scan(createCode(QrMediaTypes.audio to audio)).let {
            assertOpens(AudioViewerActivity::class.java, it)
            assertEquals(Uri.parse(audio), it.data)
        }
        scan(createCode(QrMediaTypes.text to "hello from the server")).let {
            assertOpens(TextViewerActivity::class.java, it)
            assertEquals("hello from the server", it.getStringExtra("text"))
        }
        assertView("http://files.example.com/a.pdf", scan(createCode(QrMediaTypes.pdf to "http://files.example.com/a.pdf")))
        // A youtu.be short link stored as a url media is routed like a scanned YouTube link.
        scan(createCode(QrMediaTypes.url to "https://youtu.be/dQw4w9WgXcQ")).let {
            assertOpens(YoutubeViewerActivity::class.java, it)
            assertEquals("dQw4w9WgXcQ", it.getStringExtra(YoutubeViewerActivity.ARG_YOUTUBEID))
        }

        // Called directly rather than through scan, which would wait for an Intent that a failed
        // lookup never starts; the log line is what marks the end.
        fragment.handleResult(Result(activity.getString(R.string.base_url) + "/qr/noSuchKey", null, null, BarcodeFormat.QR_CODE))
        TestSupport.waitFor("failed lookup logged") { ShadowLog.getLogs().any { it.msg.startsWith("Failed to get code") } }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun svtplayPageGivesEmbeddedPlayer() {
        // Port 0 lets the system pick a free port. Pages under /video/ hold a video element
        // carrying data-video-id, and every other path gets an empty body.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        site.createContext("/") { exchange ->
            val video = if (exchange.requestURI.path.startsWith("/video/")) "<video class=\"player\" data-video-id=\"jXvV8Qk\"></video>" else ""
            val page = "<html><body>$video</body></html>".toByteArray()
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        site.start()
        // Points http.proxyPort at this site so the svtplay.se requests are answered by it; the
        // finally block puts back the port held in stubserver.port even if an assertion fails.
        System.setProperty("http.proxyPort", site.address.port.toString())
        try {
            // The embed URL takes its id from the page's data-video-id, not from the number in the
            // scanned path.
            assertBrowser("http://www.svt.se/videoplayer-embed/jXvV8Qk", scan("http://www.svtplay.se/video/2520376/agenda"))
            // A page with no video ends the download and opens nothing.
            ShadowLog.clear()
            fragment.handleResult(Result("http://www.svtplay.se/kanaler", null, null, BarcodeFormat.QR_CODE))
            TestSupport.waitFor("download finished") { ShadowLog.getLogs().any { it.msg == "DidFinishDownload" } }
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            System.setProperty("http.proxyPort", System.getProperty("stubserver.port"))
            site.stop(0)
        }
    }
}
