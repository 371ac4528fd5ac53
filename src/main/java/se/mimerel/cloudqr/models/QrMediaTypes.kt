/*
 * The media kinds; Gson maps these lowercase constant names directly to JSON strings.
 */
package se.mimerel.cloudqr.models

enum class QrMediaTypes {
    image,
    audio,
    text,
    pdf,
    url,
    camera,
    pasteboard,
    fotobabble,
    video,
    videocamera
}
