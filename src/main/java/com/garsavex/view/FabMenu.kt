/*
 * Adds a floating action button with a speed-dial menu on top of a given root view. The
 * constructor inflates the menu layout, fills a Menu from the resource id and builds one row per
 * item (a text label beside a small round icon), then attaches everything to the root. toggleMenu
 * flips menuShown and animates the dimming background, the fab rotation and every row together.
 * Tapping the fab, the background while open, or any row calls toggleMenu, and a row click also
 * passes that row's menu item id to listener after a delay. shiftForSnackbar and unShift only move
 * the container up and down, whether the menu is open or closed.
 */
package com.garsavex.view

import android.animation.Animator
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garsavex.R
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dpToPx
import com.garsavex.extensions.android.view.post

class FabMenu(rootView: ViewGroup, menuResId: Int, var listener: (Int) -> Unit) {
    private val animInterpolator: AccelerateDecelerateInterpolator = AccelerateDecelerateInterpolator()
    private val backgroundFadeInterpolator: DecelerateInterpolator = DecelerateInterpolator()
    /**
     * Distance in px that hidden rows sit below their open position; rows slide up by this amount
     * as they appear.
     */
    private val fabMenuTranslation: Float
    private val snackBarHeightSingleLine: Int
    private val snackBarHeightMultiLine: Int
    private val menuContainer: View
    private val background: View
    /**
     * One row per menu item, in menu order; toggleMenu uses each row's index to work out its
     * stagger delay.
     */
    private val itemViews: List<View>

    val fab: FloatingActionButton

    /**
     * Only toggleMenu changes this; it is flipped before any animation starts, so it already holds
     * the target state.
     */
    var menuShown = false
        private set
    private var animating = false

    init {
        val context = rootView.context
        fabMenuTranslation = context.dpToPx(16f).toFloat()
        // Snackbar heights of 48dp (single line) and 80dp (multiline) set how far shiftForSnackbar
        // lifts the container.
        snackBarHeightSingleLine = context.dpToPx(48f)
        snackBarHeightMultiLine = context.dpToPx(80f)
        val menuItemTextElevation = context.dpToPx(2f).toFloat()
        val menuItemFabElevation = context.dpToPx(4f).toFloat()
        val menuItemPaddingTextTop = context.dpToPx(2f)
        val menuItemPaddingTextBottom = context.dpToPx(3f)
        val menuItemPaddingTextSides = context.dpToPx(6f)
        // Already converted to px, so setTextSize below uses COMPLEX_UNIT_PX and the label size
        // does not follow the user's font scale.
        val menuItemTextSize = context.dpToPx(14f).toFloat()
        val menuItemTextColor = context.color(R.color.fab_menu_text_color_dark)
        val menuItemIconColor = context.color(R.color.fab_menu_icon_color_dark)
        val menuItemFabSize = context.dpToPx(40f)
        val menuItemFabMarginTopBottom = context.dpToPx(8f)
        val menuItemFabMarginSides = context.dpToPx(24f)
        val menuItemFabPadding = context.dpToPx(8f)
        val containerElevation = context.dpToPx(8f).toFloat()

        val typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        // Inflated with rootView as parent but not attached, so its layout params suit rootView;
        // it is added only after every row is built.
        val layout = LayoutInflater.from(context).inflate(R.layout.fab_menu, rootView, false)!!
        menuContainer = layout.findViewById<View>(R.id.fab_menu_container)!!
        // Raises the whole menu so it draws above siblings with lower elevation.
        ViewCompat.setTranslationZ(layout, containerElevation)
        fab = layout.findViewById<FloatingActionButton>(R.id.fab)!!
        background = layout.findViewById<View>(R.id.fab_menu_background)!!
        // The PopupMenu only supplies an empty Menu for MenuInflater to fill; the popup itself is
        // not shown here.
        val popup = PopupMenu(context, null)
        val menu = popup.menu
        MenuInflater(context).inflate(menuResId, menu)
        val itemContainer = layout.findViewById<LinearLayout>(R.id.fab_menu_item_container)!!
        itemViews = (0 until menu.size()).map {
            menu.getItem(it)
        }.map { menuItem ->
            LinearLayout(context).apply {
                // The row's view id is the menu item id, and the click handler later passes it to
                // listener.
                id = menuItem.itemId
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                // Starts in the state a closed menu ends in: transparent, pushed down by
                // fabMenuTranslation, and gone.
                alpha = 0f
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
                translationY = fabMenuTranslation
                visibility = View.GONE
                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    this.typeface = typeface
                    text = menuItem.title
                    setBackgroundResource(R.drawable.rectangle_white_rounded_corners)
                    ViewCompat.setElevation(this, menuItemTextElevation)
                    setPadding(menuItemPaddingTextSides,
                            menuItemPaddingTextTop,
                            menuItemPaddingTextSides,
                            menuItemPaddingTextBottom)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, menuItemTextSize)
                    setTextColor(menuItemTextColor)
                })
                addView(ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                            menuItemFabSize,
                            menuItemFabSize
                    )
                    setBackgroundResource(R.drawable.selector_fab_light)
                    // Tints the icon drawable with the dark icon color.
                    setColorFilter(menuItemIconColor)
                    ViewCompat.setElevation(this, menuItemFabElevation)
                    (layoutParams as LinearLayout.LayoutParams).setMargins(
                            menuItemFabMarginSides,
                            menuItemFabMarginTopBottom,
                            menuItemFabMarginSides,
                            menuItemFabMarginTopBottom
                    )
                    setPadding(menuItemFabPadding,
                            menuItemFabPadding,
                            menuItemFabPadding,
                            menuItemFabPadding)
                    setImageDrawable(menuItem.icon)
                })
                // A row tap closes the menu first, and the listener call is deferred.
                setOnClickListener {
                    toggleMenu()
                    // Report the click once the close animation had time to run
                    post(250) {
                        // The callback is skipped if the row is no longer attached to a parent.
                        if (!animating && parent != null)
                            listener(id)
                    }
                }
                itemContainer.addView(this)
            }
        }
        rootView.addView(layout)
        fab.setOnClickListener { toggleMenu() }
    }

    @Suppress("CascadeIf")
    fun toggleMenu() {
        if (animating)
            return
        animating = true
        menuShown = !menuShown
        when {
            // While open, the background consumes every touch and closes the menu, so nothing
            // beneath it receives the touch.
            menuShown -> background.setOnTouchListener { _, _ ->
                toggleMenu()
                true
            }
            else -> background.setOnTouchListener(null)
        }
        background.animate()
                .alpha(if (menuShown) 1f else 0f)
                .setInterpolator(backgroundFadeInterpolator)
                .setDuration(300)
                .start()
        fab.animate()
                .rotation(if (menuShown) 135f else 0f)
                .setDuration(300)
                .setInterpolator(animInterpolator)
                .start()
        itemViews.forEachIndexed { index, itemView ->
            itemView.visibility = View.VISIBLE
            // A disabled row ignores clicks, so a row that is fading out can't be tapped.
            itemView.isEnabled = menuShown
            itemView.animate()
                    .apply {
                        // The delay counts from the last row. With three rows, index 2 starts at 0
                        // ms, index 1 at 50 ms and index 0 at 100 ms.
                        startDelay = ((itemViews.size - index - 1) * 50L)
                    }
                    .alpha(if (menuShown) 1f else 0f)
                    .translationY(if (menuShown) 0f else fabMenuTranslation)
                    .setDuration(300)
                    .setInterpolator(animInterpolator)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) = Unit
                        override fun onAnimationEnd(animation: Animator?) {
                            // menuShown is read when the animation ends, so rows are hidden only
                            // if the menu is still closed at that point.
                            if (!menuShown) {
                                itemView.post(50) {
                                    if (itemView.parent != null) {
                                        itemView.visibility = View.GONE
                                    }
                                }
                            }
                        }

                        override fun onAnimationCancel(animation: Animator?) = Unit
                        override fun onAnimationStart(animation: Animator?) = Unit
                    })
                    .start()
        }
        animating = false
    }

    fun shiftForSnackbar(multiline: Boolean = false) {
        // The lift is applied as a negative translationY. For example, multiline moves the
        // container up by 80dp converted to px.
        val targetShift = if (multiline) snackBarHeightMultiLine else snackBarHeightSingleLine
        menuContainer.animate()
                .translationY((-1 * targetShift).toFloat())
                .setDuration(300)
                .start()
    }

    fun unShift() {
        // Returns the container to its resting position over the same 300 ms that shiftForSnackbar
        // uses.
        menuContainer.animate()
                .translationY(0f)
                .setDuration(300)
                .start()
    }
}
