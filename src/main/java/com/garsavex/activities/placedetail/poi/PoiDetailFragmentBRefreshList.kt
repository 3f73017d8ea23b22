/*
 * Builds the flat list of row items for a point-of-interest detail screen and hands it, with the
 * gallery items, to refreshListItems on the main thread. First it fills in fragment state only
 * where it is still unset: trip item id, trip item, location id, poi detail and location media;
 * the added-to-trip count is recomputed on every call. It then appends sections in a fixed order:
 * title, tour, accommodation, description, tags, banner, contact, additional info, feedback,
 * reviews, add-review and publisher logos, each opened by a full-bleed divider. When
 * locationDetails, publishers or mapSnapshotPath are still null, it starts their async loads, and
 * this pass leaves out the rows that depend on them.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.placedetail.MapSnapshotItem
import com.garsavex.activities.placedetail.PlaceHeaderItem
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB.Companion.ACTIONABLE_FACT_TYPES
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB.Companion.ADD_REVIEW_ITEM
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB.Companion.FEEDBACK_ITEM
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB.Companion.GOOGLE_MAPS_LINK_ITEM
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB.Companion.GROUP_SPECIFIC_TITLE_FACTS
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB.Companion.PREMIUM_PUBLISHERS
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.extensions.android.context.dpToPx
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.StringUtils
import com.garsavex.location.LocationManager
import com.garsavex.location.ElneViaSdkManager
import com.garsavex.map.provider.MapIcon
import com.garsavex.models.AffiliatePartner
import com.garsavex.models.FactType
import com.garsavex.models.Publisher
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalInsetDivider
import com.garsavex.view.VerticalSpaceItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun PoiDetailFragmentB.refreshPoiList() {
    // context!! on the next line would throw on a detached fragment, so the whole refresh is
    // skipped.
    if (!isAdded) return

    val context = this.context!!.applicationContext
    val userId = UserAccountManager.getInstance().signedInUserId
    val isGuideOwned = GuideManager.getInstance().currentGuideList.isPurchased(guide.guideId, userId)

    // These steps must run in this order because each feeds the next; the elvis checks keep cached
    // values, and a location id of 0 counts as unset, which also forces the added-to-trip count to
    // 0.
    tripItemId = tripItemId ?: getTripItemId()
    tripItem = tripItem ?: getTripItem(tripItemId)
    locationId = if (locationId == 0) getLocationId(tripItem) else locationId
    addedToTripCount = if (locationId != 0) getAddedToTripCount(locationId, guide.guideId, userId) else 0
    poiDetail = poiDetail ?: loadPoiDetail(locationId, guide)

    val items = mutableListOf<Any>()
    val lastKnownLocation = LocationManager.getInstance().lastKnownLocation
    // The local copy shadows the mutable property so that it can be smart-cast to non-null inside
    // the block.
    val poiDetail = this.poiDetail
    if (poiDetail != null) {
        // reviewCount counts only the reviews written by the signed-in user.
        reviewCount = poiDetail.reviews.count { it.authorId == userId }
        // Location.distanceTo returns metres; the distance stays 0.0 when there is no last fix or
        // the place has invalid coordinates.
        val distance = if (lastKnownLocation != null && poiDetail.guideLocation.hasValidCoordinates()) {
            lastKnownLocation.distanceTo(poiDetail.guideLocation.androidLocation).toDouble()
        } else {
            0.0
        }

        // Only the first price-level fact is shown; a missing or empty list gives an empty string.
        val priceLevel = poiDetail.factTypeToFactsMap[FactType.PRICE_LEVEL.id]?.let { map ->
            if (map.isEmpty()) "" else DecorationHelper.getFactTextValuePoiDetail(context.resources, map.first())
        } ?: ""
        val affiliate = getAffiliate(locationDetails)
        val groupSpecificTitleFact = getGroupSpecificTitleFact(poiDetail, context)
        items.add(PoiTitleItem(poiDetail.guideLocation.name, poiDetail.guideLocation.categorySubName ?: "", groupSpecificTitleFact,
                               priceLevel, distance, affiliate))

        locationDetails?.tours?.firstOrNull()?.let {
            items.add(VerticalFullBleedDivider())
            items.add(it)
        }

        // An accommodation whose partner is NONE is treated as absent, so no affiliate row is
        // added.
        val accommodation = locationDetails?.accommodation?.let { if (it.partner == AffiliatePartner.NONE) null else it }
        if (accommodation != null) {
            items.add(VerticalFullBleedDivider())
            items.add(AccommodationAffiliate(accommodation))
        }

        val authorId = poiDetail.texts?.authorId ?: 0
        val publisher = Publisher.fromAuthorId(authorId)
        val description = poiDetail.texts?.description ?: poiDetail.texts?.teaser ?: ""
        // The preview length is 250 characters unless the publisher is premium and the guide is
        // not owned. For example, a premium publisher in an unpurchased guide gets 100.
        val descriptionCharCount = if (isGuideOwned || !PREMIUM_PUBLISHERS.contains(publisher)) 250 else 100
        val descriptionRaw = StringUtils.ellipsizeText(
                StringUtils.stripSimpleHtml(description).replace("\n", " "),
                descriptionCharCount, true)       // ToDo - check HTML on truncate

        // The Quandoo fallback only applies when no read-more fact value is present at all
        val url = poiDetail.factTypeToFactsMap[FactType.READ_MORE_URL.id]?.run {
            if (isEmpty()) "" else first().value
        }
        // The Quandoo restaurant URL is used only when both the publisher and the affiliate
        // partner are Quandoo; otherwise the URL is empty.
        val descriptionUrl = url ?: if (publisher == Publisher.QUANDOO && affiliate.partner == AffiliatePartner.QUANDOO) {
                    locationDetails!!.restaurant.url
                } else {
                    ""
                }
        // The row can be expanded when there is a read-more URL or the preview was cut, which
        // shows as a trailing ellipsis character.
        if (description.isNotEmpty()) {
            items.add(VerticalFullBleedDivider())
            items.add(PoiDescriptionItem(description, descriptionRaw, if (PREMIUM_PUBLISHERS.contains(publisher)) publisher else Publisher.NONE,
                                         authorId, descriptionUrl,
                                         descriptionUrl.isNotEmpty() || descriptionRaw.endsWith("…")))
        }

        val keywords = poiDetail.factTypeToFactsMap[FactType.KEYWORDS.id]?.map { it.value } ?: emptyList()
        if (keywords.isNotEmpty()) {
            items.add(VerticalFullBleedDivider())
            items.add(PoiTagsItem(keywords))
        }

        // The banner is framed by a regular padding space above and below.
        bannerItem?.run {
            items.add(VerticalFullBleedDivider())
            items.add(VerticalSpaceItem(context.dimensionPx(R.dimen.padding_regular)))
            items.add(this)
            items.add(VerticalSpaceItem(context.dimensionPx(R.dimen.padding_regular)))
        }

        val facts = mutableListOf<Any>()
        // Address is excluded here so it can be appended after the other contacts; each remaining
        // fact type gives one row built from its first fact.
        val contactFactsMap = poiDetail.factTypeToFactsMap
                .filterKeys { it in ACTIONABLE_FACT_TYPES && it != FactType.ADDRESS.id }
        val contactItems = contactFactsMap.values.mapNotNull { it.firstOrNull()?.let { fact -> FactContactItem(fact) } }

        // The inset equals three regular paddings plus 24dp in pixels.
        val insetStart = context.dimensionPx(R.dimen.padding_regular) * 3 + context.dpToPx(24f)

        // Dividers go between rows, never before the first one.
        contactItems.forEachIndexed { index, item ->
            if (index != 0) facts.add(VerticalInsetDivider(insetStart))
            facts.add(item)
        }
        // indexOfFirst gives -1 when there is no external-link row.
        val externalLinkFactIndex = facts.indexOfFirst { (it as? FactContactItem)?.fact?.typeEnum == FactType.EXTERNAL_LINK }
        poiDetail.wikiChapter?.let {
            // With no link row, the wiki row lands at index 0 with no divider. With a link at
            // index i, the wiki row goes to i+1, then the divider is inserted at i+1, giving link,
            // divider, wiki.
            facts.add(externalLinkFactIndex + 1, WikiContactItem(it) as Any)
            if (externalLinkFactIndex != -1) {
                facts.add(externalLinkFactIndex + 1, VerticalInsetDivider(insetStart))
            }
        }

        // Only the first address fact is used, and it always comes after the other contact rows.
        val fallbackAddressFact = poiDetail.factTypeToFactsMap[FactType.ADDRESS.id]?.firstOrNull()
        fallbackAddressFact?.run {
            if (facts.isNotEmpty()) facts.add(VerticalInsetDivider(insetStart))
            facts.add(FactContactItem(this))
        }
        if (poiDetail.guideLocation.hasValidCoordinates()) {
            if (facts.isNotEmpty()) facts.add(VerticalInsetDivider(insetStart))
            // The reverse-geocoded row is added only when the call returns non-null.
            ElneViaSdkManager.getInstance().reverseGeocode(poiDetail.guideLocation.androidLocation)?.let { facts.add(it) }
        }

        // The snapshot row uses the icon for the place's location type; its focus colour is the
        // parent place list's colour, or else that icon's default colour.
        mapSnapshotPath?.run {
            if (facts.isNotEmpty()) facts.add(VerticalInsetDivider(insetStart))

            facts.add(VerticalSpaceItem(context.dimensionPx(R.dimen.padding_regular)))

            val outlineIconCode = MapIcon.getForLocationType(poiDetail.guideLocation.locationTypeLabel)
            val outlineColorInt = context.color(MapIcon.getBackgroundColorResId(false))
            val focusColorInt = parentPlaceList?.color ?: context.color(outlineIconCode.getDefaultIconColorResId(false))

            val mapSnapshotItem = MapSnapshotItem(this, outlineIconCode, outlineColorInt, focusColorInt)
            facts.add(mapSnapshotItem)
            facts.add(VerticalSpaceItem(context.dimensionPx(R.dimen.padding_regular)))
        }

        if (poiDetail.guideLocation.hasValidCoordinates()) {
            facts.add(VerticalInsetDivider(insetStart))
            facts.add(GOOGLE_MAPS_LINK_ITEM)
        }

        if (facts.isNotEmpty()) {
            items.add(VerticalFullBleedDivider())
            // The Contact header appears only if at least one FactContactItem exists. Wiki,
            // geocode, map and link rows alone get no header.
            if (facts.filterIsInstance<FactContactItem>().isNotEmpty()) {
                items.add(PlaceHeaderItem(context.getString(R.string.common_contact)))
            }
            items.addAll(facts)
        }

        val additionalInfoItems = mutableListOf<Any>()
        // Excluded here are actionable types, Mastercard (its own row), price level (shown in the
        // title) and group-specific title facts. A type is kept only if its list is non-empty and
        // its first fact is user-facing.
        val generalFactMap = poiDetail.factTypeToFactsMap
                .filterKeys { it !in ACTIONABLE_FACT_TYPES && it != FactType.MASTERCARD_ACCEPTED.id && it != FactType.PRICE_LEVEL.id }
                .filterKeys { it !in GROUP_SPECIFIC_TITLE_FACTS.values.map { type -> type.id } }
                .filterValues { it.isNotEmpty() && it.first().isUserFacing }

        additionalInfoItems.addAll(generalFactMap.map {
            // The label comes from the first fact's capitalised type name, while every value of
            // that type is listed.
            val factType = it.value.first().typeName.capitalize()
            val valueList = it.value.map { fact -> DecorationHelper.getFactTextValuePoiDetail(context.resources, fact) }
            TextFactItem(factType, valueList)
        })

        // The Mastercard row always comes after the general facts.
        poiDetail.factTypeToFactsMap[FactType.MASTERCARD_ACCEPTED.id]?.run {
            if (isNotEmpty()) additionalInfoItems.add(PoiMastercardAcceptedItem())
        }

        if (additionalInfoItems.isNotEmpty()) {
            items.add(VerticalFullBleedDivider())
            items.add(PlaceHeaderItem(context.getString(R.string.common_additional_information)))

            additionalInfoItems.forEachIndexed { index, item ->
                if (index != 0) items.add(VerticalInsetDivider(context.dimensionPx(R.dimen.padding_regular) * 2))
                items.add(item)
            }
            items.add(VerticalSpaceItem(context.dimensionPx(R.dimen.padding_regular)))
        }

        // A boolean resource turns the feedback row on or off.
        if (context.resources.getBoolean(R.bool.enable_poi_detail_feedback_button)) {
            items.add(VerticalFullBleedDivider())
            items.add(FEEDBACK_ITEM)
        }

        if (poiDetail.reviews.isNotEmpty()) {
            items.add(VerticalFullBleedDivider())
            items.add(PlaceHeaderItem(context.getString(R.string.poi_detail_reviews)))

            poiDetail.reviews.forEachIndexed { index, review ->
                if (index != 0) items.add(VerticalInsetDivider(context.dimensionPx(R.dimen.padding_regular) * 2))
                review.run {
                    // Reviews are cut to 150 characters on one line; the full text is kept for
                    // expanding when the short form ends with an ellipsis.
                    val shortReviewRaw = StringUtils.ellipsizeText(StringUtils.stripSimpleHtml(reviewText).replace("\n", " "), 150, true)
                    items.add(ReviewItem(authorName, creationDate, shortReviewRaw, reviewText, shortReviewRaw.endsWith("…")))
                }
            }
            items.add(VerticalSpaceItem(context.dimensionPx(R.dimen.padding_regular)))
        }

        // The add-review row is added whenever poi detail is loaded, even with no reviews.
        items.add(VerticalFullBleedDivider())
        items.add(ADD_REVIEW_ITEM)

        // The orEmpty check proves publishers is non-null before the !! below.
        if (!publishers.orEmpty().isEmpty()) {
            items.add(VerticalFullBleedDivider())
            items.add(PublisherLogosItem(publishers!!))
        }

        // User photos are reloaded on every refresh rather than cached like the other fields.
        userPoiPhotos = loadUserPoiPhotos(locationId)

        // Each async load starts only while its field is still null.
        if (locationDetails == null) {
            loadLocationDetailsAsync(poiDetail, context)
        }
        if (publishers == null) {
            loadPublishersAsync(poiDetail)
        }
        if (mapSnapshotPath == null) {
            loadMapSnapshotAsync(context, poiDetail)
        }
    }

    // Location media is loaded once and then kept in the field for later refreshes.
    if (poiDetail != null && locationMedia == null) {
        locationMedia = loadLocationMedia(this.poiDetail!!)
    }

    // Without location media the gallery list is empty.
    val mediaItems = locationMedia?.let { generateGalleryItems(poiDetail!!, it, embeddedImageFormat, context) }.orEmpty()

    // When poi detail is null, items stays empty, so the adapter gets only the gallery items.
    GlobalScope.launch(Dispatchers.Main) {
        refreshListItems(items, mediaItems)
    }
}
