/*
 * Drives the client list screen through Robolectric the way a user would, then checks both the
 * visible rows and the klients table. The static helpers are shared with ListPayTest: add, list,
 * menu, answer, back and one. A screen's result reaches the screen that started it only when back
 * is called, so a parent is checked only after that call. Each test begins from AppRun.start and
 * adds its own rows, so row positions and ids depend only on what that test adds.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KlientsTest {

    /** Hands the result of a finished screen back to the screen that started it. */
    static void back(Activity child, Activity parent) {
        // The child's own start intent identifies the pending request, and the result code and
        // data are the ones the child set when it finished. The parent's result handling runs
        // here, which is how a saved record reaches the list.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** Adds a record through the list's add button and EditKl. */
    static void add(Klients kl, String name, String prim) {
        // The add button is expected to start EditKl, which AppRun.next returns. The save click
        // must finish it with a result, and back then delivers that result to the list.
        AppRun.click(kl, R.id.butAdd);
        EditKl ed = AppRun.next(kl, EditKl.class);
        ((EditText) ed.findViewById(R.id.editNameKl)).setText(name);
        ((EditText) ed.findViewById(R.id.editPrimKl)).setText(prim);
        AppRun.click(ed, R.id.butSave);
        back(ed, kl);
    }

    static ListView list(Activity a, int id) {
        ListView lv = a.findViewById(id);
        // Lays out the adapter's rows so getChildCount and getChildAt see them. Without this call
        // the list reports no children.
        shadowOf(lv).populateItems();
        return lv;
    }

    /** The names shown in the list, top to bottom. */
    static List<String> names(Klients kl) {
        ListView lv = list(kl, R.id.listKl);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            out.add(((TextView) lv.getChildAt(i).findViewById(R.id.textName)).getText().toString());
        }
        return out;
    }

    /** Long-presses a row and picks a context menu item. */
    static void menu(Activity a, int listId, int pos, int item) {
        // The long press records which row the context menu acts on. The chosen item is then
        // passed straight to onContextItemSelected. Idling the looper runs any posted work, such
        // as showing the confirmation dialog.
        list(a, listId).getChildAt(pos).performLongClick();
        a.onContextItemSelected(new RoboMenuItem(item));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Acts on the most recently shown dialog, so it must follow the call that opened that dialog.
     * The idle afterwards lets the click's handler and any list reload finish before the
     * assertions.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens a second helper on the app's database at the version ComMod reports. It returns the
     * first column of the first row, or null when nothing matches, which lets tests assert that a
     * row is gone. The database is closed in finally, even when the query throws.
     */
    static String one(String sql) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB())
                .getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    static Klients openKlients(SBEstimate main) {
        AppRun.click(main, R.id.butListKl);
        return AppRun.next(main, Klients.class);
    }

    @Test
    public void clientsAddedEditedDeletedFromMainScreen() {
        Klients kl = openKlients(AppRun.start());
        add(kl, "Петров", "тел. 2");
        add(kl, "Иванов", "тел. 1");
        // The client added second is listed first, so the list is ordered by name and not by
        // insertion. A client added from the main screen gets type_kl 1.
        assertEquals(List.of("Иванов", "Петров"), names(kl));
        assertEquals("1", one("SELECT type_kl FROM klients WHERE name = 'Иванов'"));

        // a tap opens the editor on the row
        shadowOf(list(kl, R.id.listKl)).performItemClick(1);
        EditKl ed = AppRun.next(kl, EditKl.class);
        EditText name = ed.findViewById(R.id.editNameKl);
        assertEquals("Петров", name.getText().toString());
        name.setText("Сидоров");
        AppRun.click(ed, R.id.butSave);
        back(ed, kl);
        assertEquals(List.of("Иванов", "Сидоров"), names(kl));

        // delete: "no" keeps the row, "yes" hides it
        menu(kl, R.id.listKl, 0, R.id.kl_del);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, names(kl).size());
        menu(kl, R.id.listKl, 0, R.id.kl_del);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Сидоров"), names(kl));
        assertEquals("1", one("SELECT flag_del FROM klients WHERE name = 'Иванов'"));
    }

    @Test
    public void searchByNameHidesOthersAndTheNoClientRow() {
        Klients kl = openKlients(AppRun.start());
        add(kl, "Иванов", "");
        add(kl, "Нетов", "");
        EditText find = kl.findViewById(R.id.edFind);
        find.setText("ив");
        assertEquals(List.of("Иванов"), names(kl));
        // The search text matches the placeholder row's name, yet only the real client comes back.
        find.setText("нет");		// "(нет)" is row 1 and never shown
        assertEquals(List.of("Нетов"), names(kl));
    }

    @Test
    public void clientAndSubdivisionPickedIntoEstimate() {
        SBEstimate main = AppRun.start();
        add(openKlients(main), "Иванов", "");
        AppRun.click(main, R.id.butListNkl);
        ListNkl ln = AppRun.next(main, ListNkl.class);
        AppRun.click(ln, R.id.butAdd);
        DocNkl doc = AppRun.next(ln, DocNkl.class);

        AppRun.click(doc, R.id.butSub);
        Klients sub = AppRun.next(doc, Klients.class);
        // Opened from the estimate's subdivision button, Klients lists only subdivisions, so the
        // client added earlier is absent. A record added here is stored with type_kl 5.
        assertEquals(List.of(), names(sub));		// clients are not subdivisions
        add(sub, "Цех 1", "ул. Ленина, 1");
        assertEquals(List.of("Цех 1"), names(sub));
        assertEquals("5", one("SELECT type_kl FROM klients WHERE name = 'Цех 1'"));
        // In this picking mode a plain tap returns the row to the estimate. The client picker
        // further down is answered through the kl_select menu item instead.
        shadowOf(list(sub, R.id.listKl)).performItemClick(0);
        back(sub, doc);
        assertEquals("Подразделение: Цех 1", ((TextView) doc.findViewById(R.id.butSub)).getText().toString());

        AppRun.click(doc, R.id.butKl);
        Klients kl = AppRun.next(doc, Klients.class);
        assertEquals(List.of("Иванов"), names(kl));
        menu(kl, R.id.listKl, 0, R.id.kl_select);
        back(kl, doc);
        assertEquals("Клиент: Иванов", ((TextView) doc.findViewById(R.id.butKl)).getText().toString());

        AppRun.click(doc, R.id.butYes);
        // Saving the estimate stores the client's id in id_klients and the subdivision's id in
        // id_sub. The self-join turns both back into names.
        assertEquals("Иванов/Цех 1", one("SELECT k.name || '/' || s.name FROM nkl_z z, klients k, klients s"
                + " WHERE k.id = z.id_klients AND s.id = z.id_sub"));
    }
}
