/*
 * The base for decorations, which hold either a color string or a texture name.
 */
package se.mimerel.cloudqr.models

abstract class QrDecoration (open var color: String?, open var texture: String?)
