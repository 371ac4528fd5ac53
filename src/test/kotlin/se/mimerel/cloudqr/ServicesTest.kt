package se.mimerel.cloudqr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMedia
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.services.QrCodeService

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Test
    fun qrCodeServiceListsGetsCreatesUpdatesAndDeletesTheSignedInUsersCodes() {
        signUp()
        createCode("Someone else's", QrMedia(null, QrMediaTypes.text, "x"))
        val user = signUp()
        val first = createCode("First", QrMedia(null, QrMediaTypes.url, "http://example.com/"))
        val second = createCode("Second", QrMedia(null, QrMediaTypes.text, "hello"))
        assertEquals(user.id, first.userId)
        assertEquals("/qr/${first.key}", first.url)

        val listed = await<Array<QrCode>>("list") { QrCodeService().list(it) }.value!!
        assertEquals(listOf("First", "Second"), listed.map { it.name })

        val got = serverCode(second.key!!)
        assertEquals(QrMediaTypes.text, got.medias!!.single().mediaType)
        assertEquals("hello", got.medias!!.single().data)

        got.name = "Renamed"
        val updated = await<QrCode>("update") { QrCodeService().update(got, it) }.value!!
        assertEquals("Renamed", updated.name)
        assertEquals("Renamed", serverCode(second.key!!).name)

        val deleted = await<QrCode>("delete") { QrCodeService().delete(first, it) }
        assertNull(deleted.error)
        assertEquals(listOf(second.key), await<Array<QrCode>>("list") { QrCodeService().list(it) }.value!!.map { it.key })

        val missing = await<QrCode>("get deleted") { QrCodeService().get(first.key!!, it) }
        assertNull(missing.value)
        assertEquals("Code not found", missing.error!!.message)
        assertEquals(404, missing.error!!.statusCode)
    }
}
