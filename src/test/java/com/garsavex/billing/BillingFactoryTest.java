/*
 * Checks billing when no store can be reached. The factory's provider is initialised with a
 * SimpleBillingListener and asked to bill a guide by its in-app product id from a bare activity.
 * The main looper is idled after each step so posted callbacks run. purchasedItems then builds a
 * second provider whose listener collects what retrievePurchasedItems reports, and destroys it
 * afterwards.
 */
package com.garsavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.garsavex.R;
import com.garsavex.models.Guide;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingFactoryTest {

    private static final String GUIDE_SKU = "com.garsavex.guide.sampleton";

    @Test
    public void buyingWithoutTheStoreReportsAnErrorAndLeavesTheGuideUnpaid() {
        Context context = RuntimeEnvironment.getApplication();
        // The test relies on the factory choosing the GOOGLE_PLAY method for the test application.
        assertEquals(BillingFactory.BillingMethod.GOOGLE_PLAY, BillingFactory.getBillingMethod(context));
        BillingProvider provider = BillingFactory.getInstance();
        provider.init(context, new SimpleBillingListener(context));
        idle();
        Guide guide = new Guide();
        guide.setInAppProductId(GUIDE_SKU);

        provider.startBilling(guide, Robolectric.buildActivity(Activity.class).setup().get());
        idle();

        // The failure shows as the latest toast, carrying the billing_cannot_connect_message
        // string.
        assertEquals(context.getString(R.string.billing_cannot_connect_message), ShadowToast.getTextOfLatestToast());
        assertTrue(purchasedItems(context).isEmpty());
    }

    /** What a fresh provider of the app's market reports as bought. */
    private static List<InAppPurchaseInformation> purchasedItems(Context context) {
        final List<InAppPurchaseInformation> reported = new ArrayList<>();
        BillingProvider provider = BillingFactory.getInstance();
        // Only onInAppInformationRetrieved is overridden. Its raw List parameter is why the
        // rawtypes and unchecked warnings are suppressed.
        provider.init(context, new SimpleBillingListener(context) {
            @Override
            @SuppressWarnings({"rawtypes", "unchecked"})
            public void onInAppInformationRetrieved(List information) {
                reported.addAll(information);
            }
        });
        // Idling between init, retrieve and destroy lets each step's posted work finish before the
        // next call; reported is filled only once the looper has run.
        idle();
        provider.retrievePurchasedItems();
        idle();
        provider.destroy();
        return reported;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
