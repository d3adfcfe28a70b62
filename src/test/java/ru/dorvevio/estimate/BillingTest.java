/*
 * Robolectric tests of the activation path. Each test starts the main screen through AppRun, taps
 * butActivProg, takes over the Billing screen that tap started and drives a purchase. It then
 * checks the stored orgid preference, and after a pause and resume of the main screen, the
 * activation button and the banner.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Reads the orgid preference from the options file; the result is an empty string when it was
     * never written.
     */
    private static String orgid() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE)
                .getString("orgid", "");
    }

    /** Back on the main screen after Billing. */
    private static void resume(SBEstimate main) {
        // A pause followed by a resume runs the main screen's lifecycle as a return from Billing
        // would, so its button and banner reflect the current orgid.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    @Test
    public void purchaseEndsUnpaidAndAppStaysInDemo() {
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butActivProg);
        Billing billing = AppRun.next(main, Billing.class);
        assertTrue(((TextView) billing.findViewById(R.id.textBilling)).getText().toString().contains("28 дней"));

        // Buying without a paid purchase ends with the stBill03 toast, and orgid stays empty.
        AppRun.click(billing, R.id.butBuy);
        assertEquals(billing.getString(R.string.stBill03), ShadowToast.getTextOfLatestToast());
        assertEquals("", orgid());
        resume(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.butActivProg).getVisibility());
    }

    @Test
    public void paidPurchaseActivatesWithoutButtonAndBanner() throws Exception {
        // 30 * 24L * 60 * 60 * 1000 is 30 days in milliseconds, 2,592,000,000. The L keeps the
        // product a long, because the value exceeds the int maximum. commit writes it before the
        // main screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE).edit()
                .putLong("initdat", System.currentTimeMillis() - 30 * 24L * 60 * 60 * 1000).commit();
        SBEstimate main = AppRun.start();
        // With initdat set 30 days back, the banner is visible before activation.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        AppRun.click(main, R.id.butActivProg);
        Billing billing = AppRun.next(main, Billing.class);

        // The test plays Google Play's part: the purchase it hands over is paid.
        billing.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"orderId\":\"GPA.3312-0457\",\"purchaseState\":0}", "")));
        // orgid becomes the orderId of the paid purchase, and the Billing screen finishes.
        assertEquals("GPA.3312-0457", orgid());
        assertTrue(billing.isFinishing());
        resume(main);
        assertEquals(View.GONE, main.findViewById(R.id.butActivProg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }
}
