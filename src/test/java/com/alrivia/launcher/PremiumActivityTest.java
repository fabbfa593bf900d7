/*
 * Runs PremiumActivity against BillingHelper's test store and checks the premium flag kept in
 * PreferenceStore. A product only listed with a price shows the offer, and a buy leaves the user
 * unpaid with the screen open. An owned product grants premium, finishes the screen with RESULT_OK
 * and sends the activation broadcast once. A stored flag with no purchase is taken back. Each test
 * idles the main looper after setup so that queued work runs before anything is read.
 */
package com.alrivia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.util.billing.BillingHelper;
import com.library.controlcenter.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void emptyStore() {
        // Emptying the store after each test keeps one test's listed or owned product from
        // reaching the next.
        BillingHelper.clearForTest();
    }

    @Test
    public void unpaidUserSeesOfferAndBuyEndsUnpaid() throws Exception {
        // The product is listed at a price but not owned.
        BillingHelper.listForTest("premium", "$1.99");

        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        ShadowLooper.idleMainLooper();
        PremiumActivity activity = controller.get();

        TextView price = activity.findViewById(R.id.priceSubtitle);
        assertEquals(View.VISIBLE, price.getVisibility());
        // The price subtitle takes the listed price, "$1.99" here, into its text.
        assertEquals("Get all features only for $1.99", price.getText().toString());

        activity.findViewById(R.id.buy_premium).performClick();
        // After the buy click the queued work runs; the flag stays false and the activity does not
        // finish.
        ShadowLooper.idleMainLooper();

        assertFalse(PreferenceStore.isPremiumUser(context));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ownedPremiumIsGrantedAndReachesControlCenterOnce() {
        BillingHelper.ownForTest("premium");
        final List<Intent> received = new ArrayList<>();
        // The receiver gathers every local premium-activated broadcast, so the count below shows
        // how many grants were sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("ControlService.BROADCAST_ACTION_PREMIUM_ACTIVATED"));

        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        ShadowLooper.idleMainLooper();

        assertTrue(PreferenceStore.isPremiumUser(context));
        assertTrue(controller.get().isFinishing());
        // The activity finishes with RESULT_OK once it finds the owned product.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // Granted once: the finished screen is not brought back by recreate().
        assertEquals(1, received.size());
    }

    @Test
    public void premiumWithoutPurchaseIsWithdrawn() {
        // The flag is set with no owned product in the store; the activity clears it and stays
        // open.
        PreferenceStore.setPremiumUser(context, true);

        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        ShadowLooper.idleMainLooper();

        assertFalse(PreferenceStore.isPremiumUser(context));
        assertFalse(controller.get().isFinishing());
    }
}
