/*
 * Plays a one-off animated scene. A background, a moon and a two-part wolf fade and slide in, the
 * head tilts up, and a howl sound plays. Then every animation runs backwards at double speed and
 * the screen closes. onCreate hides the views, waits 500 ms, moves them away from their final
 * positions and starts five ObjectAnimators kept in mAnimatorSet. When the fades end, a HowlTask
 * loads and plays the sound; its completion callback reverses the same animators and finishes the
 * activity. HowlTask reaches the activity and the animator list only through weak references.
 */
package com.garsavex.activities.developer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class HowlActivity extends AbstractFragmentActivity {

	private List<ObjectAnimator> mAnimatorSet;

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_howl);

		final View background = findViewById(R.id.background);
		final ImageView moon = (ImageView) findViewById(R.id.moon);
		final ImageView wolfHead = (ImageView) findViewById(R.id.wolf_head);
		final ImageView wolfBody = (ImageView) findViewById(R.id.wolf_body);

		// Missing views abort the setup, leaving the layout on screen with no animation and no
		// automatic finish.
		if ((background == null) || (moon == null) || (wolfBody == null) || (wolfHead == null)) { return; }

		// All four views start fully transparent so nothing is visible before the fade-ins.
		background.setAlpha(0f);
		moon.setAlpha(0f);
		wolfBody.setAlpha(0f);
		wolfHead.setAlpha(0f);

		// The sizes read below are zero until layout has run, so the setup waits 500 ms first.
		wolfHead.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Skips the whole sequence if the activity was destroyed during the delay.
				if (getSupportFragmentManager().isDestroyed()) { return; }

				setStatusBarColor(Color.BLACK);

				final int wolfHeadHeight = wolfHead.getHeight();
				final int wolfHeadWidth = wolfHead.getWidth();

				// width * 2 / 2 equals the width, so the head pivots on its right edge, two thirds
				// of the way down. It starts tilted to -45 degrees, and rotateWolfHead later turns
				// it back to 0.
				wolfHead.setPivotX(wolfHeadWidth * 2 / 2);
				wolfHead.setPivotY(wolfHeadHeight * 2 / 3);
				wolfHead.setRotation(-45f);

				// Both wolf parts start two head heights lower and the moon one of its own heights
				// higher. The animators below move them back by exactly those amounts.
				wolfHead.setTranslationY(wolfHead.getTranslationY() + (float) (wolfHeadHeight * 2));
				wolfBody.setTranslationY(wolfBody.getTranslationY() + (float) (wolfHeadHeight * 2));

				moon.setTranslationY(moon.getTranslationY() - moon.getHeight());

				// todo: check if we could use a ViewPropertyObjectAnimator.together

				final ObjectAnimator fadeInBackground =
					ViewPropertyObjectAnimator.animate(background).alpha(1f).setDuration(700L)
						.setInterpolator(new AccelerateDecelerateInterpolator()).get();

				final ObjectAnimator fadeInWolfBody =
					ViewPropertyObjectAnimator.animate(wolfBody).alpha(1f)
						.translationY(wolfBody.getTranslationY() - wolfHeadHeight * 2).setDuration(700L)
						.setStartDelay(350L)
						.setInterpolator(new DecelerateInterpolator()).get();

				final ObjectAnimator fadeInWolfHead =
					ViewPropertyObjectAnimator.animate(wolfHead).alpha(1f)
						.translationY(wolfHead.getTranslationY() - wolfHeadHeight * 2).setDuration(700L)
						.setStartDelay(350L)
						.setInterpolator(new DecelerateInterpolator()).get();

				final ObjectAnimator fadeInMoon =
					ViewPropertyObjectAnimator.animate(moon).alpha(1f).translationY(0f).setDuration(700L)
						.setStartDelay(500L)
						.setInterpolator(new DecelerateInterpolator()).get();

				final ObjectAnimator rotateWolfHead = ViewPropertyObjectAnimator.animate(wolfHead).rotation(0f)
					.setStartDelay(1400L)
					.setDuration(1000L).setInterpolator(new DecelerateInterpolator()).get();

				mAnimatorSet = Arrays.asList(fadeInBackground, fadeInWolfBody, fadeInWolfHead, fadeInMoon,
					rotateWolfHead);

				// Only the fade end times count: background 0+700, body and head 350+700, moon
				// 500+700. The howl therefore starts at 1200 ms, before the head rotation (1400 to
				// 2400 ms) has begun. Starting below every real sum makes sure the first max wins.
				long longestAnimationTime = -Long.MAX_VALUE;
				for (final ObjectAnimator animator : mAnimatorSet) {
					if (!animator.equals(rotateWolfHead)) {
						longestAnimationTime =
							Math.max(animator.getStartDelay() + animator.getDuration(), longestAnimationTime);
					}
					animator.start();
				}

				wolfHead.postDelayed(new Runnable() {
					@Override
					public void run() {
						new HowlTask(HowlActivity.this, mAnimatorSet)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, longestAnimationTime);
			}
		}, 500L);
	}

	public static void howl(final Activity activity) {
		activity.startActivity(new Intent(activity, HowlActivity.class));
	}

	/**
	 * Creates the MediaPlayer in the background and starts it on the main thread. If the activity
	 * is gone or creation returns null, nothing further happens: the animations are not reversed
	 * and the activity stays open.
	 */
	private static final class HowlTask extends AsyncTask<Void, Void, MediaPlayer> {

		private final WeakReference<Activity> activity;
		private final WeakReference<List<ObjectAnimator>> animatorSet;

		HowlTask(@NotNull final Activity activity, @NotNull final List<ObjectAnimator> animatorSet) {

			this.activity = new WeakReference<>(activity);
			this.animatorSet = new WeakReference<>(animatorSet);
		}

		@Override
		protected MediaPlayer doInBackground(final Void... params) {

			final Activity activity = this.activity.get();
			return activity != null ?
				MediaPlayer.create(activity.getApplicationContext(), R.raw.au_wolf_howl) : null;
		}

		@Override
		protected void onPostExecute(final MediaPlayer mediaPlayer) {

			if (mediaPlayer == null) { return; }

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer _mediaPlayer) {
					// The player is released as soon as the sound ends, before the animators are
					// reversed.
					_mediaPlayer.release();

					final List<ObjectAnimator> animatorSet = HowlTask.this.animatorSet.get();

					if (animatorSet == null) {
						return;
					}

					// Halving every duration and delay, the rotation included, gives end times of
					// 350, 525, 525, 600 and 1200 ms. The activity finishes 350 ms after the
					// longest, at 1550 ms.
					long longestAnimationTime = -Long.MAX_VALUE;
					for (final ObjectAnimator animator : animatorSet) {

						// todo: dirty hack! Use onEnd callbacks instead
						animator.setDuration(animator.getDuration() / 2L);
						animator.setStartDelay(animator.getStartDelay() / 2L);

						longestAnimationTime =
							Math.max(animator.getStartDelay() + animator.getDuration(), longestAnimationTime);

						animator.reverse();
					}

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							final Activity activity = HowlTask.this.activity.get();
							if (activity != null) {
								activity.finish();
							}
						}
					}, longestAnimationTime + 350L);
				}
			});
			mediaPlayer.start();
		}
	}
}
