/*
 * Lets a host supply click, dismiss and cancel listeners for a dialog identified by its tag; any
 * lookup may return null.
 */
package com.garsavex.activities.dialogs;

import android.content.DialogInterface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DialogFragmentCallbacks {

	@Nullable
	DialogInterface.OnClickListener getOnClickListener(@NotNull String tag);

	@Nullable
	DialogInterface.OnDismissListener getOnDismissListener(@NotNull String tag);

	@Nullable
	DialogInterface.OnCancelListener getOnCancelListener(@NotNull String tag);
}
