package ru.dorvevio.estimate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app as a user does: from the launcher screen on to the screens it starts. */
final class AppRun {

    private AppRun() { }

    /** Resets the app-wide state of ComMod and points it at the folder where the database lies. */
    static void reset() {
        new ComMod().setOrgID("");
        ComMod.localDirDB = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME).getParent();
    }

    /** Starts the main screen, as the launcher does. */
    static SBEstimate start() {
        reset();
        return Robolectric.buildActivity(SBEstimate.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Starts the activity that the given one asked for last, with the intent it handed over. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Clicks the view with the given id and lets the main looper run. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
