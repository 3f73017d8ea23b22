/*
 * Renders a tour description row by reusing the poi_description_item layout. The holder sets the
 * header text and the description limits once, when it is created. onBindHolder then sets each
 * item's provider logo and text.
 */
package com.garsavex.activities.placedetail.tour

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.TourProvider

class TourDescriptionItemPlugin : ItemPlugin<TourDescriptionItemPlugin.TourDescriptionHolder, TourDescriptionItem> {
    override val layoutResId: Int = R.layout.poi_description_item
    override fun newHolder(view: View): TourDescriptionHolder = TourDescriptionHolder(view)

    override fun isFor(item: Any): Boolean = item is TourDescriptionItem
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is TourDescriptionHolder

    override fun onBindHolder(holder: TourDescriptionHolder, item: TourDescriptionItem) {
        holder.logo.setImageResource(providerLogoResId(item.provider))
        holder.description.text = item.description
    }

    /**
     * Only GET_YOUR_GUIDE has a logo. Any other provider gets an empty drawable, which also clears
     * a logo left on a recycled row.
     */
    private fun providerLogoResId(provider: TourProvider): Int = when (provider) {
        TourProvider.GET_YOUR_GUIDE -> R.drawable.ic_publisher_get_your_guide_orange
        else -> R.drawable.empty
    }

    class TourDescriptionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val description: TextView
        val logo: ImageView

        init {
            // The header never changes, so it is set once per holder rather than on each bind.
            view.findViewById<TextView>(R.id.header).text = view.context.getString(R.string.common_description)

            description = view.findViewById<TextView>(R.id.description).apply {
                // The description is capped at 20 lines and takes no clicks.
                isClickable = false
                maxLines = 20
            }

            logo = view.findViewById(R.id.publisher_logo)
        }
    }
}
