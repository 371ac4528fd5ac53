/*
 * Exercises QrCodeService and AttachmentService end to end against the replacement server. Each
 * call goes through await, which blocks the test until the service's callback fires and returns
 * what it was handed. Signing up also signs the new user in, so later calls act for the newest
 * account.
 */
package se.mimerel.cloudqr

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.mimerel.cloudqr.models.*
import se.mimerel.cloudqr.services.AttachmentService
import se.mimerel.cloudqr.services.BaseService
import se.mimerel.cloudqr.services.QrCodeService
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Test
    fun qrCodeServiceListsGetsCreatesUpdatesAndDeletesTheSignedInUsersCodes() {
        // A first account creates a code and then a second account signs up, so the list asserted
        // below must leave out codes of other users.
        signUp()
        createCode("Someone else's", QrMedia(null, QrMediaTypes.text, "x"))
        signUp()
        val first = createCode("First", QrMedia(null, QrMediaTypes.url, "http://example.com/"))
        val second = createCode("Second", QrMedia(null, QrMediaTypes.text, "hello"))
        fun list() = await<Array<QrCode>>("list") { QrCodeService().list(it) }.value!!.map { it.key }
        // The list is expected in creation order, first before second.
        assertEquals(listOf(first.key, second.key), list())

        val got = serverCode(second.key!!)
        assertEquals("Second" to "hello", got.name to got.medias!!.single().data)
        got.name = "Renamed"
        assertEquals("Renamed", await<QrCode>("update") { QrCodeService().update(got, it) }.value!!.name)
        assertEquals("Renamed", serverCode(second.key!!).name)

        // A successful delete hands back no error; the value it returns is not checked.
        assertNull(await<QrCode>("delete") { QrCodeService().delete(first, it) }.error)
        assertEquals(listOf(second.key), list())
        // Getting a deleted code fails with an error that carries both a message and an HTTP
        // status, here "Code not found" and 404.
        val missing = await<QrCode>("get deleted") { QrCodeService().get(first.key!!, it) }
        assertEquals("Code not found" to 404, missing.error!!.message to missing.error!!.statusCode)
    }

    @Test
    fun attachmentServiceSendsAFileOfUnknownTypeAsItIs() {
        TestSupport.startServer()
        // An empty suffix gives a file name with no extension, whereas a null suffix would give
        // Java's default ".tmp".
        val file = File.createTempFile("notes", "").apply { writeText("no extension") }
        val uploaded = await<QrFile>("upload") { AttachmentService().upload(file, it) }
        assertNull(uploaded.error)
        // The file is read back over plain HTTP, which reaches the server through the proxy
        // properties that startServer set.
        assertEquals("no extension", URL(BaseService.buildUrl(uploaded.value!!.absoluteUrl)).readText())
    }
}
