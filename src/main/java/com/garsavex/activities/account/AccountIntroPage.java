package com.garsavex.activities.account;

import android.content.Context;
import android.content.res.Resources;

/**
 * Immutable set of resource ids for one intro slide, looked up by naming convention from an index.
 */
public final class AccountIntroPage {

	/**
	 * getIdentifier returns 0 when no resource has that name.
	 */
	private final static int RES_ID_NONE = 0;

	private final int mTitleResId;

	private final int mMessageResId;

	private final int mIconResId;

	private final int mColorResId;

	private AccountIntroPage(final int titleResourceId, final int messageResourceId, final int iconResourceId,
			final int colorResourceId) {
		super();
		mTitleResId = titleResourceId;
		mMessageResId = messageResourceId;
		mIconResId = iconResourceId;
		mColorResId = colorResourceId;
	}

	/**
	 * @return the string resource id for this page's title
	 */
	public int getTitleResId() {
		return mTitleResId;
	}

	/**
	 * @return the string resource id for this page's message
	 */
	public int getMessageResId() {
		return mMessageResId;
	}

	/**
	 * @return the drawable resource id for this page's main icon
	 */
	public int getIconResId() {
		return mIconResId;
	}

	/**
	 * @return the color resource id for this page
	 */
	public int getColorResId() {
		return mColorResId;
	}

	/**
	 * Factory method, creates a new {@link AccountIntroPage} from the resources with the provided ID's index.
	 *
	 * @param index
	 *            index of this page
	 * @param context
	 * @return a new {@link AccountIntroPage}
	 * @throws IllegalArgumentException
	 *             if no resource found for the provided index
	 */
	public static AccountIntroPage newInstance(final int index, final Context context)
			throws IllegalArgumentException {
		Resources resources = context.getResources();
		String pkg = context.getPackageName();
		// title resId is from "account_intro_slide_title_<index>" string
		int titleResId = resources.getIdentifier("account_intro_slide_title_" + index, "string", pkg);
		if (titleResId == RES_ID_NONE) {
			throw new IllegalArgumentException("No title resource found for page at position: " + index);
		}
		// message resId is from "account_intro_slide_message_<index>" string
		int messageResuId = resources.getIdentifier("account_intro_slide_message_" + index, "string", pkg);
		if (messageResuId == RES_ID_NONE) {
			throw new IllegalArgumentException("No message resource found for page at position: " + index);
		}
		// icon resId is from "ic_account_intro_slide_<index>" drawable
		int iconResId = resources.getIdentifier("ic_account_intro_slide_" + index, "drawable", pkg);
		if (iconResId == RES_ID_NONE) {
			throw new IllegalArgumentException("No icon resource found for page at position: " + index);
		}
		// color resId is from "account_intro_slide_<index>"
		int colorResId = resources.getIdentifier("account_intro_slide_" + index, "color", pkg);
		if (colorResId == RES_ID_NONE) {
			throw new IllegalArgumentException("No color resource found for page at position: " + index);
		}
		return new AccountIntroPage(titleResId, messageResuId, iconResId, colorResId);
	}

}
