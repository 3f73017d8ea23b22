/*
 * Binds a PoiTitleItem into its holder: the title, a subtitle joined from optional parts with " ·
 * ", and a tappable rating row whose stars, score badge, review text and partner logo are styled
 * per AffiliatePartner. Each visual choice comes from a small private when-lookup keyed on the
 * partner, and onBindHolder combines them. R.drawable.empty marks a partner with no stars or no
 * logo, and the visibility checks compare against it. Each bind sets every property of every view,
 * so a recycled holder never keeps styling from an item bound before.
 */
package com.garsavex.activities.placedetail.poi

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.DistanceFormatter
import com.garsavex.helpers.DistanceUnit
import com.garsavex.models.Affiliate
import com.garsavex.models.AffiliatePartner

/**
 * onClick receives the bound item whenever its rating row is tapped.
 */
class PoiTitleItemPlugin(
    private val distanceFormatter: DistanceFormatter,
    private val onClick: (PoiTitleItem) -> Unit
) : ItemPlugin<PoiTitleItemPlugin.PoiTitleItemHolder, PoiTitleItem> {

    override val layoutResId = R.layout.poi_title_item

    override fun newHolder(view: View) = PoiTitleItemHolder(view)

    /**
     * Returning the full spanCount makes this item fill a whole grid row.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // nothing to release
    }

    /**
     * Items and holders are matched to this plugin by type alone.
     */
    override fun isFor(item: Any) = item is PoiTitleItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is PoiTitleItemHolder

    class PoiTitleItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val ratingContainer: View = view.findViewById(R.id.rating_container)
        val ratingStars: ImageView = view.findViewById(R.id.rating_stars)
        val ratingScore: TextView = view.findViewById(R.id.rating_score)
        val ratingText: TextView = view.findViewById(R.id.rating_text)
        val affiliateLogo: ImageView = view.findViewById(R.id.rating_affiliate_logo)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindHolder(holder: PoiTitleItemHolder, item: PoiTitleItem) {

        val resources = holder.itemView.resources
        val ratingAffiliate = item.ratingAffiliate

        // An empty title is collapsed with GONE so it takes no space.
        holder.title.visibility = if (item.title.isNotEmpty()) View.VISIBLE else View.GONE
        holder.title.text = item.title
        // Empty parts and a distance of zero or less are left out. For example, type "Cafe", an
        // empty fact, price level "2" and 350 m give "Cafe · 2 · " followed by the formatter's
        // text for 350 m.
        holder.subtitle.text = item.type +
                (if (item.typeSpecificFact.isNotEmpty()) " · ${item.typeSpecificFact}" else "") +
                (if (item.priceLevel.isNotEmpty()) " · ${item.priceLevel}" else "") +
                (if (item.distanceMeters > 0) " · ${distanceFormatter.format(item.distanceMeters, DistanceUnit.METERS)}" else "")

        // rating container
        holder.ratingScore.text = scoreText(ratingAffiliate)
        // The same left/right and top/bottom values are applied on both sides, so the score badge
        // is padded symmetrically.
        holder.ratingScore.setPadding(
            scorePaddingLeftRight(ratingAffiliate.partner, resources),
            scorePaddingTopBottom(ratingAffiliate.partner, resources),
            scorePaddingLeftRight(ratingAffiliate.partner, resources),
            scorePaddingTopBottom(ratingAffiliate.partner, resources)
        )
        holder.ratingScore.setTextColor(scoreTextColor(ratingAffiliate.partner, resources))
        holder.ratingScore.background = scoreBackground(ratingAffiliate.partner, resources)
        holder.ratingScore.visibility = if (showScore(ratingAffiliate)) View.VISIBLE else View.GONE

        val hasReview = ratingAffiliate.reviewText.isNotEmpty()

        val starsResId = starResId(ratingAffiliate.partner)
        holder.ratingStars.setImageResource(starsResId)
        // The rating is scaled to an integer level, so a rating of 4.5 gives level 45.
        holder.ratingStars.setImageLevel(Math.round(10.0 * ratingAffiliate.rating).toInt())
        // Stars visibility depends only on the partner, not on the rating value.
        holder.ratingStars.visibility = if (starsResId != R.drawable.empty) View.VISIBLE else View.GONE

        holder.ratingText.text = ratingText(ratingAffiliate)
        holder.ratingText.setTextColor(ratingTextColor(ratingAffiliate.partner, resources))
        holder.ratingText.visibility = if (hasReview) View.VISIBLE else View.GONE

        val affiliateLogoResId = logoResId(ratingAffiliate.partner)
        holder.affiliateLogo.setImageResource(affiliateLogoResId)
        holder.affiliateLogo.setPadding(0, logoPaddingTop(ratingAffiliate.partner, holder.itemView.resources), 0, logoPaddingBottom(ratingAffiliate.partner, holder.itemView.resources))
        // The logo needs a partner logo plus either a nonzero rating or review text. A rating of
        // 0.0 with an empty review hides it.
        holder.affiliateLogo.visibility = if (affiliateLogoResId != R.drawable.empty && (ratingAffiliate.rating != 0.0 || hasReview)) View.VISIBLE else View.GONE

        // The container stays visible for YELP or QUANDOO even when the rating is 0, because their
        // stars and logo count regardless of value.
        val hasRating =
            showScore(ratingAffiliate)
                    || starsResId != R.drawable.empty
                    || affiliateLogoResId != R.drawable.empty

        holder.ratingContainer.setOnClickListener { onClick(item) }
        holder.ratingContainer.visibility = if (hasRating) View.VISIBLE else View.GONE
    }

    /**
     * Only YELP and QUANDOO have star drawables; the other partners map to the empty sentinel.
     */
    private fun starResId(partner: AffiliatePartner) = when (partner) {
        AffiliatePartner.YELP -> R.drawable.ic_yelp_rating_stars_level
        AffiliatePartner.QUANDOO -> R.drawable.ic_quandoo_rating_stars_level
        else -> R.drawable.empty
    }

    private fun logoResId(partner: AffiliatePartner) = when (partner) {
        AffiliatePartner.BOOKING_COM -> R.drawable.ic_publisher_booking_com_small
        AffiliatePartner.FOURSQUARE -> R.drawable.ic_foursquare_small
        AffiliatePartner.QUANDOO -> R.drawable.ic_quandoo_small
        AffiliatePartner.YELP -> R.drawable.ic_publisher_yelp
        else -> R.drawable.empty
    }

    /**
     * These top and bottom paddings adjust each logo's vertical placement in the row.
     */
    private fun logoPaddingTop(partner: AffiliatePartner, resources: Resources) = when (partner) {
        AffiliatePartner.BOOKING_COM, AffiliatePartner.FOURSQUARE,
        AffiliatePartner.QUANDOO -> resources.getDimensionPixelSize(R.dimen.padding_quarter_narrow)
        else -> 0
    }

    private fun logoPaddingBottom(partner: AffiliatePartner, resources: Resources) = when (partner) {
        AffiliatePartner.YELP -> resources.getDimensionPixelSize(R.dimen.padding_eighth)
        else -> 0
    }

    private fun scorePaddingTopBottom(partner: AffiliatePartner, resources: Resources) = when (partner) {
        // The result is truncated toward zero, so a padding_eighth of 5 px gives 12 px.
        AffiliatePartner.BOOKING_COM -> (resources.getDimensionPixelSize(R.dimen.padding_eighth) * 2.5).toInt()
        AffiliatePartner.FOURSQUARE -> resources.getDimensionPixelSize(R.dimen.padding_quarter_narrow)
        else -> resources.getDimensionPixelSize(R.dimen.padding_quarter)
    }

    private fun scorePaddingLeftRight(partner: AffiliatePartner, resources: Resources) = when (partner) {
        AffiliatePartner.FOURSQUARE -> resources.getDimensionPixelSize(R.dimen.padding_half_narrow)
        else -> resources.getDimensionPixelSize(R.dimen.padding_quarter)
    }

    /**
     * The score badge appears only for BOOKING_COM or FOURSQUARE, and only when the rating is
     * above zero.
     */
    private fun showScore(affiliate: Affiliate) = affiliate.rating > 0 && when (affiliate.partner) {
        AffiliatePartner.BOOKING_COM, AffiliatePartner.FOURSQUARE -> true
        else -> false
    }

    /**
     * Other partners get the empty drawable rather than no change, which clears a badge background
     * left by an earlier bind.
     */
    private fun scoreBackground(partner: AffiliatePartner, resources: Resources) = when (partner) {
        AffiliatePartner.BOOKING_COM -> ResourcesCompat.getDrawable(resources, R.drawable.bg_booking_com_score, null)
        AffiliatePartner.FOURSQUARE -> ResourcesCompat.getDrawable(resources, R.drawable.bg_foursquare_score, null)
        else -> ResourcesCompat.getDrawable(resources, R.drawable.empty, null)
    }

    /**
     * White text pairs with the coloured badge backgrounds that BOOKING_COM and FOURSQUARE get
     * from scoreBackground.
     */
    private fun scoreTextColor(partner: AffiliatePartner, resources: Resources) = when (partner) {
        AffiliatePartner.BOOKING_COM, AffiliatePartner.FOURSQUARE -> Color.WHITE
        else -> Color.BLACK
    }

    private fun ratingTextColor(partner: AffiliatePartner, resources: Resources) = when (partner) {
        AffiliatePartner.BOOKING_COM -> ResourcesCompat.getColor(resources, R.color.accommodation_booking_provider_booking_com_accent, null)
        else -> ResourcesCompat.getColor(resources, R.color.medium_grey, null)
    }

    private fun scoreText(affiliate: Affiliate) = when (affiliate.partner) {
        // For example, a rating of 8.7 renders as "8.7" followed by a raised, shrunken "/ 10".
        AffiliatePartner.FOURSQUARE -> Html.fromHtml("${affiliate.rating}<sup><small><small> / 10</small></small></sup>")
        else -> affiliate.rating.toString()
    }

    private fun ratingText(affiliate: Affiliate) = when (affiliate.partner) {
        // BOOKING_COM review text is bolded; the other partners show it as plain text.
        AffiliatePartner.BOOKING_COM -> Html.fromHtml("<b>${affiliate.reviewText}</b>")
        else -> affiliate.reviewText
    }
}
