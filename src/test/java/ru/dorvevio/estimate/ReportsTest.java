/*
 * Checks each report reached from the main screen's report dialog. The database is filled
 * directly, and the tests read the HTML file that the report passes to the HtmlRep viewer. setUp
 * inserts three clients, two goods, six estimates and four payments on fixed dates, so every
 * expected figure can be worked out by hand. Each test opens a report by its position in the
 * dialog, checks its help code, sets the period with the date pickers and runs it. The
 * tag-stripped text is compared with values formatted through d, c and s, so the expectations
 * follow the same number and date formats the report uses.
 */
package ru.dorvevio.estimate;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private SBEstimate main;
    private SQLiteDatabase db;
    /**
     * Row ids returned by setUp's inserts, kept so the tests can build expected document numbers
     * and link targets.
     */
    private long a, b, g1, e2, e3, e6, p2, p3, p4;

    @Before
    public void setUp() {
        main = AppRun.start();
        // Opened at version 11 after AppRun.start, so the rows go into the same database file the
        // reports read.
        db = new DBHelper(main, 11).getWritableDatabase();
        a = row("klients", "name", "Альфа", "upname", "АЛЬФА");
        b = row("klients", "name", "Бета", "upname", "БЕТА");
        long c = row("klients", "name", "Гамма", "upname", "ГАММА");
        g1 = row("goods", "name", "Кирпич");
        long g2 = row("goods", "name", "Цемент");
        nkl("2024-01-15", a, g1, 2, 10);
        // Worked total: 1.5 × 100 + 3 × 7.25 = 150 + 21.75 = 171.75. The estimate on the next line
        // has no lines and counts 0. The other estimates total 20 in January, 400 and 50 in March
        // and 10 in April.
        e2 = nkl("2024-02-10", a, g1, 1.5, 100, g2, 3, 7.25);
        e6 = nkl("2024-02-25", a);
        e3 = nkl("2024-03-05", b, g1, 4, 100);
        nkl("2024-03-10", c, g2, 2, 25);
        nkl("2024-04-01", a, g2, 10, 1);
        pay("2024-01-20", a, b, 5);
        p2 = pay("2024-02-20", a, b, 100);
        p3 = pay("2024-03-01", b, a, 30);
        p4 = pay("2024-03-15", c, a, 50);
    }

    @Test
    public void goodsMovement() throws Exception {
        Activity rep = open(0, RepMoveGood.class, 103);
        AppRun.click(rep, R.id.butSelTov);
        pick(rep, new Intent().putExtra("selTovCode", g1));
        String html = run(rep, "2024-02-01", "2024-04-01", "Движение_товара");
        // Only the first good, inside the period, is counted: 1.5 at 100 = 150 and 4 at 100 = 400.
        // That gives a total quantity of 5.5 and a total sum of 550. The January estimate is left
        // out because it falls before the start date.
        assertThat(text(html), containsString(d("2024-02-10") + " Альфа " + c(1.5) + " " + c(100) + " " + c(150)
                + " " + d("2024-03-05") + " Бета " + c(4) + " " + c(100) + " " + c(400) + " Итого " + c(5.5) + " " + c(550)));
        assertThat(html, containsString("href=\"http://nkl/" + e2 + "\">Альфа"));
        assertThat(html, containsString("href=\"http://nkl/" + e3 + "\">Бета"));
    }

    @Test
    public void salesStatistics() throws Exception {
        String html = run(open(1, RepSaleSt.class, 101), "2024-02-01", "2024-04-01", "Статистика_продаж");
        // For the second good: 3 units (21.75) plus 2 units (50) = 5 units and 71.75. The estimate
        // dated 2024-04-01 is not counted when the end date is 2024-04-01. The grand total is 550
        // + 71.75 = 621.75.
        assertThat(text(html), containsString("Кирпич " + c(5.5) + " " + s(550) + " Цемент " + c(5) + " " + s(71.75)
                + " Итого " + s(621.75)));
    }

    @Test
    public void salesDynamicsListsEveryMonth() throws Exception {
        String html = run(open(2, RepSaleDynam.class, 101), "2024-02-01", "2024-05-15", "Динамика_продаж");
        // February has two estimates, one of them empty, totalling 171.75. March has 400 + 50 =
        // 450. April has 10. May is still listed with 0. The total is 5 estimates and 631.75.
        assertThat(text(html), containsString("02.2024 2 " + s(171.75) + " 03.2024 2 " + s(450) + " 04.2024 1 " + s(10)
                + " 05.2024 0 " + s(0) + " Итого 5 " + s(631.75)));
    }

    @Test
    public void debtsOfClientsWithBalance() throws Exception {
        nkl("2024-05-01", 1, g1, 1, 9); // saved with no client: the placeholder row 1 is no debtor
        String html = run(open(3, RepDolg.class, 102), null, null, "Долги");
        // The first client's balance is 201.75 in estimates, minus the 105 it paid, plus the 80
        // paid to it = 176.75. The second client's is 400 − 30 + 105 = 475. The third client's 50
        // estimate is matched by its 50 payment, so its balance is 0 and it is left out.
        assertThat(text(html), containsString("Альфа " + s(176.75) + " Бета " + s(475) + " Итого " + s(651.75)));
        assertThat(html, not(containsString("Гамма")));
        assertThat(html, not(containsString("(нет)")));
    }

    @Test
    public void clientMovementWithBalancesAndLinks() throws Exception {
        Activity rep = open(4, RepMoveKl.class, 102);
        AppRun.click(rep, R.id.butSelTov);
        pick(rep, new Intent().putExtra("selKlCode", a).putExtra("selKlName", "Альфа").putExtra("selKlPrim", ""));
        String html = run(rep, "2024-02-01", "2024-04-01", "Движение_по_клиенту");
        // The opening balance is 20 − 5 = 15. The running balance then goes 186.75, 86.75, 86.75
        // after the empty estimate, 116.75 and 166.75. Payments the client makes lower it and
        // payments it receives raise it. The totals are estimates 171.75, paid 100, received 80
        // and closing 166.75.
        assertThat(text(html), containsString("Остаток на начало периода " + s(15)
                + " " + d("2024-02-10") + " Смета " + e2 + " " + s(171.75) + " " + s(186.75)
                + " " + d("2024-02-20") + " Платёж " + p2 + ": Бета " + s(100) + " " + s(86.75)
                + " " + d("2024-02-25") + " Смета " + e6 + " " + s(86.75)
                + " " + d("2024-03-01") + " Платёж " + p3 + ": Бета " + s(30) + " " + s(116.75)
                + " " + d("2024-03-15") + " Платёж " + p4 + ": Гамма " + s(50) + " " + s(166.75)
                + " Итого " + s(171.75) + " " + s(100) + " " + s(80) + " " + s(166.75)));
        assertThat(html, containsString("href=\"http://nkl/" + e2 + "\""));
        assertThat(html, containsString("href=\"http://money/" + p3 + "\""));
        // The viewer opens the payment behind the link
        HtmlRep view = AppRun.next(rep, HtmlRep.class);
        WebView web = view.findViewById(R.id.webview);
        // Following a money link in the viewer must start DocPay with that payment's id in SelID.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://money/" + p3);
        Intent doc = shadowOf(view).getNextStartedActivity();
        assertEquals(DocPay.class.getName(), doc.getComponent().getClassName());
        assertEquals(p3, doc.getLongExtra("SelID", 0));
    }

    @Test
    public void debtsHideOnlyBalancesBelowAKopeck() throws Exception {
        long d = row("klients", "name", "Дельта", "upname", "ДЕЛЬТА");
        long e = row("klients", "name", "Эпсилон", "upname", "ЭПСИЛОН");
        // 3 × 0.1 charged against a 0.3 payment can leave a floating-point remainder near zero.
        // That client is still hidden, while 0.01 is shown, which is why the second client rises
        // to 475.3.
        nkl("2024-05-01", d, g1, 3, 0.1);
        pay("2024-05-02", d, b, 0.3);
        nkl("2024-05-03", e, g1, 1, 0.01);
        String html = run(open(3, RepDolg.class, 102), null, null, "Долги");
        assertThat(html, not(containsString("Дельта")));
        assertThat(text(html), containsString("Бета " + s(475.3) + " Эпсилон " + s(0.01)));
    }

    // Opens the report from the main screen's dialog and checks the help code it asks for
    private Activity open(int item, Class<? extends Activity> cls, int help) {
        AppRun.click(main, R.id.butReport);
        // Selects the report by its position in the main screen's dialog list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, item);
        Activity rep = AppRun.next(main, cls);
        AppRun.click(rep, R.id.butHelp);
        // getNextStartedActivity removes the help intent from the queue. This matters because run
        // only peeks at the next intent, and AppRun.next must still find the viewer intent later.
        assertEquals(help, shadowOf(rep).getNextStartedActivity().getIntExtra("codeHelp", 0));
        return rep;
    }

    private void pick(Activity rep, Intent data) {
        // Answers the pending request started by butSelTov with RESULT_OK and the given extras,
        // without opening the picker screen.
        shadowOf(rep).receiveResult(shadowOf(rep).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    // Sets the period with the pickers, runs the report and returns the HTML handed to the viewer
    private String run(Activity rep, String begin, String end, String userName) throws Exception {
        // A null begin skips both pickers and keeps the report's default period, as the debts
        // report does.
        if (begin != null) {
            date(rep, R.id.butBeginDat, begin);
            date(rep, R.id.butEndDat, end);
        }
        AppRun.click(rep, R.id.butRun);
        Intent intent = shadowOf(rep).peekNextStartedActivity();
        assertEquals(HtmlRep.class.getName(), intent.getComponent().getClassName());
        assertEquals(userName, intent.getStringExtra("repFileUserName"));
        // The viewer receives the path of the written file in repFile, and the file is read back
        // as UTF-8.
        return new String(Files.readAllBytes(Paths.get(intent.getStringExtra("repFile"))), "UTF-8");
    }

    private void date(Activity rep, int id, String ymd) {
        AppRun.click(rep, id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] p = ymd.split("-");
        // Months count from 0 in the picker, so 2024-02-01 becomes updateDate(2024, 1, 1).
        dialog.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes alternating column names and values, and stores each value as its toString text. A
     * missing value after a name throws. The result is the new row id from insert, or -1 if the
     * insert fails.
     */
    private long row(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            cv.put((String) kv[i], kv[i + 1].toString());
        }
        return db.insert(table, null, cv);
    }

    // An estimate dated ymd for the client, with lines given as good, quantity, price
    private long nkl(String ymd, long kl, double... lines) {
        // Lines come in triples of good id, quantity and price. A count that is not a multiple of
        // three throws when the last triple is read.
        long id = row("nkl_z", "docdate", ymd, "id_klients", kl);
        for (int i = 0; i < lines.length; i += 3) {
            row("nkl_tl", "id_z", id, "id_goods", (long) lines[i], "kol", lines[i + 1], "rcen", lines[i + 2]);
        }
        return id;
    }

    private long pay(String ymd, long from, long to, double sum) {
        return row("money", "docdate", ymd, "id_klient_i", from, "id_klient_p", to, "sum_m", sum);
    }

    private static String text(String html) {
        // Replaces each tag with a space and then collapses whitespace, so table cells become
        // single-space-separated words.
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    private static String d(String ymd) throws Exception {
        // Formats the date with the default locale's medium style.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse(ymd));
    }

    private static String c(double v) {
        return ComMod.fCount.format(v);
    }

    private static String s(double v) {
        return ComMod.fSum.format(v);
    }
}
