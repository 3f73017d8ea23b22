/*
 * Binds a tour title row from a TourTitleItem. The row holds the title, a rating block of stars
 * and review count, and a highlight badge. The provider chooses the star drawable and the badge's
 * background, logo and text through the four private when lookups. Providers those lookups do not
 * name get the empty drawable or empty string. A click on the rating block passes the whole item
 * to the onClick callback given to the constructor.
 */
package com.garsavex.activities.placedetail.tour

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.TourProvider

class TourTitleItemPlugin(
    private val onClick: (TourTitleItem) -> Unit
) : ItemPlugin<TourTitleItemPlugin.TourTitleHolder, TourTitleItem> {

    override val layoutResId: Int = R.layout.tour_title_item

    override fun newHolder(view: View) =
        TourTitleHolder(view)

    override fun isFor(item: Any) = item is TourTitleItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TourTitleHolder

    override fun onBindHolder(holder: TourTitleHolder, item: TourTitleItem) {
        holder.title.text = item.title
        val starResId = starResId(item.provider)
        holder.ratingStars.setImageResource(starResId)
        // The stars drawable is driven by level, which is ten times the rating, rounded. For
        // example, 4.35 gives 43.5, which rounds to 44. Math.round returns a Long, so the value is
        // converted to Int.
        holder.ratingStars.setImageLevel(Math.round(10.0 * item.rating).toInt())
        // The stars show only when there is a rating or at least one review, as long as the chosen
        // drawable is not the empty one.
        holder.ratingStars.isVisible = starResId != R.drawable.empty && (item.rating > 0 || item.ratingCount > 0)

        // Each bind sets this listener again, so a recycled holder reports the item it now shows.
        holder.ratingContainer.setOnClickListener {
            onClick(item)
        }
        holder.ratingText.isVisible = item.ratingCount > 0
        // The text is filled even when hidden, using the count as the argument to the format
        // string.
        holder.ratingText.text = holder.itemView.context.getString(R.string.tour_detail_review_text, item.ratingCount)
        // Reads the two visibilities set above, so it must come after them. The whole block hides
        // only when both stars and text are hidden.
        holder.ratingContainer.isVisible = holder.ratingText.isVisible || holder.ratingStars.isVisible

        // The badge views are filled even when the badge is hidden.
        holder.highlightContainer.isVisible = item.isHighlight
        holder.highlightContainer.setBackgroundResource(highlightContainerBackgroundResId(item.provider))
        holder.highlightLogo.setImageResource(highlightLogoResId(item.provider))
        holder.highlightText.text = holder.itemView.context.getString(highlightTextResId(item.provider))
    }

    @DrawableRes
    private fun starResId(provider: TourProvider): Int =
        when (provider) {
            TourProvider.GET_YOUR_GUIDE ->
                R.drawable.ic_quandoo_rating_stars_level
            else -> R.drawable.ic_quandoo_rating_stars_level
        }

    @DrawableRes
    private fun highlightContainerBackgroundResId(provider: TourProvider): Int =
        when (provider) {
            TourProvider.GET_YOUR_GUIDE ->
                R.drawable.rectangle_gyg_green_rounded_corners
            else -> R.drawable.empty
        }

    @DrawableRes
    private fun highlightLogoResId(provider: TourProvider): Int =
        when (provider) {
            TourProvider.GET_YOUR_GUIDE ->
                R.drawable.ic_gyg_bestseller_crown
            else -> R.drawable.empty
        }

    @StringRes
    private fun highlightTextResId(provider: TourProvider): Int =
        when (provider) {
            TourProvider.GET_YOUR_GUIDE ->
                R.string.tour_detail_highlight_text_getyourguide
            else -> R.string.empty
        }

    /**
     * Every view is looked up once per holder rather than on each bind.
     */
    class TourTitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
        val ratingContainer: View = view.findViewById(R.id.rating_container)
        val ratingStars: ImageView = view.findViewById(R.id.rating_stars)
        val ratingText: TextView = view.findViewById(R.id.rating_text)

        val highlightContainer: View = view.findViewById<View>(R.id.highlight_container)!!
        val highlightLogo: ImageView = view.findViewById<ImageView>(R.id.highlight_logo)!!
        val highlightText: TextView = view.findViewById<TextView>(R.id.highlight_text)!!
    }
}
