/*
 * Builds one vertical RecyclerView per pager page, where each page is a map entry whose key is the
 * tab title and whose value is that page's items. Items are interleaved with full-bleed dividers
 * and rendered through four shared plugins that send phrase, upgrade and guide clicks to the
 * constructor callbacks. Created lists are tracked so notifyRecyclerViewsDataSetChanged can
 * rebuild every live page from the current data, and destroyItem drops pages from tracking.
 */
package com.garsavex.activities.phrasebook

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.adapters.ViewPagerListAdapter
import com.garsavex.helpers.CollectionUtils
import com.garsavex.models.Guide
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalFullBleedDividerPlugin

import java.util.Collections

class PhrasebookPagerAdapter(private val activityContext: Context, onPhraseClick: (PhraseItem) -> Unit, onUnlimitedUpgradeClick: () -> Unit, onGuideClick: (Guide) -> Unit) : ViewPagerListAdapter<Map.Entry<String, List<Any>>>() {
  private val phrasePlugin = PhraseItemPlugin(onPhraseClick)
  private val dividerPlugin = VerticalFullBleedDividerPlugin()
  private val upgradePlugin = UnlimitedPhrasebookUpgradeItemPlugin(onUnlimitedUpgradeClick)
  private val containerUpsellPlugin = PhrasebookContainerUpsellItemPlugin(onGuideClick)

  /**
   * Holds only the pages the pager currently keeps alive, added in getView and removed in
   * destroyItem.
   */
  private val views = mutableListOf<RecyclerView>()

  override fun getView(position: Int, data: Map.Entry<String, List<Any>>, pager: ViewPager): RecyclerView {
    val adapter = RecyclerViewItemPluginAdapter(activityContext, phrasePlugin, dividerPlugin, upgradePlugin, containerUpsellPlugin)
    // n items need n - 1 dividers to go between them, so 3 phrases get 2 dividers; an empty page
    // takes an empty list because nCopies(-1) would throw.
    val dataSet = CollectionUtils.interleave(data.value, if (data.value.isEmpty()) listOf() else data.value.size.let {
      Collections.nCopies(it - 1, VerticalFullBleedDivider())
    })
    adapter.setData(dataSet)
    return RecyclerView(activityContext).also {
      it.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
      it.tag = position
      it.adapter = adapter
    }.also(views::add)
  }

  /**
   * Notifies the recycler views of a dataset change.
   */
  fun notifyRecyclerViewsDataSetChanged() {
    // Each view's tag holds its page position.
    for (view in views) {
      // Requires each tracked view's position to still be a valid index into data when this runs.
      val entry = data[view.tag as Int]
      (view.adapter as RecyclerViewItemPluginAdapter).also {
        it.setData(CollectionUtils.interleave(entry.value, if (entry.value.isEmpty()) listOf() else entry.value.size.let { length ->
          Collections.nCopies(length - 1, VerticalFullBleedDivider())
        }))
      }.notifyDataSetChanged()
    }
  }

  override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
    super.destroyItem(container, position, view)
    // Without this, later notifications would rebind pages that are gone, and the list would grow
    // with every page the pager recreates.
    views.remove(view)
  }

  override fun getPageTitle(position: Int): String {
    return data[position].key
  }
}
