/*
 * Binds a UserAccountOverviewItem into a RecyclerView row that shows either the signed-in user's
 * account or a prompt to sign in. The two isFor checks match items and holders to this plugin,
 * newHolder wraps the inflated layout, and onBindHolder derives every view state from whether
 * item.user is null. Tapping the row logs an analytics event, then opens the edit screen for a
 * signed-in user or the intro screen otherwise.
 */
package com.garsavex.activities.welcome

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.account.EditAccountActivity
import com.garsavex.activities.account.UserAccountDecorationHelper
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color

class UserAccountOverviewItemPlugin :
    ItemPlugin<UserAccountOverviewItemPlugin.UserAccountOverviewHolder, UserAccountOverviewItem> {

    override val layoutResId = R.layout.user_account_overview_item

    override fun newHolder(view: View) = UserAccountOverviewHolder(view)

    override fun isFor(item: Any): Boolean = item is UserAccountOverviewItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is UserAccountOverviewHolder

    override fun onBindHolder(holder: UserAccountOverviewHolder, item: UserAccountOverviewItem) {
        val context = holder.itemView.context.applicationContext

        val isUserSignedIn = item.user != null

        holder.title.text = if (isUserSignedIn) {
            item.user!!.username
        } else {
            context.getString(R.string.welcome_sign_in_or_join)
        }
        holder.title.setTextColor(
            if (isUserSignedIn) {
                Color.BLACK
            } else {
                context.color(R.color.color_accent)
            }
        )

        holder.email.text = if (isUserSignedIn) {
            item.user!!.email
        } else {
            if (item.lastSignedInEmail.isNotBlank()) {
                // With no user and a blank last email such as "  ", the text stays empty so the
                // next step hides the field.
                context.getString(R.string.welcome_sign_in_last_user, item.lastSignedInEmail)
            } else {
                ""
            }
        }

        // Visibility follows the final text, so the field also hides when a signed-in user's email
        // is blank.
        holder.email.isVisible = holder.email.text.isNotBlank()

        holder.actionEdit.isVisible = isUserSignedIn

        if (isUserSignedIn) {
            UserAccountDecorationHelper.loadUserProfilePicture(
                item.user!!,
                holder.image,
                false,
            )
        } else {
            // The placeholder is set explicitly so a recycled holder never keeps a previous user's
            // picture.
            holder.image.setImageResource(R.drawable.ic_account_circle_placeholder_48dp)
        }

        // The listener is replaced on each bind, and the signed-in state it uses is captured at
        // bind time.
        holder.itemView.setOnClickListener { view: View ->
            val intent = if (isUserSignedIn) {
                AnalyticsManager.getInstance()
                    .logWelcomeAccountClicked("edit")
                EditAccountActivity.newIntent(view.context)
            } else {
                AnalyticsManager.getInstance()
                    .logWelcomeAccountClicked("sign_in")
                AccountActivity.newIntroIntent(view.context)
            }
            // The view's context is used here rather than the application context taken above.
            view.context.startActivity(intent)
        }
    }

    class UserAccountOverviewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val title: TextView = view.findViewById(R.id.title)
        val email: TextView = view.findViewById(R.id.email)
        val actionEdit: View = view.findViewById(R.id.action_edit)
    }
}
