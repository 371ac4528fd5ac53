/*
 * A texture decoration whose name AppHolder resolves to a drawable resource id. That id is then
 * loaded as a Drawable or decoded as a Bitmap.
 */
package se.mimerel.cloudqr.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import se.mimerel.cloudqr.services.AppHolder

class QrTexture(override var texture: String?, val light: Boolean) : QrDecoration(null, texture) {

    fun toDrawable() : Drawable {
        // Both methods throw if texture is null, because of the !! operator.
        return AppHolder.getDrawable(AppHolder.getDrawableId(texture!!))
    }

    fun toBitmap() : Bitmap {
        val resources = AppHolder.getContext().resources
        return BitmapFactory.decodeResource(resources, AppHolder.getDrawableId(texture!!))
    }
}
