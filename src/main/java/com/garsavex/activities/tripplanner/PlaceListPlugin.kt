/*
 * Binds a PlaceListCardModel to a card view holder for a RecyclerView adapter that is built from
 * item plugins. isFor matches items and holders by type, newHolder wraps the inflated view, and
 * onBindHolder fills every part of the card on each bind. On the first bind the plugin creates a
 * MenuInflater and two tinted sync drawables, then reuses them for all later cards. Taps go to
 * onClick, and popup menu choices go to onMenuItemClick.
 */
package com.garsavex.activities.tripplanner

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.MenuInflater
import android.view.View
import android.widget.PopupMenu

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.FacebookSdk
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.drawable
import com.garsavex.helpers.ColorManager
import com.garsavex.helpers.ViewHelper

class PlaceListPlugin (
    private val onClick: (PlaceListCardModel) -> Unit,
    private val onMenuItemClick: ((PlaceListCardModel, menuItemId: Int) -> Unit)? = null,
    override val layoutResId: Int = R.layout.place_list_card
) : ItemPlugin<PlaceListGridCardModelAdapter.PlaceListCardViewHolder, PlaceListCardModel> {

    /**
     * Built once on first bind and shared by all cards; mutate() keeps the tint from changing
     * other users of the same drawable resource.
     */
    private var synced: Drawable? = null
    private var unSynced: Drawable? = null

    /**
     * Created from the first bound holder's context and reused for every later popup menu.
     */
    private var menuInflater: MenuInflater? = null

    override fun newHolder(view: View): PlaceListGridCardModelAdapter.PlaceListCardViewHolder {
        return PlaceListGridCardModelAdapter.PlaceListCardViewHolder(view)
    }

    override fun isFor(item: Any): Boolean {
        return item is PlaceListCardModel
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is PlaceListGridCardModelAdapter.PlaceListCardViewHolder
    }

    override fun onBindHolder(holder: PlaceListGridCardModelAdapter.PlaceListCardViewHolder, item: PlaceListCardModel) {
        val context = holder.itemView.context.applicationContext

        if (menuInflater == null)
            menuInflater = MenuInflater(holder.itemView.context)
        
        // Both drawables are assigned together, so checking synced alone also covers unSynced.
        if (synced == null) {
            synced = context.drawable(R.drawable.ic_sync_owned_by_me).mutate()
            ViewHelper.setSelectorBackgroundColor(synced, context.color(R.color.color_accent))
            unSynced = context.drawable(R.drawable.ic_sync_unsynced).mutate()
            ViewHelper.setSelectorBackgroundColor(unSynced, context.color(R.color.color_accent))
        }

        // The listener is replaced on every bind, so a recycled holder reports the item it now
        // shows.
        holder.mPrimaryTapDetector.setOnClickListener { onClick(item) }

        // The menu button appears only when the item has a menu resource (0 means none) and a menu
        // handler was given; in every other case it is hidden, which resets recycled holders.
        if (item.contextMenuResId != 0 && onMenuItemClick != null) {
            holder.mPopupMenuButton.visibility = View.VISIBLE

            holder.mPopupMenuButton.setOnClickListener { view ->
                val menu = PopupMenu(view.context, view)
                // The !! depends on menuInflater having been set at the top of this method, before
                // any click can happen.
                menuInflater!!.inflate(item.contextMenuResId, menu.menu)
                // Returning true marks the menu click as handled.
                menu.setOnMenuItemClickListener { menuItem -> onMenuItemClick.invoke(item, menuItem.itemId); return@setOnMenuItemClickListener true }
                menu.show()
            }
        } else {
            holder.mPopupMenuButton.visibility = View.GONE
        }

        holder.mContentContainer.setBackgroundColor(item.color)
        if (!TextUtils.isEmpty(item.heroImagePath)) {
            // Resetting to the empty drawable keeps a recycled holder from showing the previous
            // item's image while loading; the container behind it gets item.color passed through
            // getWithAlpha with 0.75.
            holder.mHeroImageView.setImageResource(R.drawable.empty)
            holder.mImageContainer.setBackgroundColor(ColorManager.getWithAlpha(item.color, 0.75f))

            holder.mImageLoadingProgress.visibility = View.VISIBLE
            // The request is bound to the context from FacebookSdk.getApplicationContext rather
            // than the holder's view, and the crossfade lasts 300 ms.
            Glide.with(FacebookSdk.getApplicationContext())
                .load(item.heroImagePath)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        holder.mImageLoadingProgress.visibility = View.GONE
                        // On failure the item's fallback resource replaces the empty placeholder;
                        // returning true keeps Glide from notifying the target.
                        holder.mHeroImageView.setImageResource(item.heroImageResId)
                        return true
                    }

                    // Returning false lets Glide put the loaded drawable into the view with the
                    // crossfade.
                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        holder.mImageLoadingProgress.visibility = View.GONE
                        return false
                    }
                })
                .into(holder.mHeroImageView)
        } else {
            holder.mImageLoadingProgress.visibility = View.GONE
            // Clearing cancels any pending load for this recycled view, so a late result cannot
            // replace the fallback image.
            Glide.with(FacebookSdk.getApplicationContext()).clear(holder.mHeroImageView)
            holder.mHeroImageView.setImageResource(item.heroImageResId)
        }

        // R.drawable.empty marks "no shape"; the icon check below uses the same marker.
        if (item.mapShapeResId != R.drawable.empty) {
            holder.mMapShape.visibility = View.VISIBLE
            holder.mMapShape.setImageResource(item.mapShapeResId)
        } else {
            holder.mMapShape.visibility = View.GONE
        }

        if (item.mapIconResId != R.drawable.empty) {
            holder.mMapIcon.visibility = View.VISIBLE
            holder.mMapIcon.setImageResource(item.mapIconResId)
            // MULTIPLY tints the icon's pixels by the item color.
            holder.mMapIcon.setColorFilter(item.color, PorterDuff.Mode.MULTIPLY)
        } else {
            holder.mMapIcon.visibility = View.GONE
        }

        val placeListSyncState = item.placeListSyncState
        // NEVER_SYNCED hides the badge, UNSYNCED shows unSynced, and any other state shows synced.
        if (placeListSyncState == PlaceListSyncState.NEVER_SYNCED) {
            holder.mTopRightIcon.visibility = View.GONE
        } else {
            holder.mTopRightIcon.setImageDrawable(if (placeListSyncState == PlaceListSyncState.UNSYNCED) unSynced else synced)
            holder.mTopRightIcon.visibility = View.VISIBLE
        }

        // An empty or null title or subtitle is set to GONE, so it takes no layout space.
        if (!TextUtils.isEmpty(item.title)) {
            holder.mTitle.visibility = View.VISIBLE
            holder.mTitle.text = item.title
        } else {
            holder.mTitle.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(item.subtitle)) {
            holder.mSubtitle.visibility = View.VISIBLE
            holder.mSubtitle.text = item.subtitle
        } else {
            holder.mSubtitle.visibility = View.GONE
        }
    }
}
