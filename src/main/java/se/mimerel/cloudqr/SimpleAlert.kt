/*
 * Shows a cancelable dialog with one OK button, taking either a string resource id or a ready
 * string; the id version resolves the text through AppHolder and then calls the string version.
 */
package se.mimerel.cloudqr

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import kotlin.jvm.JvmOverloads

import se.mimerel.cloudqr.services.AppHolder

object SimpleAlert{

    @JvmOverloads fun show(context: Context, messageId: Int,
                  okClickListener: DialogInterface.OnClickListener? = null){

        val message = AppHolder.getString(messageId)
        show(context, message, okClickListener)
    }

    @JvmOverloads fun show(context: Context, message: String,
                           okClickListener: DialogInterface.OnClickListener? = null){
        // Without a listener, OK just cancels the dialog.
        val _listener = okClickListener ?: DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }

        val builder = AlertDialog.Builder(context)
        val alert = builder
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, _listener)
                .create()
        alert.show()
    }
}
