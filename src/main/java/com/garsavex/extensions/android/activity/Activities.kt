/*
 * Provides Activity extensions for locking and unlocking orientation, for slide transitions, and
 * for reading values from saved state or launch extras. lockOrientation combines the display
 * rotation with the current width and height to pick a fixed requested orientation, and
 * unlockOrientation hands the choice back to the user setting. The restore helpers check
 * savedInstanceState first and read the intent extras only when the key is absent there.
 */
@file:JvmName("Activities")

package com.garsavex.extensions.android.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.os.Bundle
import android.view.Surface
import android.view.View

import com.garsavex.R

fun Activity.unlockOrientation() {
    // SCREEN_ORIENTATION_USER undoes a lock set by lockOrientation and follows the user's
    // preferred rotation.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
}

/**
 * overridePendingTransition takes effect when called right after startActivity or finish.
 */
fun Activity.transitionSlideUp() {
    overridePendingTransition(R.anim.an_slide_in_bottom, R.anim.an_fade_out_partial)
}

fun Activity.transitionSlideDown() {
    overridePendingTransition(R.anim.an_fade_in_partial, R.anim.an_slide_out_bottom)
}

/**
 * T is reified, so the cast is checked, and a stored value of another type throws
 * ClassCastException.
 */
private inline fun <reified T> Activity.restore(key: String, savedInstanceState: Bundle?): T? =
    when {
        savedInstanceState != null && savedInstanceState.containsKey(key) ->
            savedInstanceState.get(key) as T?
        intent?.extras != null -> intent.extras?.get(key) as T?
        else -> null
    }

private inline fun <reified T> Activity.restore(
        key: String,
        savedInstanceState: Bundle?,
        defaultValue: T
): T =
        when {
            // A key present in saved state but holding null also falls back to defaultValue.
            savedInstanceState != null && savedInstanceState.containsKey(key) ->
                savedInstanceState.get(key) as T? ?: defaultValue
            intent.extras != null -> intent.extras?.get(key) as T? ?: defaultValue
            else -> defaultValue
        }

// Fixes the requested orientation to the one the screen currently shows.
fun Activity.lockOrientation() {
    val point = Point()
    windowManager.defaultDisplay.getSize(point)
    val height = point.y
    val width = point.x
    // Example: a phone held sideways at ROTATION_90 reports width 1920 and height 1080, so it gets
    // LANDSCAPE. A device whose natural orientation is landscape reports height greater than width
    // at ROTATION_90, so it gets REVERSE_PORTRAIT.
    when (windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> requestedOrientation =
                if (width > height) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        Surface.ROTATION_180 -> requestedOrientation =
                if (height > width) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        Surface.ROTATION_270 -> requestedOrientation =
                if (width > height) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> requestedOrientation =
                if (height > width) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T : View> Activity.find(id: Int): T = findViewById(id)
