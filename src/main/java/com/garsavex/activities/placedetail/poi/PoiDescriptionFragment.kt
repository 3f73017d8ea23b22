/*
 * Shows one point of interest's title and full description, using a Guide, a PoiTitleItem and a
 * PoiDescriptionItem taken from saved state or from the fragment arguments. onViewCreated sets the
 * screen title and then binds each item through its plugin onto fixed views in the layout. Taps
 * come back through the plugins. A rating tap opens the affiliate link via an external URL intent.
 * A publisher logo tap fetches content-source info on the IO dispatcher and shows it in an info
 * dialog on the main thread.
 */
package com.garsavex.activities.placedetail.poi

import android.os.Bundle
import android.view.View

import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.models.Affiliate
import com.garsavex.models.AffiliatePartner
import com.garsavex.models.Guide
import com.garsavex.models.Publisher
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetContentSourceInfoRequest
import com.garsavex.network.api.GetContentSourceInfoResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PoiDescriptionFragment : AbstractFragment() {
    override val contentViewResourceId = R.layout.poi_description_fragment

    // Each value is read from the saved state first, then from the fragment arguments
    internal val guide: Guide by lifecycleAwareLazy(lifecycle) {
        val bundle = savedInstanceState
        val value = if (bundle != null && bundle.containsKey(KEY_GUIDE)) {
            bundle.get(KEY_GUIDE) as Guide?
        } else {
            arguments?.get(KEY_GUIDE) as Guide?
        }
        // Throws if neither bundle holds the value, so whoever creates this fragment must put
        // KEY_GUIDE in its arguments; the two items below follow the same rule with their own
        // keys.
        value!!
    }

    private val titleItem: PoiTitleItem by lifecycleAwareLazy(lifecycle) {
        val bundle = savedInstanceState
        val value = if (bundle != null && bundle.containsKey(KEY_POI_TITLE_ITEM)) {
            bundle.get(KEY_POI_TITLE_ITEM) as PoiTitleItem?
        } else {
            arguments?.get(KEY_POI_TITLE_ITEM) as PoiTitleItem?
        }
        value!!
    }
    private val descriptionItem: PoiDescriptionItem by lifecycleAwareLazy(lifecycle) {
        val bundle = savedInstanceState
        val value = if (bundle != null && bundle.containsKey(KEY_POI_DESCRIPTION_ITEM)) {
            bundle.get(KEY_POI_DESCRIPTION_ITEM) as PoiDescriptionItem?
        } else {
            arguments?.get(KEY_POI_DESCRIPTION_ITEM) as PoiDescriptionItem?
        }
        value!!
    }
    private val titlePlugin: PoiTitleItemPlugin by lifecycleAwareLazy(lifecycle) {
        // Title taps are routed to onTitleItemClick.
        PoiTitleItemPlugin(DecorationHelper.getDefaultDistanceFormatter(), ::onTitleItemClick)
    }
    private val descriptionPlugin: PoiDescriptionItemPlugin by lifecycleAwareLazy(lifecycle) {
        // The description is shown in full without a header. Taps on the text do nothing, while
        // taps on the publisher logo go to onPublisherLogoClick.
        PoiDescriptionItemPlugin(showFullDescription = true, showHeader = false, descriptionClickListener = { }, publisherLogoClickListener = ::onPublisherLogoClick)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(titleItem.title)

        // The title is shown in the toolbar, so the item itself is bound without it
        titlePlugin.onBindHolder(titlePlugin.newHolder(findViewById(R.id.title_item)!!), titleItem.copy(""))
        descriptionPlugin.onBindHolder(descriptionPlugin.newHolder(findViewById(R.id.description_item)!!), descriptionItem)

    }

    internal fun onTitleItemClick(item: PoiTitleItem) {
        // Items without a partner or a link are ignored silently here, so onAffiliateClick's error
        // toast is not reached from this path.
        if (item.ratingAffiliate.partner != AffiliatePartner.NONE && item.ratingAffiliate.url.isNotEmpty()) {
            onAffiliateClick(item.ratingAffiliate)
        }
    }

    private fun onAffiliateClick(affiliate: Affiliate?) {
        if (affiliate == null || affiliate.partner == AffiliatePartner.NONE || affiliate.url.isEmpty()) {
            showGenericErrorToast()
            return
        }


        // For example, a BOOKING_COM affiliate has its url rewritten by the helper with the POI
        // event label and this guide's id, while any other partner's url is opened as given.
        val url = when (affiliate.partner) {
            AffiliatePartner.BOOKING_COM -> {
                AccommodationBookingHelper.getFormattedBookingUrl(affiliate.url, AccommodationEventLabel.POI, guide.guideId, context!!.applicationContext)
            }
            else -> affiliate.url
        }

        // Runs after the url is built and returns without opening anything when there is no
        // connection.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }

        val intent = ActivityHelper.createExternalUrlIntent(url)
        startActivity(intent)
    }

    internal fun onPublisherLogoClick(publisher: Publisher) {
        val appState = AppState.getInstance()
        // A publisher with no author id in the server config gets an error toast, and no request
        // is sent.
        val publisherAuthorId = appState.serverConfig.getAuthorIdForPublisher(publisher)
        if (publisherAuthorId == null) {
            showGenericErrorToast()
            return
        }

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }

        // GlobalScope is not cancelled along with the fragment, so the coroutine can finish after
        // the view is gone.
        GlobalScope.launch(Dispatchers.Main) {
            val response = withContext(Dispatchers.IO) {
                val request = GetContentSourceInfoRequest(publisherAuthorId, guide.guideId, applicationContext, language)
                NetworkManager.getInstance().executeSuspendable<GetContentSourceInfoResponse>(request)
            }

            // Stops the dialog or toast from touching a view that was destroyed while the request
            // ran.
            if (isViewDestroyed) {
                return@launch
            }

            // A null response, a non-OK status and an empty description all end in the same
            // generic error toast.
            if (response != null && response.isApiStatusOK) {
                if (response.description.isNotEmpty()) {
                    dialogManager.showInfo(response.title, response.description)
                } else {
                    showGenericErrorToast()
                }
            } else {
                showGenericErrorToast()
            }
        }
    }

    companion object {
        const val KEY_GUIDE = "KEY_GUIDE"
        /**
         * The stored strings differ from the constant names. Bundles match on the strings, so
         * writers and readers must both go through these constants.
         */
        const val KEY_POI_TITLE_ITEM = "KEY_TITLE_ITEM"
        const val KEY_POI_DESCRIPTION_ITEM = "KEY_DESCRIPTION_ITEM"
    }
}
