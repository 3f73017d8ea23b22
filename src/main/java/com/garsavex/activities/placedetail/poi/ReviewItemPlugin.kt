/*
 * Fills review rows for a RecyclerView adapter that picks this plugin through the two isFor
 * checks, inflates layoutResId and wraps the view with newHolder before onBindHolder runs. One
 * date formatter is built on the first bind from the application context and reused for every
 * later row.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color

import java.text.DateFormat

class ReviewItemPlugin(
        private val showFullReview: Boolean,
        private val onClick: (ReviewItem) -> Unit,
) : ItemPlugin<ReviewItemPlugin.ReviewItemHolder, ReviewItem> {

    override val layoutResId: Int = R.layout.poi_review_item
    override fun newHolder(view: View): ReviewItemHolder = ReviewItemHolder(view)

    /**
     * Null until the first bind, then holds the device's locale date style.
     */
    private var dateFormat: DateFormat? = null

    override fun isFor(item: Any): Boolean = item is ReviewItem
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is ReviewItemHolder

    override fun onBindHolder(holder: ReviewItemHolder, item: ReviewItem) {
        val context = holder.itemView.context.applicationContext
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getDateFormat(context)
        }

        holder.review.setOnClickListener {
            onClick(item)
        }
        // Only rows that offer read-more respond to taps, though the listener is attached on every
        // bind.
        holder.review.isClickable = item.showReadMore
        holder.user.text = item.userName
        holder.time.text = dateFormat?.format(item.created) ?: ""
        // showFullReview takes precedence over everything else. Otherwise the short text is shown
        // alone, or with the label appended when showReadMore is true.
        holder.review.text = when {
            showFullReview -> item.fullReview
            item.showReadMore.not() -> item.shortReview
            // Short review followed by a bold, accent-coloured "read more" label
            else -> HtmlCompat.fromHtml("${item.shortReview} ${context.getString(R.string.html_bold, context.getString(R.string.html_color, context.color(R.color.color_accent), context.getString(R.string.common_read_more).replace(" ", "&nbsp;")))}", 0)
        }
    }

    /**
     * Returning spanCount makes every review row span a whole grid line.
     */
    override fun getSpanSize(spanCount: Int): Int = spanCount

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    }

    class ReviewItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The non-null assertions throw when the holder is created if the layout lacks these ids.
         */
        val user = view.findViewById<TextView>(R.id.user)!!
        val time = view.findViewById<TextView>(R.id.time)!!
        val review = view.findViewById<TextView>(R.id.review)!!
    }
}
