/*
 * Shows terms-and-conditions text as HTML with clickable links, under a line with version, billing
 * and device details. The text comes from saved state first, then from the fragment arguments. If
 * both are blank, it is fetched from a URL that includes the app language key. Style and title
 * blocks are stripped from the response before rendering. The current text is written to saved
 * state, so a recreated fragment can show it without fetching again.
 */
package com.garsavex.activities.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.garsavex.BuildConfig
import com.garsavex.R
import com.garsavex.billing.BillingFactory
import com.garsavex.helpers.LanguageManager
import com.garsavex.models.DeviceInfo
import com.garsavex.network.ConnectionListener
import com.garsavex.network.Request
import com.garsavex.network.TextRequest
import com.garsavex.network.TextResponse

import java.util.regex.Pattern

class TermsAndConditionsFragment : AbstractFragment() {

    override
    val contentViewResourceId = R.layout.fragment_about_us

    private var content: String = ""

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Saved state wins over arguments; a null value from either source becomes an empty
        // string.
        content = when {
            savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT) -> savedInstanceState[KEY_CONTENT] as String?
            arguments != null -> arguments?.get(KEY_CONTENT) as String?
            else -> ""
        } ?: ""

        // The build type is shown only when it lacks "release"; for a "debug" build the first line
        // ends with "debug", and for "release" it ends after the closing parenthesis and a space.
        this.view?.findViewById<TextView>(R.id.version_string)!!.text =
                "6.13.5 (" + BuildConfig.VERSION_CODE + ") " +
                        (if (BuildConfig.BUILD_TYPE.toLowerCase().contains("release")) "" else BuildConfig.BUILD_TYPE) +
                        "\n" + BillingFactory.getBillingMethod(activity) +
                        "\n" + DeviceInfo.getInstance().uaHash

        // Blank content, including whitespace only, triggers the network fetch instead.
        if (content.isNotBlank()) {
            (findViewById(R.id.content) as TextView?)!!.apply {
                text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
                movementMethod = LinkMovementMethod.getInstance()
            }

            findViewById<View>(R.id.loading_indicator)!!.visibility = View.GONE
        } else {
            val url = getString(R.string.terms_and_conditions_url, LanguageManager.getInstance().appLanguage.key)
            getAsync(TextRequest(url), object : ConnectionListener<TextResponse> {
                override fun onStart(request: Request<TextResponse>) {

                }

                override fun onFinish(request: Request<TextResponse>, response: TextResponse) {
                    // A failed status or a destroyed view drops the response, leaving the loading
                    // indicator visible.
                    if (!response.isHttpStatusOk || isViewDestroyed)
                        return

                    content = STRIPPING_PATTERN.matcher(response.text).replaceAll("")
                    // View updates are posted to the UI thread because this callback may run
                    // elsewhere.
                    runOnUiThread(Runnable {
                        (findViewById(R.id.content) as TextView?)!!.apply {
                            text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
                            movementMethod = LinkMovementMethod.getInstance()
                        }
                        findViewById<View>(R.id.loading_indicator)!!.visibility = View.GONE
                    })
                }

                override fun onCancel(request: Request<TextResponse>) {

                }

                // Errors and cancels are ignored, so the indicator keeps showing and the content
                // stays empty.
                override fun onError(request: Request<TextResponse>, exception: Exception) {

                }
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CONTENT, content)
    }

    companion object {

        private const val KEY_CONTENT = "CONTENT"

        /**
         * DOTALL lets blocks that span several lines match, and the lazy quantifier stops at the
         * first closing tag, so two separate style blocks are removed one by one and the text
         * between them is kept.
         */
        private val STRIPPING_PATTERN = Pattern.compile("<style>.*?</style>|<title>.*?</title>", Pattern.DOTALL)
    }
}
