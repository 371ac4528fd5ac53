/*
 * Extension helpers look up a QrCode's medias by type and convert a QrCode to and from JSON with
 * Gson. Every has-check goes through mediaOfType, and hasVideo also reads the url media's data.
 * Both JSON functions use the same date pattern, so dates written by toJSON can be read back by
 * fromJSON.
 */
package se.mimerel.cloudqr.models

import com.google.gson.GsonBuilder

fun QrCode.mediaOfType(mediaType: QrMediaTypes): QrMedia? {
    // Returns null when medias is null or when no entry matches. If several entries share a type,
    // only the first one counts.
    return this.medias?.firstOrNull { it.mediaType == mediaType}
}

fun QrCode.hasMediaOfType(mediaType: QrMediaTypes) : Boolean {
    return this.mediaOfType(mediaType) != null
}

fun QrCode.hasImage() : Boolean {
    return hasMediaOfType(QrMediaTypes.image)
}

fun QrCode.hasAudio() : Boolean {
    return hasMediaOfType(QrMediaTypes.audio)
}

fun QrCode.hasText() : Boolean {
    return hasMediaOfType(QrMediaTypes.text)
}

fun QrCode.hasUrl() : Boolean {
    return hasMediaOfType(QrMediaTypes.url)
}

// A video is a url media pointing at one of the known video hosts
fun QrCode.hasVideo() : Boolean {
    val media = mediaOfType(QrMediaTypes.url) ?: return false
    val url = media.data ?: return false
    // The match ignores case and looks for a substring, and only the first url media is checked;
    // "youtu" matches both youtube.com and youtu.be.
    return url.contains("youtu",true)
            || url.contains("vimeo.com", true)
            || url.contains("svtplay.se", true)
            || url.contains("urskola.se", true)
            || url.contains("urplay.se", true)
}

fun QrCode.hasPdf() : Boolean {
    return hasMediaOfType(QrMediaTypes.pdf)
}

fun QrCode.toJSON() : String {
    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
    return gson.toJson(this)
}

fun QrCode.Companion.fromJSON(json: String) : QrCode {
    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
    // The pattern has no time zone, so dates are formatted and parsed in the device's default
    // zone.
    return gson.fromJson<QrCode>(json, QrCode::class.java)
}
