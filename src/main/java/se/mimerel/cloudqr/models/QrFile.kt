/*
 * A data holder for a file's key, absolute URL and content type; each may be null.
 */
package se.mimerel.cloudqr.models

data class QrFile (var key: String?, var absoluteUrl: String?, var contentType: String?)
