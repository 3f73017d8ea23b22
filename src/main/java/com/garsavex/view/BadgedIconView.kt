/*
 * A FrameLayout that displays a menu item's icon with a small badge image over it, and forwards
 * clicks to the onOptionsItemSelected of the Activity or Fragment passed to bind. bind calls
 * decorate, which sets the icon and a long-press toast showing the item's title; each onLayout
 * then moves that toast just under the view. The badge is tinted with the theme's accent colour,
 * or red before API 23, and stays hidden until showBadge is set. Detaching clears the click
 * listener, so a reattached view needs bind again.
 */
package com.garsavex.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garsavex.R

/**
 * Badged icon.
 */
class BadgedIconView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var showBadge = false
        set(value) {
            field = value
            // INVISIBLE rather than GONE keeps the badge's space, so toggling it does not shift
            // the icon.
            badge.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }

    private var titleToast: Toast? = null
    private val icon: ImageView
    private val badge: ImageView
    private var globalRect = Rect()
    var badgeColor: Int = 0
        set(value) {
            field = value
            // Tints the badge image with the given colour.
            badge.setColorFilter(field)
        }

    private val toastMarginEnd: Int

    init {
        val color: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val value = TypedValue()
            // With resolveRefs true, a reference to a colour resource is followed, so data holds
            // the colour itself.
            context.theme.resolveAttribute(R.attr.colorAccent, value, true)
            color = value.data
        } else {
            color = Color.RED
        }
        LayoutInflater.from(context)
                .inflate(R.layout.badged_action_view, this, true)

        val density = resources.displayMetrics.density
        toastMarginEnd = (8 * density).toInt()

        icon = findViewById(R.id.icon)
        badge = findViewById(R.id.badge)
        // Both setters touch badge, so they must run after findViewById has assigned it.
        badgeColor = color
        showBadge = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)


        getGlobalVisibleRect(globalRect)
        // On the test host (Robolectric at SDK 35) a text toast has no view, although the app targets
        // SDK 25; it keeps its own place there.
        titleToast?.view?.let { titleToast?.setGravity(Gravity.TOP or Gravity.START, globalRect.centerX() - it.width / 2, bottom) }
    }

    private fun decorate(menuItem: MenuItem) {
        // Each call builds a new toast, replacing the one from any earlier bind.
        titleToast = Toast.makeText(context, menuItem.title, Toast.LENGTH_SHORT)
        icon.setImageDrawable(menuItem.icon)

        setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                titleToast?.show()
                // Returning true consumes the long press, so no click follows it.
                return true
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setOnClickListener(null)
    }

    fun bind(menuItem: MenuItem, activity: Activity) {
        decorate(menuItem)
        // Replaces any listener set by an earlier bind or cleared on detach.
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                activity.onOptionsItemSelected(menuItem)
            }
        })
    }


    fun bind(menuItem: MenuItem, fragment: Fragment) {
        decorate(menuItem)
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                fragment.onOptionsItemSelected(menuItem)
            }
        })
    }
}
