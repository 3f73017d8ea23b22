/*
 * Renders LogLineItem rows in a RecyclerView through the ItemPlugin contract. The two isFor checks
 * pick out matching items and holders, and newHolder wraps the inflated log_line_item view.
 * onBindHolder sets the line text, colours it by log level and makes a long press copy the line to
 * the clipboard.
 */
package com.garsavex.activities.developer

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

import com.garsavex.extensions.android.context.toClipboard

class LogLineItemPlugin : ItemPlugin<LogLineItemPlugin.LogLineHolder, LogLineItem> {
    companion object {
        /**
         * The colours are parsed once in the companion and shared by every bind.
         */
        private val WARN_COLOR: Int = Color.parseColor("#ff9500") // orange
        private val ERROR_COLOR: Int = Color.parseColor("#991610") // red
        private val DEFAULT_COLOR: Int = Color.parseColor("#333333") // dark gray

        @ColorInt
        fun logLevelToColor(level: Int): Int {
            // Only WARN and ERROR get their own colours. VERBOSE, DEBUG, INFO, ASSERT and any
            // other value fall to dark gray; for example, Log.ASSERT returns DEFAULT_COLOR.
            return when (level) {
                Log.WARN -> WARN_COLOR
                Log.ERROR -> ERROR_COLOR
                else -> DEFAULT_COLOR
            }
        }
    }

    override val layoutResId: Int = R.layout.log_line_item

    class LogLineHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation fail at once if the layout has no R.id.text view.
         */
        val text: TextView = view.findViewById<TextView>(R.id.text)!!
    }

    override fun newHolder(view: View): LogLineHolder = LogLineHolder(view)

    override fun isFor(item: Any): Boolean = item is LogLineItem
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is LogLineHolder

    override fun onBindHolder(holder: LogLineHolder, item: LogLineItem) {
        holder.text.text = item.line
        holder.text.setTextColor(logLevelToColor(item.level))
        // The listener is replaced on every bind, so a recycled holder copies its current line.
        // Returning true consumes the long press.
        holder.text.setOnLongClickListener {
            val context = holder.text.context
            context.toClipboard("LogCat log line", item.line)
            true
        }
    }
}
