/*
 * Shows a list of guides as a nested three-column grid inside one row of an outer list. Each
 * holder builds its own GuideItemPlugin and RecyclerViewItemPluginAdapter once, passing through
 * this plugin's two click callbacks. onBindHolder then copies the current userId into that inner
 * plugin and replaces the adapter's data with the item's guides.
 */
package com.garsavex.activities.welcome

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.activities.guide.GuideItemPlugin
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.guide.GuideDataModel
import com.garsavex.singleguideapp.SingleGuideAppUtils
import com.garsavex.view.GridSpacingItemDecoration

/**
 * userId is mutable but is copied into holders only in onBindHolder, so changing it does not
 * update rows already on screen until they are bound again.
 */
class WelcomeGuidesItemPlugin(private val onClick: ((GuideDataModel) -> Unit), private val onCopyrightClick: ((GuideDataModel) -> Unit), var userId: Long = 0) :
        ItemPlugin<WelcomeGuidesItemPlugin.WelcomeGuidesHolder, WelcomeGuidesItem> {
    class WelcomeGuidesHolder(onClick: ((GuideDataModel) -> Unit), onCopyrightClick: ((GuideDataModel) -> Unit), view: View) : RecyclerView.ViewHolder(view) {
        val recyclerView: RecyclerView
        val plugin: GuideItemPlugin
        val adapter: RecyclerViewItemPluginAdapter

        init {
            // The single guide app uses its own card layout.
            val layoutId = if (SingleGuideAppUtils.isSingleGuideApp(view.context)) R.layout.single_guide_app_welcome_card else R.layout.guide_card_mini

            plugin = GuideItemPlugin(onClick, onCopyrightClick, layoutResId = layoutId)
            adapter = RecyclerViewItemPluginAdapter(view.context, plugin)

            recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
            recyclerView.run {
                // The grid, the span lookup and the spacing decoration all use 3 columns, so
                // changing the column count means changing all three.
                layoutManager = GridLayoutManager(context, 3)
                (layoutManager as GridLayoutManager).spanSizeLookup = this@WelcomeGuidesHolder.adapter.newSpanSizeLookup(3)
                adapter = this@WelcomeGuidesHolder.adapter
                addItemDecoration(GridSpacingItemDecoration(3, context.dimensionPx(R.dimen.grid_view_item_divider), false))
            }
        }
    }


    override fun newHolder(view: View) = WelcomeGuidesHolder(onClick, onCopyrightClick, view)
    override val layoutResId = R.layout.welcome_guides_item
    override fun isFor(item: Any) = item is WelcomeGuidesItem
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is WelcomeGuidesHolder

    override fun onBindHolder(holder: WelcomeGuidesHolder, item: WelcomeGuidesItem) {
        holder.plugin.userId = userId
        holder.adapter.setData(item.guides)
        // A full refresh is requested after every data replacement, so the whole inner grid
        // redraws on each bind.
        holder.adapter.notifyDataSetChanged()
    }
}
