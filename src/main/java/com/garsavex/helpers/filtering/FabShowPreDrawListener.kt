/*
 * Reveals a floating action button with a one-time circular animation just before its first draw.
 */
package com.garsavex.helpers.filtering

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garsavex.helpers.ViewHelper

class FabShowPreDrawListener(private val fab: FloatingActionButton) : ViewTreeObserver.OnPreDrawListener  {
    override fun onPreDraw(): Boolean {
        // Unregistering first keeps the reveal from restarting on every later frame.
        fab.viewTreeObserver.removeOnPreDrawListener(this)
        val fabRect = Rect()
        fab.getGlobalVisibleRect(fabRect)
        ViewHelper.createCircularRevealWithFadeFallback(fab as View, true, fabRect.width()/2, fabRect.height()/2,
                Math.max(fabRect.width(), fabRect.height()).toFloat(), 300).start()
        // Returning false cancels this draw pass, so the button first appears through the
        // animation.
        return false
    }
}
