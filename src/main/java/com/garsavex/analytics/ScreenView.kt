/*
 * One property: the name under which analytics reports the screen.
 */
package com.garsavex.analytics

/**
 * A screen as analytics reports it: fixed ones are [StaticScreenView], named at runtime [DynamicScreenView].
 */
interface ScreenView {
    val screenName: String
}
