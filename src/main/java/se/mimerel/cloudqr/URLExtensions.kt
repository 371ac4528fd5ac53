/*
 * Pulls identifiers out of URLs: a cloud QR code id from the segment after a fixed host's /qr/
 * path, and YouTube or Vimeo video ids once the host matches. Each has* function is true exactly
 * when its extractor returns non-null.
 */
package se.mimerel.cloudqr

import java.net.URL
import java.util.regex.Pattern

fun URL.cloudQrCodeId(): String? {
    val regexes = arrayOf(
            "(?<=scanlink.example/qr/)([-a-zA-Z0-9_]+)",
            "(?<=scanlink-alt.example/qr/)([-a-zA-Z0-9_]+)",
            "(?<=localhost\\:5000/qr/)([-a-zA-Z0-9_]+)")
    // Patterns are tried in array order against the whole URL string, and the first one found
    // anywhere returns its captured group.
    regexes.forEach {
        val match = Pattern.compile(it).matcher(this.toString())
        if (match.find()) {
            return match.group(1)
        }
    }
    return null
}

fun URL.hasCloudQrCodeId(): Boolean {
    return cloudQrCodeId() != null
}

fun URL.youtubeId(): String? {
    if (host.contains("youtube.com", ignoreCase = true) || host.contains("youtu.be", ignoreCase = true)) {
        val regexes = arrayOf(
                "(?<=v=)([-a-zA-Z0-9_]+)",
                "(?<=youtu.be/)([-a-zA-Z0-9_]+)")
        regexes.forEach {
            val match = Pattern.compile(it).matcher(this.toString())
            if (match.find()) {
                return match.group(1)
            }
        }
    }
    return null
}

fun URL.hasYoutubeId(): Boolean {
    return youtubeId() != null
}

fun URL.vimeoId(): String? {
    if (host.contains("vimeo.com", ignoreCase = true)) {
        val regexes = arrayOf(
                "(?<=vimeo.com/)([0-9]+)",
                "(?<=vimeo.com/channels/)(?:.+/)([0-9]+)")
        regexes.forEach {
            val match = Pattern.compile(it).matcher(this.toString())
            if (match.find()) {
                return match.group(1)
            }
        }
    }
    return null
}

fun URL.hasVimeoId(): Boolean {
    return vimeoId() != null
}
