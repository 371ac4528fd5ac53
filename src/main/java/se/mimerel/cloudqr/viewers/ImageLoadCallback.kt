package se.mimerel.cloudqr.viewers

import android.app.ProgressDialog
import android.widget.Toast
import com.squareup.picasso.Callback
import se.mimerel.cloudqr.R

/**
 * The activity is used only as the Toast context; either outcome dismisses the dialog shown before
 * loading.
 */
class ImageLoadCallback(private val progress: ProgressDialog, private val context: FotobabbleViewerActivity) : Callback
{
    override fun onSuccess() {
        // Remove the progress dialog when the image has finished downloading
        progress.dismiss()
    }

    override fun onError() {
        // Remove the progress dialog and show an error to the user
        progress.dismiss()
        Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show()
    }
}
