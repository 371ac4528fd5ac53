/*
 * Feeds a RecyclerView with color and texture swatches. Binding stores each row's QrDecoration on
 * its ViewHolder and draws it as a solid ColorDrawable or the texture's own drawable. A tap then
 * hands that stored model to the callback matching its type. Items of neither type get no image
 * and fire no callback.
 */
package se.mimerel.cloudqr.adapters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.models.QrColor
import se.mimerel.cloudqr.models.QrDecoration
import se.mimerel.cloudqr.models.QrTexture

class QrDecorationAdapter(
        private val context: Context,
        val items: Array<QrDecoration>,
        val onColorSelectedListener: (QrColor) -> Unit,
        val onTextureSelectedListener: (QrTexture) -> Unit) : RecyclerView.Adapter<QrDecorationAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Inflated against parent without attaching, so layout params come from the RecyclerView,
        // which attaches the view itself.
        val rowView: View = LayoutInflater.from(parent?.context).inflate(R.layout.decoration_item, parent, false)
        return ViewHolder(rowView, onColorSelectedListener, onTextureSelectedListener)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val model = items[position]
        // Set on every bind because holders are reused for other positions, and onClick reads this
        // field to know what was tapped.
        holder?.model = model
        if (model is QrColor) {
            val color = model.toColor()
            val colorDrawable = ColorDrawable(color)
            holder?.imageView?.setImageDrawable(colorDrawable)
        } else if (model is QrTexture) {
            val drawable: Drawable = model.toDrawable()
            holder?.imageView?.setImageDrawable(drawable)
        }
    }


    inner class ViewHolder(itemView: View, val onColorSelectedListener: ((QrColor) -> Unit)?, val onTextureSelectedListener: ((QrTexture) -> Unit)?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        var model: QrDecoration? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // Null until the holder is first bound, so a tap before that does nothing.
            if (model == null)
                return

            // model is a mutable property, so Kotlin cannot smart-cast it and explicit casts
            // follow the type checks.
            if (model is QrColor) {
                onColorSelectedListener?.invoke(model as QrColor)
            } else if (model is QrTexture) {
                onTextureSelectedListener?.invoke(model as QrTexture)
            }
        }
    }
}
