/*
 * Contract for creating and displaying dialog fragments. The build methods return a configured
 * fragment without showing it. The show methods build a fragment and display it through
 * show(fragment, tag), returning the same fragment so callers can keep it and later check it with
 * isCurrentDialog. In DialogManager the shorter overloads fill in defaults: no neutral button, no
 * positive color, a non-cancelable progress dialog, or a common title when only a message is
 * given.
 */
package com.garsavex.activities.dialogs;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDialogManager {

	/**
	 * Value -1. DialogManager forwards maxProgress unchanged under the max_progress key, so
	 * passing this constant reaches the progress fragment as is.
	 */
	int PROGRESS_INDETERMINATE = -1;

	/**
	 * Tag applied by the one-argument show, so every fragment shown that way shares it.
	 */
	@NotNull String TAG_NO_CALLBACK = "no_callback_fragment_tag";

	AlertDialogFragment buildQuestion(@NotNull String title, @NotNull String message,
									  @NotNull String positiveButtonTitle, @NotNull String negativeButtonTitle);

	AlertDialogFragment buildQuestion(@NotNull String title, @NotNull String message,
									  @NotNull String positiveButtonTitle, @NotNull String negativeButtonTitle,
									  @Nullable String neutralButtonTitle);

	AlertDialogFragment buildInfo(@NotNull String title, @NotNull String message);

	AlertDialogFragment buildHtmlInfo(@NotNull String title, @NotNull String message);

	AlertDialogFragment buildError(@NotNull String title, @NotNull String message);

	CustomViewDialogFragment buildPromptUser(@NotNull String title, @NotNull String message, @NotNull View view,
											 @Nullable String positiveButtonTitle, @Nullable String negativeButtonTitle,
											 @Nullable String neutralButtonTitle);

	CustomViewDialogFragment buildPromptUser(@NotNull String title, @NotNull String message, @NotNull View view,
											 @Nullable String positiveButtonTitle, @Nullable String negativeButtonTitle,
											 @Nullable String neutralButtonTitle,
											 @Nullable Integer positiveButtonColor);

	AlertDialogFragment buildMediaInfo(String license, String creator);

	ProgressDialogFragment buildProgress(@NotNull String title, @NotNull String message, int maxProgress,
										 @NotNull String negativeButtonTitle);

	ProgressDialogFragment buildProgress(@NotNull String title, @NotNull String message, int maxProgress,
										 @NotNull String negativeButtonTitle, boolean isCancelable);

	AlertDialogFragment showQuestion(@Nullable String title, @NotNull String message,
									 @NotNull String positiveButtonTitle, @NotNull String negativeButtonTitle);

	AlertDialogFragment showQuestion(@Nullable String title, @NotNull String message,
									 @NotNull String positiveButtonTitle, @NotNull String negativeButtonTitle,
									 @Nullable String neutralButtonTitle);

	AlertDialogFragment showInfo(@Nullable String title, @NotNull String message);

	AlertDialogFragment showError(@NotNull String title, @NotNull String message);

	/**
	 * Like the other show methods, the implementation builds this dialog and displays it.
	 */
	FatalErrorDialogFragment showFatal(final String message);

	CustomViewDialogFragment showPromptUser(@Nullable String title, @Nullable String message, @Nullable View view,
											@Nullable String positiveButtonTitle, @Nullable String negativeButtonTitle,
											@Nullable String neutralButtonTitle);

	CustomViewDialogFragment showPromptUser(@Nullable String title, @Nullable String message, @Nullable View view,
											@Nullable String positiveButtonTitle, @Nullable String negativeButtonTitle,
											@Nullable String neutralButtonTitle, @Nullable Integer positiveButtonColor);

	AlertDialogFragment showMediaInfo(String license, String creator);

	ProgressDialogFragment showProgress(@NotNull String title, @NotNull String message, int maxProgress,
										@NotNull String negativeButtonTitle);

	ProgressDialogFragment showProgress(@NotNull String title, @NotNull String message, int maxProgress,
										@Nullable String negativeButtonTitle, boolean isCancelable);

	/**
	 * In DialogManager this reports whether a dialog is recorded, not whether it is visible.
	 */
	boolean isShowingDialog();

	/**
	 * Compares by reference with the recorded current dialog. DialogManager rejects null with an
	 * IllegalArgumentException.
	 */
	boolean isCurrentDialog(@NotNull AbstractDialogFragment fragment);

	/**
	 * DialogManager clears the recorded dialog even when the dismissal itself fails or the
	 * fragment was never added.
	 */
	void dismissDialog();

	<T extends DialogFragment> T show(T fragment, String tag);

	<T extends DialogFragment> T show(T fragment);

	AlertDialogFragment showInfo(String message);

	AlertDialogFragment showHtmlInfo(String message);

	AlertDialogFragment showHtmlInfo(String title, String message);

	AlertDialogFragment showError(String message);
}
