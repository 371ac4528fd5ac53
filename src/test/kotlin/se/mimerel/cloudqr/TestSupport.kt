package se.mimerel.cloudqr

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Starts the replacement server of stubs/ once per test run and points the JVM's standard http
 * proxy setting at it, so the app's calls to base_url reach it.
 */
object TestSupport {
    private const val PORT_PROPERTY = "stubserver.port"

    fun startServer() {
        synchronized(System.getProperties()) {
            if (System.getProperty(PORT_PROPERTY) == null) {
                val server = StubServer.start(0)
                System.setProperty(PORT_PROPERTY, server.port().toString())
            }
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", System.getProperty(PORT_PROPERTY))
        }
    }

    /** Runs the main looper until the condition holds; network answers arrive on other threads. */
    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
