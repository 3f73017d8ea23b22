/*
 * Rebuilds the welcome screen's card list each time an Int arrives on the actor's channel; the
 * value itself is never read, so every message means one full repaint. Each pass reads the
 * signed-in account and saved preferences, loads package notifications, guides, trips and devices
 * on the IO dispatcher, and appends cards in screen order. The fragment's state is checked before
 * the loads and again before publishing, because the suspending loads can outlast its view. Only
 * then do the plugins get the user id, and after that the adapter gets the list.
 */
package com.garsavex.activities.welcome

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.MainActivity
import com.garsavex.activities.guide.SectionHeaderCardModel
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.image.PhotoManager
import com.garsavex.singleguideapp.SingleGuideAppUtils
import de.greenrobot.event.EventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.withContext

internal suspend fun ActorScope<Int>.repaintChannel(welcomeAccountFragment: WelcomeAccountFragment) {
    for (e in channel) {
        // Once the fragment has lost its view the actor stops for good
        if (!welcomeAccountFragment.isViewDestroyed && welcomeAccountFragment.isAdded) {
            val context = welcomeAccountFragment.activity!!.applicationContext
            val language = welcomeAccountFragment.language
            val accountManager = UserAccountManager.getInstance()
            val account = accountManager.signedInUser
            // Pull-to-refresh is available only to a signed-in user.
            welcomeAccountFragment.swipeRefreshLayout.isEnabled = account != null
            // The spinner is forced on only while an existing adapter is empty, so a repaint over
            // cards already shown updates without it.
            if (welcomeAccountFragment.recyclerView.adapter != null && welcomeAccountFragment.recyclerView.adapter!!.itemCount == 0) {
                welcomeAccountFragment.swipeRefreshLayout.isRefreshing = true
            }
            val userSharedPreferences = UserSharedPreferences.get()
            val cards = ArrayList<Any>()
            // 0L stands for signed out and is the key used for the last-opened guides and trips
            // and for the plugins.
            val userId = account?.id ?: 0L

            // The account header appears only when signed out, but the overview item below is
            // always added, with the last signed-in email or an empty string.
            if (null == account) {
                val sectionCard1 = SectionHeaderCardModel(context.getString(R.string.welcome_section_account))
                cards.add(sectionCard1)
            }
            val userItem = UserAccountOverviewItem(account, accountManager.lastSignedInUserEmail ?: "")
            cards.add(userItem)

            val packageNotifications =
                withContext(Dispatchers.IO) { welcomeAccountFragment.loadPackageNotificationsForRepaint() }
            cards.addAll(packageNotifications)

            // Coupon ids come from integer resources; a matching notification suppresses the
            // corresponding offer further down.
            val hasPackageUnlimitedCoupon =
                packageNotifications.find { it.couponId == context.resources.getInteger(R.integer.unlimited_package_coupon_id) } != null
            val hasPackagePhrasebookCoupon =
                packageNotifications.find { it.couponId == context.resources.getInteger(R.integer.phrasebook_unlimited_coupon_id) } != null


            val eventBasedDiscount = welcomeAccountFragment.loadEventBasedDiscount()
            var isEbdAdded = false
            // The discount goes near the top only for a signed-in user without the unlimited
            // coupon; isEbdAdded keeps it from being added again in the offers section.
            if (null != eventBasedDiscount && null != account && !hasPackageUnlimitedCoupon) {
                cards.add(eventBasedDiscount)
                isEbdAdded = true
            }

            val singleGuideId = SingleGuideAppUtils.getSingleGuideId(context)
            // Reversed so the entries stored last come first, then capped at three.
            val guideIds = userSharedPreferences.getLastOpenedGuides(userId).reversed().take(3)
            val guideDataModels = withContext(Dispatchers.IO) { welcomeAccountFragment.loadGuidesForRepaint(guideIds, userId, language, singleGuideId) }

            val title = if (SingleGuideAppUtils.isSingleGuideApp(context)) {
                context.getString(R.string.guide_list_section_header_my_guide)
            } else if (guideDataModels.all { guideIds.contains((it.guideId)) }) {
                context.getString(R.string.welcome_section_recent_guides)
            } else {
                context.getString(R.string.welcome_section_popular_guides)
            }
            val sectionCard2 = SectionHeaderCardModel(title, singleGuideId == 0)
            cards.add(sectionCard2)
            val guidesItem = WelcomeGuidesItem(guideDataModels)
            cards.add(guidesItem)
            // The first guide's cover becomes the screen background; with no guides the empty
            // string makes the check before posting skip the event.
            val guideCoverImageUrl = guideDataModels.firstOrNull()?.let {
                PhotoManager.getGuideCoverImagePath(
                    context,
                    it.guideId
                )
            } ?: ""
            val tripIds = userSharedPreferences.getLastOpenedTrips(userId).reversed().take(3)

            val userTrips =
                withContext(Dispatchers.IO) { welcomeAccountFragment.loadUserTripsForRepaint(userId) }

            val fallbackTripName = withContext(Dispatchers.IO) {
                FallbackNameSuspend(
                    userTrips,
                    context
                )()
            }

            welcomeAccountFragment.fallbackTripName = fallbackTripName

            val recentTrips =
                withContext(Dispatchers.IO) { welcomeAccountFragment.filterTripsForRepaint(userTrips, tripIds) }

            // Card models are built only when there are recent trips, matching the section below,
            // which is added only in that case.
            val tripCardModels =
                if (recentTrips.isEmpty()) {
                    listOf()
                } else {
                    withContext(Dispatchers.IO) { createTripCardModelsForRepaint(recentTrips, context, language) }
                }

            if (recentTrips.isNotEmpty()) {
                val sectionCard4 =
                    SectionHeaderCardModel(context.getString(R.string.welcome_section_recent_trips))
                cards.add(sectionCard4)
                val welcomeTrips = WelcomeTripsItem(recentTrips, tripCardModels)
                cards.add(welcomeTrips)
            }


            // Example: signed out, a discount exists, no coupons: the section opens, the discount
            // lands here because it was not added above, then the phrasebook banner. Signed in
            // with a discount and only the phrasebook coupon: the whole condition is false and no
            // offers section appears.
            if (!hasPackagePhrasebookCoupon || (!hasPackageUnlimitedCoupon && (null == eventBasedDiscount || null == account))) {
                val sectionCard3 =
                    SectionHeaderCardModel(context.getString(R.string.welcome_section_special_Offers))
                cards.add(sectionCard3)
                if (!hasPackageUnlimitedCoupon && null != eventBasedDiscount && !isEbdAdded) {
                    cards.add(eventBasedDiscount)
                } else if (!hasPackageUnlimitedCoupon && !isEbdAdded) {
                    cards.add(WelcomeAccountFragment.UNLIMITED_BANNER)
                }
                if (!hasPackagePhrasebookCoupon) {
                    cards.add(WelcomeAccountFragment.PHRASEBOOK_BANNER)
                }
            }

            var devices: List<Any> = listOf()
            // Devices are fetched only for a signed-in account, and their header is added only if
            // the list is non-empty.
            if (account != null) {
                devices =
                    withContext(Dispatchers.IO) { DevicesSuspend(welcomeAccountFragment, account)() }
                if (devices.isNotEmpty()) {
                    cards.add(SectionHeaderCardModel(context.getString(R.string.signed_in_account_fragment_devices_header)))
                    cards.addAll(devices)
                }
            }
            // A signed-out user with no guides is offered restore purchases.
            if (null == account && guideDataModels.isEmpty()) {
                cards.add(SectionHeaderCardModel(context.getString(R.string.welcome_section_restore_purchases)))
                cards.add(WelcomeAccountFragment.RESTORE_PURCHASES_ITEM)
            }

            if (!welcomeAccountFragment.isViewDestroyed && welcomeAccountFragment.isAdded) {

                welcomeAccountFragment.packageNotificationPlugin.userId = userId
                welcomeAccountFragment.guidesPlugin.userId = userId
                welcomeAccountFragment.adapter.setData(cards);
                welcomeAccountFragment.adapter.notifyDataSetChanged()
                if (guideCoverImageUrl.isNotBlank()) {
                    EventBus.getDefault()
                        .post(
                            MainActivity.StartScreenBackgroundSelectedEvent(
                                guideCoverImageUrl,
                                true
                            )
                        )
                }
                // The spinner is cleared only after a successful publish; the early returns leave
                // it as it was.
                welcomeAccountFragment.swipeRefreshLayout.isRefreshing = false
            } else {
                return
            }
        } else {
            return
        }
    }
}
