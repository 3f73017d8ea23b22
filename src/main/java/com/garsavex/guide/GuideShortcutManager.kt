/*
 * Publishes launcher shortcuts for a guide and lets the launched activity tell which shortcut
 * opened it. createAllShortcuts first picks a trip. For each template, newShortcut then builds an
 * intent, a tinted bitmap icon and labels, and the resulting list replaces the app's dynamic
 * shortcuts. Each intent is an explicit view intent to Main that carries the template id as an
 * extra, which getShortcutTemplate reads back.
 */
package com.garsavex.guide

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.graphics.drawable.IconCompat
import com.garsavex.Main
import com.garsavex.R
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.color
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

object GuideShortcutManager {
    /* --------------
     * Intent extras
     * -------------- */
    private const val KEY_GUIDE_SHORTCUT_TEMPLATE = "com.garsavex.guide.shortcut.KEY_GUIDE_SHORTCUT_TEMPLATE"

    @JvmStatic
    fun createAllShortcuts(guide: Guide, userId: Long, context: Context, trip: PlaceList?) {
        // When the config flag is false this logs and returns, leaving existing dynamic shortcuts
        // untouched.
        if (!context.resources.getBoolean(R.bool.launcher_guide_shortcuts_enabled)) {
            TwLog.i(javaClass, "Guide shortcuts are disabled in the config for this app!")
            return
        }

        // ShortcutManager exists only from API 25, so older devices return without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)

        val dbHelper: DatabaseHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val placeListDao = dbHelper.placeListDao

        // The passed trip wins. Otherwise the last opened trip is used if it belongs to this
        // guide, else the newest trip for this guide and user, which may be null.
        var latestTrip = trip
        val preferences = UserSharedPreferences.get()
        val lastOpenedTripId = preferences.getLastOpenedTrip(userId)
        val lastOpenedTrip = if (lastOpenedTripId == null) null else placeListDao.queryForId(lastOpenedTripId)

        if (latestTrip == null) {
            latestTrip = if (lastOpenedTrip != null && lastOpenedTrip.guideId == guide.guideId) {
                lastOpenedTrip
            } else {
                placeListDao.getLatest(guide.guideId, userId)
            }
        }

        val shortcuts = mutableListOf<ShortcutInfo>()
        // Templates are declared GUIDE, MAP, TRIP, so the list is built as TRIP, MAP, GUIDE.
        for (template in ShortcutTemplate.values().reversed()) {
            // Don't create TRIP shortcut if the user doesn't have any trips
            val shortcutInfo = if (latestTrip == null && template == ShortcutTemplate.TRIP) {
                // Skipping TRIP here keeps the non-null trip assertion in getIntent from failing.
                null
            } else {
                newShortcut(template, guide, latestTrip, context).toShortcutInfo()
            }
            if (shortcutInfo != null) shortcuts.add(shortcutInfo)
        }

        // This replaces all of the app's dynamic shortcuts with this list, so shortcuts built for
        // another guide disappear.
        shortcutManager!!.setDynamicShortcuts(shortcuts)
    }

    @JvmStatic
    fun getShortcutTemplate(intent: Intent): ShortcutTemplate? {
        // This depends on getIntent having stored the template id under this key, so intents from
        // elsewhere yield null.
        return ShortcutTemplate.fromId(intent.getStringExtra(KEY_GUIDE_SHORTCUT_TEMPLATE))
    }

    /* ----------------
     * Shortcut assets
     * ---------------- */
    @JvmStatic
    private fun newShortcut(
        template: ShortcutTemplate,
        guide: Guide,
        latestTrip: PlaceList?,
        context: Context,
    ): ShortcutInfoCompat {
        val intent = getIntent(template, guide, latestTrip, context)
        // The data URI doubles as the shortcut id. For guide 42, GUIDE ends in guides/42 and MAP
        // in map/42, so their ids differ, while the TRIP id follows the trip id.
        val shortcutId = intent.dataString!!
        return ShortcutInfoCompat.Builder(context, shortcutId)
            .setAlwaysBadged()
            .setIcon(getIcon(template, guide, context))
            .setShortLabel(getShortLabel(template, guide, latestTrip, context))
            .setLongLabel(getLongLabel(template, guide, latestTrip, context))
            .setDisabledMessage(context.getString(R.string.shortcut_not_supported_message))
            .setIntent(intent)
            .build()
    }

    @Suppress("DEPRECATION")
    private fun getIcon(template: ShortcutTemplate, guide: Guide, context: Context): IconCompat {
        // GUIDE uses a per-guide icon when one is bundled, while TRIP and MAP use fixed icons.
        val iconForegroundResId = when (template) {
            ShortcutTemplate.GUIDE -> getGuideIconForegroundResId(guide.guideId, context)
            ShortcutTemplate.TRIP -> R.mipmap.ic_app_shortcut_trip
            ShortcutTemplate.MAP -> R.mipmap.ic_app_shortcut_map
        }

        // mutate detaches this drawable's state, so the tint below does not alter other drawables
        // loaded from the same resource.
        val foreground = ContextCompat.getDrawable(context, iconForegroundResId)!!.mutate()
        // SRC_ATOP paints the accent color only where the foreground is opaque, which keeps its
        // shape.
        foreground.setColorFilter(context.color(R.color.color_accent), PorterDuff.Mode.SRC_ATOP)
        // The bitmap is a square as wide as the foreground, so the foreground needs a positive
        // intrinsic width, because createBitmap rejects zero or negative sizes.
        val size = foreground.intrinsicWidth

        val background = ContextCompat.getDrawable(context, R.mipmap.ic_app_shortcut_background)
        val icon = LayerDrawable(arrayOf(background, foreground))
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Without bounds the layers cover an empty area and the bitmap stays transparent.
        icon.setBounds(0, 0, size, size)
        val canvas = Canvas(bitmap)
        icon.draw(canvas)
        return IconCompat.createWithBitmap(bitmap)
    }

    private fun getGuideIconForegroundResId(guideId: Int, context: Context): Int {
        val res = context.resources
        // Guide 7 looks for the mipmap ic_app_shortcut_7_foreground, and getIdentifier returns 0
        // when no such resource exists.
        val resId = res.getIdentifier("ic_app_shortcut_${guideId}_foreground", "mipmap", context.packageName)
        return if (resId == 0) ShortcutTemplate.GUIDE.iconResId else resId
    }

    /**
     * Every template uses the guide name as its short label.
     */
    private fun getShortLabel(template: ShortcutTemplate, guide: Guide, latestTrip: PlaceList?, context: Context) = when (template) {
        ShortcutTemplate.GUIDE -> guide.name
        ShortcutTemplate.TRIP -> guide.name
        ShortcutTemplate.MAP -> guide.name
    }

    private fun getLongLabel(template: ShortcutTemplate, guide: Guide, latestTrip: PlaceList?, context: Context) = when (template) {
        ShortcutTemplate.GUIDE -> guide.name
        // TRIP and MAP format their long-label string with the guide name as the argument.
        ShortcutTemplate.TRIP -> context.getString(template.longLabelResId, guide.name)
        ShortcutTemplate.MAP -> context.getString(template.longLabelResId, guide.name)
    }

    private fun getIntent(template: ShortcutTemplate, guide: Guide, latestTrip: PlaceList?, context: Context): Intent {
        val uri = Uri.parse(
            when (template) {
                ShortcutTemplate.GUIDE -> "https://www.guideapp.example/guides/" + guide.guideId
                // latestTrip must be non-null for TRIP, which createAllShortcuts ensures by
                // skipping that template.
                ShortcutTemplate.TRIP -> "https://www.guideapp.example/trips/" + latestTrip!!.placeListId
                ShortcutTemplate.MAP -> "https://www.guideapp.example/map/" + guide.guideId
            }
        )

        // The explicit component together with ACTION_VIEW and the data makes the shortcut start
        // Main with this URI.
        val intent = Intent(Intent.ACTION_VIEW, uri, context, Main::class.java)
        intent.putExtra(KEY_GUIDE_SHORTCUT_TEMPLATE, template.id)
        return intent
    }

    /* -----------
     * Templates
     * ----------- */
    enum class ShortcutTemplate(
        val id: String,
        @DrawableRes
        val iconResId: Int,
        @StringRes
        val shortLabelResId: Int,
        @StringRes
        val longLabelResId: Int,
    ) {
        GUIDE(
            "com.garsavex.guide.shortcut.GUIDE", R.mipmap.ic_app_shortcut_guide_fallback,
            R.string.shortcut_guide_short_label, R.string.shortcut_guide_long_label,
        ),
        MAP(
            "com.garsavex.guide.shortcut.MAP", R.mipmap.ic_app_shortcut_map,
            R.string.shortcut_map_short_label, R.string.shortcut_map_long_label,
        ),
        TRIP(
            "com.garsavex.guide.shortcut.TRIP", R.mipmap.ic_app_shortcut_trip,
            R.string.shortcut_trip_short_label, R.string.shortcut_trip_long_label,
        );

        /**
         * fromId matches ids one by one and gives null for a null or unknown id.
         */
        companion object {
            @JvmStatic
            fun fromId(id: String?) = values().find { it.id == id }
        }
    }
}
