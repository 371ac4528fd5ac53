/*
 * Plain user record whose three fields are all nullable and mutable.
 */
package se.mimerel.cloudqr.models

data class CloudQRUser (
        var id: Int?,
        var email: String?,
        var displayName: String?
)
