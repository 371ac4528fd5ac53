/*
 * Lets a user request a password reset by email. The button checks the field, passes the address
 * to UserService and reports the outcome in a dialog. While the request runs, showProgress swaps
 * the form and progress views found in onCreate. The three view fields are only set in onCreate,
 * so every later use of them with !! relies on onCreate having run first. On success, OK in the
 * dialog closes the screen with RESULT_OK; on failure a message is shown and the form stays open
 * for another try.
 */
package se.mimerel.cloudqr

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText

import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.Result
import se.mimerel.cloudqr.services.UserService

class ResetPasswordActivity : AppCompatActivity() {

    companion object{
        /**
         * Builds the intent that starts this screen; a caller sees the RESULT_OK set on success
         * only if it started the screen for a result.
         */
        fun newInstance(context: Context) = Intent(context, ResetPasswordActivity::class.java)
    }

    private var emailField: EditText? = null
    private var progressView: View? = null
    private var resetPasswordView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        emailField = findViewById(R.id.email) as EditText

        val resetPasswordButton = findViewById(R.id.resetPasswordButton) as Button
        resetPasswordButton.setOnClickListener { resetPassword() }

        resetPasswordView = findViewById(R.id.resetpassword_form)
        progressView = findViewById(R.id.resetpassword_progress)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up behaves like the back button, so the screen finishes with the default cancelled
        // result.
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun resetPassword(){
        val ctx = this

        // Reset errors.
        emailField!!.error = null


        // Store values at the time of the reset attempt.
        val email = emailField!!.text.toString()

        // cancel and focusView record the validation failure, and they are always set together.
        var cancel = false
        var focusView: View? = null

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField!!.error = getString(R.string.error_field_required)
            focusView = emailField
            cancel = true
        } else if (!isEmailValid(email)) {
            emailField!!.error = getString(R.string.error_invalid_email)
            focusView = emailField
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt resetting and focus the first
            // form field with an error.
            focusView!!.requestFocus()
        } else {
            // Show a progress spinner and send the reset request.
            showProgress(true)
            // The anonymous Result captures ctx, the activity, so both branches can hide the
            // spinner and show a dialog on it.
            val service = UserService()
            service.resetPassword(email, object : Result<Boolean>(){
                override fun onSuccess(successful: Boolean?) {
                    ctx.showProgress(false)
                    // The screen stays open until the user taps OK; only then is RESULT_OK set and
                    // the activity finished.
                    SimpleAlert.show(ctx, R.string.reset_password_success_message, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.cancel()
                        ctx.setResult(Activity.RESULT_OK)
                        ctx.finish()
                    })
                }

                override fun onFailure(error: CarehoodError?) {
                    super.onFailure(error)
                    ctx.showProgress(false)

                    // The error's message is passed through AppHolder.getString to get the shown
                    // text; the !! throws if the failure arrives without an error object.
                    val message = AppHolder.getString(error!!.message)
                    SimpleAlert.show(ctx, message)
                }

            })
        }
    }

    /**
     * Only checks for an @ anywhere in the string, so "a@" passes and "name.example.com" fails.
     */
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    /**
     * Shows the progress UI and hides the resetPassword form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun showProgress(show: Boolean) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views fade over the platform's short animation duration.
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

            // Visibility is switched at once and set again when the fade ends, so the form is GONE
            // while show is true and VISIBLE otherwise.
            resetPasswordView!!.visibility = if (show) View.GONE else View.VISIBLE
            resetPasswordView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    resetPasswordView!!.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            // The spinner mirrors the form: when show is true its alpha goes to 1 and it is
            // VISIBLE, and when show is false its alpha goes to 0 and it is GONE.
            progressView!!.visibility = if (show) View.VISIBLE else View.GONE
            progressView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progressView!!.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView!!.visibility = if (show) View.VISIBLE else View.GONE
            // Below Honeycomb MR2 the views reach the same end state without any fade.
            resetPasswordView!!.visibility = if (show) View.GONE else View.VISIBLE
        }
    }
}
