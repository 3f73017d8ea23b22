package com.garsavex.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.helpers.filtering.Predicate;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class ViewHelper {

	public static final float TRANSIENT_VIEW_ALPHA = 0.85f;
	public static final int VIEW_BACKGROUND_REMOVAL_DELAY_DEFAULT = 1000; // In milliseconds.

	private static final int STATUS_BAR_DEFAULT_HEIGHT_DP = 25;
	private static final int NAVIGATION_BAR_DEFAULT_HEIGHT_DP = 48;

	private ViewHelper() {
		super();
	}

	public static String getCommunicatedLocationNumberFormat(int locationNumber) {
		return String.valueOf(getCommunicatedLocationNumber(locationNumber));
	}

	/**
	 * Rounds down to a coarse, communicable figure: 0-9 and negatives unchanged, 10-99 to the ten
	 * below (57 -> 50), 100 and above to the hundred below (1234 -> 1200).
	 */
	public static int getCommunicatedLocationNumber(int locationNumber) {

		if (locationNumber <= 0 || (locationNumber / 10) < 1) {
			return locationNumber;
		}

		if ((locationNumber / 10) >= 10) {
			return ((int)(locationNumber / 100f) * 100);
		}

		return ((int)(locationNumber / 10f) * 10);
	}

	public static Bitmap loadBitmapFromView(View view) {

		// Create bitmap out of view and paint to canvas.
		Bitmap b = Bitmap.createBitmap(Math.round(view.getMeasuredWidth()), Math.round(view.getMeasuredHeight()),
				Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(b);
		view.draw(c);

		return b;
	}

	public static void showLongToast(Context context, String message, final int duration) {

		final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

		// Toasts support only a short or long length, so longer durations are built by re-showing
		// a short toast every 500 ms; the timer runs for duration minus 2000 ms, since the final
		// show adds roughly one more short toast.
		if (duration > 3500) {
			toast.show();

			// Keep re-showing the short toast until the requested duration has passed.
			new CountDownTimer(duration - 2000, 500) {
				public void onTick(long millisUntilFinished) {
					toast.show();
				}

				public void onFinish() {
					toast.show();
				}
			}.start();
		}
		else if (duration > 2000) {
			toast.setDuration(Toast.LENGTH_LONG); // The system only permits 2 duration settings: long and short.
			toast.show();
		}
		else {
			toast.show();
		}
	}

	/**
	 * Create a new {@link OnTouchListener} that will block and consume all touch events.
	 * You can also wrap an existing {@link OnTouchListener} delegate to also propagate the touch events to it.
	 *
	 * @param delegate The {@link OnTouchListener} to which to propagate the touch events.
	 */
	public static OnTouchListener newBlockingTouchListener(final OnTouchListener delegate) {

		return new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (delegate != null) {
					delegate.onTouch(v, event);
				}
				// Always consuming the event stops it reaching views underneath, whatever the
				// delegate returns.
				return true;
			}
		};
	}

	public static OnTouchListener newBlockingTouchListener(final OnClickListener delegate) {

		return new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final int action = event.getAction();
				// Marks the view pressed on every event, so a blocked view still shows press
				// feedback; the state is cleared on UP or CANCEL, and only UP counts as a click.
				v.setPressed(true);

				if (delegate != null && action == MotionEvent.ACTION_UP) {
					delegate.onClick(v);
				}

				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
				}

				return true;
			}
		};
	}

	public static OnTouchListener newBlockingTouchListener() {

		return new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
	}

	/**
	 * Removes the background of a view after a certain delay.
	 *
	 * @param view The view whose background is to be removed.
	 * @param delay The time to wait before removing the background from the view.
	 */
	public static void removeViewBackgroundWithDelay(final View view, final int delay) {

		// The Handler binds to the calling thread's looper, so this must be called from a thread
		// that has one, normally the UI thread.
		Handler h = new Handler();

		h.postDelayed(new Runnable() {
			@Override
			public void run() {

				// The view may have been detached while waiting, so the background is only
				// replaced when it still has a parent.
				if (view != null && view.getParent() != null) {
					view.setBackgroundResource(R.drawable.empty);
				}
			}
		}, delay);
	}

	public static int getStatusBarHeight(Resources resources) {

		int status_bar_height_res_id         = resources.getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = 0;

		// getIdentifier returns 0 when the platform dimension is missing; the 25 dp fallback is
		// then converted to pixels for the current density.
		if (status_bar_height_res_id > 0) {
			statusBarHeight = resources.getDimensionPixelSize(status_bar_height_res_id);
		}
		else {
			statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					STATUS_BAR_DEFAULT_HEIGHT_DP, resources.getDisplayMetrics());
		}

		return statusBarHeight;
	}

	/**
	 * Tells you whether the device has permanent navigation keys like the Home and Back buttons.
	 * These keys will not disappear even if you call {@link View#setSystemUiVisibility(int)}
	 * with {@link View#SYSTEM_UI_FLAG_HIDE_NAVIGATION} set.
	 *
	 */
	public static boolean hasPhysicalNavigationKeys() {
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		if (hasBackKey && hasHomeKey) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Gets the size of the navigation bar.
	 *
	 * @param resources The Resources object to get the dimension info.
	 * @return Integer containing the size of the navigation bar.
	 */
	public static int getNavigationBarHeight(Resources resources) {

		// With permanent Back and Home keys no on-screen bar is assumed, so 0 is returned.
		if (hasPhysicalNavigationKeys()) {
			return 0;
		}

		int status_bar_height_res_id = 0;
		int orientation = resources.getConfiguration().orientation;

		// Portrait and landscape use different platform dimensions; a missing dimension falls back
		// to 48 dp.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			status_bar_height_res_id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		else
			status_bar_height_res_id = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");

		int navigationBarHeight = 0;

		if (status_bar_height_res_id > 0) {
			navigationBarHeight = resources.getDimensionPixelSize(status_bar_height_res_id);
		}
		else {
			navigationBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NAVIGATION_BAR_DEFAULT_HEIGHT_DP, resources.getDisplayMetrics());
		}

		return navigationBarHeight;
	}

	/**
	 * Returns the amount of pixels available to the content area, excluding the area
	 * reserved by the system (i.e. the part that is occupied by the status bar).
	 * @param resources The Resources object to get the dimension info.
	 *
	 * @return The amount of pixels available to the content area.
	 */
	public static int getContentAreaHeight(Resources resources) {
		return resources.getDisplayMetrics().heightPixels - getStatusBarHeight(resources);
	}

	/**
	 * Programmatically updates the background of the view by modifying one of the following types of drawables:
	 * - GradientDrawabe
	 * - LayerDrawable
	 * - StateListDrawable
	 * For {@link GradientDrawable} drawables, it just sets the color on the background.
	 * For {@link LayerDrawable} drawables, it iterates through all of the layers in the drawable and then looks
	 * for one whose ID is R.id.TintAwareItem_Shape. Then, if that drawable is a {@link BitmapDrawable}, it applies a
	 * color filter to it; otherwise it passes that layer to {@link #setSelectorBackgroundColor(Drawable, int)}.
	 * For {@link StateListDrawable} drawables, it just once again iterates and tries to pass calls to
	 * {@link #setSelectorBackgroundColor(Drawable, int)} to all of its constituent parts.
	 * @param view The view with the drawable to modify.
	 * @param color The new color to apply to the drawable.
	 */
	public static void setSelectorBackgroundColor(View view, int color) {

		if (view == null || view.getBackground() == null) {
			return;
		}

		// mutate() keeps the colour change to this view's background rather than to other views
		// sharing the same drawable resource.
		setSelectorBackgroundColor(view.getBackground().mutate(), color);
	}

	/**
	 * Returns the same drawable it was given, modified in place; a null drawable is returned as
	 * null.
	 */
	public static @NotNull Drawable setSelectorBackgroundColor(Drawable drawable, int color) {

		if (drawable == null) {
			return drawable;
		}

		if (drawable instanceof GradientDrawable) {
			((GradientDrawable)drawable).setColor(color);
		}
		else if (drawable instanceof LayerDrawable) {

			final LayerDrawable layerDrawable = (LayerDrawable)drawable;
			final int numLayers = layerDrawable.getNumberOfLayers();

			for (int i = 0; i < numLayers; i++) {

				// Only layers tagged TintAwareItem_Shape are tinted; other layers keep their
				// colours. Bitmaps cannot take a fill colour, so they are multiplied through a
				// colour filter, while other layer types recurse.
				if (layerDrawable.getId(i) == R.id.TintAwareItem_Shape) {

					Drawable ld = layerDrawable.getDrawable(i);

					if (ld instanceof BitmapDrawable) {
						ld.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					}
					else {
						setSelectorBackgroundColor(ld, color);
					}
				}
			}
		}
		else if (drawable instanceof StateListDrawable) {

			// A StateListDrawable's children are reached through its constant state, so every
			// state (pressed, selected, default) receives the same colour.
			DrawableContainer.DrawableContainerState dcstate = (DrawableContainer.DrawableContainerState)
					drawable.getConstantState();

			final Drawable[] children = dcstate.getChildren();

			for (Drawable child : children) {
				setSelectorBackgroundColor(child, color);
			}
		}

		return drawable;
	}

	/**
	 * This method does just the necessary initial thing to position an {@link android.widget.ImageView}
	 * so that it can contribute to a parallax effect in a list-type view. The element does not actually
	 * do anything on screen scrolled (that would have to be handled by the underlying view). It only sets
	 * the correct margin on the future child.
	 * @param imageView The image that depends on a parallax effect with the on-scroll list
	 * @param visibleNonFadingHeight The height of the parallax area that should always stay visible when
	 *                               the list is scrolling down
	 */
	public static void positionImageForParallaxAfterLayout(final ImageView imageView, final int visibleNonFadingHeight) {

		if (imageView == null) {
			return;
		}

		// Already laid out: apply the bottom margin immediately, leaving visibleNonFadingHeight of
		// the image showing, and skip the listener.
		if (imageView.getHeight() != 0) {
			((ViewGroup.MarginLayoutParams)imageView.getLayoutParams())
					.setMargins(0, 0, 0, imageView.getHeight() - visibleNonFadingHeight);
			return;
		}

		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			int currentHeight = 0;

			@Override
			public void onGlobalLayout() {
				// Height is read on every layout pass; the margin is applied only once two
				// consecutive passes report the same non-zero height, so a view still settling its
				// size is not positioned too early. The listener is removed then, otherwise it
				// would keep firing.
				int h = imageView.getHeight();
				// Suppose the two dimensions are equal? Then that it. It will keep firing otherwise.
				if (h != 0 && h == currentHeight) {
					imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					((ViewGroup.MarginLayoutParams)imageView.getLayoutParams())
							.setMargins(0, 0, 0, currentHeight - visibleNonFadingHeight);
				}
				else {
					currentHeight = h;
				}
			}
		});
	}

	public static Bitmap getBlurredImage(Bitmap bitmap) {
		return getBlurredImage(bitmap, 4);
	}

	public static Bitmap getBlurredImage(Bitmap bmp, int blurRadius) {

		final long ts = System.currentTimeMillis();

		int sampleSize = 8;
		// Steps the divisor up by 2 from 8 until both sides fit within 300 px, e.g. a 4000x3000
		// bitmap ends at 14, giving 285x214. Blurring the small copy keeps the blur fast; the
		// result stays at the reduced size and is not scaled back up.
		while (bmp.getWidth() / sampleSize > 300 || bmp.getHeight() / sampleSize > 300) {
			sampleSize += 2;
		}

		Bitmap scaledDown = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / sampleSize, bmp.getHeight() / sampleSize, true);
		Bitmap blurredbm = FastBlur.apply(scaledDown, blurRadius);

		// The scaled copy is only input to the blur, so it is recycled here; the caller owns the
		// returned bitmap and the original is left untouched.
		scaledDown.recycle();

		final int w = bmp.getWidth();
		final int h = bmp.getHeight();
		TwLog.i(ViewHelper.class, "Blurred " + w + "x" + h + " bitmap in "
				+ (System.currentTimeMillis() - ts) + " ms.");

		return blurredbm;
	}

	public static void populateBulletList(ViewGroup parent, Activity parentActivity, boolean isOrdered, String... text) {

		for (int i = 0, length = text.length; i < length; i++) {
			ViewGroup li = (ViewGroup)parentActivity.getLayoutInflater().inflate(R.layout.bullet_list_item, parent, false);

			((TextView)li.findViewById(R.id.BulletListItem_Text)).setText(text[i]);

			if (isOrdered) {
				((TextView)li.findViewById(R.id.BulletListItem_Bullet)).setText(String.valueOf(i + 1) + ".");
			}

			parent.addView(li);
		}
	}

	public static int getDrawableIdByName(Resources res, String name, int defaultId) {

		// Looks up by name in the app's own package; a missing resource (id 0) yields defaultId.
		int id = res.getIdentifier(name, "drawable", "com.garsavex");
		return id == 0 ? defaultId : id;
	}

	public static int getColorIdByName(Resources res, String name, int defaultId) {

		int id = res.getIdentifier(name, "color", "com.garsavex");
		return id == 0 ? defaultId : id;
	}

	/**
	 * Gets an animator to reveal or conceal a view either through a circular reveal (Lollipoop and higher)
	 * or a fade (all other versions).
	 *
	 * @param view The view that is to be revealed or concealed.
	 * @param fadeIn Whether to reveal the view or conceal it.
	 * @param centerX The x-coordinate around which the reveal or conceal should center.
	 * @param centerY The y-coordinate around which the reveal or conceal should center.
	 * @param radius The final radius of the circular reveal. Only used on Lollipop and newer.
	 * @param duration How long the reveal or conceal animation should last. Use 0 for no animation at all.
	 * @return An animator that fades in or fades out a view, optionally through a circular reveal.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Animator createCircularRevealWithFadeFallback(final View view, boolean fadeIn, int centerX, int centerY,
																float radius, int duration) {

		// Circular reveal needs Lollipop; older versions fade alpha between 0 and 1 instead.
		final boolean doReveal = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

		// create the animator for this view
		Animator anim = null;

		if (fadeIn) {

			// The view must be visible before the reveal starts, or nothing is drawn during it;
			// when concealing, it is set to GONE only after the animation ends.
			view.setVisibility(View.VISIBLE);

			if (doReveal) {
				anim = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0f, radius);
			}
			else {
				anim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
			}

			anim.setInterpolator(new AccelerateInterpolator(2));
		}
		else {

			if (doReveal) {
				anim = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, radius, 0f);
			}
			else {
				anim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
			}

			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}
			});

			anim.setInterpolator(new DecelerateInterpolator(2));
		}

		anim.setDuration(duration);
		return anim;
	}

	/**
	 * Finds the first descendant of a {@link ViewGroup} that satisfies the given {@link Predicate Predicate<View>}.
	 * This search is depth-first.
	 *
	 * @param predicate The predicate that will test each view and determine whether it should be accepted or rejected.
	 * @param viewGroup The root node of the search tree.
	 * @return The first view that matches, or null if no match was found.
	 */
	public static View findViewByPredicate(Predicate<View> predicate, ViewGroup viewGroup) {

		if (predicate == null || viewGroup == null) {
			return null;
		}

		View match = null;
		final int l = viewGroup.getChildCount();
		// Depth-first in child order: each child is tested before its subtree, and the first hit
		// anywhere ends the search.
		for (int i = 0; i < l; i++) {
			View child = viewGroup.getChildAt(i);
			if (predicate.apply(child)) {
				match = child;
				break;
			}
			if (child instanceof ViewGroup) {
				match = findViewByPredicate(predicate, (ViewGroup)child);
				if (match != null) {
					break;
				}
			}
		}

		return match;
	}

	/**
	 * Finds all descendants of a {@link ViewGroup} that satisfy the given {@link Predicate Predicate<View>}.
	 * This search is depth-first; the children of a matching view are not searched.
	 *
	 * @param predicate The predicate that will test each view and determine whether it should be accepted or rejected.
	 * @param viewGroup The root node of the search tree.
	 * @param matches The list to which matching views are added.
	 */
	public static List<View> findViewsByPredicate(Predicate<View> predicate, ViewGroup viewGroup, List<View> matches) {

		if (predicate == null || viewGroup == null) {
			return null;
		}

		final int l = viewGroup.getChildCount();
		for (int i = 0; i < l; i++) {
			View child = viewGroup.getChildAt(i);
			// A matching view's children are not searched. Results are collected into matches,
			// which must not be null; the return value is always null.
			if (predicate.apply(child)) {
				matches.add(child);
			}
			else if (child instanceof ViewGroup) {
				findViewsByPredicate(predicate, (ViewGroup)child, matches);
			}
		}

		return null;
	}

	/**
	 * Increases an element's touch area by providing a {@link TouchDelegate}.
	 * It happens on the element's parent (since a {@link View} does not know its own dimensions until after layout
	 * is done). The rect we get is relative to the element's parent by default.
	 *
	 * @param expandThis The element whose touch area is to be expanded.
	 * @param increaseFactor What factor the touch area should be increased by, taking the original size as a relative scale.
	 */
	public static void increaseTouchArea(final View expandThis, final float increaseFactor) {

		final ViewParent parent = expandThis.getParent();

		if (!(parent instanceof View)) {
			TwLog.w(ViewHelper.class, "Could not expand touch area for view whose parent is not also a View!");
			return;
		}

		final View parentAsView = (View)parent;

		// Posted to the parent so the hit rect is measured after layout, when the view has real
		// bounds.
		parentAsView.post(new Runnable() {
			@Override
			public void run() {

				final Rect touchTargetRect = new Rect();
				expandThis.getHitRect(touchTargetRect);

				// Each side grows by half the size times the factor, so a 40 px wide view with
				// factor 1 grows by 20 px on each side and becomes 80 px wide.
				final float incrementX = touchTargetRect.width() * increaseFactor / 2;
				final float incrementY = touchTargetRect.height() * increaseFactor / 2;

				touchTargetRect.top -= incrementY;
				touchTargetRect.bottom += incrementY;
				touchTargetRect.left -= incrementX;
				touchTargetRect.right += incrementX;

				// A parent keeps only one TouchDelegate, so expanding a second child of the same
				// parent replaces this one.
				parentAsView.setTouchDelegate(new TouchDelegate(touchTargetRect, expandThis));
			}
		});
	}
}
