/*
 * Collects an email and password, checks them locally and, when they pass, sends them to
 * UserService().login while a progress view replaces the form. A successful login, or an account
 * created in CreateAccountActivity, ends this activity with RESULT_OK, so whoever started it
 * learns the user is signed in. The lateinit view fields are bound in onCreate and must be set
 * before attemptLogin or showProgress run, because both read them.
 */
package se.mimerel.cloudqr

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText

import se.mimerel.cloudqr.models.CloudQRUser
import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.Result
import se.mimerel.cloudqr.services.UserService

class LoginActivity : AppCompatActivity() {
    /**
     * Bound in onCreate; attemptLogin reads their text and puts its error messages on them.
     */
    private lateinit var _emailField : EditText;
    private lateinit var _passwordField: EditText;

    /**
     * showProgress swaps these two views, so only one of them is meant to be visible at a time.
     */
    private lateinit var _loginFormView : View;
    private lateinit var _progressView : View;

    /**
     * Request codes that let onActivityResult tell which child activity is returning.
     */
    private val RC_CREATEACCOUNT = 1000;
    private val RC_RESETPASSWORD = 1001;

    companion object {
        /**
         * Builds a plain Intent with no extras; callers start it for a result and check for
         * RESULT_OK.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        _emailField = findViewById<EditText>(R.id.email)
        _passwordField = findViewById<EditText>(R.id.password)

        // Lets the keyboard submit the form. The custom login action or a plain Enter (IME_NULL)
        // starts attemptLogin, and returning true consumes the event. Any other action is left to
        // the default handling.
        _passwordField.setOnEditorActionListener { _, id, _ ->
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin()
                true
            } else {
                false
            };
        }

        val loginButton = findViewById<Button>(R.id.loginButton)
        loginButton.setOnClickListener { attemptLogin() }

        val createAccountButton = findViewById<Button>(R.id.createAccountButton)
        createAccountButton.setOnClickListener { openCreateAccount() }

        val resetPasswordButton = findViewById<Button>(R.id.forgotPasswordButton)
        resetPasswordButton.setOnClickListener { openResetPassword() }

        _loginFormView = findViewById(R.id.login_form)
        _progressView = findViewById(R.id.login_progress)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // An account made in CreateAccountActivity counts as signed in, so this activity
            // passes RESULT_OK on to its own caller and closes without asking for a login.
            RC_CREATEACCOUNT -> {
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            android.R.id.home -> onBackPressed();
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The Up arrow enabled in onCreate behaves like the back button.
        if (item?.itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openCreateAccount() {
        val intent = Intent(this, CreateAccountActivity::class.java);
        startActivityForResult(intent, RC_CREATEACCOUNT);
    }

    private fun openResetPassword() {
        val intent = Intent(this, ResetPasswordActivity::class.java);
        startActivityForResult(intent, RC_RESETPASSWORD);
    }

    /**
     * Clears old errors, marks each bad field with a message and focuses it, and only starts the
     * network login when both fields pass.
     */
    private fun attemptLogin() {
        _emailField.error = null;
        _passwordField.error = null;

        var cancel = false
        var focusView: View? = null

        val email = _emailField.text.toString()
        val password = _passwordField.text.toString()

        // Password is checked first and email second. When both fail, the email field is assigned
        // last and gets focus; for example, two empty fields leave focus on email.
        if (TextUtils.isEmpty(password)) {
            _passwordField.error = getString(R.string.error_invalid_password)
            focusView = _passwordField
            cancel = true
        }

        if (TextUtils.isEmpty(email)) {
            _emailField.error = getString(R.string.error_field_required)
            focusView = _emailField
            cancel = true
        } else if (!isEmailValid(email)) {
            _emailField.error = getString(R.string.error_invalid_email)
            focusView = _emailField
            cancel = true
        }

        if (cancel) {
            // cancel is only set together with focusView, so focusView is non-null here.
            focusView!!.requestFocus()
        } else {
            // The form is taken out of view before the request starts, so it stays hidden until
            // one of the callbacks runs.
            showProgress(true);

            UserService().login(email, password, object : Result<CloudQRUser>() {
                // Both callbacks hide the progress view first. Success closes with RESULT_OK;
                // failure keeps the form open and shows an alert with the text AppHolder looks up
                // from the error's message.
                override fun onSuccess(value: CloudQRUser?) {
                    super.onSuccess(value);
                    showProgress(false);
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                override fun onFailure(error: CarehoodError?) {
                    super.onFailure(error)
                    showProgress(false);
                    val errorMessage = AppHolder.getString(error!!.message);
                    SimpleAlert.show(this@LoginActivity, errorMessage);
                }
            });
        }
    }

    private fun isEmailValid(email: String): Boolean {
        // Only looks for an '@', so "a@" passes and "user.example.com" fails.
        return email.contains("@")
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        // On API level 13 and up, the form and spinner fade over the platform's short animation
        // time. Older devices just switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

            // Visibility is set both before the fade and again when it ends, so each view finishes
            // in the requested state.
            _loginFormView.visibility = if (show) View.GONE else View.VISIBLE
            _loginFormView.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    _loginFormView.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            _progressView.visibility = if (show) View.VISIBLE else View.GONE
            _progressView.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    _progressView.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            _progressView.visibility = if (show) View.VISIBLE else View.GONE
            _loginFormView.visibility = if (show) View.GONE else View.VISIBLE
        }
    }
}
