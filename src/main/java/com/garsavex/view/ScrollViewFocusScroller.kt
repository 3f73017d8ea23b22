/*
 * When a view passed to listenTo gains focus, waits one second, then smoothly scrolls the
 * ScrollView to the vertical offset of the focused view's matching ancestor. The ScrollView must
 * already have its first child at construction.
 */
package com.garsavex.view

import android.view.View
import android.widget.ScrollView

class ScrollViewFocusScroller(private val scrollView: ScrollView) : View.OnFocusChangeListener {

    private val scrollViewChild: View = scrollView.getChildAt(0)

    fun listenTo(view: View) {
        view.onFocusChangeListener = this
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            scrollView.postDelayed({
                if (v == null) return@postDelayed

                val element = getScrollViewGrandchild(v)
                if (element != null) {
                    scrollView.smoothScrollTo(0, element.top)
                }
            }, 1000L)
        }
    }

    private fun getScrollViewGrandchild(view: View): View? {
        val parent = if (view.parent is View) view.parent as View else null
        // Because && binds before ||, the view matches if its parent is the content child, or if
        // its grandparent is, with its parent at top 0.
        return if (parent == scrollViewChild
            || parent?.parent == scrollViewChild
            && parent?.top == 0) {
            view
        } else {
            if (parent != null) getScrollViewGrandchild(parent) else null
        }
    }
}
