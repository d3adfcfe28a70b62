/*
 * Drives the app's service dialog under Robolectric to check database backup and restore, plus the
 * permission, about and help screens. Each test starts the main screen and adds estimates through
 * newEstimate. It then uses serv to pick a dialog item and pick to answer the system document
 * chooser with a chosen address. prims reads the prim column back, so a restore shows as the notes
 * falling back to what the backup held. Each helper idles the main looper after its clicks, so
 * toasts, dialogs and started screens exist before the asserts read them.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    // Новая смета с примечанием, введённая через список смет
    private static void newEstimate(SBEstimate main, String prim) {
        AppRun.click(main, R.id.butListNkl);
        ListNkl list = AppRun.next(main, ListNkl.class);
        AppRun.click(list, R.id.butAdd);
        DocNkl doc = AppRun.next(list, DocNkl.class);
        ((EditText) doc.findViewById(R.id.editPrim)).setText(prim);
        // The tests rely on this click to put the row into nkl_z; after newEstimate, prims lists
        // the new note.
        AppRun.click(doc, R.id.butYes);
    }

    // Примечания всех смет, по новому подключению к БД
    private static String prims() {
        // A new helper at version 11 is opened and closed on each call, so a database file
        // replaced by a restore is read anew; rows come out in id order, each followed by ';', so
        // two estimates give "до копии;после копии;" and an empty table gives an empty string.
        DBHelper h = new DBHelper(RuntimeEnvironment.getApplication(), 11);
        Cursor c = h.getReadableDatabase().rawQuery("SELECT prim FROM nkl_z ORDER BY id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(';');
        c.close();
        h.close();
        return s.toString();
    }

    // Пункт диалога "Сервис"
    private static void serv(SBEstimate main, int item) {
        AppRun.click(main, R.id.butServ);
        // The tests use the list items by index from 0: 0 backs up to the backup folder, 1 saves a
        // copy to a chosen document, 2 opens the list of backups and 3 restores from a document.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(item);
        // Idling runs the work the click posted, so the toast, the next dialog or the chooser
        // request is in place for the caller.
        ShadowLooper.idleMainLooper();
    }

    // Системный выбор документа: отдаём программе документ uri
    private static Intent pick(SBEstimate main, String action, Uri uri) {
        // The app's latest request for a result is checked for the expected action, then answered
        // with RESULT_OK and the given address as data, as a chooser returns a picked document.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        // The request is returned so a caller can check what the app put in it, such as the
        // suggested title.
        return asked.intent;
    }

    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    // Документ в папке, которую отдаёт FileProvider программы
    private static Uri doc(String name) {
        // Only the outbox folder is created and no file is written, which lets a name such as
        // missing.medb stand for a document that cannot be opened.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "outbox").mkdirs();
        return Uri.parse("content://ru.dorvevio.estimate/outbox/" + name);
    }

    @Test
    public void backupRestoredFromListBringsDataBack() {
        SBEstimate main = AppRun.start();
        newEstimate(main, "до копии");
        serv(main, 0);
        assertEquals(str(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        // The backup file is named by today's date in day-month-year form with the .db extension,
        // so the test rebuilds that name to find it.
        String name = new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".db";
        assertTrue(new File(ComMod.getDirBackUpDB(), name).length() > 0);

        newEstimate(main, "после копии");
        // Both rows exist before the restore, so the later "до копии;" can only come from the
        // backup.
        assertEquals("до копии;после копии;", prims());
        serv(main, 2);
        ListBackUp list = AppRun.next(main, ListBackUp.class);
        // Item 2 opens the list with flagInt set to 1.
        assertEquals(1, list.getIntent().getIntExtra("flagInt", 0));
        // Picking the entry with today's name makes the list finish and return that name as
        // selFileName.
        shadowOf((ListView) list.findViewById(R.id.listBackUp)).clickFirstItemContainingText(name);
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(name, result.getStringExtra("selFileName"));

        // The list's result is handed back to the main screen as the answer to the request that
        // opened the list.
        shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals("до копии;", prims());
    }

    @Test
    public void backupSavedToDocumentAndRestoredFromIt() throws Exception {
        SBEstimate main = AppRun.start();
        newEstimate(main, "до копии");
        serv(main, 1);
        Uri uri = doc("Backup-ME.medb");
        Intent asked = pick(main, Intent.ACTION_CREATE_DOCUMENT, uri);
        // The suggested title must end in .medb, the extension the restore below accepts.
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE).endsWith(".medb"));
        assertEquals(str(R.string.stMes16), ShadowToast.getTextOfLatestToast());

        newEstimate(main, "после копии");
        serv(main, 3);
        // Restoring from the same address drops "после копии", since the saved copy held only the
        // first estimate.
        pick(main, Intent.ACTION_OPEN_DOCUMENT, uri);
        assertEquals(str(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertEquals("до копии;", prims());

        // a provider whose addresses carry a number, not the name: the name it reports counts
        newEstimate(main, "ещё");
        // The provider under the authority docs gives the name Backup-ME.medb to every query,
        // while the address ends in 42 and has no extension.
        Robolectric.setupContentProvider(NumberedDocs.class, "docs");
        Uri numbered = Uri.parse("content://docs/document/42");
        // The stream for the numbered address is the saved backup, opened through the first
        // address, so the content is valid and only the source of the name differs.
        shadowOf(main.getContentResolver()).registerInputStream(numbered, main.getContentResolver().openInputStream(uri));
        serv(main, 3);
        pick(main, Intent.ACTION_OPEN_DOCUMENT, numbered);
        // "ещё" is gone, so the restore went ahead on the name the provider reported.
        assertEquals("до копии;", prims());
    }

    /** Documents named by number; each one's name is Backup-ME.medb. */
    public static class NumberedDocs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Columns, selection and order are ignored: any address gets a one-row cursor holding only
         * DISPLAY_NAME.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"Backup-ME.medb"});
            return c;
        }
        /**
         * Type lookups and writes do nothing and answer null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void failedRestoreFromDocumentKeepsTheDatabase() {
        SBEstimate main = AppRun.start();
        newEstimate(main, "смета");
        // a document that does not open, then one that breaks while it is read
        serv(main, 3);
        // The outbox folder exists but missing.medb was never written, so opening it fails;
        // stMes20 is shown and the estimate stays.
        pick(main, Intent.ACTION_OPEN_DOCUMENT, doc("missing.medb"));
        assertEquals(str(R.string.stMes20), ShadowToast.getTextOfLatestToast());
        assertEquals("смета;", prims());
        Uri broken = doc("broken.medb");
        // Every read throws, so the document opens but breaks on its first byte.
        shadowOf(main.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override public int read() throws IOException { throw new IOException("обрыв"); }
        });
        // Clearing the toasts makes the next check see a toast from this second restore, not one
        // left by the first.
        ShadowToast.reset();
        serv(main, 3);
        pick(main, Intent.ACTION_OPEN_DOCUMENT, broken);
        assertEquals(str(R.string.stMes20), ShadowToast.getTextOfLatestToast());
        assertEquals("смета;", prims());
    }

    @Test
    public void restoreRefusedForOtherDocumentOrDeclinedConfirmation() {
        SBEstimate main = AppRun.start();
        newEstimate(main, "смета");
        // A backup is made first so the list opened below has an entry at position 0.
        serv(main, 0);
        serv(main, 3);
        // A document whose name is not a .medb backup is refused with stLab51_1.
        pick(main, Intent.ACTION_OPEN_DOCUMENT, doc("notes.txt"));
        assertEquals(str(R.string.stLab51_1), ShadowToast.getTextOfLatestToast());

        newEstimate(main, "ещё");
        serv(main, 2);
        ListBackUp list = AppRun.next(main, ListBackUp.class);
        shadowOf((ListView) list.findViewById(R.id.listBackUp)).performItemClick(0);
        shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());
        assertEquals("смета;ещё;", prims());
    }

    @Test
    public void permissionButtonAsksForStorage() {
        SBEstimate main = AppRun.start();
        // The handler is called directly with the button view, not through a click.
        main.butOnClick(main.findViewById(R.id.butRequestPermission));
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        assertEquals(50, req.requestCode);
        // assertArrayEquals compares element by element, so the request must list write before
        // read.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, req.requestedPermissions);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butAbout);
        About about = AppRun.next(main, About.class);
        String text = ((TextView) about.findViewById(R.id.textAbout)).getText().toString();
        // The text is passed as the message so a failure shows what the screen held.
        assertTrue(text, text.contains("Смета") && text.contains("1.0"));
        AppRun.click(about, R.id.butClose);
        assertTrue(about.isFinishing());
    }

    // Справка каждого экрана, который её открывает
    private static void help(Activity screen, String title) {
        AppRun.click(screen, R.id.butHelp);
        HelpInfo help = AppRun.next(screen, HelpInfo.class);
        String text = ((TextView) help.findViewById(R.id.textHelp)).getText().toString();
        // The title must open the help text, not merely appear somewhere in it.
        assertTrue(text, text.startsWith(title));
    }

    @Test
    public void helpCodesShowTheirTexts() {
        SBEstimate main = AppRun.start();
        AppRun.click(main, R.id.butListNkl);
        ListNkl list = AppRun.next(main, ListNkl.class);
        help(list, "Список смет");
        AppRun.click(list, R.id.butAdd);
        DocNkl doc = AppRun.next(list, DocNkl.class);
        help(doc, "Смета");
        AppRun.click(doc, R.id.butAdd);
        // Adding a line first asks for a result; answering with selTovCode 1 lets the estimate
        // open its line screen.
        shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("selTovCode", 1L));
        help(AppRun.next(doc, DocNklItems.class), "Строка сметы");
        // The main screen is still alive under the others, so its buttons can be clicked again to
        // reach the payment and report screens.
        AppRun.click(main, R.id.butListMM);
        ListPay pays = AppRun.next(main, ListPay.class);
        help(pays, "Платежи");
        AppRun.click(pays, R.id.butAdd);
        help(AppRun.next(pays, DocPay.class), "Примечание");
        AppRun.click(main, R.id.butReport);
        // The report chooser is a list dialog like the service one; clicking its item 0 starts the
        // report screen.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        help(AppRun.next(main, RepMoveGood.class), "Движение товара");
    }
}
