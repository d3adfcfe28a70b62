/*
 * Robolectric tests of estimates, driven through the screens. setUp starts the main screen, opens
 * the estimates list (which creates the database) and inserts clients and goods directly. Each
 * test then opens screens with AppRun.next, hands results back through close or pick, and checks
 * screen texts, table contents through dump, or the printed HTML. The helpers keep the order of a
 * real run: a screen sets its result when a button is clicked, and only then does close pass that
 * result to the screen that started it.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Estimates: the list, an estimate, its lines and its print, each run from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest {

    /**
     * Same yyyy-MM-dd form as docdate, used both for inserted dates and for expected dumps.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private SBEstimate main;
    private ListNkl list;
    private SQLiteDatabase db;

    /** A fresh install (the list from the main screen creates the database), clients 2-4, goods 1-4. */
    @Before
    public void setUp() {
        main = AppRun.start();
        list = list();
        // A second, writable handle on the same database, used for inserts and dump queries behind
        // the screens' back.
        db = new DBHelper(main, 11).getWritableDatabase();
        // Two type-1 clients and one type-5 row, which the tests pick as a subdivision; they take
        // ids 2 to 4.
        db.execSQL("INSERT INTO klients (name, upname, prim, type_kl) VALUES ('Иванов', 'ИВАНОВ', '', 1),"
                + " ('Петров', 'ПЕТРОВ', '', 1), ('Цех 1', 'ЦЕХ 1', 'ул. Мира, 1', 5)");
        // Goods 1 to 4 in this order. code is the unit the line editor reads: 3 gives two factors,
        // 4 gives three, and 0 hides the calculator. grcode 1 puts the last good in its own print
        // group.
        db.execSQL("INSERT INTO goods (name, upname, pcen, code, grcode) VALUES ('Щебень', 'ЩЕБЕНЬ', 12.5, 0, 0),"
                + " ('Плитка', 'ПЛИТКА', 100, 3, 0), ('Бетон', 'БЕТОН', 5000, 4, 0), ('Укладка', 'УКЛАДКА', 50, 3, 1)");
    }

    private ListNkl list() {
        AppRun.click(main, R.id.butListNkl);
        return AppRun.next(main, ListNkl.class);
    }

    /** Estimates 1 (Иванов, two lines) and 2 (Петров) of today, 3 (Петров) of the given date; the list reopened. */
    private void estimates(String old) {
        // Example sums: estimate 1 is 2.5 × 12.5 + 3 × 10 = 61.25, estimate 2 is 4 × 12.5 = 50.00,
        // and estimate 3 has no lines, so it shows 0.00.
        String today = dbDF.format(new Date());
        db.execSQL("INSERT INTO nkl_z (docdate, id_klients, prim, id_sub, prim2) VALUES (?, 2, 'Дача', 4, 'Смета'),"
                + " (?, 3, 'Гараж', 1, ''), (?, 3, 'Баня', 1, '')", new Object[] {today, today, old});
        db.execSQL("INSERT INTO nkl_tl (id_z, id_goods, kol, rcen, prim, step) VALUES (1, 1, 2.5, 12.5, 'серый', '1'),"
                + " (1, 2, 3, 10, '', '2'), (2, 1, 4, 12.5, '', '')");
        // The list is reopened so it reads the rows just inserted.
        list = list();
    }

    private String dump(String sql) {
        StringBuilder s = new StringBuilder();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            // Columns are joined by '|' with a newline after each row, so a single value reads
            // "value|\n".
            for (int i = 0; i < c.getColumnCount(); i++) s.append(c.getString(i)).append('|');
            s.append('\n');
        }
        c.close();
        return s.toString();
    }

    /** Types each text into the field of the id before it. */
    private static void type(Activity a, Object... idText) {
        // Arguments come in id, text pairs, hence the step of two; an odd count fails on the last
        // id.
        for (int i = 0; i < idText.length; i += 2) ((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
    }

    private static void check(Activity a, int... ids) {
        for (int id : ids) ((SwitchCompat) a.findViewById(id)).setChecked(true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView lv, int pos, int id) {
        // Builds the row view straight from the adapter, so the list does not need to be laid out.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    /** The estimates list as shown, without the dates. */
    private static String rows(ListView lv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++) {
            // Drops the date: everything from the double space up to " Сумма" is replaced, so "№ 2
            // <date> Сумма 50.00" becomes "№ 2 Сумма 50.00".
            s.append(row(lv, i, R.id.textName).replaceAll("  .* Сумма", " Сумма")).append(' ')
                    .append(row(lv, i, R.id.textInfo)).append(' ').append(row(lv, i, R.id.textPrim)).append('|');
        }
        return s.toString();
    }

    /** Clicks a button that closes the screen and hands its result to the screen that started it. */
    private static void close(Activity from, int button, Activity to) {
        // Button 0 means the result is already set, as when a tap in the catalogue closes it.
        if (button != 0) AppRun.click(from, button);
        // Passes the finished screen's own start intent as the request, together with its result
        // code and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Long-presses a row (the screen remembers it for its menu) and picks the menu item. */
    private static void menu(Activity a, int listId, int pos, int item) {
        ListView lv = a.findViewById(listId);
        // populateItems lays out the rows, so getChildAt returns a view that can be long-pressed.
        shadowOf(lv).populateItems();
        lv.getChildAt(pos).performLongClick();
        // The long press made the screen record the row; the item id then picks the action taken
        // on it.
        a.onContextItemSelected(new RoboMenuItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static void date(Activity a, int button, Calendar d) {
        AppRun.click(a, button);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in both Calendar and updateDate, so the values pass straight
        // through. The positive button runs the screen's date listener.
        dd.updateDate(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private DocNkl newDoc() {
        AppRun.click(list, R.id.butAdd);
        return AppRun.next(list, DocNkl.class);
    }

    /** Hands a client (type 1) or subdivision (type 5) back as the picker asked for does. */
    private static void pick(DocNkl doc, int button, int type, long id, String name, String prim) {
        AppRun.click(doc, button);
        Intent asked = shadowOf(doc).getNextStartedActivity();
        // Checks the picker class and the requested accountType together, by comparing one joined
        // string.
        assertEquals(Klients.class.getName() + type, asked.getComponent().getClassName() + asked.getIntExtra("accountType", 0));
        shadowOf(doc).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("selKlCode", id).putExtra("selKlName", name).putExtra("selKlPrim", prim));
    }

    /** Picks the good found by the text in the catalogue; the estimate then opens the new line. */
    private static DocNklItems addLine(DocNkl doc, String find) {
        AppRun.click(doc, R.id.butAdd);
        Goods goods = AppRun.next(doc, Goods.class);
        type(goods, R.id.edFind, find);
        ExpandableListView lv = goods.findViewById(R.id.listGoods);
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        // The tap in the catalogue sets the result itself, hence button 0.
        close(goods, 0, doc);
        return AppRun.next(doc, DocNklItems.class);
    }

    private static void addLine(DocNkl doc, String find, Object... idText) {
        DocNklItems line = addLine(doc, find);
        type(line, idText);
        close(line, R.id.butYes, doc);
    }

    @Test
    public void listShowsPeriodWithSumsAndSearchFinds() {
        Calendar d = Calendar.getInstance();
        d.add(Calendar.MONTH, -2);
        String old = dbDF.format(d.getTime());
        estimates(old);
        ListView lv = list.findViewById(R.id.listD);
        // Estimate 3 is two months back, outside the default period, so only today's two show,
        // with number 2 first.
        assertEquals("№ 2 Сумма 50.00 Клиент: Петров Гараж|№ 1 Сумма 61.25 Клиент: Иванов Дача|", rows(lv));
        d.add(Calendar.DAY_OF_MONTH, -1);
        // A start one day before estimate 3's date brings it into the list.
        date(list, R.id.butBeginDat, d);
        assertEquals(3, lv.getCount());
        String third = "№ 3 Сумма 0.00 Клиент: Петров Баня|";
        // Search matches the client name regardless of case, then the note, the date string and
        // the number.
        type(list, R.id.edFind, "петр");
        assertEquals("№ 2 Сумма 50.00 Клиент: Петров Гараж|" + third, rows(lv));
        type(list, R.id.edFind, "дача");
        assertEquals("№ 1 Сумма 61.25 Клиент: Иванов Дача|", rows(lv));
        type(list, R.id.edFind, old);
        assertEquals(third, rows(lv));
        type(list, R.id.edFind, "3");
        assertTrue(rows(lv).contains(third));
        type(list, R.id.edFind, "");
        // d was one day before estimate 3's date, so this end is one day after it. Because the end
        // is exclusive, only estimate 3 stays and today's estimates drop out.
        d.add(Calendar.DAY_OF_MONTH, 2);
        date(list, R.id.butEndDat, d);
        assertEquals(third, rows(lv));
    }

    @Test
    public void addTapMenuAndViewOnlyOpenTheEstimate() {
        // The old date keeps estimate 3 out of the list, so row 0 is number 2 and row 1 is number
        // 1.
        estimates("2000-01-01");
        ListView lv = list.findViewById(R.id.listD);
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        DocNkl doc = AppRun.next(list, DocNkl.class);
        assertEquals("Клиент: Иванов Дача true", text(doc, R.id.butKl) + " " + text(doc, R.id.editPrim) + " "
                + doc.findViewById(R.id.butYes).isEnabled());
        menu(list, R.id.listD, 0, R.id.doc_edit);
        // Edit passes the row's id as SelID; new passes -1.
        assertEquals(2L, shadowOf(list).getNextStartedActivity().getLongExtra("SelID", 0));
        menu(list, R.id.listD, 0, R.id.doc_new);
        assertEquals(-1L, shadowOf(list).getNextStartedActivity().getLongExtra("SelID", 0));
        // view only: nothing editable, a tap on a line opens nothing
        menu(list, R.id.listD, 1, R.id.doc_video);
        doc = AppRun.next(list, DocNkl.class);
        for (int id : new int[] {R.id.butYes, R.id.butKl, R.id.butSub, R.id.butDD, R.id.editPrim, R.id.editPrim2,
                R.id.butAdd, R.id.butClearKl, R.id.butClearSub, R.id.butSetPrice}) {
            assertFalse(doc.findViewById(id).isEnabled());
        }
        ListView items = doc.findViewById(R.id.listItems);
        shadowOf(items).populateItems();
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals(2, items.getCount());
        assertNull(shadowOf(doc).getNextStartedActivity());
    }

    @Test
    public void copyHasSameHeaderAndLinesAndItsNoteMarksIt() {
        estimates("2000-01-01");
        // The copy gets the next id, 4, and its note carries the copy mark with the source number.
        menu(list, R.id.listD, 1, R.id.doc_copy);
        assertTrue(rows(list.findViewById(R.id.listD)).startsWith("№ 4 Сумма 61.25 Клиент: Иванов Дача(копия сметы № 1)|"));
        String z = "SELECT docdate, id_klients, id_stores, id_sub, prim2 FROM nkl_z WHERE id = ";
        // Apart from id and note, the header fields and all line fields match the source estimate.
        assertEquals(dump(z + 1), dump(z + 4));
        String t = "SELECT id_goods, kol, zcen, rcen, prim, step FROM nkl_tl WHERE id_z = ";
        assertEquals(dump(t + 1), dump(t + 4));
    }

    @Test
    public void newEstimateSavesDateClientSubdivisionAndNotesOrIsCancelled() {
        AppRun.click(main, R.id.butSettings);
        Settings settings = AppRun.next(main, Settings.class);
        // With switchSub and switchPrim2 on, a new estimate shows the subdivision button and the
        // second note field.
        check(settings, R.id.switchSub, R.id.switchPrim2);
        AppRun.click(settings, R.id.butSaveSettings);
        DocNkl doc = newDoc();
        assertEquals("Выберите клиента Выберите подразделение", text(doc, R.id.butKl) + " " + text(doc, R.id.butSub));
        assertEquals(View.VISIBLE, doc.findViewById(R.id.editPrim2).getVisibility());
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DAY_OF_MONTH, -3);
        date(doc, R.id.butDD, d);
        pick(doc, R.id.butKl, 1, 2, "Иванов", "");
        pick(doc, R.id.butSub, 5, 4, "Цех 1", "ул. Мира, 1");
        assertEquals("Клиент: Иванов Подразделение: Цех 1", text(doc, R.id.butKl) + " " + text(doc, R.id.butSub));
        // The trailing space in "Дача " is not stored, as the dump below shows.
        type(doc, R.id.editPrim, "Дача ", R.id.editPrim2, "Смета на дачу");
        close(doc, R.id.butYes, list);
        assertEquals(dbDF.format(d.getTime()) + "|2|4|Дача|Смета на дачу|\n",
                dump("SELECT docdate, id_klients, id_sub, prim, prim2 FROM nkl_z"));
        assertEquals(1, ((ListView) list.findViewById(R.id.listD)).getCount());
        // a cancelled estimate is not stored
        close(newDoc(), R.id.butNo, list);
        assertEquals("1|\n", dump("SELECT COUNT(*) FROM nkl_z"));
    }

    @Test
    public void linesAddEditDeleteWithTotals() {
        DocNkl doc = newDoc();
        DocNklItems line = addLine(doc, "щеб");
        // A new line starts with an empty quantity and the catalogue price 12.5.
        assertEquals("Щебень\nЕд. изм.: шт.\nМатериалы||12.5",
                text(line, R.id.textInfoTov) + "|" + text(line, R.id.editKol) + "|" + text(line, R.id.editRCen));
        // A comma is read as the decimal mark, so 2,5 is stored as 2.5.
        type(line, R.id.editKol, "2,5");
        close(line, R.id.butYes, doc);
        addLine(doc, "плит", R.id.editKol, "3");
        // Quantity 2.5 + 3 = 5.5; sum 2.5 × 12.5 + 3 × 100 = 31.25 + 300 = 331.25.
        assertEquals("Строк: 2\nКоличество: 5.5\nСумма: 331.25", text(doc, R.id.labInfoDoc));
        // a tap opens the first line (Плитка): quantity, note and step change
        ListView items = doc.findViewById(R.id.listItems);
        shadowOf(items).populateItems();
        items.performItemClick(items.getChildAt(0), 0, 0);
        line = AppRun.next(doc, DocNklItems.class);
        assertEquals("3", text(line, R.id.editKol));
        type(line, R.id.editKol, "4", R.id.editPrim, "серая", R.id.editStep, "Этап 2");
        close(line, R.id.butYes, doc);
        // The quantity goes from 3 to 4: 6.5 in all, and 31.25 + 400 = 431.25.
        assertEquals("Строк: 2\nКоличество: 6.5\nСумма: 431.25", text(doc, R.id.labInfoDoc));
        assertEquals("Плитка серая\nЭтап 2\n(нет)", row(items, 0, R.id.textName));
        // Deleting row 1, the first good, leaves quantity 4 and sum 400.00.
        menu(doc, R.id.listItems, 1, R.id.doc_del);
        assertEquals("Строк: 1\nКоличество: 4\nСумма: 400.00", text(doc, R.id.labInfoDoc));
        // backing out of a new line's editor keeps the line, with no quantity, and shows it
        close(addLine(doc, "бет"), R.id.butNo, doc);
        // The backed-out line counts as a row but adds nothing, because its quantity is 0.
        assertEquals("Строк: 2\nКоличество: 4\nСумма: 400.00", text(doc, R.id.labInfoDoc));
        close(doc, R.id.butYes, list);
        // Only goods 2 and 3 remain; good 3 is stored with kol 0 and an empty note and step.
        assertEquals("2|4|100|серая|Этап 2|\n3|0|5000|||\n", dump("SELECT id_goods, kol, rcen, prim, step FROM nkl_tl"));
    }

    @Test
    public void lineEditorCalculatorDecimalMarkAndRefusedPrice() {
        DocNkl doc = newDoc();
        DocNklItems line = addLine(doc, "плит");
        // unit 3 (м²): two factors; "=" gives their product, "+" adds it
        assertEquals(View.GONE, line.findViewById(R.id.editKol1).getVisibility());
        type(line, R.id.editKol2, "2", R.id.editKol3, "1,5");
        // 2 × 1.5 = 3 goes into the quantity; "+" then adds the product to it: 3 + 3 = 6.
        AppRun.click(line, R.id.butCalc);
        assertEquals("3", text(line, R.id.editKol));
        AppRun.click(line, R.id.butCalcPlus);
        assertEquals("6", text(line, R.id.editKol));
        // A price with two decimal marks fails to save: the toast appears and the editor stays
        // open.
        type(line, R.id.editRCen, "1.2.3");
        AppRun.click(line, R.id.butYes);
        assertEquals("Ошибка сохранения", ShadowToast.getTextOfLatestToast());
        assertFalse(line.isFinishing());
        type(line, R.id.editRCen, "99,9");
        close(line, R.id.butYes, doc);
        // unit 4 (м³): three factors
        line = addLine(doc, "бет");
        // 2 × 3 × 0.5 = 3.
        type(line, R.id.editKol1, "2", R.id.editKol2, "3", R.id.editKol3, "0.5");
        AppRun.click(line, R.id.butCalc);
        close(line, R.id.butYes, doc);
        // A good with unit 0 hides the calculator. This editor is left open, yet the dump shows
        // its line stored with kol 0.
        assertEquals(View.GONE, addLine(doc, "щеб").findViewById(R.id.layoutCalc).getVisibility());
        assertEquals("6|99.9|\n3|5000|\n0|12.5|\n", dump("SELECT kol, rcen FROM nkl_tl ORDER BY id"));
    }

    @Test
    public void goodsCardFromLineMenuAndPricesFromCatalogue() {
        DocNkl doc = newDoc();
        addLine(doc, "щеб", R.id.editKol, "10");
        menu(doc, R.id.listItems, 0, R.id.card_goods);
        EditGood card = AppRun.next(doc, EditGood.class);
        assertEquals("Щебень", text(card, R.id.editNameTov));
        // Raising the catalogue price to 15 leaves the line unchanged: 10 × 12.5 = 125.00.
        type(card, R.id.editPCen, "15");
        close(card, R.id.butSave, doc);
        assertEquals("Строк: 1\nКоличество: 10\nСумма: 125.00", text(doc, R.id.labInfoDoc));
        AppRun.click(doc, R.id.butSetPrice);
        // Confirming the butSetPrice dialog takes the catalogue prices into the lines: 10 × 15 =
        // 150.00.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Строк: 1\nКоличество: 10\nСумма: 150.00", text(doc, R.id.labInfoDoc));
    }

    @Test
    public void printHasLinesGroupSubtotalsAndTotalsAndOpensInViewer() throws Exception {
        DocNkl doc = newDoc();
        pick(doc, R.id.butKl, 1, 2, "Иванов", "");
        pick(doc, R.id.butSub, 5, 4, "Цех 1", "ул. Мира, 1");
        addLine(doc, "уклад", R.id.editKol, "3", R.id.editStep, "Этап 1");
        addLine(doc, "щеб", R.id.editKol, "2");
        type(doc, R.id.editPrim, "Дача");
        // print options: group subtotals, steps, subdivision, firm; the lines reload in step order
        AppRun.click(doc, R.id.butPrintOptions);
        Settings settings = AppRun.next(doc, Settings.class);
        // The print options screen is opened with codeDoc 2.
        assertEquals(2, settings.getIntent().getIntExtra("codeDoc", 0));
        check(settings, R.id.switchDiv, R.id.switchStep, R.id.switchSub);
        type(settings, R.id.editName1, "ООО Ромашка", R.id.editName2, "ИНН 123");
        close(settings, R.id.butSaveSettings, doc);
        // Once the options screen closes, the line without a step comes first.
        assertEquals("Щебень\n(нет)", row(doc.findViewById(R.id.listItems), 0, R.id.textName));
        AppRun.click(doc, R.id.butPrint);
        String file = AppRun.next(doc, HtmlRep.class).getIntent().getStringExtra("repFile");
        assertEquals(ComMod.getDirReports() + "/nkl_doc.html", file);
        // Each run of tags becomes a single '|', so the checks read as sequences of cell texts.
        String html = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).replaceAll("(<[^>]*>)+", "|");
        for (String s : new String[] {"|Смета № 1|Дата: ",
                "|Клиент: Иванов|Дача|Исполнитель: ООО Ромашка|ИНН 123|Подразделение: Цех 1|ул. Мира, 1|№|Этап|Наименование|",
                "|1|Щебень|шт.|2|12.50|25.00|Итого Материалы|2|25.00|2|Этап 1|Укладка|м²|3|50.00|150.00|Этап 1|Итого Работы|3|150.00|Итого|5|175.00|"}) {
            // The last string traces the totals: 2 × 12.50 = 25.00 in the first group, 3 × 50.00 =
            // 150.00 in the second, and 5 units with 175.00 overall.
            assertTrue(html, html.contains(s));
        }
        // a cleared client prints as the code-1 row, as the saved and reopened estimate does
        AppRun.click(doc, R.id.butClearKl);
        // Printing again overwrites the same file, so html is reread from the same path.
        AppRun.click(doc, R.id.butPrint);
        html = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Клиент: (нет)<br/>") && !html.contains("Иванов"));
    }
}
