/*
 * Looks up a package notification row's message text and tap-target views once, so later binding
 * reuses them without searching the layout again.
 */
package com.garsavex.activities.guide

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R

import kotlin.jvm.JvmField

class PackageNotificationItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * JvmField lets Java code read these as plain fields rather than through getters.
     */
    @JvmField
    val message: TextView = itemView.findViewById(R.id.package_notification_message)

    @JvmField
    val primaryTapDetector: View = itemView.findViewById(R.id.package_notification_primary_tap_detector)
}
