/*
 * Shows the opt-in terms as HTML text with a link string formatted into it, plus a newsletter
 * checkbox and an accept button. Accepting sets RESULT_OK with the checkbox state as a boolean
 * extra and finishes. Callers read the choice back from the result intent with
 * isNewsletterAccepted.
 */
package com.garsavex.activities.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity

/**
 * Asks for the terms before signing up or in; accepting returns RESULT_OK with the newsletter
 * choice, leaving returns RESULT_CANCELED.
 */
class SignUpOptInActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_opt_in)
        // The link text fills the main string's format argument, and legacy HTML mode turns the
        // combined markup into styled text.
        findViewById<TextView>(R.id.terms_and_conditions_text).text = HtmlCompat.fromHtml(
                getString(R.string.privacy_terms_and_conditions_opt_in_text,
                        getString(R.string.privacy_terms_and_conditions_opt_in_text_link)),
                HtmlCompat.FROM_HTML_MODE_LEGACY)
        val newsletter = findViewById<CheckBox>(R.id.sign_up_opt_in_newsletter)
        findViewById<TextView>(R.id.action_opt_in).setOnClickListener {
            // The checkbox is read at the moment of the tap, so the last state the user left
            // counts.
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_NEWSLETTER_ACCEPTED, newsletter.isChecked))
            finish()
        }
    }

    companion object {
        /**
         * The key is private, so callers go through isNewsletterAccepted rather than reading the
         * extra themselves.
         */
        private const val EXTRA_NEWSLETTER_ACCEPTED = "SignUpOptInActivity.newsletterAccepted"

        @JvmStatic
        fun newIntent(parent: Activity?): Intent = Intent(parent, SignUpOptInActivity::class.java)

        /**
         * The newsletter choice of an accepted opt-in; false without a result.
         */
        @JvmStatic
        fun isNewsletterAccepted(data: Intent?): Boolean = data?.getBooleanExtra(EXTRA_NEWSLETTER_ACCEPTED, false) ?: false
    }
}
