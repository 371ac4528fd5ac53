/*
 * Classifies a URL by the file name in its path; content types are guessed from the name alone and
 * no connection is opened. pathExtension returns the suffix from the last dot, so "/docs/a.pdf"
 * gives ".pdf".
 */
package se.mimerel.cloudqr.extensions

import java.net.URL
import java.net.URLConnection

fun URL.pathExtension() : String {
    return path.substring(path.lastIndexOf("."))
}

fun URL.hasContentType(contentTypes: Array<String>) : Boolean {
    // An unrecognised name yields null, which matches no listed type, so the result is false.
    val type = URLConnection.guessContentTypeFromName(this.path)
    return contentTypes.contains(type)
}

fun URL.isImageType() : Boolean {
    return hasContentType(arrayOf("image/gif", "image/png", "image/jpeg"))
}

fun URL.isAudioType() : Boolean {
    return hasContentType(arrayOf("audio/mpeg"))
}

fun URL.isTextType() : Boolean {
    return hasContentType(arrayOf("text/plain"))
}

fun URL.isPdfType() : Boolean {
    return hasContentType(arrayOf("application/pdf"))
}
