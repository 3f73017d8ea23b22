/*
 * Static helpers with two jobs. The first turns UserDevice objects into UserDeviceListItemModel
 * rows: a platform icon, a title marking the current device, and a last-synced subtitle. The
 * second loads a user's profile picture into an ImageView with Glide, using a cache signature that
 * changes every refresh interval so a cached image is reused for at most about two hours.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserDevice;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class UserAccountDecorationHelper {

	/**
	 * In milliseconds (7,200,000 ms = 2 h). It sets the size of the time buckets used as the
	 * profile-picture cache signature.
	 */
	public static final long USER_PROFILE_PICTURE_REFRESH_INTERVAL = 7200000L; // 2 hours

	/*
	 * User Device
	 */

	public static UserDeviceListItemModel newUserDeviceListItemModel(
			final UserDevice model,
			final Context context
	) {
		return new UserDeviceListItemModel(
				getUserDevicePlatformIconResId(model),
				getUserDeviceListItemTitle(model, context),
				getUserDeviceListItemSubtitle(model, context)
		);
	}

	/**
	 * Same result as calling newUserDeviceListItemModel on each device, kept in input order; an
	 * empty list gives an empty list.
	 */
	public static List<UserDeviceListItemModel> newUserDeviceListItemModels(
			final List<UserDevice> userDevices,
			final Context context
	) {
		final int count = userDevices.size();

		List<UserDeviceListItemModel> list = new ArrayList<>(count);
		UserDevice model;
		for (int i = 0; i < count; i++) {
			model = userDevices.get(i);

			list.add(new UserDeviceListItemModel(
					getUserDevicePlatformIconResId(model),
					getUserDeviceListItemTitle(model, context),
					getUserDeviceListItemSubtitle(model, context)
			));
		}

		return list;
	}

	/**
	 * Any platform other than the three listed maps to the empty drawable.
	 */
	public static int getUserDevicePlatformIconResId(@NonNull final UserDevice model) {
		switch (model.getPlatform()) {
			case IOS:
				return R.drawable.ic_platform_apple;
			case ANDROID:
				return R.drawable.ic_platform_android;
			case WINDOWS:
				return R.drawable.ic_platform_windows;
			default:
				return R.drawable.empty;
		}
	}

	/**
	 * The current device gets the capitalized current-device label, then " - ", then the model
	 * name; other devices get the model name alone.
	 */
	public static String getUserDeviceListItemTitle(
			@NonNull final UserDevice model,
			final Context context
	) {
		if (model.isCurrent()) {
			return StringUtils.capitalize(context.getString(R.string.user_device_current_device_label)) + " - " + model.getModel();
		}

		return model.getModel();
	}

	/**
	 * With no sync time the not-synced string is returned. Otherwise the elapsed time in whole
	 * seconds goes to DecorationHelper.getDurationText and is placed into the subtitle pattern; a
	 * sync 90,500 ms ago gives 90 seconds.
	 */
	public static String getUserDeviceListItemSubtitle(
			@NonNull final UserDevice model,
			final Context context
	) {
		if (model.getLastSynced() == null) {
			return context.getString(R.string.user_device_not_synced);
		}

		return context.getString(
				R.string.user_device_last_synced_subtitle_pattern,
				DecorationHelper.getDurationText(
						context.getResources(),
						(System.currentTimeMillis() - model.getLastSynced().getTime()) / 1000,
						false,
						true
				)
		);
	}

	/*
	 * User Profile Picture
	 */

	/**
	 * Loads the given User's profile picture into the given ImageView.
	 *
	 * @param user The User whose profile picture to load.
	 * @param imageView The ImageView in which to load the User's profile picture.
	 * @param applyCrossFadeTransition Whether or not to animate the image loading with a cross fade
	 *                                 transition.
	 */
	public static void loadUserProfilePicture(
			@NonNull final User user,
			@NonNull final ImageView imageView,
			final boolean applyCrossFadeTransition
	) {
		// The signature is part of Glide's cache key and is the current time divided by the
		// interval. At 10,000,000 ms it is "1" and stays "1" until 14,400,000 ms, when it becomes
		// "2", so the picture is fetched again from the URL instead of the cache.
		RequestBuilder<Drawable> requestBuilder = Glide.with(imageView)
				.load(user.getProfilePictureUrl())
				.apply(
						new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
								.signature(new ObjectKey(String.valueOf(System.currentTimeMillis() / USER_PROFILE_PICTURE_REFRESH_INTERVAL)))
				);

		// The cross fade is only added when asked for; otherwise Glide's default transition
		// applies.
		if (applyCrossFadeTransition) {
			requestBuilder = requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
		}

		requestBuilder.into(imageView);
	}

}
