/*
 * Enumerates the navigation drawer entries and maps each one to a title string and an icon
 * drawable through switch statements. Declaration order is the drawer's default order, and
 * constant names are what the override resource array must spell exactly, since entries are
 * resolved with valueOf.
 */
package com.garsavex.activities.fragments.navigation;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.garsavex.R;

public enum NavigationItem
{
	LOGIN,
	RESTORE_PURCHASES,
	SETTINGS,
	HELP,
	ABOUT_US,
	TERMS_AND_CONDITIONS,
	PRIVACY_POLICY,
	GARSAVEX_BLOG,
	INSTAGRAM,
	FEEDBACK,
	RATE_THE_APP,
	WHATS_NEW,
	DEVELOPER_OPTIONS;

	/**
	 * Every constant has a case here, so the empty string is returned only if a constant is added
	 * without one.
	 */
	public @StringRes int getTitleResId()
	{
		switch (this)
		{
			case LOGIN:
				return R.string.login;

			case RESTORE_PURCHASES:
				return R.string.common_restore_purchases;

			case RATE_THE_APP:
				return R.string.app_prompt_dialog_general_rate_title;

			case SETTINGS:
				return R.string.nav_drawer_settings;

			case HELP:
				return R.string.common_help;

			case FEEDBACK:
				return R.string.nav_drawer_feedback;

			case ABOUT_US:
				return R.string.about_dialog_title;

			case TERMS_AND_CONDITIONS:
				return R.string.privacy_terms_and_conditions;

			case PRIVACY_POLICY:
				return R.string.privacy_privacy_policy;

			case GARSAVEX_BLOG:
				return R.string.navigation_item_garsavex_blog;

			case INSTAGRAM:
				return R.string.navigation_item_instagram;

			case WHATS_NEW:
				return R.string.nav_drawer_whats_new;

			case DEVELOPER_OPTIONS:
				return R.string.nav_drawer_developer_options;
		}

		return R.string.empty;
	}

	/**
	 * Every constant has a case here, so the empty drawable is returned only if a constant is
	 * added without one; several entries share one icon.
	 */
	public @DrawableRes int getIconResId()
	{
		switch (this)
		{
			case LOGIN:
				return R.drawable.ic_account_circle_grey600_24dp;

			case RESTORE_PURCHASES:
				return R.drawable.ic_shopping_cart_grey600_24dp;

			case RATE_THE_APP:
				return R.drawable.ic_stars_grey600_24dp;

			case SETTINGS:
				return R.drawable.ic_settings_grey600_24dp;

			case HELP:
				return R.drawable.ic_help_grey600_24dp;

			case FEEDBACK:
				return R.drawable.ic_loyalty_grey600_24dp;

			case ABOUT_US:
				return R.drawable.ic_info_grey600_24dp;

			case TERMS_AND_CONDITIONS:
				return R.drawable.ic_info_grey600_24dp;

			case PRIVACY_POLICY:
				return R.drawable.ic_info_grey600_24dp;

			case GARSAVEX_BLOG:
				return R.drawable.ic_earth_grey600_24dp;

			case INSTAGRAM:
				return R.drawable.ic_instagram_grey600_24dp;

			case WHATS_NEW:
				return R.drawable.ic_description_grey600_24dp;

			case DEVELOPER_OPTIONS:
				return R.drawable.ic_developer_mode_grey600_24dp;
		}

		return R.drawable.empty;
	}
}
