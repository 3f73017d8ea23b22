/*
 * Creates and displays dialog fragments for one FragmentManager. Each build method packs the
 * title, message and button labels into a Bundle through buildCommonArgsBundle. It then adds
 * entries specific to the dialog type, such as an icon or a progress limit, creates the fragment
 * and links it back with setDialogManager. Each show method passes a built fragment to
 * show(fragment, tag). That method commits a transaction that replaces the recorded current dialog
 * and any other fragment under the same tag, then records the new one. isShowingDialog,
 * isCurrentDialog and dismissDialog all read that single recorded fragment.
 */
package com.garsavex.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogManager implements IDialogManager {

	@NotNull private final FragmentManager mFragmentManager;
	/**
	 * Within this class, only show sets this field and only dismissDialog clears it.
	 */
	@Nullable private volatile DialogFragment mCurrentDialogFragment;
	/**
	 * Used only to resolve string resources for default titles, the fatal-error title and the
	 * media attribution text.
	 */
	private Context mContext;

	/**
	 * The constructor is private, so this factory is the only way to obtain a manager, typed as
	 * the interface.
	 */
	public static IDialogManager newInstance(@NotNull final FragmentManager fragmentManager, Context context) {
		return new DialogManager(fragmentManager, context);
	}

	private DialogManager(@NotNull final FragmentManager fragmentManager, Context context) {
		mFragmentManager = fragmentManager;
		mContext = context;
	}

	@Override
	public AlertDialogFragment buildQuestion(@NotNull final String title, @NotNull final String message,
											 @NotNull final String positiveButtonTitle,
											 @NotNull final String negativeButtonTitle) {
		return buildQuestion(title, message, positiveButtonTitle, negativeButtonTitle, null);
	}

	@Override
	public AlertDialogFragment buildQuestion(@NotNull final String title, @NotNull final String message,
											 @NotNull final String positiveButtonTitle,
											 @NotNull final String negativeButtonTitle,
											 @Nullable final String neutralButtonTitle) {

		// A null color means no positive_color key is written.
		final Bundle args =
			buildCommonArgsBundle(title, message, positiveButtonTitle, negativeButtonTitle, neutralButtonTitle, null);
		final AlertDialogFragment result = AlertDialogFragment.newInstance(args);
		return (AlertDialogFragment) result.setDialogManager(this);
	}

	@Override
	public AlertDialogFragment buildInfo(@NotNull final String title, @NotNull final String message) {
		final Bundle args =
			buildCommonArgsBundle(title, message, null, null, null, null);
		// buildCommonArgsBundle already stored a null string under positive_button. A Bundle keeps
		// one value per key, so this int resource id replaces it.
		args.putInt("positive_button", android.R.string.ok);
		args.putInt("icon_resid", android.R.drawable.ic_dialog_info);
		return (AlertDialogFragment) AlertDialogFragment.newInstance(args).setDialogManager(this);
	}

	@Override
	public AlertDialogFragment buildHtmlInfo(@NotNull final String title, @NotNull final String message) {
		final Bundle args = buildCommonArgsBundle(title, message, null, null, null, null);
		args.putInt("positive_button", android.R.string.ok);
		args.putInt("icon_resid", android.R.drawable.ic_dialog_info);
		return (AlertDialogFragment) HtmlTextDialogFragment.newInstance(args).setDialogManager(this);
	}

	@Override
	public AlertDialogFragment buildError(@NotNull final String title, @NotNull final String message) {
		final Bundle args = buildCommonArgsBundle(title, message, null, null, null, null);
		args.putInt("positive_button", android.R.string.ok);
		args.putInt("icon_resid", android.R.drawable.ic_dialog_alert);
		return (AlertDialogFragment) AlertDialogFragment.newInstance(args).setDialogManager(this);
	}

	@Override
	public CustomViewDialogFragment buildPromptUser(@NotNull final String title, @NotNull final String message,
													@NotNull final View view,
													@Nullable final String positiveButtonTitle,
													@Nullable final String negativeButtonTitle,
													@Nullable final String neutralButtonTitle) {

		return buildPromptUser(title, message, view, positiveButtonTitle, negativeButtonTitle, neutralButtonTitle,
			null);
	}

	@Override
	public CustomViewDialogFragment buildPromptUser(@NotNull final String title, @NotNull final String message,
													@NotNull final View view,
													@Nullable final String positiveButtonTitle,
													@Nullable final String negativeButtonTitle,
													@Nullable final String neutralButtonTitle,
													@Nullable final Integer positiveButtonColor) {

		final Bundle args =
			buildCommonArgsBundle(title, message, positiveButtonTitle, negativeButtonTitle, neutralButtonTitle,
				positiveButtonColor);
		return (CustomViewDialogFragment) CustomViewDialogFragment.newInstance(args, view).setDialogManager(this);
	}

	@Override
	public AlertDialogFragment buildMediaInfo(String license, String creator) {

		// With license L and creator C, the message has two lines: the source prefix, a space and
		// L, then the author prefix, a space and C. Unlike the info and error dialogs, no icon is
		// set.
		final String attributionMessage =
			mContext.getString(R.string.picture_info_dialog_media_source_prefix) + " " + license + "\n"
				+ mContext.getString(R.string.picture_info_dialog_media_author_prefix) + " " + creator;

		final Bundle args =
			buildCommonArgsBundle(mContext.getString(R.string.picture_info_dialog_title), attributionMessage, null,
				null, null, null);
		args.putInt("positive_button", android.R.string.ok);
		return (AlertDialogFragment) AlertDialogFragment.newInstance(args).setDialogManager(this);
	}

	@Override
	public ProgressDialogFragment buildProgress(@NotNull final String title, @NotNull final String message,
												final int maxProgress, @NotNull final String negativeButtonTitle) {

		return buildProgress(title, message, maxProgress, negativeButtonTitle, false);
	}

	@Override
	public ProgressDialogFragment buildProgress(@NotNull final String title, @NotNull final String message,
												final int maxProgress, @NotNull final String negativeButtonTitle,
												final boolean isCancelable) {

		// Only a negative button label is set. max_progress is stored unchanged, and the
		// four-argument overload passes false for is_cancelable.
		final Bundle args =
			buildCommonArgsBundle(title, message, null, negativeButtonTitle, null, null);
		args.putInt("max_progress", maxProgress);
		args.putBoolean("is_cancelable", isCancelable);
		return (ProgressDialogFragment) ProgressDialogFragment.newInstance(args).setDialogManager(this);
	}

	@Override
	public AlertDialogFragment showQuestion(@NotNull final String title, @NotNull final String message,
											@NotNull final String positiveButtonTitle,
											@NotNull final String negativeButtonTitle) {
		return show(buildQuestion(title, message, positiveButtonTitle, negativeButtonTitle));
	}

	@Override
	public AlertDialogFragment showQuestion(@NotNull final String title, @NotNull final String message,
											@NotNull final String positiveButtonTitle,
											@NotNull final String negativeButtonTitle,
											@Nullable final String neutralButtonTitle) {

		return show(buildQuestion(title, message, positiveButtonTitle, negativeButtonTitle, neutralButtonTitle));
	}

	@Override
	public AlertDialogFragment showInfo(@NotNull final String title, @NotNull final String message) {
		return show(buildInfo(title, message));
	}

	@Override
	public AlertDialogFragment showError(@NotNull final String title, @NotNull final String message) {
		return show(buildError(title, message));
	}

	@Override
	public FatalErrorDialogFragment showFatal(final String message) {
		// Built and then passed to show, like the other show methods.
		final Bundle args = buildCommonArgsBundle(mContext.getString(R.string.common_error), message, null, null,
			null, null);
		args.putInt("positive_button", android.R.string.ok);
		args.putInt("icon_resid", android.R.drawable.ic_dialog_alert);
		return show((FatalErrorDialogFragment) FatalErrorDialogFragment.Companion.newInstance(args).setDialogManager(this));
	}

	@Override
	public CustomViewDialogFragment showPromptUser(@NotNull final String title, @NotNull final String message,
												   @NotNull final View view,
												   @Nullable final String positiveButtonTitle,
												   @Nullable final String negativeButtonTitle,
												   @Nullable final String neutralButtonTitle) {

		return showPromptUser(title, message, view, positiveButtonTitle, negativeButtonTitle, neutralButtonTitle,
			null);
	}

	@Override
	public CustomViewDialogFragment showPromptUser(@NotNull final String title, @NotNull final String message,
												   @NotNull final View view,
												   @Nullable final String positiveButtonTitle,
												   @Nullable final String negativeButtonTitle,
												   @Nullable final String neutralButtonTitle,
												   @Nullable final Integer positiveButtonColor) {

		final CustomViewDialogFragment result =
			buildPromptUser(title, message, view, positiveButtonTitle, negativeButtonTitle, neutralButtonTitle,
				positiveButtonColor);
		return show(result);
	}

	@Override
	public AlertDialogFragment showMediaInfo(final String license, final String creator) {
		return show(buildMediaInfo(license, creator));
	}

	@Override
	public ProgressDialogFragment showProgress(@NotNull final String title, @NotNull final String message,
											   final int maxProgress, @NotNull final String negativeButtonTitle) {
		return show(buildProgress(title, message, maxProgress, negativeButtonTitle));
	}

	@Override
	public ProgressDialogFragment showProgress(@NotNull final String title, @NotNull final String message,
											   final int maxProgress, @NotNull final String negativeButtonTitle,
											   final boolean isCancelable) {

		return show(buildProgress(title, message, maxProgress, negativeButtonTitle, isCancelable));
	}

	@Override
	public synchronized boolean isShowingDialog() {
		// True while a fragment is recorded. That does not prove it is still on screen.
		return mCurrentDialogFragment != null;
	}

	@Override
	public boolean isCurrentDialog(@NotNull final AbstractDialogFragment fragment) {

		// Explicit check, because the annotation alone does not stop a null argument. The
		// comparison below is by reference.
		if (fragment == null) { throw new IllegalArgumentException("Dialog must not be null!"); }

		return this.mCurrentDialogFragment == fragment;
	}

	@Override
	public void dismissDialog() {

		// dismissAllowingStateLoss lets the dismissal proceed after the host has saved its state,
		// and an IllegalStateException is only logged. The field is cleared in every case, so a
		// failed or skipped dismissal still forgets the dialog.
		if ((mCurrentDialogFragment != null) && mCurrentDialogFragment.isAdded()) {
			try {
				mCurrentDialogFragment.dismissAllowingStateLoss();
			} catch (final IllegalStateException e) {
				TwLog.w(getClass(), "Could not dismiss dialog!", e);
			}
		}
		mCurrentDialogFragment = null;
	}

	@Override
	public <T extends DialogFragment> T show(T dialogFragment, String tag) {

		// A null fragment is logged and returned as null, without touching the fragment manager or
		// the recorded dialog.
		if (dialogFragment == null) {
			TwLog.e(this.getClass(), "Cannot show null fragment with tag " + tag);
			return null;
		}

		// On a destroyed manager nothing is committed and the recorded dialog stays as it was, but
		// the unshown fragment is still returned.
		if (mFragmentManager.isDestroyed()) {
			TwLog.w(getClass(), "Activity already destroyed!");
		} else {
			final FragmentTransaction transaction = mFragmentManager.beginTransaction();

			// TODO: isAdded is not an indication if the fragment(s) is really showing, use isHidden as well!
			final DialogFragment currentDialogFragment = mCurrentDialogFragment;
			// Removing the previous dialog in the same transaction means only one dialog is
			// managed at a time.
			if ((currentDialogFragment != null) && currentDialogFragment.isAdded()) {
				transaction.remove(currentDialogFragment);
			}

			final DialogFragment dialogFragmentByTag = (DialogFragment) mFragmentManager.findFragmentByTag(tag);
			// A different fragment already under this tag is removed, so each tag maps to one
			// fragment. The same instance is kept and shown again below rather than added twice.
			if ((dialogFragmentByTag != null) && (!dialogFragmentByTag.equals(dialogFragment))) {
				transaction.remove(dialogFragmentByTag);
			}

			if (!dialogFragment.isAdded()) {
				transaction.add(dialogFragment, tag);
			} else {
				transaction.show(dialogFragment);
			}
			// commitAllowingStateLoss avoids the exception a plain commit throws after state was
			// saved, but the change may then be lost if the activity is recreated. The commit is
			// scheduled rather than run at once, yet the fragment is recorded as current
			// immediately.
			transaction.commitAllowingStateLoss();
			mCurrentDialogFragment = dialogFragment;
		}

		return dialogFragment;
	}

	@Override
	public <T extends DialogFragment> T show(T dialogFragment) {
		// All dialogs shown without an explicit tag share TAG_NO_CALLBACK, so showing one this way
		// removes any other still under that tag.
		return show(dialogFragment, TAG_NO_CALLBACK);
	}

	@Override
	public AlertDialogFragment showInfo(String message) {
		// The single-argument variants take the title from a common string resource and delegate
		// to the two-argument form.
		return showInfo(mContext.getString(R.string.common_info), message);
	}

	@Override
	public AlertDialogFragment showHtmlInfo(String message) {
		return showHtmlInfo(mContext.getString(R.string.common_info), message);
	}

	@Override
	public AlertDialogFragment showHtmlInfo(String title, String message) {
		return show(buildHtmlInfo(title, message));
	}

	@Override
	public AlertDialogFragment showError(String message) {
		return showError(mContext.getString(R.string.common_error), message);
	}

	@NotNull
	private Bundle buildCommonArgsBundle(@NotNull final String title, @NotNull final String message,
										 @Nullable final String positiveButtonTitle,
										 @Nullable final String negativeButtonTitle,
										 @Nullable final String neutralButtonTitle,
										 @Nullable final Integer positiveButtonColor) {

		// Null button titles are stored as null strings. positive_color is written only when a
		// color is given, so readers can tell an unset color apart from any int value.
		final Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("title", title);
		args.putString("negative_button", negativeButtonTitle);
		args.putString("positive_button", positiveButtonTitle);
		args.putString("neutral_button", neutralButtonTitle);
		if (positiveButtonColor != null) {
			args.putInt("positive_color", positiveButtonColor);
		}
		return args;
	}
}
