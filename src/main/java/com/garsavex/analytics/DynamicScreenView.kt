/*
 * Screen view that reports the name string passed to its constructor.
 */
package com.garsavex.analytics

data class DynamicScreenView(private val mScreenName: String) : ScreenView {
    override val screenName: String
        get() = mScreenName
}
