/*
 * Robolectric tests of the HTML report viewer, reached either by printing a new estimate or by
 * running the goods movement report. They compare the file named in the viewer's repFile extra
 * byte for byte with each copy it makes. These copies are the outbox file, a chosen document, the
 * external Report file for mail and a content URI for sharing. Printing is captured by a shadow
 * PrintManager. Report links are checked to open estimates and payments read-only, and preference
 * values are set to decide whether the banner shows. FileProvider's static root cache is cleared
 * before every test so that each test's own files folder is used.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HtmlRepTest {

    /**
     * Milliseconds in one day, 86,400,000; the long literal keeps products like 100 * DAY from
     * overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** FileProvider keeps its roots in a static map; each test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field, so it can only be reached and cleared through
        // reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Main screen → estimates → new estimate → print: the estimate's HTML in the viewer. */
    private HtmlRep estimatePrint() {
        // The estimate is new and unsaved, and the tests expect its file names to end in "_-1".
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butListNkl);
        ListNkl list = AppRun.next(main, ListNkl.class);
        AppRun.click(list, R.id.butAdd);
        DocNkl doc = AppRun.next(list, DocNkl.class);
        AppRun.click(doc, R.id.butPrint);
        return AppRun.next(doc, HtmlRep.class);
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static byte[] bytes(Uri uri) throws Exception {
        // Left open: closing a ParcelFileDescriptor stream needs --add-opens java.base/java.io on Java 17.
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
    }

    /** The ACTION_SEND intent inside the chooser that the activity handed to the host last. */
    private static Intent sent(Activity from) {
        // getNextStartedActivity consumes the started intent, so each call to sent reads a new
        // one.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static String repFile(HtmlRep rep) {
        return rep.getIntent().getStringExtra("repFile");
    }

    @Test
    public void viewLoadsReportAndMakesOutboxCopy() throws Exception {
        HtmlRep rep = estimatePrint();
        WebView web = rep.findViewById(R.id.webview);
        // The WebView is expected to load exactly the file handed over in the repFile extra.
        assertEquals("file:///" + repFile(rep), shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(bytes(repFile(rep)), "UTF-8").contains(rep.getString(R.string.stLabRep43)));
        // The outbox copy is named by the report title plus the "_-1" suffix and must match the
        // report byte for byte.
        File outbox = new File(rep.getFilesDir(), "outbox/" + rep.getString(R.string.stLabRep43) + "_-1.html");
        assertArrayEquals(bytes(repFile(rep)), bytes(outbox.getPath()));
        // With no preference values written, the banner stays hidden.
        assertEquals(View.GONE, rep.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void saveCopiesReportIntoChosenDocument() throws Exception {
        HtmlRep rep = estimatePrint();
        AppRun.click(rep, R.id.butSave);
        ShadowActivity.IntentForResult asked = shadowOf(rep).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals(rep.getString(R.string.stLabRep43) + "_-1.html",
                asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A file URI in the cache folder stands in for the document the user would pick, and the
        // result is delivered as the picker would deliver it.
        File chosen = new File(rep.getCacheDir(), "chosen.html");
        shadowOf(rep).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals(bytes(repFile(rep)), bytes(chosen.getPath()));
        // The menu item starts the same create-document request as the button.
        shadowOf(rep).clickMenuItem(R.id.menuSaveDoc);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(rep).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void emailCarriesAddressSubjectAndReport() throws Exception {
        // External storage must read as mounted so the mail copy can be written under Report in
        // the external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HtmlRep rep = estimatePrint();
        AppRun.click(rep, R.id.butSend);
        String name = rep.getString(R.string.stLabRep43) + "_-1";
        assertArrayEquals(bytes(repFile(rep)),
                bytes(rep.getExternalFilesDir(null) + "/Report/" + name + ".html"));
        SendMail mail = AppRun.next(rep, SendMail.class);
        assertEquals(name, ((EditText) mail.findViewById(R.id.editMailSub)).getText().toString());
        ((EditText) mail.findViewById(R.id.editMail)).setText("client@example.ru");
        AppRun.click(mail, R.id.butRun);
        Intent send = sent(mail);
        assertArrayEquals(new String[] { "client@example.ru" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is read back through the content resolver and must equal the report
        // itself.
        assertArrayEquals(bytes(repFile(rep)), bytes((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(mail.isFinishing());
    }

    @Test
    public void shareCarriesReport() throws Exception {
        HtmlRep rep = estimatePrint();
        AppRun.click(rep, R.id.butSendDoc);
        Intent send = sent(rep);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing hands over a content URI from FileProvider, not a file URI.
        assertEquals("content", uri.getScheme());
        assertArrayEquals(bytes(repFile(rep)), bytes(uri));
    }

    /** The host's print service: Robolectric has none, so this one keeps what it was handed. */
    @Implements(PrintManager.class)
    public static class ShadowPrinter {
        /**
         * The captured fields are static, and each print call overwrites them, so every test reads
         * only its own call.
         */
        static String job;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attrs) {
            job = name;
            attributes = attrs;
            // No PrintJob is returned, so the caller receives null from print.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowPrinter.class)
    public void printReachesPrintManager() {
        HtmlRep rep = estimatePrint();
        AppRun.click(rep, R.id.butPrintToPrinter);
        // The job name is the app label followed directly by the report title and the "_-1"
        // suffix.
        assertEquals(rep.getString(R.string.app_label) + rep.getString(R.string.stLabRep43) + "_-1", ShadowPrinter.job);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrinter.attributes.getMediaSize());
    }

    /** Writes an estimate of one good dated today, as the estimate screen saves it; returns its id. */
    private long estimateOfGood(long[] good) {
        // The database is written directly, so the estimate exists without going through the
        // estimate screen.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), 11).getWritableDatabase();
        ContentValues g = new ContentValues();
        g.put("name", "Кирпич");
        g.put("upname", "КИРПИЧ");
        good[0] = db.insert("goods", null, g);
        ContentValues z = new ContentValues();
        // The date is stored as text in year-month-day form, formatted from the current time.
        z.put("docdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        long id = db.insert("nkl_z", null, z);
        ContentValues t = new ContentValues();
        t.put("id_z", id);
        t.put("id_goods", good[0]);
        t.put("kol", 3);
        t.put("rcen", 10);
        db.insert("nkl_tl", null, t);
        return id;
    }

    /** Main screen → reports → goods movement → pick the good → run. */
    private HtmlRep moveGoodReport(long good) {
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butReport);
        // The reports button opens a list dialog, and item 0 opens the goods movement report.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        RepMoveGood report = AppRun.next(main, RepMoveGood.class);
        AppRun.click(report, R.id.butSelTov);
        ShadowActivity.IntentForResult pick = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Goods.class.getName(), pick.intent.getComponent().getClassName());
        // This simulates the catalogue picker returning its selTovCode extra, the same one
        // GoodsTest checks.
        shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selTovCode", good));
        AppRun.click(report, R.id.butRun);
        return AppRun.next(report, HtmlRep.class);
    }

    @Test
    public void linksOpenEstimateAndPaymentViewOnly() throws Exception {
        AppRun.start();
        long[] good = new long[1];
        long id = estimateOfGood(good);
        HtmlRep rep = moveGoodReport(good[0]);
        assertTrue(new String(bytes(repFile(rep)), "UTF-8").contains("href=\"http://nkl/" + id + "\""));
        WebView web = rep.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://nkl/" + id));
        DocNkl doc = AppRun.next(rep, DocNkl.class);
        assertEquals(id, doc.getIntent().getLongExtra("SelID", 0));
        // modeInd 1 opens the estimate view-only, which the disabled add button confirms.
        assertEquals(1L, doc.getIntent().getLongExtra("modeInd", 0));
        assertFalse(doc.findViewById(R.id.butAdd).isEnabled());
        // Payment links follow the same pattern and open DocPay with the id taken from the path,
        // here 7.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://money/7"));
        Intent pay = shadowOf(rep).getNextStartedActivity();
        assertEquals(DocPay.class.getName(), pay.getComponent().getClassName());
        assertEquals(7L, pay.getLongExtra("SelID", 0));
        assertEquals(1L, pay.getLongExtra("modeInd", 0));
    }

    @Test
    public void reportMailGetsPrefixAndMissingFileSendsWithoutIt() throws Exception {
        AppRun.start();
        long[] good = new long[1];
        estimateOfGood(good);
        HtmlRep rep = moveGoodReport(good[0]);
        // This report's outbox copy carries no id suffix. Deleting it makes sending go ahead
        // without an attachment.
        assertTrue(new File(rep.getFilesDir(), "outbox/" + rep.getString(R.string.stLabRep01) + ".html").delete());
        AppRun.click(rep, R.id.butSend);
        SendMail mail = AppRun.next(rep, SendMail.class);
        // For this report the mail subject is stLabRep29, then " : ", then the report title.
        String subject = rep.getString(R.string.stLabRep29) + " : " + rep.getString(R.string.stLabRep01);
        assertEquals(subject, ((EditText) mail.findViewById(R.id.editMailSub)).getText().toString());
        AppRun.click(mail, R.id.butRun);
        Intent send = sent(mail);
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A toast reports the missing file while the mail still goes out.
        assertEquals(rep.getString(R.string.stMes23), ShadowToast.getTextOfLatestToast());
    }

    private void prefs(long initdat, String orgid) {
        // commit writes synchronously, so the screens started next already see the values.
        RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE).edit()
                .putLong("initdat", initdat).putString("orgid", orgid).commit();
    }

    @Test
    public void bannerOnlyWhenNotActivatedAndDemoOver() {
        // This install is 28 days and one second old with an empty orgid, and the banner shows.
        prefs(System.currentTimeMillis() - 28 * DAY - 1000, "");
        assertEquals(View.VISIBLE, estimatePrint().findViewById(R.id.adView).getVisibility());
        // This install is much older but has an orgid set, and the banner stays hidden.
        prefs(System.currentTimeMillis() - 100 * DAY, "GPA.1234");
        assertEquals(View.GONE, estimatePrint().findViewById(R.id.adView).getVisibility());
    }
}
