/*
 * Checks that two paths to paid or hidden features stay shut, running the app on the test backend
 * that the rule sets up around each test. One test stubs the billing store with a purchase signed
 * by a key made inside the test, taps the single-guide card on that guide's purchase screen, and
 * expects the general error toast, no access to the guide and no started service. The other sends
 * an empty query to the phrasebook search and expects developer options to stay off and no screen
 * to open. The intro is marked as shown before each test, and the billing stub is cleared after
 * each one.
 */
package com.garsavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity;
import com.garsavex.activities.phrasebook.SearchPhrasebooksFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.UserSharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app has no licence key and no developer-options keyword: a store purchase is granted only if
 * it verifies, and a search does not turn developer options on.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceChecksTest {
    /**
     * The purchase screen is opened for this guide id, and access is checked for it; SAMPLETON_SKU
     * is the product id the stubbed store reports for the same guide.
     */
    private static final int SAMPLETON = 2001;
    private static final String SAMPLETON_SKU = "com.garsavex.guide.sampleton";

    /**
     * Robolectric's application, used to launch the home screen and to read string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Before
    public void skipTheIntro() {
        // Without this the launch shows the intro pager rather than the home screen that the
        // purchase screen is opened from.
        UserSharedPreferences.get().setAppIntroductionShown(true);
    }

    @After
    public void clearTheStore() {
        // The stubbed store holds its purchases across tests, so a purchase set here would
        // otherwise still be there in the next test.
        BillingClient.clearStore();
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotGranted() throws Exception {
        // Signed with a throw-away key pair of this test; the app's key is none, so it can't verify.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The key size only affects how long generation takes; all the test needs is a valid
        // signature from a key the app does not hold.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // A purchase payload naming the guide's product with purchase state 0; the signature
        // covers exactly these UTF-8 bytes, so the data is really signed, only not by a key the
        // app accepts.
        String signedData = "{\"productId\":\"" + SAMPLETON_SKU + "\",\"purchaseState\":0}";
        // SHA-1 with RSA is the algorithm used to sign the payload.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signedData.getBytes(StandardCharsets.UTF_8));
        // The price 4_990_000 is in millionths and matches the €4.99 text; NO_WRAP keeps the
        // Base64 signature on one line with no line breaks.
        BillingClient.setPurchased(new SkuDetails(SAMPLETON_SKU, "Sampleton", "City guide", "€4.99", "EUR", 4_990_000L),
                signedData, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        // Starts from a freshly launched home screen and opens the purchase screen for guide 2001.
        PurchaseActivity purchase = AppLaunch.openPurchaseScreen(AppLaunch.launchHome(context), SAMPLETON);
        // Lets the screen's pending work run before the card is tapped.
        AppLaunch.idle(Duration.ofSeconds(1));
        purchase.findViewById(R.id.single_guide_card).performClick();

        // The wait only ends once the latest toast shows the general error text, the app's
        // response to the purchase it could not verify.
        AppLaunch.await(() -> context.getString(R.string.common_general_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isAccessible(SAMPLETON, 0));
        // No started service means the rejected purchase set off no follow-up work.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void anEmptySearchLeavesDeveloperOptionsOff() {
        // setup() takes the activity through create, start and resume, so its search fragment is
        // attached and can be found by its container id.
        FragmentActivity phrasebooks = Robolectric.buildActivity(PhrasebookIntroActivity.class).setup().get();
        ((SearchPhrasebooksFragment) phrasebooks.getSupportFragmentManager()
                .findFragmentById(R.id.SingleFragmentActivity_FragmentContainer)).onQueryTextChange("");
        // Gives any delayed reaction to the query time to run before the checks.
        AppLaunch.idle(Duration.ofSeconds(2));

        assertFalse(UserSharedPreferences.get().areDeveloperOptionsEnabled());
        // The empty search also opened no other screen.
        assertNull(shadowOf(phrasebooks).getNextStartedActivity());
    }
}
