/*
 * A solid-color decoration whose color string is parsed into an Android color int; toColor throws
 * if color is null or cannot be parsed.
 */
package se.mimerel.cloudqr.models

import android.graphics.Color

class QrColor(override var color: String?) : QrDecoration(color, null) {

    fun toColor() : Int {
        return Color.parseColor(color!!)
    }
}
