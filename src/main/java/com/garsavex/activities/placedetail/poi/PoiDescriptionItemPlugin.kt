/*
 * Binds a PoiDescriptionItem into a RecyclerView row inflated from poi_description_item. The
 * adapter matches items and holders through the two isFor checks, creates holders with newHolder,
 * then calls onBindHolder. The constructor's two flags are fixed per plugin and apply to every
 * item it binds. The click callbacks receive the bound item or its publisher. The row always spans
 * the full grid width.
 */
package com.garsavex.activities.placedetail.poi

import android.annotation.SuppressLint
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color
import com.garsavex.helpers.DecorationHelper
import com.garsavex.models.Publisher

class PoiDescriptionItemPlugin(
  private val showFullDescription: Boolean,
  private val showHeader: Boolean,
  private val descriptionClickListener: (PoiDescriptionItem) -> Unit,
  private val publisherLogoClickListener: (Publisher) -> Unit
) : ItemPlugin<PoiDescriptionItemPlugin.PoiDescriptionItemHolder, PoiDescriptionItem> {

  override val layoutResId: Int = R.layout.poi_description_item

  override fun newHolder(view: View): PoiDescriptionItemHolder = PoiDescriptionItemHolder(view)

  override fun isFor(item: Any): Boolean = item is PoiDescriptionItem

  override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is PoiDescriptionItemHolder

  @SuppressLint("SetTextI18n")
  override fun onBindHolder(holder: PoiDescriptionItemHolder, item: PoiDescriptionItem) {
    // The application context is used for the accent color and the string resources.
    val context = holder.itemView.context.applicationContext

    holder.header.visibility = if (showHeader) View.VISIBLE else View.GONE

    // setOnClickListener makes the view clickable, so isClickable must be set after it for
    // showReadMore to decide whether taps are handled.
    holder.description.setOnClickListener { descriptionClickListener(item) }
    holder.description.isClickable = item.showReadMore
    // The pressed-state overlay appears only when the text is collapsed and a read-more link
    // follows it.
    holder.description.setBackgroundResource(
      if (!showFullDescription && item.showReadMore) R.drawable.selector_overlay_rounded_rectangle_light
      else R.drawable.empty
    )

    holder.publisherLogoTapDetector.setOnClickListener { publisherLogoClickListener(item.publisher) }

    // There are three outcomes: full text parsed as HTML, the plain short text when there is no
    // read-more, or the short text with a bold, accent-colored label, all parsed as HTML.
    holder.description.text = if (showFullDescription) Html.fromHtml(item.fullDescription)
    else {
      if (!item.showReadMore) item.shortDescription
      else {
        val shortDescription = item.shortDescription
        val accentColor = context.color(R.color.color_accent)
        // Non-breaking spaces keep the "read more" label from wrapping
        val readMore = context.getString(R.string.common_read_more).replace(" ", "&nbsp;")
        // The color and label are inserted through the html_color format string, and the result is
        // wrapped by html_bold.
        val readMoreColorized = context.getString(R.string.html_color, accentColor, readMore)
        Html.fromHtml("$shortDescription ${context.getString(R.string.html_bold, readMoreColorized)}")
      }
    }
    holder.publisherLogo.setImageResource(DecorationHelper.getPublisherPoiDetailLogoResId(item.publisher))

    // Publisher.NONE hides both the logo and its tap area, so no tap reaches the publisher
    // callback.
    val hasPublisher = item.publisher != Publisher.NONE
    holder.publisherLogo.visibility = if (hasPublisher) View.VISIBLE else View.GONE
    holder.publisherLogoTapDetector.visibility = if (hasPublisher) View.VISIBLE else View.GONE
  }

  /**
   * Returning spanCount makes the row fill the whole grid width.
   */
  override fun getSpanSize(spanCount: Int): Int = spanCount

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

  class PoiDescriptionItemHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The header text is set once, when the holder is created, because it never changes per item.
     */
    val header: TextView = view.findViewById<TextView>(R.id.header)!!.apply { text = context.getString(R.string.common_description) }
    /**
     * LinkMovementMethod makes links in the parsed HTML respond to taps.
     */
    val description: TextView = view.findViewById<TextView>(R.id.description)!!.apply { movementMethod = LinkMovementMethod.getInstance() }
    val publisherLogo: ImageView = view.findViewById<ImageView>(R.id.publisher_logo)!!
    val publisherLogoTapDetector: View = view.findViewById<View>(R.id.publisher_logo_tap_detector)!!
  }
}
