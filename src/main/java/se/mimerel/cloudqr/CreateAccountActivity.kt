package se.mimerel.cloudqr

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import se.mimerel.cloudqr.models.CloudQRUser
import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.services.BaseService
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.Result
import se.mimerel.cloudqr.services.UserService

class CreateAccountActivity : AppCompatActivity() {

    private var _emailField: EditText? = null
    private var _passwordField: EditText? = null
    private var _loginFormView: View? = null
    private var _progressView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        setupActionBar()



        // Set up the register form.
        _emailField = findViewById(R.id.email) as EditText

        _passwordField = findViewById(R.id.password) as EditText
        // Submits on the R.id.login action or IME_NULL (the enter key); returning true consumes
        // the event, and other actions return false to keep default handling.
        _passwordField!!.setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptCreateAccount()
                return@OnEditorActionListener true
            }
            false
        })

        val createAccountButton = findViewById(R.id.loginButton) as Button
        createAccountButton.setOnClickListener { attemptCreateAccount() }

        val userAgreementButton = findViewById<Button>(R.id.userAgreementButton)
        userAgreementButton.setOnClickListener {
            // The stored address goes through BaseService.buildUrl and is opened by whichever app
            // handles ACTION_VIEW.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(BaseService.buildUrl(AppHolder.getString(R.string.user_agreement_url))))
            startActivity(i)
        }

        _loginFormView = findViewById(R.id.login_form)
        _progressView = findViewById<View>(R.id.login_progress)
    }

    /**
     * Set up the [android.app.ActionBar].
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun setupActionBar() {
        // Show the Up button in the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Attempts to register the account specified by the form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual attempt is made.
     */
    private fun attemptCreateAccount() {
        // Held so the callbacks below can reach showProgress and use the activity as the alert's
        // context.
        val context = this
        // Reset errors.
        _emailField!!.error = null
        _passwordField!!.error = null

        // Store values at the time of the attempt.
        val email = _emailField!!.text.toString()
        val password = _passwordField!!.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check that a password was entered.
        if (TextUtils.isEmpty(password) ) {
            _passwordField!!.error = getString(R.string.error_invalid_password)
            focusView = _passwordField
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            _emailField!!.error = getString(R.string.error_field_required)
            focusView = _emailField
            cancel = true
        } else if (!isEmailValid(email)) {
            _emailField!!.error = getString(R.string.error_invalid_email)
            focusView = _emailField
            cancel = true
        }

        // cancel is only set together with focusView, so focusView is non-null inside this branch.
        if (cancel) {
            // There was an error; don't attempt to create the account and
            // focus the first form field with an error.
            focusView!!.requestFocus()
        } else {
            // Show a progress spinner and create the account.
            showProgress(true)

            val userService = UserService()
            // Both outcomes hide the progress view. Only success sets RESULT_OK and closes the
            // screen; failure keeps the form so the user can retry.
            userService.createAccount(email, password, object : Result<CloudQRUser>(){
                override fun onSuccess(value: CloudQRUser?) {
                    super.onSuccess(value)
                    context.showProgress(false)
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onFailure(error: CarehoodError?) {
                    super.onFailure(error)
                    context.showProgress(false)
                    // The error's message is passed through AppHolder.getString before it is
                    // shown.
                    SimpleAlert.show(context, AppHolder.getString(error!!.message))
                }
            })
        }
    }

    private fun isEmailValid(email: String): Boolean {
        // Only the presence of '@' is checked: "a@" passes, "ab" fails. The server decides the
        // rest.
        return email.contains("@")
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

            _loginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
            _loginFormView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Visibility is set both before the fade and when it ends, so the final state
                    // holds once the alpha animation completes.
                    _loginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            _progressView!!.visibility = if (show) View.VISIBLE else View.GONE
            _progressView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    _progressView!!.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            _progressView!!.visibility = if (show) View.VISIBLE else View.GONE
            _loginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    companion object {
        /**
         * Only builds the intent. The RESULT_OK set on success reaches the caller only if it
         * starts this with startActivityForResult.
         */
        fun newInstance(context: Context):Intent {
            return Intent(context, CreateAccountActivity::class.java)
        }
    }
}
