/*
 * Checks that MainScannerActivity starts with ScannerFragment in main_container and that the about
 * action swaps in AboutFragment, whose WebView loads about_url.
 */
package se.mimerel.cloudqr

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import se.mimerel.cloudqr.scanner.MainScannerActivity

@RunWith(RobolectricTestRunner::class)
class MainScannerActivityTest {

    @Test
    fun startsWithScannerAndAboutTabShowsAboutPage() {
        val activity = Robolectric.buildActivity(MainScannerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val manager = activity.supportFragmentManager
        assertTrue(manager.findFragmentById(R.id.main_container) is ScannerFragment)

        // The click only queues the fragment change; idling the main looper lets it run before the
        // container is read again.
        activity.findViewById<android.view.View>(R.id.action_about).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val about = manager.findFragmentById(R.id.main_container)
        assertTrue(about is AboutFragment)
        val webView = about!!.view!!.findViewById<WebView>(R.id.webView)
        assertEquals(activity.getString(R.string.about_url), shadowOf(webView).lastLoadedUrl)
    }
}
