/*
 * Robolectric tests that walk the goods catalogue from the main screen and check the results both
 * in the adapters and in the database. Each child screen is opened through AppRun.next and must
 * finish before back() hands its result to the screen that started it. Because of this, helpers
 * such as add, pickCategory and addCategory chain catalogue, good card and categories in a fixed
 * order. The main looper is idled after every simulated action, so posted work and list reloads
 * run before the assertions. shown() and rows() read what the adapters display, and q() reads the
 * tables directly.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Goods catalogue, good card and categories, from the main screen; the catalogue as a picker. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    /**
     * These are the item indices that longPress hands to clickOnItem, so their order must match
     * the menu's item order.
     */
    private static final int SELECT = 0, EDIT = 1, DEL = 2; // rows of kl_menu

    @Test
    public void catalogueGroupsByLetterGroupAndCategoryAndSearchOpensGroups() {
        Goods g = catalogue();
        add(g, "Грунт", "80", 0, "Краски");
        add(g, "Белила", "120", 0, "Краски");
        add(g, "Кафель", "950", 1, "Плитка");
        // Groups are sorted by letter, not by insertion order. Грунт is added first, yet the Б
        // group comes before the Г group.
        assertEquals("Б[Белила] Г[Грунт] К[Кафель]", shown(g));
        // The lower-case fragment "фел" matches inside "Кафель", so only the К group survives and
        // it is shown expanded.
        type(g, R.id.edFind, "фел");
        assertEquals("К[Кафель]", shown(g));
        assertTrue(list(g).isGroupExpanded(0));
        type(g, R.id.edFind, "");
        // With switchGroup on, grouping follows the spinner position chosen in add: 0 is shown as
        // Материалы and 1 as Работы.
        options(g, R.id.switchGroup);
        assertEquals("Материалы[Белила,Грунт] Работы[Кафель]", shown(g));
        // switchGroup stays checked, yet once switchGG is also on, the groups are the categories.
        options(g, R.id.switchGG);
        assertEquals("Краски[Белила,Грунт] Плитка[Кафель]", shown(g));
        type(g, R.id.edFind, "бел");
        assertEquals("Краски[Белила]", shown(g));
    }

    @Test
    public void editedPriceAndCategoryStayAfterReopeningAndCancelWritesNothing() {
        Goods g = catalogue();
        add(g, "Кафель", "950", 1, "Плитка");
        // Row 0 is the collapsed group header, so tapping it expands the group and makes row 1 its
        // only good.
        tap(list(g), 0);
        tap(list(g), 1);
        EditGood e = AppRun.next(g, EditGood.class);
        assertEquals("Кафель 950 Плитка", text(e, R.id.editNameTov) + " " + text(e, R.id.editPCen) + " " + text(e, R.id.butGrName));
        // Position 1 is the spinner position chosen when the good was added.
        assertEquals(1, ((Spinner) e.findViewById(R.id.spinGrCode)).getSelectedItemPosition());
        assertEquals(View.GONE, e.findViewById(R.id.banner_view_tov).getVisibility());
        // The price is typed with a decimal comma, and the query below expects it to read back as
        // 12.5.
        type(e, R.id.editPCen, "12,5");
        pickCategory(e, "Клей");
        AppRun.click(e, R.id.butSave);
        back(g, e);
        // the price as an estimate line takes it
        assertEquals("12.5", q("SELECT pcen + 0 FROM goods"));
        // The group is expanded again before row 1 is used, because the list was reloaded after
        // the editor returned.
        tap(list(g), 0);
        longPress(list(g), 1, EDIT);
        e = AppRun.next(g, EditGood.class);
        assertEquals("12.5 Клей", text(e, R.id.editPCen) + " " + text(e, R.id.butGrName));
        type(e, R.id.editNameTov, "Плитка");
        // Clicking labFind finishes the editor without saving; back() asserts that it finished,
        // and the name in the table stays Кафель.
        AppRun.click(e, R.id.labFind);
        back(g, e);
        assertEquals("Кафель", q("SELECT name FROM goods"));
    }

    @Test
    public void deletedGoodIsGoneFromTheList() {
        Goods g = catalogue();
        add(g, "Белила", "120", 0, "Краски");
        add(g, "Бетон", "300", 0, "Краски");
        tap(list(g), 0);
        // Flat positions after expanding Б are 0 for the header, 1 for Белила and 2 for Бетон.
        longPress(list(g), 2, DEL);
        confirm();
        assertEquals("Б[Белила]", shown(g));
        // Deletion is soft: the row stays in goods with flag_del set to 1 and is only hidden from
        // the list.
        assertEquals("1", q("SELECT flag_del FROM goods WHERE name = 'Бетон'"));
    }

    @Test
    public void categoriesListSearchEditDeleteAndPickShowsOnGood() {
        Goods g = catalogue();
        AppRun.click(g, R.id.butAdd);
        EditGood e = AppRun.next(g, EditGood.class);
        type(e, R.id.editNameTov, "Кафель");
        AppRun.click(e, R.id.butGrName);
        GrNames p = AppRun.next(e, GrNames.class);
        // A list with no rows gives an empty string from rows().
        assertEquals("", rows(p));
        for (String cat : new String[]{"Плитка", "Краски", "Клей"}) addCategory(p, cat);
        assertEquals("Клей,Краски,Плитка", rows(p));
        // The adapter's current cursor is kept so the next assertion can check that the search
        // replaced it and closed the old one.
        Cursor shown = ((CursorAdapter) ((ListView) p.findViewById(R.id.listGr)).getAdapter()).getCursor();
        type(p, R.id.edFind, "кра");
        assertEquals("Краски", rows(p));
        assertTrue(shown.isClosed());
        type(p, R.id.edFind, "");
        // Categories are listed alphabetically, so position 0 is Клей and position 1 is Краски.
        longPress(p.findViewById(R.id.listGr), 0, EDIT);
        EditGrName n = AppRun.next(p, EditGrName.class);
        assertEquals("Клей", text(n, R.id.editNameKl));
        type(n, R.id.editNameKl, "Клей плиточный");
        AppRun.click(n, R.id.butSave);
        back(p, n);
        assertEquals("Клей плиточный,Краски,Плитка", rows(p));
        longPress(p.findViewById(R.id.listGr), 1, DEL);
        confirm();
        assertEquals("Клей плиточный,Плитка", rows(p));
        // SELECT from the context menu returns Плитка to the good card, just as a tap does in
        // pickCategory.
        longPress(p.findViewById(R.id.listGr), 1, SELECT);
        back(e, p);
        assertEquals("Плитка", text(e, R.id.butGrName));
        AppRun.click(e, R.id.butSave);
        assertEquals("Кафель Плитка", q("SELECT g.name || ' ' || n.name FROM goods g, gg_name n WHERE g.gg_code = n.id"));
        assertEquals("1", q("SELECT flag_del FROM gg_name WHERE name = 'Краски'"));
    }

    @Test
    public void catalogueAsPickerReturnsTheGoodTappedOrSelected() {
        Goods g = catalogue();
        add(g, "Белила", "120", 0, "Краски");
        add(g, "Грунт", "80", 0, "Краски");
        // an estimate (and the goods movement report) starts the catalogue with no extras
        Goods p = Robolectric.buildActivity(Goods.class, new Intent().setClass(g, Goods.class)).setup().get();
        // With both groups collapsed, row 1 is the Г header; after it expands, row 2 is Грунт.
        tap(list(p), 1);
        tap(list(p), 2);
        // The result code and the selTovCode extra together make the answer the caller reads.
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(q("SELECT id FROM goods WHERE name = 'Грунт'"), "" + shadowOf(p).getResultIntent().getLongExtra("selTovCode", 0));
        p = Robolectric.buildActivity(Goods.class, new Intent().setClass(g, Goods.class)).setup().get();
        // Tapping row 0 expands Б, so row 1 is Белила; choosing SELECT from its menu finishes the
        // picker with it.
        tap(list(p), 0);
        longPress(list(p), 1, SELECT);
        assertTrue(p.isFinishing());
        assertEquals(q("SELECT id FROM goods WHERE name = 'Белила'"), "" + shadowOf(p).getResultIntent().getLongExtra("selTovCode", 0));
    }

    private static Goods catalogue() {
        SBEstimate main = AppRun.start();
        // butListTov opens the catalogue in its normal mode, as opposed to the picker mode started
        // from an estimate.
        AppRun.click(main, R.id.butListTov);
        return AppRun.next(main, Goods.class);
    }

    /** Adds a good from the catalogue, its category picked (or first added) in the categories. */
    private static void add(Goods g, String name, String price, int group, String cat) {
        AppRun.click(g, R.id.butAdd);
        EditGood e = AppRun.next(g, EditGood.class);
        type(e, R.id.editNameTov, name);
        type(e, R.id.editPCen, price);
        ((Spinner) e.findViewById(R.id.spinGrCode)).setSelection(group);
        pickCategory(e, cat);
        AppRun.click(e, R.id.butSave);
        back(g, e);
    }

    private static void pickCategory(EditGood e, String cat) {
        AppRun.click(e, R.id.butGrName);
        GrNames p = AppRun.next(e, GrNames.class);
        // The category is added only when missing, so goods sharing a category reuse one row. An
        // empty list splits to a single empty string, which never matches.
        if (!Arrays.asList(rows(p).split(",")).contains(cat)) addCategory(p, cat);
        // The index is looked up again after any add because the list re-sorts. For example,
        // adding Клей to Краски,Плитка puts it at 0.
        tap(p.findViewById(R.id.listGr), Arrays.asList(rows(p).split(",")).indexOf(cat));
        back(e, p);
    }

    private static void addCategory(GrNames p, String cat) {
        AppRun.click(p, R.id.butAdd);
        EditGrName n = AppRun.next(p, EditGrName.class);
        type(n, R.id.editNameKl, cat);
        AppRun.click(n, R.id.butSave);
        back(p, n);
    }

    /** Hands the result of the finished screen back to the one that started it. */
    private static void back(Activity from, Activity to) {
        // The asserted finish guarantees that the result code and intent read next are final.
        assertTrue(to.isFinishing());
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        // The parent's result handling may post list reloads, so they are run here.
        ShadowLooper.idleMainLooper();
    }

    /** Turns one print option on in Settings opened from the catalogue, and saves. */
    private static void options(Goods g, int switchId) {
        AppRun.click(g, R.id.butPrintOptions);
        Settings s = AppRun.next(g, Settings.class);
        ((CompoundButton) s.findViewById(switchId)).setChecked(true);
        AppRun.click(s, R.id.butSaveSettings);
        back(g, s);
    }

    private static void confirm() {
        // The latest dialog is the confirmation opened by the DEL menu item, and its positive
        // button performs the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ExpandableListView list(Goods g) {
        return g.findViewById(R.id.listGoods);
    }

    private static View row(ListView l, int pos) {
        // Robolectric lays out no rows until populateItems, and getChildAt covers only the visible
        // children, hence the first-visible offset.
        shadowOf(l).populateItems();
        return l.getChildAt(pos - l.getFirstVisiblePosition());
    }

    private static void tap(ListView l, int pos) {
        l.performItemClick(row(l, pos), pos, l.getItemIdAtPosition(pos));
        // Idling the looper lets an expansion or a started screen settle before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks an item of its context menu. */
    private static void longPress(ListView l, int pos, int item) {
        row(l, pos).performLongClick();
        ShadowLooper.idleMainLooper();
        // The context menu shows as an alert dialog, so clickOnItem picks the row's action by
        // index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** The catalogue as its adapter shows it: each group's title with its goods, e.g. "Б[Белила]". */
    private static String shown(Goods g) {
        ExpandableListAdapter a = list(g).getExpandableListAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getGroupCount(); i++) {
            // Views are built fresh, with no convertView, and read through their textName field.
            s.append(i > 0 ? " " : "").append(label(a.getGroupView(i, false, null, list(g)))).append('[');
            for (int j = 0; j < a.getChildrenCount(i); j++) {
                s.append(j > 0 ? "," : "").append(label(a.getChildView(i, j, false, null, list(g))));
            }
            s.append(']');
        }
        return s.toString();
    }

    private static String rows(GrNames p) {
        ListView l = p.findViewById(R.id.listGr);
        shadowOf(l).populateItems();
        StringBuilder s = new StringBuilder();
        // Only laid-out children are counted, which is enough for the few categories these tests
        // add.
        for (int i = 0; i < l.getChildCount(); i++) s.append(i > 0 ? "," : "").append(label(l.getChildAt(i)));
        return s.toString();
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.textName)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
        ShadowLooper.idleMainLooper();
    }

    private static String q(String sql) {
        // This opens its own helper at the app's database version and returns the first column of
        // the first row as text.
        Cursor c = new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB()).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }
}
