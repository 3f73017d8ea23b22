package com.garsavex.billing;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.billing.amazon.AmazonProvider;
import com.garsavex.billing.googleplay.GooglePlayProvider;
import com.garsavex.billing.samsung.SamsungProvider;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.util.Locale;

public class BillingFactory {

	private static BillingMethod mBillingMethod = null;

	/**
	 * Get the billing method, which is currently used by the app.
	 * 
	 * @return the billing method
	 */
	public static BillingMethod getBillingMethod(Context context) {
		// Resolved once per process from the market_id resource and cached, so later calls ignore
		// the context argument. Values 3 and 4 pick Amazon and Samsung; any other value falls back
		// to Google Play.
		if (BillingFactory.mBillingMethod == null) {
			switch (context.getResources().getInteger(R.integer.market_id)) {
			case 3:
				BillingFactory.mBillingMethod = BillingMethod.AMAZON_APPSTORE;
				break;
			case 4:
				BillingFactory.mBillingMethod = BillingMethod.SAMSUNG_GALAXY_APPS;
				break;
			default:
				BillingFactory.mBillingMethod = BillingMethod.GOOGLE_PLAY;
			}
		}

		return BillingFactory.mBillingMethod;
	}

	/**
	 * Get a new billing provider instance.
	 * 
	 * @return the billing provider instance, or null when there is no billing provider
	 */
	public static BillingProvider getInstance() {
		// Reads the cached field directly, so getBillingMethod must have run first; otherwise the
		// field is still null, the error branch is taken and null is returned.
		TwLog.v(BillingProvider.class,
				"DDEBUG Configured market: " + BillingFactory.mBillingMethod);
		BillingProvider billingProvider = null;

		if (BillingFactory.mBillingMethod == BillingMethod.GOOGLE_PLAY) {
			billingProvider = new GooglePlayProvider();
		} else if (BillingFactory.mBillingMethod == BillingMethod.AMAZON_APPSTORE) {
			billingProvider = new AmazonProvider();
		} else if (BillingFactory.mBillingMethod == BillingMethod.SAMSUNG_GALAXY_APPS) {
			billingProvider = new SamsungProvider();
		} else {
			TwLog.e(BillingProvider.class, "No billing provider found for billing method "
					+ BillingFactory.mBillingMethod);
		}
		return billingProvider;
	}

	/**
	 * Enumeration for the supported billing methods. 
	 * 
	 */
	public static enum BillingMethod {
		/**
		 * Using the Google Play in app billing library
		 */
		GOOGLE_PLAY,
		/**
		 * Using the Amazon in app billing library
		 */
		AMAZON_APPSTORE,
		/**
		 * Using the Samsung SAMSUNG GALAXY Apps in app billing library
		 */
		SAMSUNG_GALAXY_APPS;

		@Override
		public String toString() {
			// Builds the display name from the constant name, e.g. AMAZON_APPSTORE becomes "amazon
			// appstore" and then "Amazon Appstore". Locale.US keeps lower-casing independent of
			// the device locale.
			String[] words = StringUtils.split(name().toLowerCase(Locale.US), '_');
			for (int i = 0; i < words.length; i++) {
				words[i] = StringUtils.capitalize(words[i]);
			}
			return StringUtils.join(words, " ");
		}
	}
}
