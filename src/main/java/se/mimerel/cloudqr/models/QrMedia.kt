/*
 * A single media entry; the QrCode type lookups select it by mediaType.
 */
package se.mimerel.cloudqr.models

data class QrMedia(var id: Int?, var mediaType: QrMediaTypes?, var data: String?) {

}
