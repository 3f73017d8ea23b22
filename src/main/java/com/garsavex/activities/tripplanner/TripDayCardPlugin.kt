/*
 * Binds a TripDay to a card view for a plugin-based RecyclerView adapter, in one of two modes. The
 * plugin claims TripDay items and TripDayCardHolder holders. It fills the date circle and the home
 * base picture, and in trip overview mode also a horizontal strip of place thumbnails. Taps on the
 * card, the menu, the date and the home base are forwarded to the constructor callbacks. A tinted
 * circle drawable is cached per color and shared by every card bound with that color. The last
 * popup menu shown is kept so that recycling a holder can dismiss it.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.extensions.android.context.drawable
import com.garsavex.helpers.ImageItem
import com.garsavex.helpers.ImageItemPlugin
import com.garsavex.helpers.LanguageManager
import com.garsavex.view.GridSpacingItemDecoration
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat

/**
 * The callbacks default to doing nothing; onDayOptionTap receives the day and the id of the chosen
 * popup menu item.
 */
class TripDayCardPlugin(
        val mode: TripDayCardMode,
        color: Int,
        private val onPrimaryAction: (TripDay) -> Unit = { _ -> },
        val onHomeBaseTap: (TripDay) -> Unit = { _ -> },
        val onDateTap: () -> Unit = { },
        private val onDayOptionTap: (TripDay, Int) -> Unit = { _: TripDay, _ -> }
) : ItemPlugin<TripDayCardPlugin.TripDayCardHolder, TripDay> {
    // A single field shared by all holders, so it only ever refers to the most recently shown
    // popup, whichever card opened it.
    private var popUp: PopupMenu? = null

    override val layoutResId: Int = R.layout.trip_day_card
    // On a change from one color to another, the old color's entry is dropped before the field
    // changes, and the new color's circle is built lazily by getOrPut on the next bind.
    var color: Int = color
        set(value) {
            // The tinted circle of the previous color is no longer needed
            circleCache.remove(field)
            field = value
        }
    // All three formatters take the app language locale once, when the plugin is constructed.
    private val dayNameFormat: SimpleDateFormat = SimpleDateFormat("EEEE", LanguageManager.getInstance().appLanguage.locale)

    private val dayNumberFormat: SimpleDateFormat = SimpleDateFormat("d", LanguageManager.getInstance().appLanguage.locale)
    private val monthNameFormat: SimpleDateFormat = SimpleDateFormat("MMM", LanguageManager.getInstance().appLanguage.locale)

    // Keyed by the color int; each value is one mutated drawable that is reused as a background by
    // many views.
    private val circleCache: HashMap<Int, Drawable> = HashMap()

    override fun newHolder(view: View): TripDayCardHolder = TripDayCardHolder(view)

    override fun isFor(item: Any): Boolean = item is TripDay

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is TripDayCardHolder

    // With a span count of 3, a trip overview card takes 1 span, so three sit in a row, while a
    // day overview card takes all 3.
    override fun getSpanSize(spanCount: Int): Int = if (mode == TripDayCardMode.TRIP_OVERVIEW) 1 else spanCount

    @SuppressLint("SetTextI18n")
    override fun onBindHolder(holder: TripDayCardHolder, item: TripDay) {
        val context = holder.view.context
        val appContext = context.applicationContext

        // mutate() gives the drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        val circleDrawable: Drawable = circleCache.getOrPut(color) {
            context.drawable(R.drawable.bg_circle_tintable)
                    .mutate().also { it.setColorFilter(color, PorterDuff.Mode.SRC_IN) }
        }

        holder.menu.visibility = if (mode == TripDayCardMode.TRIP_OVERVIEW) View.VISIBLE else View.GONE
        // The anchor view follows the menu icon's visibility.
        holder.menuAchor.visibility = holder.menu.visibility
        if (mode == TripDayCardMode.TRIP_OVERVIEW) {
            holder.menu.setOnClickListener {
                // The popup is built on each click, and the removal entry is disabled when the day
                // does not allow deletion.
                val popup = PopupMenu(context, holder.menu)
                popup.menuInflater?.inflate(R.menu.menu_card_place_list_item, popup.menu)
                val removeItem = popup.menu.findItem(R.id.action_remove)
                removeItem.isEnabled = item.deleteEnabled
                popup.setOnMenuItemClickListener { menuItem ->
                    onDayOptionTap(item, menuItem.itemId)
                    // Returning true marks the menu click as handled.
                    true
                }
                popup.show()
                popUp = popup
            }
        } else {
            // Clearing the listener matters because a holder bound earlier in trip overview mode
            // would otherwise keep its old one.
            holder.menu.setOnClickListener(null)
        }

        // Disabling the root and clearing its listener in day overview mode stops a reused holder
        // from firing onPrimaryAction for a stale day.
        holder.rootContainer.isEnabled = mode == TripDayCardMode.TRIP_OVERVIEW
        if (mode == TripDayCardMode.TRIP_OVERVIEW) {
            holder.rootContainer.setOnClickListener {
                onPrimaryAction(item)
            }
        } else {
            holder.rootContainer.setOnClickListener(null)
        }
        // The home base and date overlays react in both modes.
        holder.homeBaseImageOverlay.setOnClickListener {
            onHomeBaseTap(item)
        }
        holder.dateOverlay.setOnClickListener {
            onDateTap()
        }

        holder.dateFrame.background = circleDrawable
        val date = item.date
        val hasKnownDate = date != null
        // With a date the text is the weekday, a newline, then the day string built from
        // item.ordinal; without a date only the day string remains.
        holder.dayName.text = "${if (hasKnownDate) dayNameFormat.format(date) + "\n" else ""}${context.getString(R.string.trip_planner_day_name, item.ordinal)}"
        holder.unknownDate.visibility = if (hasKnownDate) View.GONE else View.VISIBLE
        // Texts are blanked as well as hidden, so a reused view shows no values from a previous
        // day.
        holder.knownDateDay.text = if (hasKnownDate) dayNumberFormat.format(date) else ""
        holder.knownDateDay.visibility = if (hasKnownDate) View.VISIBLE else View.GONE
        holder.knownDateMonth.text = if (hasKnownDate) monthNameFormat.format(date) else ""
        holder.knownDateMonth.visibility = if (hasKnownDate) View.VISIBLE else View.GONE

        val homeBaseMapping = item.homeBase
        val hasHomeBase = homeBaseMapping != null

        holder.homeBaseImage.setBorderColor(color)
        holder.homeBaseImage.background = circleDrawable
        // The add-home icon appears only without a home base; otherwise an empty drawable lets the
        // picture show through.
        holder.homeBaseImageOverlay.setImageResource(if (hasHomeBase) R.drawable.empty else R.drawable.ic_add_home_black_48dp)
        if (homeBaseMapping != null) {
            // The home base is wrapped as a TripPlace flagged as home base to reuse the hero image
            // lookup. A path is loaded through Glide with a placeholder on error, else a bundled
            // resource is used.
            val path = TripPlannerDecorationHelper.getHeroImagePath(
                    TripPlace(homeBaseMapping, null, isHomeBase = true),
                    homeBaseMapping.placeList.guideId, appContext)
            if (path != null) {
                Glide.with(appContext)
                        .load(path)
                        .apply(RequestOptions().error(R.drawable.placeholder_photo_white_48dp))
                        .into(holder.homeBaseImage)
            } else {
                holder.homeBaseImage.setImageResource(TripPlannerDecorationHelper.getHeroImageResId(homeBaseMapping.placeListItem))
            }
        } else {
            holder.homeBaseImage.setImageResource(R.drawable.empty)
        }

        // Day overview cards end here with the thumbnail row hidden.
        if (mode == TripDayCardMode.DAY_OVERVIEW) {
            holder.bottomRow.visibility = View.GONE
            return
        }

        val hasItems = item.items.isNotEmpty()
        holder.recyclerView.visibility = if (hasItems) View.VISIBLE else View.GONE
        holder.emptyMessage.visibility = if (hasItems) View.GONE else View.VISIBLE
        // A null layout manager marks the first bind of this holder, so the manager, animator,
        // spacing decoration and adapter are set up only once and the decoration is never stacked
        // on rebinds.
        if (holder.recyclerView.layoutManager == null) {
            holder.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            holder.recyclerView.itemAnimator = DefaultItemAnimator()
            holder.recyclerView.addItemDecoration(GridSpacingItemDecoration(1, context.dimensionPx(R.dimen.padding_regular_narrow), false))
            holder.recyclerView.adapter = RecyclerViewItemPluginAdapter(
                    context,
                    ImageItemPlugin(
                            Pair(
                                    context.dimensionPx(R.dimen.square_size_list_item_thumbnail),
                                    context.dimensionPx(R.dimen.square_size_list_item_thumbnail)
                            )
                    )
            )
        }
        val adapter = holder.recyclerView.adapter as RecyclerViewItemPluginAdapter
        // Places of unknown type are skipped; every other place becomes a center-cropped thumbnail
        // from its image path, or from a resource id when there is no path.
        val items = item.items.mapNotNull {
            if (it.mapping.placeListItem.isUnknownType) {
                null
            } else {
                val path = TripPlannerDecorationHelper.getHeroImagePath(it, it.mapping.placeList.guideId, appContext)
                if (path != null) {
                    ImageItem.PathImageItem(path, scaleType = ImageView.ScaleType.CENTER_CROP)
                } else {
                    ImageItem.ResourceImageItem(TripPlannerDecorationHelper.getHeroImageResId(it.mapping.placeListItem), scaleType = ImageView.ScaleType.CENTER_CROP)
                }
            }
        }
        // The whole list is replaced and the adapter is fully refreshed on each bind.
        adapter.setData(items)
        adapter.notifyDataSetChanged()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TripDayCardHolder) {
            val context = holder.view.context
            // Clearing cancels any pending home base load, so a late image cannot land in a view
            // now showing another day.
            Glide.with(context.applicationContext).clear(holder.homeBaseImage)
        }
        // Dismissal runs for any recycled holder, not only trip day cards.
        popUp?.dismiss()
    }

    // Views are looked up once per holder; the !! throws if the layout lacks one of the ids. The
    // two overlay icons are tinted white at creation.
    class TripDayCardHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val rootContainer = view.findViewById<View>(R.id.root_container)!!
        val dateFrame = view.findViewById<ImageView>(R.id.date_frame)!!
        val dateOverlay = view.findViewById<View>(R.id.date_overlay)!!
        val unknownDate = view.findViewById<ImageView>(R.id.unknown_date)!!.also { it.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) }
        val knownDateDay = view.findViewById<TextView>(R.id.known_date_day)!!
        val knownDateMonth = view.findViewById<TextView>(R.id.known_date_month)!!
        val dayName = view.findViewById<TextView>(R.id.day_name)!!
        val homeBaseImage = view.findViewById<CircleImageView>(R.id.home_base_image)!!
        val homeBaseImageOverlay: ImageView = view.findViewById<ImageView>(R.id.home_base_image_overlay)!!.also { it.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) }
        val bottomRow = view.findViewById<View>(R.id.bottom_row)!!
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        val emptyMessage = view.findViewById<TextView>(R.id.empty_message)!!
        val menu = view.findViewById<ImageView>(R.id.menu)!!
        val menuAchor = view.findViewById<View>(R.id.menu_achor)!!
    }

    // TRIP_OVERVIEW enables the menu, the card tap and the thumbnail row and takes one span;
    // DAY_OVERVIEW takes the full row and hides the bottom row.
    enum class TripDayCardMode {
        TRIP_OVERVIEW, DAY_OVERVIEW
    }
}
