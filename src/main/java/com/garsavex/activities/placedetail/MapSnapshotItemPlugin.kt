/*
 * Binds a MapSnapshotItem into a RecyclerView row. The two isFor checks match items and holders to
 * this plugin, and newHolder wraps the inflated map_snapshot_item layout. onBindHolder then wires
 * the tap, tints the two icon layers and loads the snapshot image with Glide.
 */
package com.garsavex.activities.placedetail

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

typealias OnMapSnapshotItemClick = (MapSnapshotItem) -> Unit

class MapSnapshotItemPlugin(private val onClick: OnMapSnapshotItemClick?) :
    ItemPlugin<MapSnapshotItemPlugin.MapSnapshotItemHolder, MapSnapshotItem>
{
    override val layoutResId: Int
        get() = R.layout.map_snapshot_item

    override fun onBindHolder(holder: MapSnapshotItemHolder, item: MapSnapshotItem) {
        if (onClick != null) {
            // With no callback, the tap area is made non-clickable instead of getting a listener.
            holder.tapDetector.setOnClickListener { onClick.invoke(item) }
        } else {
            holder.tapDetector.isClickable = false
        }

        // The icon uses two ImageViews: the icon's background shape is tinted with
        // iconBackgroundColor, and its iconResId drawable is tinted with iconForegroundColor.
        holder.iconBackground.setColorFilter(item.iconBackgroundColor)
        holder.iconBackground.setImageResource(item.icon.backgroundShapeResId)
        holder.iconForeground.setColorFilter(item.iconForegroundColor)
        holder.iconForeground.setImageResource(item.icon.iconResId)

        // An empty path skips loading entirely. If a load fails, bg_map_snapshot_fallback is
        // shown, and images that load cross-fade in over 300 ms.
        if (item.snapshotPath.isNotEmpty()) {
            Glide.with(holder.snapshot)
                .load(item.snapshotPath)
                .apply(RequestOptions().error(R.drawable.bg_map_snapshot_fallback))
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(holder.snapshot)
        }
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is MapSnapshotItemHolder
    }

    override fun isFor(item: Any): Boolean {
        return item is MapSnapshotItem
    }

    override fun newHolder(view: View): MapSnapshotItemHolder {
        return MapSnapshotItemHolder(view)
    }

    /**
     * Looks up the four views once per holder; the !! throws if the layout lacks any of these ids.
     */
    class MapSnapshotItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val snapshot: ImageView = view.findViewById<ImageView>(R.id.map_snapshot)!!
        val iconBackground: ImageView = view.findViewById<ImageView>(R.id.icon_background)!!
        val iconForeground: ImageView = view.findViewById<ImageView>(R.id.icon_foreground)!!
        val tapDetector: View = view.findViewById<View>(R.id.primary_tap_detector)!!
    }
}
