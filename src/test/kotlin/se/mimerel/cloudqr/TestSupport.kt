package se.mimerel.cloudqr

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import se.mimerel.cloudqr.models.CloudQRUser
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMedia
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.QrCodeService
import se.mimerel.cloudqr.services.Result
import se.mimerel.cloudqr.services.UserService
import java.util.UUID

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

    /**
     * FileProvider keeps each authority's roots in a static cache, while Robolectric gives every
     * test a new data dir: forget the roots of an earlier test.
     */
    fun forgetFileProviderRoots() {
        val cache = android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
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

/** What a service call handed its callback. */
internal class Outcome<T> { var value: T? = null; var error: CarehoodError? = null; var done = false }

internal fun <T> await(what: String, start: (Result<T>) -> Unit): Outcome<T> {
    val o = Outcome<T>()
    start(object : Result<T>() {
        override fun onSuccess(response: T?) { o.value = response; o.done = true }
        override fun onFailure(error: CarehoodError?) { o.error = error; o.done = true }
    })
    TestSupport.waitFor(what) { o.done }
    return o
}

/** Signs up (and so signs in) a fresh user on the replacement server. */
internal fun signUp(): CloudQRUser {
    TestSupport.startServer()
    return await<CloudQRUser>("sign-up") { UserService().createAccount("u${UUID.randomUUID()}@example.com", "secret", it) }.value!!
}

internal fun createCode(name: String, vararg medias: QrMedia, color: String? = null, texture: String? = null): QrCode =
    await<QrCode>("create $name") { QrCodeService().create(QrCode(name = name, medias = arrayOf(*medias), color = color, texture = texture), it) }.value!!

internal fun serverCode(key: String): QrCode = await<QrCode>("get $key") { QrCodeService().get(key, it) }.value!!

/** Decodes a QR image laid on white (transparent pixels count as paper). */
internal fun decodeQr(image: Bitmap): String {
    val paper = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
    Canvas(paper).apply { drawColor(Color.WHITE); drawBitmap(image, 0f, 0f, null) }
    val source = RGBLuminanceSource(paper.width, paper.height, pixels(paper))
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
}

internal fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

/** Starts the activity the intent names, as the host would. */
@Suppress("UNCHECKED_CAST")
fun <A : Activity> start(intent: Intent): A =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()
