package com.garsavex.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.garsavex.notification.TwNotificationManager;

/**
 * Handles a delete intent for notifications by an invisible, undisplayed activity.
 */
public class NotificationDismissedHandlerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler runs and the activity finishes at once, so nothing is ever shown.
		TwNotificationManager.onNotificationDismissed(getApplicationContext(), getIntent());

		finish();
	}

	/**
	 * Convenience method for creating a PendingIntent that starts the NotificationDismissedHandlerActivity with the specified parameters.
	 * @param context the Context to use for creating the PendingIntent.
	 * @param action the action to set for the Intent (see {@link Intent#setAction(String)}).
	 * @param categories an array of Strings containing the categories to add to the Intent (see {@link Intent#addCategory(String)}).
	 * @param extras the Bundle containing the extras to add to the Intent (see {@link Intent#putExtras(Bundle)}.
	 *
	 * @return a pending intent matching the filter (see {@link PendingIntent#getActivity(Context, int, Intent, int)}).
	 */
	public static PendingIntent newDismissIntent(@NonNull Context context, @Nullable String action, @Nullable String[] categories, @Nullable Bundle extras) {
		Intent intent = new Intent(context, NotificationDismissedHandlerActivity.class);

		// Needed because the PendingIntent may start this activity from outside any existing task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction(action);
		if (categories != null) {
			for (String category : categories) {
				intent.addCategory(category);
			}
		}
		// A null extras bundle is not passed on to Intent.putExtras.
		if (extras != null) {
			intent.putExtras(extras);
		}

		// The request code is the current time cut to an int, so each call gets a distinct
		// PendingIntent and the extras of one dismissal never overwrite another's.
		return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
	}
}
