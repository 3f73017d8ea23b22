/*
 * Validates an address typed on the change-email screen and sends it to the server in an
 * email-change request. On success it moves to CheckEmailActivity for the change-email action. The
 * send button drives sendEmailChangeEmail. While the request runs on the IO dispatcher, a waiting
 * dialog blocks the screen, and the result is handled back on the main thread.
 */
package com.garsavex.activities.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.EditText
import android.widget.TextView
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.SendEmailChangeEmailRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the server to mail a confirmation link to a new address for the signed-in account, then
 * shows the check-your-email screen.
 */
class ChangeEmailActivity : AbstractFragmentActivity() {

    private lateinit var emailInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_email)
        emailInput = findViewById(R.id.change_email_input_email)
        findViewById<TextView>(R.id.change_email_button_send).setOnClickListener { sendEmailChangeEmail() }
    }

    private fun sendEmailChangeEmail() {
        // Trimmed first, so leading or trailing spaces from the keyboard don't fail the pattern
        // check.
        val email = emailInput.text.toString().trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.error = getString(R.string.change_email_invalid_email)
            return
        }
        // The coroutine below dismisses this dialog on every path where the activity is still
        // alive.
        showWaitingDialog(false, null)
        GlobalScope.launch(Dispatchers.Main) {
            val response = withContext(Dispatchers.IO) {
                NetworkManager.getInstance().executeSuspendable(SendEmailChangeEmailRequest(email, language, applicationContext))
            }
            // The coroutine can outlive the activity, so it stops here before touching the dialog
            // or views of a finishing or destroyed screen.
            if (isFinishing || supportFragmentManager.isDestroyed) return@launch
            dismissWaitingDialog()
            when {
                response != null && response.isApiStatusOK -> {
                    startActivity(CheckEmailActivity.newIntent(CheckEmailActivity.Action.CHANGE_EMAIL, email, this@ChangeEmailActivity))
                    finish()
                }
                // A null response, or a failed one without a message, gets the generic toast; a
                // failed one with a message shows that message on the input field.
                response?.userMessage.isNullOrBlank() -> showGenericErrorToast()
                else -> emailInput.error = response!!.userMessage
            }
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(parent: Activity?): Intent = Intent(parent, ChangeEmailActivity::class.java)
    }
}
