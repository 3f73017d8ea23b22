/*
 * Renders a Tour as a one-column cell in a plugin-driven RecyclerView adapter. The two isFor
 * checks claim Tour items and this plugin's holder, and newHolder wraps the inflated
 * poi_related_tour_item view. onBindHolder fills the title, price, duration and image, and sends
 * taps to the onClick callback. onViewRecycled cancels the Glide request, so a reused cell does
 * not receive a late image from an earlier tour.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.PriceDecorationHelper
import com.garsavex.models.Tour

class PoiRelatedTourPlugin(private val onClick: (Tour) -> Unit) : ItemPlugin<PoiRelatedTourPlugin.PoiRelatedTourHolder, Tour> {
    override fun isFor(item: Any): Boolean =
            item is Tour

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean =
            holder is PoiRelatedTourHolder

    override fun onBindHolder(holder: PoiRelatedTourHolder, item: Tour) {
        holder.tapDetector.setOnClickListener { onClick(item) }
        // Both the price formatter and Glide get the application context, so the Glide load is not
        // tied to the hosting screen's lifecycle.
        val context = holder.itemView.context.applicationContext
        holder.title.text = item.name
        // A null price becomes an empty string, so a reused cell never keeps the previous tour's
        // price.
        holder.price.text = PriceDecorationHelper.formatEuroPriceAsLocal(item.priceEuros, context, false) ?: ""
        holder.subtitle.text = DecorationHelper.getDurationText(holder.itemView.resources, item.durationSeconds, false, false)
        // If the load fails, the cell shows the placeholder drawable; the image fades in over 300
        // ms.
        Glide.with(context)
                .load(item.imageUrl)
                .apply(RequestOptions().error(R.drawable.placeholder_photo_white_48dp))
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(holder.image)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is PoiRelatedTourHolder) {
            // This cancels the pending load and frees the image through the same
            // application-context request manager used in onBindHolder.
            Glide.with(holder.image.context.applicationContext).clear(holder.image)
        }
    }

    override val layoutResId: Int
        get() = R.layout.poi_related_tour_item

    /**
     * Each tour takes one column, while the tags row spans the full width.
     */
    override fun getSpanSize(spanCount: Int): Int = 1

    override fun newHolder(view: View): PoiRelatedTourHolder =
            PoiRelatedTourHolder(view)

    class PoiRelatedTourHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The !! makes holder creation fail at once if the layout lacks this id.
        val tapDetector: View = view.findViewById<View>(R.id.primary_tap_detector)!!
        val image: ImageView = view.findViewById<ImageView>(R.id.image)!!
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
        val price: TextView = view.findViewById<TextView>(R.id.price)!!
        // This field reads the view with id rating, but onBindHolder fills it with the duration
        // text.
        val subtitle: TextView = view.findViewById<TextView>(R.id.rating)!!
    }
}
