/*
 * Mutable QR code record in which only name and medias lack defaults, so every caller must pass
 * them, possibly as null.
 */
package se.mimerel.cloudqr.models

data class QrCode (
        var id: Int? = null,
        var key: String? = null,
        var url: String? = null,
        var apiUrl: String? = null,
        var name: String?,
        var medias: Array<QrMedia>?,
        var userName: String? = null,
        var userId: Int? = null,
        var texture: String? = null,
        var color: String? = null
) {
    companion object {

    }
}
