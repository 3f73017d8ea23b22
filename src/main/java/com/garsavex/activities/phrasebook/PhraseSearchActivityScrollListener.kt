package com.garsavex.activities.phrasebook

import androidx.recyclerview.widget.RecyclerView
import com.garsavex.view.RecyclerViewScrollDetector

/**
 * Adapts a function to a scroll listener by forwarding every scroll event to it.
 */
internal class PhraseSearchActivityScrollListener(private val function: (RecyclerView, Float, Float) -> Unit): RecyclerViewScrollDetector.RecyclerViewScrollListener {
    /**
     * Every event is forwarded unchanged, with no filtering or throttling.
     */
    override fun onScroll(dispatcher: RecyclerView, horizontal: Float, vertical: Float) {
        function(dispatcher, horizontal, vertical)
    }
}
