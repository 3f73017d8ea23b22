/*
 * Binds a TripTourUpsellItem to a card with an image, a title naming the tour, and a subtitle of
 * place names plus a price teaser. The bind first sets the subtitle with up to five names. A
 * pre-draw listener then shrinks the name list one name at a time while the subtitle's second line
 * stays ellipsized. The listener is kept in the subtitle's tag so that each rebind removes the
 * previous one. Card clicks pass the item to the constructor callback.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color
import com.garsavex.helpers.PriceDecorationHelper
import com.garsavex.image.PhotoManager

class TripTourUpsellCardPlugin(
        private val onClick: (TripTourUpsellItem) -> Unit
) : ItemPlugin<TripTourUpsellCardPlugin.TripTourUpsellCardHolder, TripTourUpsellItem> {

    /**
     * Fetched once per plugin, so every bound card requests its image in the same standard card
     * format.
     */
    private val imageFormat = PhotoManager.getInstance().getStandardCardImageFormat()

    override val layoutResId =
            R.layout.trip_tour_upsell_item

    override fun newHolder(view: View) =
            TripTourUpsellCardHolder(view)

    override fun isFor(item: Any) =
            item is TripTourUpsellItem

    override fun isFor(holder: RecyclerView.ViewHolder) =
            holder is TripTourUpsellCardHolder

    override fun onBindHolder(holder: TripTourUpsellCardHolder, item: TripTourUpsellItem) {
        val context = holder.itemView.context.applicationContext

        holder.itemView.setOnClickListener {
            onClick(item)
        }

        holder.title.text = context.getString(R.string.trip_tour_upsell_card_title, item.tour.name)
        // A null price becomes an empty string, which getFormattedSubtitle takes as no price and
        // leaves the teaser off.
        val priceString = PriceDecorationHelper.formatEuroPriceAsLocal(item.tour.priceEuros, context, false)
                ?: ""
        // At most five names are shown at first, and the listener lowers this count one step per
        // pass.
        val initialNumOfInDayPlaces = 5
        var numOfInDayPlaces = initialNumOfInDayPlaces

        // A recycled holder still carries its previous item's listener in the tag, and removing it
        // stops that listener from rewriting this item's subtitle.
        holder.subtitle.getTag()?.let {
            holder.subtitle.viewTreeObserver.removeOnPreDrawListener(it as ViewTreeObserver.OnPreDrawListener)
        }

        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Stops once the count is below zero, the text has no layout yet, fits on one
                // line, or its second line is not ellipsized.
                return if (numOfInDayPlaces < 0 || holder.subtitle.layout == null || holder.subtitle.layout.lineCount < 2 || holder.subtitle.layout.getEllipsisCount(1) == 0) {
                    holder.subtitle.viewTreeObserver?.removeOnPreDrawListener(this)
                    false
                } else {
                    val inDayPlaces = item.inDayPlaces.take(numOfInDayPlaces)
                    // Names dropped from the list are added to the other count: with 7 names and 2
                    // others, take(5) gives 5 names and 2 + 2 = 4 others.
                    val otherPlaces = item.otherPlacesCount + (item.inDayPlaces.size - inDayPlaces.size)
                    val messageWithNames = if (numOfInDayPlaces == 0)
                        context.getString(R.string.trip_tour_upsell_card_message_no_names, otherPlaces)
                    else context.getString(
                            when (otherPlaces) {
                                0 -> R.string.trip_tour_upsell_card_message_no_others
                                1 -> R.string.trip_tour_upsell_card_message_one_other
                                else -> R.string.trip_tour_upsell_card_message_multiple_others
                            },
                            inDayPlaces.joinToString(),
                            otherPlaces
                    )
                    // Lowered after each rebuild, so a subtitle that is still ellipsized next
                    // tries one name fewer. After the zero-name message the count reaches -1 and
                    // the next pass stops.
                    --numOfInDayPlaces
                    holder.subtitle.text = getFormattedSubtitle(priceString, messageWithNames, context)
                    true
                }
            }
        }
        holder.subtitle.setTag(listener)
        holder.subtitle.viewTreeObserver?.addOnPreDrawListener(listener)

        val inDayPlaces = item.inDayPlaces.take(numOfInDayPlaces)
        val otherPlaces = item.otherPlacesCount + (item.inDayPlaces.size - inDayPlaces.size)
        numOfInDayPlaces = if (inDayPlaces.size > numOfInDayPlaces) initialNumOfInDayPlaces else numOfInDayPlaces
        val messageWithNames = context.getString(
                when (otherPlaces) {
                    0 -> R.string.trip_tour_upsell_card_message_no_others
                    1 -> R.string.trip_tour_upsell_card_message_one_other
                    else -> R.string.trip_tour_upsell_card_message_multiple_others
                },
                inDayPlaces.joinToString(),
                otherPlaces
        )
        holder.subtitle.text = getFormattedSubtitle(priceString, messageWithNames, context)
        // Forces a new layout so the pre-draw pass measures the new text.
        holder.subtitle.requestLayout()


        Glide.with(context)
                .load(PhotoManager.getFormattedExternalImageUrl(context, item.tour.imageUrl, imageFormat))
                .apply(RequestOptions().error(R.drawable.placeholder_photo_white_48dp))
                .into(holder.image)
    }

    /**
     * Appends the price teaser after a dash, in bold and the accent color, with spaces made
     * non-breaking so the teaser stays on one line. The result is parsed as HTML.
     */
    private fun getFormattedSubtitle(price: String, subtitle: String, context: Context): Spanned {
        val subtitleWithPrice =
                if (price.isEmpty()) subtitle
                else subtitle + " - " + context.getString(R.string.html_bold,
                        context.getString(
                                R.string.html_color,
                                context.color(R.color.color_accent),
                                context.getString(R.string.accommodation_booking_price_teaser, price).capitalize().replace(" ", "&nbsp;")
                        )
                )
        return Html.fromHtml(subtitleWithPrice)
    }

    class TripTourUpsellCardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }

}
