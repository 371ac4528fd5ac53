/*
 * Backs a list of saved QR codes, where each row shows the code's name in a checkable text view
 * plus an icon picked from the content the code carries. Rows are recycled through a ViewHolder
 * kept in the view's tag. The showCheckmarks flag is read on each bind, so it decides whether rows
 * bound from then on display a multiple-choice check indicator.
 */
package se.mimerel.cloudqr.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ImageView

import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.hasAudio
import se.mimerel.cloudqr.models.hasImage
import se.mimerel.cloudqr.models.hasText
import se.mimerel.cloudqr.models.hasVideo
import se.mimerel.cloudqr.models.hasUrl

class LibraryAdapter(private val context: Context, val items: List<QrCode>) : BaseAdapter() {
    var showCheckmarks = false

    override fun getCount(): Int {
        return items.count()
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
        var rowView = view

        val qrCode = items[position]

        // A null view means no recycled row is available, so inflate one and cache its two child
        // views in a ViewHolder so later binds skip findViewById.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.library_item, null)
            val iconImageView = rowView!!.findViewById<ImageView>(R.id.imageView)

            val nameTextView = rowView.findViewById<CheckedTextView>(R.id.nameTextView)

            val viewHolder = ViewHolder(nameTextView, iconImageView)
            rowView.tag = viewHolder
        }
        // Works for new and recycled rows alike, since every row inflated here is given a
        // ViewHolder tag.
        val viewHolder = rowView.tag as ViewHolder

        viewHolder.nameTextView.text = qrCode.name
        // Reset because a recycled row may still be checked from the item it showed before.
        viewHolder.nameTextView.isChecked = false
        if (showCheckmarks) {
            val outValue = TypedValue();
            // The check graphic comes from the current theme's multiple-choice indicator
            // attribute, and resolveAttribute fills outValue with its resource id.
            context.theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, outValue, true)
            val checkMarkDrawableResId = outValue.resourceId
            viewHolder.nameTextView.setCheckMarkDrawable(checkMarkDrawableResId)
        } else {
            viewHolder.nameTextView.setCheckMarkDrawable(null)
        }

        // Checks run in priority order: audio plus image gets the combined icon, then audio alone
        // beats text, text beats video, video beats URL, and image comes last.
        if (qrCode.hasAudio() && qrCode.hasImage())
            viewHolder.iconImageView.setImageResource(R.drawable.ic_data_spokenimage)
        else if (qrCode.hasAudio())
            viewHolder.iconImageView.setImageResource(R.drawable.ic_data_audio)
        else if (qrCode.hasText())
            viewHolder.iconImageView.setImageResource(R.drawable.ic_data_text)
        else if (qrCode.hasVideo())
            viewHolder.iconImageView.setImageResource(R.drawable.ic_data_video)
        else if (qrCode.hasUrl())
            viewHolder.iconImageView.setImageResource(R.drawable.ic_data_url)
        else if (qrCode.hasImage())
            viewHolder.iconImageView.setImageResource(android.R.drawable.ic_menu_gallery)

        return rowView
    }

    inner class ViewHolder(val nameTextView: CheckedTextView, val iconImageView: ImageView)
}
