/*
 * Checks the settings screen against what the app stores and prints. Values saved from Settings
 * land in the "options" preferences, come back when the screen is opened again from the main
 * screen, and change the HTML that printing an estimate hands to the viewer. print reads that file
 * from the path in the started screen's repFile extra. Edits not yet saved must outlive a stop and
 * restart of the same screen, and two pairs of switches turn each other off.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Settings openSettings(SBEstimate main) {
        AppRun.click(main, R.id.butSettings);
        return AppRun.next(main, Settings.class);
    }

    private static CompoundButton sw(Activity a, int id) {
        return (CompoundButton) a.findViewById(id);
    }

    // Печать сметы: текст HTML-файла, отданного просмотрщику
    private static String print(DocNkl doc) throws Exception {
        AppRun.click(doc, R.id.butPrint);
        // Printing starts a viewer screen whose repFile extra is a file path; the whole file is
        // read as UTF-8 so the Cyrillic text compares as written.
        String file = shadowOf(doc).getNextStartedActivity().getStringExtra("repFile");
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    @Test
    public void settingsSurviveReopeningAndChangeEstimatePrint() throws Exception {
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butListNkl);
        ListNkl list = AppRun.next(main, ListNkl.class);
        AppRun.click(list, R.id.butAdd);
        DocNkl doc = AppRun.next(list, DocNkl.class);
        // A fresh estimate prints without the company name, so the later match proves the saved
        // settings reached the print.
        assertFalse(print(doc).contains("ООО Ромашка"));

        AppRun.click(doc, R.id.butPrintOptions);
        Settings set = AppRun.next(doc, Settings.class);
        ((EditText) set.findViewById(R.id.editName1)).setText("ООО Ромашка");
        ((EditText) set.findViewById(R.id.editValuta)).setText("руб");
        sw(set, R.id.switchSub).setChecked(true);
        AppRun.click(set, R.id.butSaveSettings);
        assertTrue(set.isFinishing());
        // The settings result goes back to the estimate, which then prints the new name and the
        // currency in parentheses.
        shadowOf(doc).receiveResult(set.getIntent(), Activity.RESULT_OK, shadowOf(set).getResultIntent());
        String html = print(doc);
        assertTrue(html, html.contains("ООО Ромашка") && html.contains("(руб)"));

        // Opening from the main screen reads the values back from storage, switchSub included.
        set = openSettings(main);
        assertEquals("ООО Ромашка", ((TextView) set.findViewById(R.id.editName1)).getText().toString());
        assertEquals("руб", ((TextView) set.findViewById(R.id.editValuta)).getText().toString());
        assertTrue(sw(set, R.id.switchSub).isChecked());
    }

    @Test
    public void unsavedEditsStayWhenTheScreenComesBack() {
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butSettings);
        // The screen is built through a controller from the intent main started, so its lifecycle
        // can be stepped by hand.
        ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();
        ((EditText) c.get().findViewById(R.id.editName1)).setText("ООО Ромашка");
        sw(c.get(), R.id.switchSub).setChecked(true);
        // A full stop and restart of the same instance without saving; the typed name and the
        // switch must still be there.
        c.pause().stop().restart().start().resume();
        assertEquals("ООО Ромашка", ((TextView) c.get().findViewById(R.id.editName1)).getText().toString());
        assertTrue(sw(c.get(), R.id.switchSub).isChecked());
    }

    @Test
    public void pairsGroupGgAndStepSortGroupExclude() {
        SBEstimate main = AppRun.start();
        Settings set = openSettings(main);
        // Each pair excludes the other: turning gg on turns group off, and of step and sortgroup
        // the one switched on last stays, as the three checks trace.
        sw(set, R.id.switchGroup).setChecked(true);
        sw(set, R.id.switchGG).setChecked(true);
        assertFalse(sw(set, R.id.switchGroup).isChecked());
        sw(set, R.id.switchStep).setChecked(true);
        sw(set, R.id.switchSortGroup).setChecked(true);
        assertFalse(sw(set, R.id.switchStep).isChecked());
        sw(set, R.id.switchStep).setChecked(true);
        assertFalse(sw(set, R.id.switchSortGroup).isChecked());
        AppRun.click(set, R.id.butSaveSettings);

        SharedPreferences sp = main.getSharedPreferences("options", Context.MODE_PRIVATE);
        assertTrue(sp.getBoolean("gg", false));
        assertTrue(sp.getBoolean("step", false));
        // Both reads default to true, so a missing key would fail; group and sortgroup must have
        // been stored as false.
        assertFalse(sp.getBoolean("group", true) || sp.getBoolean("sortgroup", true));
    }
}
