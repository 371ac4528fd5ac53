/*
 * Robolectric tests of the sign-in, sign-up and password-reset screens and of UserService; setUp
 * calls TestSupport.startServer before each test. Each test makes a new email from nanoTime and,
 * where it needs an existing account, signs up through the service first. The screens are driven
 * by typing into fields and clicking buttons: field checks come first, where a rejected form stays
 * shown, raises no alert and leaves the activity open. Then a success is checked (activity
 * finishes with RESULT_OK, current user set, broadcasts sent), and server refusals are checked to
 * show as alerts with the form shown again.
 */
package se.mimerel.cloudqr

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.mimerel.cloudqr.models.CloudQRUser
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.Result
import se.mimerel.cloudqr.services.UserService

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so the application is read afresh on each use rather than once when the test
     * object is made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * Nanosecond time keeps addresses from colliding, since the server refuses a second sign-up
     * with an email already taken.
     */
    private fun freshEmail() = "user${System.nanoTime()}@example.com"

    /** Signs up through the service and waits for the answer; returns the user. */
    private fun signUp(email: String, password: String): CloudQRUser =
            await<CloudQRUser>("signup") { UserService().createAccount(email, password, it) }.value!!

    /**
     * Logout must finish without an error; the user it answers is not looked at.
     */
    private fun logout() = assertNull(await<CloudQRUser>("logout") { UserService().logout(it) }.error)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Null when the field shows no error.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    /**
     * Null when no dialog has been shown yet.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun alertText() = latestAlert()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Fills in the form and submits it; a rejected form shows its errors, sends nothing and keeps the form. */
    private fun Activity.submitRejected(email: String, password: String?, submit: Int, form: Int) {
        type(R.id.email, email)
        if (password != null) type(R.id.password, password)
        click(submit)
        // Checked right after the click: a request in flight would hide the form.
        assertEquals(View.VISIBLE, findViewById<View>(form).visibility)
        // Lets queued work run, so a request sent by mistake would have had time to answer before
        // the alert check.
        TestSupport.waitFor("idle") { true }
        assertNull(latestAlert())
        assertFalse(isFinishing)
    }

    /** Empty fields, then an email without @: each shows its field errors and sends nothing. */
    private fun Activity.assertFieldChecks(submit: Int, form: Int) {
        submitRejected("", "", submit, form)
        assertEquals(getString(R.string.error_field_required), error(R.id.email))
        assertEquals(getString(R.string.error_invalid_password), error(R.id.password))
        // "secret1" passes the password check, so only the email error shows and the earlier
        // password error is cleared.
        submitRejected("nobody.example.com", "secret1", submit, form)
        assertEquals(getString(R.string.error_invalid_email), error(R.id.email))
        assertNull(error(R.id.password))
    }

    @Test
    fun loginChecksFieldsThenSignsInAndBroadcasts() {
        val email = freshEmail()
        // Sign up and then log out, so the login screen starts with nobody signed in.
        signUp(email, "secret1")
        logout()
        val received = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent.action!!) }
        }, IntentFilter(UserService.USER_UPDATED).apply { addAction(UserService.USER_CHANGED) })

        val login = start<LoginActivity>(LoginActivity.newInstance(app))
        login.assertFieldChecks(R.id.loginButton, R.id.login_form)
        assertNull(UserService.getCurrentUser())

        // Only the email is typed: the password field still holds "secret1" from the last field
        // check.
        login.type(R.id.email, email)
        login.click(R.id.loginButton)
        TestSupport.waitFor("login") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(email, UserService.getCurrentUser()!!.email)
        // Compared as sets, so neither the order nor a repeated broadcast fails the test.
        assertEquals(setOf(UserService.USER_UPDATED, UserService.USER_CHANGED), received.toSet())
    }

    @Test
    fun loginWithWrongPasswordShowsLocalizedServerMessageAndFormAgain() {
        val email = freshEmail()
        signUp(email, "secret1")
        val login = start<LoginActivity>(LoginActivity.newInstance(app))
        login.type(R.id.email, email)
        login.type(R.id.password, "wrong")
        login.click(R.id.loginButton)
        // The form hides while the request is out and comes back together with the alert.
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_form).visibility)
        TestSupport.waitFor("alert") { latestAlert() != null }
        // The server's message is the resource name error_invalid_password; the user reads its text.
        assertEquals(login.getString(R.string.error_invalid_password), alertText())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_form).visibility)
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginButtonsOpenAccountScreensAndFinishedSignupFinishesLogin() {
        val login = start<LoginActivity>(LoginActivity.newInstance(app))
        login.click(R.id.forgotPasswordButton)
        val reset = shadowOf(login).nextStartedActivityForResult
        assertEquals(ResetPasswordActivity::class.java.name, reset.intent.component!!.className)
        login.click(R.id.createAccountButton)
        val create = shadowOf(login).nextStartedActivityForResult
        assertEquals(CreateAccountActivity::class.java.name, create.intent.component!!.className)

        // A finished password reset leaves login open, while a finished sign-up ends login with
        // RESULT_OK.
        shadowOf(login).receiveResult(reset.intent, Activity.RESULT_OK, null)
        assertFalse(login.isFinishing)
        shadowOf(login).receiveResult(create.intent, Activity.RESULT_OK, null)
        assertEquals(true, login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    @Test
    fun createAccountChecksFieldsSignsUpAndRejectsTakenEmail() {
        val email = freshEmail()
        val create = start<CreateAccountActivity>(CreateAccountActivity.newInstance(app))
        create.assertFieldChecks(R.id.loginButton, R.id.login_form)

        // As in the login test, the "secret1" left in the password field by the field checks is
        // what gets sent.
        create.type(R.id.email, email)
        create.click(R.id.loginButton)
        TestSupport.waitFor("signup") { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val user = UserService.getCurrentUser()!!
        assertEquals(email, user.email)

        val again = start<CreateAccountActivity>(CreateAccountActivity.newInstance(app))
        again.type(R.id.email, email)
        again.type(R.id.password, "other")
        again.click(R.id.loginButton)
        TestSupport.waitFor("alert") { latestAlert() != null }
        assertEquals("Email is already taken", alertText())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.login_form).visibility)
        assertFalse(again.isFinishing)
        // The refused second sign-up leaves the first user signed in.
        assertEquals(user, UserService.getCurrentUser())
    }

    @Test
    fun userAgreementButtonOpensAgreementPage() {
        val create = start<CreateAccountActivity>(CreateAccountActivity.newInstance(app))
        create.click(R.id.userAgreementButton)
        val view = shadowOf(create).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The page address is base_url followed by user_agreement_url.
        assertEquals(create.getString(R.string.base_url) + create.getString(R.string.user_agreement_url), view.dataString)
    }

    @Test
    fun resetPasswordChecksEmailAndFinishesAfterSuccessAlert() {
        val email = freshEmail()
        signUp(email, "secret1")
        val reset = start<ResetPasswordActivity>(ResetPasswordActivity.newInstance(app))
        // Null password because this form has only an email field.
        reset.submitRejected("", null, R.id.resetPasswordButton, R.id.resetpassword_form)
        assertEquals(reset.getString(R.string.error_field_required), reset.error(R.id.email))
        reset.submitRejected("nobody.example.com", null, R.id.resetPasswordButton, R.id.resetpassword_form)
        assertEquals(reset.getString(R.string.error_invalid_email), reset.error(R.id.email))

        // Prefixing "nobody" gives an address that has no account.
        reset.type(R.id.email, "nobody" + email)
        reset.click(R.id.resetPasswordButton)
        TestSupport.waitFor("failure alert") { latestAlert() != null }
        assertEquals("No account with that email", alertText())
        assertEquals(View.VISIBLE, reset.findViewById<View>(R.id.resetpassword_form).visibility)
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Dismissing the failure alert keeps the reset screen open.
        assertFalse(reset.isFinishing)

        reset.type(R.id.email, email)
        reset.click(R.id.resetPasswordButton)
        // Waits on isShowing, because latestAlert is already non-null from the failure alert.
        TestSupport.waitFor("success alert") { latestAlert()!!.isShowing }
        assertEquals(reset.getString(R.string.reset_password_success_message), alertText())
        // The screen finishes only after the success alert is dismissed.
        assertFalse(reset.isFinishing)
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor("finish") { reset.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reset).resultCode)
    }

    @Test
    fun currentReportsSignedInUserAndLogoutSignsOut() {
        val email = freshEmail()
        val user = signUp(email, "secret1")
        var current: CloudQRUser? = null
        var failure: CarehoodError? = null
        val callback = object : Result<CloudQRUser>() {
            override fun onSuccess(response: CloudQRUser?) { current = response }
            override fun onFailure(error: CarehoodError?) { failure = error }
        }
        // The same callback serves both calls: a success fills current, a failure fills failure.
        UserService().current(callback)
        TestSupport.waitFor("current") { current != null }
        assertEquals(user, current)
        assertEquals(user, UserService.getCurrentUser())

        logout()
        assertNull(UserService.getCurrentUser())
        // The server now answers a user with no id, which counts as signed out.
        UserService().current(callback)
        TestSupport.waitFor("current failure") { failure != null }
        assertEquals("User is not logged in", failure!!.message)
        assertNull(UserService.getCurrentUser())
    }
}
