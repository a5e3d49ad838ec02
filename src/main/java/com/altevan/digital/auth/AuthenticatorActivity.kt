/*
 * Runs the sign-in and sign-up screen: onCreate reads intent extras to pick the login or register
 * layout, and the setup methods bind the fields and click listeners for that layout. Each click
 * handler checks the input, shows a progress dialog and starts a coroutine on a MainScope that
 * calls DigitalClient. The result handlers then dismiss the progress dialog and show a toast or
 * dialog. On success, finishLogin stores the credentials, checks them with the server and closes
 * the activity. The view fields, mode flags and coroutine scope are shared by all these steps, and
 * onDestroy cancels the scope so pending requests stop with the activity.
 */
package com.altevan.digital.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.library.ConfirmDialogFragment
import app.net.DigitalClient
import app.net.NetworkMonitor
import com.altevan.digital.util.AnalyticsWrapper
import app.util.AppLogger
import com.altevan.digital.util.InstallationDetails
import app.util.OptionsItemManager
import app.util.DialogUtils
import com.altevan.digital.util.Constants
import com.altevan.digital.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthenticatorActivity : AppCompatActivity(), Constants {
    companion object {
    }

    /**
     * Analytics hooks for success, failure and forgot-password events; every call uses ?. so a
     * null instance skips reporting.
     */
    private var presenter: AnalyticsWrapper? = null
    /**
     * Set from the "registerNewUser" extra; it picks the layout in onCreate and which toast and
     * analytics event finishLogin emits.
     */
    private var registerMode = false
    /**
     * Set from the "redirect_to_main" extra; when true, finishLogin opens the bookshelf before
     * finishing.
     */
    private var redirectToMain = false

    // View References

    // Register fields
    private var nameField: EditText? = null
    /**
     * The setup methods fill these fields; in login mode nameField, confirmPasswordField and
     * newsletterCheckBox stay null, and only the registration path reads them.
     */
    private var emailField: EditText? = null
    private var passwordField: EditText? = null
    private var confirmPasswordField: EditText? = null
    private var newsletterCheckBox: CheckBox? = null
    private var submitButton: Button? = null

    // Login fields
    private var forgotPasswordButton: Button? = null
    /**
     * Holds the dialog from the latest showProgressDialog call so that the result handlers can
     * dismiss it.
     */
    private var progressDialog: AlertDialog? = null

    // Coroutine
    private val coroutineScope = MainScope()

    /**
     * Stays true unless setupLoginView receives a "username" extra; on a 403 it selects the
     * combined credentials message instead of the password-only one.
     */
    private var usernameMissing = true

    /**
     * Hashes the credentials with AuthManager.createAuthHash and sends them to verifyToken, which
     * yields a status code that onAuthenticationResult routes; for example, 403 shows a
     * login-failure toast and 200 leads to finishLogin.
     */
    private fun authenticate(username: String, password: String) {
        coroutineScope.launch {
            try {
                if (username.isEmpty() || password.isEmpty()) {
                    onAuthenticationResult(-1)
                }

                val digitalClient = DigitalClient.getInstance()
                val token = AuthManager.createAuthHash(username, password)
                val authenticated = digitalClient.verifyToken(token)

                if (authenticated == 200) {
                    // The install details go out on a separate IO coroutine in the same scope, so
                    // the result is handled without waiting for them, and they are cancelled along
                    // with the activity.
                    coroutineScope.launch(Dispatchers.IO) {
                        InstallationDetails.sendInstallDetailsIfNeeded(this@AuthenticatorActivity)
                    }
                }
                onAuthenticationResult(authenticated)
            } catch (e: CancellationException) {
                onAuthenticationResult(-1)
            }
        }
    }

    /**
     * Reads the email and password from the fields rather than from authenticate's arguments, logs
     * in through AuthManager, reports success for the current mode, then waits for
     * verifyServerLogin before calling finish().
     */
    private suspend fun finishLogin() {
        val authManager = AuthManager.getInstance()

        authManager.logIn(emailField?.text.toString(), passwordField?.text.toString())

        if (registerMode) {
            coroutineScope.launch { showToast(getString(R.string.registersuccess)) }
            presenter?.onRegistrationSuccess()
        } else {
            coroutineScope.launch { showToast(getString(R.string.loginsuccess)) }
            presenter?.onLoginSuccess()
        }

        if (redirectToMain) {
            OptionsItemManager.startBookshelfActivity(this)
        }

        // Verify the login with the server
        withContext(coroutineScope.coroutineContext + Dispatchers.Main) {
            authManager.verifyServerLogin(this@AuthenticatorActivity)
        }

        finish()
    }

    /**
     * A null response means failure and gives a generic toast; non-empty text is a server error
     * shown in a dialog; an empty string means success and logs in. For example, registerNewUser
     * turns a 200 with null content into "", which leads to finishLogin.
     */
    private fun finishRegistrationRequest(response: String?) {
        dismissProgress()

        if (response == null) {
            showToast(getString(R.string.registerfail_generic))
            return
        }

        if (!TextUtils.isEmpty(response)) {
            showErrorDialog(response!!)
            return
        }

        // Log in with the entered credentials
        coroutineScope.launch {
            finishLogin()
        }
    }

    /**
     * One listener serves every navigation button; navigate tells them apart by view id.
     */
    private val navigationClickListener = View.OnClickListener {
        navigate(it)
    }

    /**
     * The login and register buttons restart this activity, with or without "registerNewUser", and
     * finish the current one, so onCreate builds the other layout; the terms button opens an
     * external viewer.
     */
    private fun navigate(v: View) {
        val activityIntent = Intent(
            application,
            AuthenticatorActivity::class.java
        )
        when(v.id) {
            R.id.login_button -> {
                startActivity(activityIntent)
                finish()
            }
            R.id.register_button -> {
                activityIntent.putExtra("registerNewUser", true)
                startActivity(activityIntent)
                finish()
            }
            R.id.view_terms_of_service_button -> {
                val uri = "https://comics.example/terms-of-service/"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                ).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                startActivity(intent)
            }
        }
    }

    private var loginClickListener = View.OnClickListener {
        handleLogin(it)
    }

    /**
     * Both fields must be non-empty and the device online. authenticate launches through the main
     * dispatcher, so its coroutine starts only after showProgressDialog has set the dialog that
     * onAuthenticationResult dismisses.
     */
    private fun handleLogin(v: View) {
        val username = emailField!!.text.toString()
        val password = passwordField!!.text.toString()
        if (username.isNotEmpty() && password.isNotEmpty()) {
            if (!NetworkMonitor.isOnline) {
                showToast(getString(R.string.network_unavailable))
            } else {
                authenticate(
                    username,
                    password
                )
                showProgressDialog()
            }
        } else {
            showToast(getString(R.string.loginfail_both))
        }
    }

    private var handleRegistration = View.OnClickListener {
        handleRegister(it)
    }

    /**
     * The checks run in order and only the first failure is shown; for example, name "A" with an
     * empty email shows the email message and skips the password checks. The passwords must match
     * exactly.
     */
    private fun handleRegister(v: View) {
        val name = nameField?.text.toString()
        val email = emailField?.text.toString()
        val password = passwordField?.text.toString()
        val confirmPassword = confirmPasswordField?.text.toString()

        if (name.isEmpty()) {
            showToast(getString(R.string.registerfail_name))
        } else if (email.isEmpty()) {
            showToast(getString(R.string.registerfail_email))
        } else if (password.isEmpty()) {
            showToast(getString(R.string.registerfail_password))
        } else if (password != confirmPassword) {
            showToast(getString(R.string.registerfail_password_match))
        } else if (!NetworkMonitor.isOnline) {
            showToast(getString(R.string.network_unavailable))
        } else {
            showProgressDialog()
            coroutineScope.launch { registerNewUser() }
        }
    }

    private var forgotPasswordClickListener = View.OnClickListener {
        handleForgotPassword(it)
    }

    /**
     * The analytics event is recorded as soon as the request starts, before any response arrives.
     */
    private fun handleForgotPassword(v: View) {
        if (emailField!!.text.toString().isEmpty()) {
            showToast(getString(R.string.registerfail_email))
            return
        }

        showProgressDialog()
        resetPassword()

        presenter?.onForgotPasswordRequested()
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Binds the register layout; each cast throws if an id is missing or points to another view
     * type. forgotPasswordButton stays unset in this mode.
     */
    private fun setupRegisterView() {
        setContentView(R.layout.register)
        nameField = findViewById<View>(R.id.name_field) as EditText

        emailField = findViewById<View>(R.id.email_field) as EditText

        passwordField = findViewById<View>(R.id.password_field) as EditText

        confirmPasswordField = findViewById<View>(R.id.confirm_password_field) as EditText

        newsletterCheckBox = findViewById<View>(R.id.newsletter_opt_in) as CheckBox

        submitButton = findViewById<View>(R.id.submit_registration) as Button
        submitButton!!.setOnClickListener(handleRegistration)

        findViewById<View>(R.id.view_terms_of_service_button)!!.setOnClickListener(navigationClickListener)
        findViewById<View>(R.id.login_button)!!.setOnClickListener(navigationClickListener)
    }

    /**
     * Pre-fills the email with the "username" extra; when the extra is absent, setText(null)
     * leaves the field empty and usernameMissing stays true.
     */
    private fun setupLoginView() {
        setContentView(R.layout.login)
        emailField = findViewById<View>(R.id.email_field) as EditText

        passwordField = findViewById<View>(R.id.password_field) as EditText

        submitButton = findViewById<View>(R.id.submit_login) as Button

        forgotPasswordButton = findViewById<View>(R.id.forgot_password) as Button

        //Autofill the previous username
        val username = intent.getStringExtra("username")
        usernameMissing = (username == null)
        emailField!!.setText(username)

        //Allow logging in from the screen
        submitButton!!.setOnClickListener(loginClickListener)

        //Allow forgot password from the screen
        forgotPasswordButton!!.setOnClickListener(forgotPasswordClickListener)

        findViewById<View>(R.id.register_button)!!.setOnClickListener(navigationClickListener)
    }

    /**
     * Status 200 leads to finishLogin and 403 to a failure toast plus analytics; any other value,
     * including -1 from authenticate, shows the no-connection toast.
     */
    private fun onAuthenticationResult(authStatus: Int) {
        dismissProgress()
        when (authStatus) {
            200 -> coroutineScope.launch { finishLogin() }
            403 -> {
                if (usernameMissing) {
                    showToast(getString(R.string.loginfail_both))
                } else {
                    showToast(getString(R.string.loginfail_password))
                }
                presenter?.onLoginFailed()
            }
            else -> showToast(getString(R.string.login_no_connection))
        }
    }

    /**
     * A null response gives a generic error dialog. Non-empty text is a server error whose
     * asterisks are removed and whose ends are trimmed of characters up to space; for example,
     * "*email: required* " becomes "email: required". An empty string gives the confirmation
     * message, which also goes through showErrorDialog.
     */
    private fun handlePasswordResetResponse(response: String?) {
        dismissProgress()
        if (response == null) {
            val message = getString(R.string.generic_server_error)
            showErrorDialog(message)
            return
        }

        if (!TextUtils.isEmpty(response)) {
            showErrorDialog(response.replace("\\*".toRegex(), "").trim { it <= ' ' })
            return
        }

        val message = String.format(
            "Your password reset request has been received. " +
                    "You will receive an email at %s shortly.",
            emailField?.text.toString()
        )
        showErrorDialog(message)
    }

    /**
     * The mode flags are read before any view exists because they decide which layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = AnalyticsWrapper.getInstance()

        registerMode = intent.getBooleanExtra("registerNewUser", false)
        redirectToMain = intent.getBooleanExtra("redirect_to_main", false)

        if (registerMode) {
            setupRegisterView()
        } else {
            // Show default login view
            setupLoginView()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.generic_menu, menu)
        return true
    }

    /**
     * The scope is cancelled before super.onDestroy so that no coroutine resumes into a destroyed
     * activity.
     */
    override fun onDestroy() {
        coroutineScope.cancel()
        super.onDestroy()
    }

    /**
     * Delegates menu handling and passes this activity and its coroutine scope.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return OptionsItemManager.onOptionsItemSelected(item.itemId, this, coroutineScope)
    }

    /**
     * The fields are read on the main dispatcher and register runs on IO inside the scope's Job. A
     * null response or a non-200 status is logged and reported as null; for example, a status of
     * 500 logs "Received error status 500 during registration task!".
     */
    private suspend fun registerNewUser() {
        var responseString: String? = null
        try {
            val digitalClient = DigitalClient.getInstance()
            val name = nameField?.text.toString()
            val email = emailField?.text.toString()
            val password = passwordField?.text.toString()
            val newsletter = newsletterCheckBox!!.isChecked

            val response = withContext(coroutineScope.coroutineContext + Dispatchers.IO) {
                digitalClient.register(name, email, password, newsletter)
            }

            if (response == null) {
                AppLogger.reportError(
                    "ComicReader",
                    "Null response received from postRegisterNewUser"
                )
                finishRegistrationRequest(null)
                return
            }

            if (response.status != 200) {
                AppLogger.reportError(
                    "ComicReader", ("Received error status "
                            + response.status) + " during registration task!"
                )
                finishRegistrationRequest(null)
                return
            }

            // A 200 with null content is treated as an empty body.
            responseString = response.content ?: ""
            finishRegistrationRequest(responseString)

        } catch (e: CancellationException) {
            // If cancellation occurs before the assignment, responseString is still null and the
            // generic failure toast follows.
            finishRegistrationRequest(responseString)
        }
    }

    /**
     * Null responses, non-200 statuses and a 200 with null content all reach
     * handlePasswordResetResponse as null, which shows the generic server error.
     */
    private fun resetPassword() {
        coroutineScope.launch {
            val digitalClient = DigitalClient.getInstance()
            val email = emailField!!.text.toString()

            if (email.isEmpty()) {
                // An empty email is passed on in the form of a server error string so that it
                // appears in the same error dialog.
                handlePasswordResetResponse("email: This field is required")
                return@launch
            }
            val response = digitalClient.resetPassword(email)

            if (response == null) {
                handlePasswordResetResponse(null)
                return@launch
            }

            if (response.status != 200) {
                handlePasswordResetResponse(null)
                return@launch
            }

            handlePasswordResetResponse(response.content)
        }
    }

    /**
     * Shows a ConfirmDialogFragment with only a neutral button; the button finds the fragment by
     * the "error_tag" tag, so this tag must match the one given to show().
     */
    private fun showErrorDialog(message: String) {
        val okText = getString(R.string.dialog_neutral_button_text)
        val okButton = Pair<String, (String) -> Unit>(okText) {
            val dialog = supportFragmentManager.findFragmentByTag("error_tag")
            (dialog as DialogFragment).dismiss()
        }

        val dialog = ConfirmDialogFragment(null, null, okButton, null, message, false, "error_tag")
        dialog.show(supportFragmentManager, "error_tag")
    }

    /**
     * DialogUtils returns the shown dialog, which is stored so that dismissProgress can close it.
     */
    private fun showProgressDialog() {
        val progText = getString(R.string.progress_dialog_default_text)
        progressDialog = DialogUtils.showProgressDialog(this, progText)
    }

    /**
     * Posts to the main dispatcher through the scope, so callers on any dispatcher can use it, but
     * nothing is shown once the scope is cancelled. A y offset of -100 moves the centered toast
     * up.
     */
    private fun showToast(message: String) {
        coroutineScope.launch(Dispatchers.Main) {
            val toast = Toast.makeText(this@AuthenticatorActivity, message, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, -100)
            toast.show()
        }
    }
}
