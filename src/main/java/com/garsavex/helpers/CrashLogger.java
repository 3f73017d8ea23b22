/*
 * Sets up crash reporting and forwards caught exceptions, gated on the user's privacy consent for
 * Crashlytics. initialize hands the context to a background task. Outside debug builds, that task
 * starts Fabric with Crashlytics when it is not already running and consent is granted. It then
 * installs a TwUncaughtExceptionHandler as the default handler. logException reports only while
 * Fabric is initialized and consent is granted, so exceptions logged before then are dropped.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.garsavex.BuildConfig;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;

import io.fabric.sdk.android.Fabric;

public class CrashLogger
{
	private CrashLogger()
	{
	}

	public static CrashLogger getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	public void initialize(Context context)
	{
		// Initialization runs off the main thread
		//noinspection unchecked
		new InitializeCrashLoggingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	}

	public void logException(Exception e)
	{
		boolean consentGranted = PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.FIREBASE_CRASHLYTICS);

		if (Fabric.isInitialized() && consentGranted)
		{
			Crashlytics.logException(e);
		}
	}

	private static final class InitializeCrashLoggingTask extends AsyncTask<Context, Void, Void>
	{
		@Override
		protected Void doInBackground(Context... contexts)
		{
			final Context context = contexts[0];

			if (context == null)
			{
				TwLog.w(CrashLogger.class, "Could not initialize crash logging with null context!");
				return null;
			}

			final Context appContext = context.getApplicationContext();

			boolean consentGranted = PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.FIREBASE_CRASHLYTICS);

			// Any build type whose name contains "debug", in any case, skips Fabric but still gets
			// the uncaught exception handler below.
			if (BuildConfig.BUILD_TYPE.toLowerCase().contains("debug"))
			{
				TwLog.i(CrashLogger.class, "Skipping crash logging initialization for debug build!");
			}
			else
			{
				if (!Fabric.isInitialized() && consentGranted)
				{
					Fabric.with(appContext.getApplicationContext(),
						new Crashlytics.Builder()
							.core(new CrashlyticsCore.Builder()
								.build())
							.build());
				}
			}

			// The instanceof check stops repeated initialize calls from replacing a handler that
			// is already installed.
			if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof TwUncaughtExceptionHandler))
			{
				Thread.setDefaultUncaughtExceptionHandler(new TwUncaughtExceptionHandler());
			}

			return null;
		}
	}

	private static final class LazyHolder
	{
		private static final CrashLogger INSTANCE = new CrashLogger();
	}
}
