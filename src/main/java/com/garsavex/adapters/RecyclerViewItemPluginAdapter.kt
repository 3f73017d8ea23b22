/*
 * Drives a RecyclerView from a mixed list by handing each item to the first plugin that claims it.
 * A position's view type is that plugin's index in immutablePlugins, or -1 when none claims it, in
 * which case a built-in fallback shows red text naming the item's class. Creation, binding and
 * span size all resolve the plugin the same way, so plugin order decides overlaps. setData
 * replaces the items without notifying, so callers must notify afterwards.
 */
package com.garsavex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.extensions.android.context.dpToPx

class RecyclerViewItemPluginAdapter(activityContext: Context, vararg plugins: ItemPlugin<*, *>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<Any>()
    val immutablePlugins = plugins.toList()
    val inflater: LayoutInflater = LayoutInflater.from(activityContext)

    /**
     * Fallback for unclaimed items; it builds its view in code via newView, so its layoutResId is
     * never inflated.
     */
    private class MissingMappingPlugin : ItemPlugin<MissingMappingHolder, Any> {
        override val layoutResId: Int
            get() = 0

        override fun newHolder(view: View): MissingMappingHolder {
            return MissingMappingHolder(view)
        }

        override fun isFor(item: Any): Boolean {
            return true
        }

        override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
            return holder is MissingMappingHolder
        }

        @SuppressLint("SetTextI18n")
        override fun onBindHolder(holder: MissingMappingHolder, item: Any) {
            holder.text.text = "Missing plugin for item: ${item::class.simpleName}"
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        }

        fun newView(context: Context): TextView {
            return TextView(context).apply {
                val padding = context.dpToPx(16f)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                setTextColor(Color.RED)
            }
        }
    }

    private val missingMappingPlugin = MissingMappingPlugin()

    init {
        // Item ids come from getItemId, which uses each item's hashCode.
        setHasStableIds(true)
    }

    private class MissingMappingHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text = view as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // -1 comes from getItemViewType when no plugin matched; any other value indexes
        // immutablePlugins.
        return if (viewType == -1) {
            missingMappingPlugin.run {
                newHolder(newView(parent.context))
            }
        } else immutablePlugins[viewType].run {
            val view = inflater.inflate(layoutResId, parent, false)
            newHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Resolves the plugin again from the item at this position; bindHolder then casts the
        // holder and item to that plugin's types.
        val pluginIndex = getItemViewType(position)
        val plugin = if (pluginIndex >= 0) {
            immutablePlugins[pluginIndex]
        } else missingMappingPlugin
        plugin.bindHolder(holder, items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // -1 when no plugin handles the item
    override fun getItemViewType(position: Int): Int {
        // For example, with plugins [A, B] and an item that only B claims, this returns 1.
        return immutablePlugins.indexOfFirst { it.isFor(items[position]) }
    }

    /**
     * Builds a lookup for a GridLayoutManager with spanCount columns so that each item takes its
     * plugin's width; positions out of range take 1 span.
     */
    fun newSpanSizeLookup(spanCount: Int): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position < 0 || position >= itemCount) return 1
                val viewType = getItemViewType(position)
                val plugin = if (viewType >= 0) immutablePlugins[viewType] else missingMappingPlugin
                return plugin.getSpanSize(spanCount)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return items[position].hashCode().toLong()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        for (plugin in immutablePlugins) {
            // Only the first plugin that claims the holder gets the callback, matching the
            // first-match order used elsewhere.
            if (plugin.isFor(holder)) {
                plugin.onViewRecycled(holder)
                break
            }
        }
        super.onViewRecycled(holder)
    }

    fun setData(items: List<Any>) {
        this.items.clear()
        this.items.addAll(items)
    }
}
