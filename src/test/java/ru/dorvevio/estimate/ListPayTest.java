/*
 * Exercises the payments list and the DocPay editor. Each test adds two clients with the
 * KlientsTest helpers and opens ListPay from the main screen. The tests fill DocPay through the
 * two client pickers, the sum and note fields and the date dialog. A payment is written only when
 * butYes is clicked, and it reaches the list only after back hands the result over. Rows are read
 * back as each item's three text lines and compared with the money table.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListPayTest {

    /** Main screen with clients Иванов and Петров added, then the payments list. */
    private ListPay start() {
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butListKl);
        Klients kl = AppRun.next(main, Klients.class);
        KlientsTest.add(kl, "Иванов", "");
        KlientsTest.add(kl, "Петров", "");
        AppRun.click(main, R.id.butListMM);
        return AppRun.next(main, ListPay.class);
    }

    /** Picks the client at the given row of the Klients screen started by the button. */
    private void pick(DocPay doc, int button, int row) {
        AppRun.click(doc, button);
        Klients kl = AppRun.next(doc, Klients.class);
        // The tap returns the chosen client to DocPay, and back delivers it to the payer or
        // recipient button that started the picker.
        shadowOf(KlientsTest.list(kl, R.id.listKl)).performItemClick(row);
        KlientsTest.back(kl, doc);
    }

    private void fill(DocPay doc, String sum, String prim) {
        ((EditText) doc.findViewById(R.id.editSum)).setText(sum);
        ((EditText) doc.findViewById(R.id.editPrim)).setText(prim);
    }

    private DocPay newPay(ListPay lp) {
        AppRun.click(lp, R.id.butAdd);
        return AppRun.next(lp, DocPay.class);
    }

    /** Saves a new payment from payer row i to recipient row p, dated d (null: today). */
    private void pay(ListPay lp, int i, int p, String sum, String prim, Calendar d) {
        DocPay doc = newPay(lp);
        pick(doc, R.id.but_kl_i, i);
        pick(doc, R.id.but_kl_p, p);
        fill(doc, sum, prim);
        // With a date given, the dialog is set to it before saving. Calendar months and updateDate
        // months both count from 0, so the values pass through unchanged. Without a date the
        // editor's own default date is kept.
        if (d != null) {
            AppRun.click(doc, R.id.butDD);
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(d.get(Calendar.YEAR),
                    d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
            KlientsTest.answer(DialogInterface.BUTTON_POSITIVE);
        }
        AppRun.click(doc, R.id.butYes);
        KlientsTest.back(doc, lp);
    }

    /** Each row's three lines joined by " | ". */
    private List<String> rows(ListPay lp) {
        ListView lv = KlientsTest.list(lp, R.id.listPay);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Every part, the note included, is followed by " | ", so the expected strings end
            // with that separator.
            String s = "";
            for (int id : new int[] {R.id.textName, R.id.textInfo, R.id.textPrim}) {
                s += ((TextView) lv.getChildAt(i).findViewById(id)).getText() + " | ";
            }
            out.add(s);
        }
        return out;
    }

    @Test
    public void paymentsSavedEditedDeleted() {
        ListPay lp = start();
        // The sum is typed with a comma as the decimal mark. It is shown as 1,500.50 in the list
        // and reloaded as 1500.5 in the editor.
        pay(lp, 0, 1, "1500,5", "аванс", null);
        pay(lp, 1, 0, "200", "возврат", null);
        List<String> r = rows(lp);
        assertEquals(2, r.size());
        // The newest payment is on top, so row 0 is payment № 2 and row 1 is payment № 1.
        assertTrue(r.get(0), r.get(0).startsWith("№ 2 ") && r.get(0).endsWith(
                "Сумма 200.00 | Плательщик: Петров\nПолучатель: Иванов | возврат | "));
        assertTrue(r.get(1), r.get(1).contains("Сумма 1,500.50 | Плательщик: Иванов\nПолучатель: Петров | аванс"));

        // Position 1 opens payment № 1, the older one.
        shadowOf(KlientsTest.list(lp, R.id.listPay)).performItemClick(1);
        DocPay doc = AppRun.next(lp, DocPay.class);
        assertEquals("Иванов", ((TextView) doc.findViewById(R.id.but_kl_i)).getText().toString());
        assertEquals("1500.5", ((TextView) doc.findViewById(R.id.editSum)).getText().toString());
        fill(doc, "1600", "аванс 2");
        AppRun.click(doc, R.id.butYes);
        KlientsTest.back(doc, lp);
        assertTrue(rows(lp).get(1).contains("Сумма 1,600.00 | Плательщик: Иванов\nПолучатель: Петров | аванс 2"));

        // Row 0 is payment 2. Unlike a client, a deleted payment is removed from money. The
        // remaining payment keeps the edited sum, stored as 1600.
        KlientsTest.menu(lp, R.id.listPay, 0, R.id.doc_del);
        KlientsTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows(lp).size());
        assertNull(KlientsTest.one("SELECT id FROM money WHERE id = 2"));
        assertEquals("1600", KlientsTest.one("SELECT sum_m FROM money WHERE id = 1"));
    }

    @Test
    public void paymentWithoutRecipientRefused() {
        ListPay lp = start();
        DocPay doc = newPay(lp);
        pick(doc, R.id.but_kl_i, 0);
        fill(doc, "100", "");
        AppRun.click(doc, R.id.butYes);
        // With no recipient the save is refused with a toast. The editor stays open and money
        // stays empty.
        assertTrue(ShadowToast.showedToast("Выберите плательщика и получателя"));
        assertFalse(doc.isFinishing());
        assertNull(KlientsTest.one("SELECT id FROM money"));
    }

    @Test
    public void searchAndPeriodFilterTheList() {
        ListPay lp = start();
        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -1);
        pay(lp, 0, 1, "10", "аванс", null);
        pay(lp, 1, 0, "20", "", null);
        // The payment dated a year back falls before the list's period, so only two rows show.
        pay(lp, 0, 1, "30", "старый", old);		// before the period
        assertEquals(2, rows(lp).size());

        EditText find = lp.findViewById(R.id.edFind);
        find.setText("аван");			// note
        assertEquals(1, rows(lp).size());
        assertTrue(rows(lp).get(0).startsWith("№ 1 "));
        // The lowercase text still matches the capitalised name, so the search ignores case. Both
        // payments match, because that client is the recipient of one and the payer of the other.
        find.setText("петров");			// payer or recipient
        assertEquals(2, rows(lp).size());
        find.setText("");

        // Setting the start date to the old payment's date brings it into the list. It sorts last
        // because it is the oldest.
        AppRun.click(lp, R.id.butBeginDat);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(old.get(Calendar.YEAR),
                old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        KlientsTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, rows(lp).size());
        assertTrue(rows(lp).get(2).contains("старый"));
    }
}
