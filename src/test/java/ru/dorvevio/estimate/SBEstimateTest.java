/*
 * Checks how the main screen shows the activation button and the ad banner, based on initdat and
 * orgid in the "options" preferences. Each test except the first writes these values before the
 * screen starts, so the screen reads them when it opens.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SBEstimateTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private void prefs(long initdat, String orgid) {
        // commit writes synchronously, so the values are stored before AppRun.start reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE).edit()
                .putLong("initdat", initdat).putString("orgid", orgid).commit();
    }

    @Test
    public void firstRunShowsButtonsAndActivationWithoutAds() {
        SBEstimate main = AppRun.start();
        int[] buttons = { R.id.butListNkl, R.id.butListKl, R.id.butListTov, R.id.butListMM, R.id.butReport,
                R.id.butSettings, R.id.butServ, R.id.butAbout, R.id.butActivProg };
        for (int id : buttons) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, main.findViewById(R.id.butRequestPermission).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        long initdat = main.getSharedPreferences("options", Context.MODE_PRIVATE).getLong("initdat", 0);
        // The first start must record the current time as initdat, checked to within 60 seconds.
        assertEquals(System.currentTimeMillis(), initdat, 60000);
    }

    @Test
    public void demoOverShowsBanner() {
        // A start time 28 days and one second back must be just past the limit at which the
        // activation button and banner appear.
        prefs(System.currentTimeMillis() - 28 * DAY - 1000, "");
        SBEstimate main = AppRun.start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.butActivProg).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void activatedShowsNeitherActivationNorBanner() {
        // A non-empty orgid hides both the activation button and the banner even 100 days after
        // the start.
        prefs(System.currentTimeMillis() - 100 * DAY, "GPA.1234");
        SBEstimate main = AppRun.start();
        assertEquals(View.GONE, main.findViewById(R.id.butActivProg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }
}
