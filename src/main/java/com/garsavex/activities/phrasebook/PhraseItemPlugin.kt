/*
 * Binds phrase rows: each PhraseItem fills a nested holder. The file path decides whether the row
 * responds to taps and whether the state icon shows, and the locked flag swaps the original text
 * for the locked text. Taps pass the item to onClick.
 */
package com.garsavex.activities.phrasebook

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class PhraseItemPlugin(
    private val onClick: (PhraseItem) -> Unit
) : ItemPlugin<PhraseItemPlugin.PhraseItemHolder, PhraseItem> {
    override val layoutResId = R.layout.phrase_item

    override fun newHolder(view: View) = PhraseItemHolder(view)

    override fun isFor(item: Any): Boolean = item is PhraseItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is PhraseItemHolder

    override fun onBindHolder(holder: PhraseItemHolder, item: PhraseItem) {
        with(holder) {
            // A file path of length zero disables the tap view, so such rows do not respond to
            // taps even though the listener is still set.
            tapDetector.isEnabled = item.filePath.isNotEmpty()
            tapDetector.setOnClickListener { onClick(item) }
            translated.text = item.translated
            original.text = item.original
            // Exactly one of original and lockedText is visible for any item, so a recycled row
            // never shows both.
            original.visibility = if (item.locked) GONE else VISIBLE
            lockedText.visibility = if (item.locked) VISIBLE else GONE
            val hasFile = item.filePath.isNotEmpty()
            state.visibility = if (hasFile) VISIBLE else GONE
        }
    }

    /**
     * Nothing is released on recycling, because onBindHolder resets every view state it uses.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

    /**
     * Each phrase takes one span, whatever spanCount is passed in.
     */
    override fun getSpanSize(spanCount: Int): Int = 1

    /**
     * Looks up the row's five views once per holder, so binding does no view searches.
     */
    class PhraseItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val translated: TextView = view.findViewById(R.id.translated)
        val original: TextView = view.findViewById(R.id.original)
        val lockedText: TextView = view.findViewById(R.id.locked_text)
        val state: ImageView = view.findViewById(R.id.state)
        val tapDetector: View = view.findViewById(R.id.primary_tap_detector)
    }
}
