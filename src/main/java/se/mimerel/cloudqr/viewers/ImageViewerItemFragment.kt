/*
 * Loads one image from a url into an ImageView with Picasso and shows a non-cancelable progress
 * dialog until the load ends.
 */
package se.mimerel.cloudqr.viewers

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.services.AppHolder

class ImageViewerItemFragment() : Fragment() {
    // The url is kept in the arguments, so a page rebuilt from saved state still has it.
    constructor(imageUrl: String) : this() {
        arguments = Bundle().apply { putString("imageUrl", imageUrl) }
    }

    /**
     * Read from the arguments on every access, so it works for both the url constructor and a
     * fragment recreated with the no-argument constructor.
     */
    val imageUrl: String get() = arguments.getString("imageUrl")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = context

        val rootView = inflater?.inflate(R.layout.fragment_image, container, false) as ViewGroup
        val imageView = rootView.findViewById<ImageView>(se.mimerel.cloudqr.scanner.R.id.imageView)

        val progress = ProgressDialog(ctx)
        progress.setMessage(AppHolder.getString(R.string.loading))
        progress.setCancelable(false)
        progress.show()

        // The image is scaled to fit inside 2000 by 2000 pixels and keeps its aspect ratio. The
        // dialog is dismissed on success and on error alike, so it never stays up once loading has
        // finished.
        Picasso.with(ctx).load(imageUrl).centerInside().resize(2000, 2000).into(imageView, object: Callback {
            override fun onSuccess() {
                progress.dismiss()
            }

            override fun onError() {
                progress.dismiss()
            }
        })

        return rootView
    }
}
