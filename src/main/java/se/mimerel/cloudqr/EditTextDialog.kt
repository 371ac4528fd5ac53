/*
 * Shows a dialog with one text field prefilled with a value and hands the edited text to a
 * callback when OK is pressed. The resource-id overload resolves the title and message through
 * AppHolder, then calls the string overload, which builds the dialog. Cancel closes it without
 * calling the callback.
 */
package se.mimerel.cloudqr

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import se.mimerel.cloudqr.services.AppHolder

object EditTextDialog {
    fun show(context: Activity, titleId: Int, messageId: Int, value: String, onCompleteListener: (String) -> Unit){
        val titleIn = AppHolder.getString(titleId)
        val messageIn = AppHolder.getString(messageId)
        return show(context, titleIn, messageIn, value, onCompleteListener)
    }

    fun show(context: Activity, title: String, message: String, value: String, onCompleteListener: (String) -> Unit){
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = context.layoutInflater
        // Inflated with a null parent because the dialog supplies the container through setView.
        val dialogView = inflater.inflate(R.layout.dialog_edittext, null)
        dialogBuilder.setView(dialogView)

        val editText = dialogView.findViewById(R.id.editText) as EditText
        editText.setText(value, TextView.BufferType.EDITABLE)

        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)
        // The text is read when OK is tapped, not when the dialog is built, so the callback gets
        // what the user typed.
        dialogBuilder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, whichButton ->
            onCompleteListener(editText.text.toString())
            dialog.cancel();
        })
        dialogBuilder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, whichButton -> dialog.cancel() })
        val b = dialogBuilder.create()
        b.show()
    }
}
