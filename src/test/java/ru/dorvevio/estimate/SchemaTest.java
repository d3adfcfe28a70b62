/*
 * Verifies the database that DBHelper builds. It checks a fresh install, an upgrade from a
 * hand-made version 1 file, and deleting an estimate together with its lines from ListNkl. Opening
 * the estimates list is what creates or upgrades the database, so each test calls list before
 * opening its own helper at version 11. The local one reads the first column of the first row and
 * expects a row to exist.
 */
package ru.dorvevio.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    private SBEstimate main;

    /** Opens the estimates list from the main screen; the first time it creates the database. */
    private ListNkl list() {
        AppRun.click(main, R.id.butListNkl);
        return AppRun.next(main, ListNkl.class);
    }

    /**
     * The result of moveToFirst is ignored, so an empty result makes getString throw. The queries
     * used here are aggregates, which always return one row.
     */
    private static String one(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    @Test
    public void freshInstallHasEveryTableViewAndRow() {
        main = AppRun.start();
        // list() runs first as the constructor argument, so the database exists before this helper
        // opens it.
        SQLiteDatabase db = new DBHelper(list(), 11).getReadableDatabase();
        // each table and view with the columns the code reads; a missing one throws
        String[] used = {"pname, pval FROM options", "name, upname, prim, type_kl, flag_del FROM klients",
                "name, upname, pack, code, barcode, pcen, prim, flag_del, grcode, gg_code FROM goods",
                "docdate, id_klients, id_stores, prim FROM prh_z", "id_z, id_goods, kol, zcen, rcen FROM prh_tl",
                "docdate, id_klients, id_stores, prim, id_sub, prim2 FROM nkl_z",
                "id_z, id_goods, kol, zcen, rcen, prim, step FROM nkl_tl",
                "doc_link, docdate, id_klient_i, id_klient_p, sum_m, prim FROM money", "id_goods, uri_photo FROM photo",
                "flag_del, name, upname FROM gg_name", "id_goods, id_stores, zcen, prh_kol FROM prh_itog",
                "id_goods, id_stores, zcen, nkl_kol FROM nkl_itog", "id_goods, ost_kol, name, _id FROM rest",
                "id_goods, ost_kol, name, _id FROM rest_with_zero", "name, m1_sum, m2_sum, nkl_sum, prh_sum FROM klients_plus"};
        for (String s : used) {
            // The rows are never read, so an empty table still passes. Only the tables and columns
            // have to exist.
            db.rawQuery("SELECT " + s, null).close();
        }
        // Exactly the 15 listed names must be present as a table or a view.
        assertEquals("15", one(db, "SELECT COUNT(*) FROM sqlite_master WHERE type IN ('table', 'view') AND name IN"
                + " ('options', 'klients', 'goods', 'prh_z', 'prh_tl', 'nkl_z', 'nkl_tl', 'money', 'photo', 'gg_name',"
                + " 'prh_itog', 'nkl_itog', 'rest', 'rest_with_zero', 'klients_plus')"));
        // the "none" category and the "no client" row, both hidden as deleted
        assertEquals("1|(нет)|1", one(db, "SELECT id || '|' || name || '|' || flag_del FROM gg_name"));
        // The placeholder client also has type 1.
        assertEquals("1|(нет)|1|1", one(db, "SELECT id || '|' || name || '|' || flag_del || '|' || type_kl FROM klients"));
    }

    @Test
    public void versionOneDatabaseIsUpgradedToClientTypesAndPayments() {
        // the tables and views of version 1: no client type, payments, photos, categories or line notes
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME);
        // Builds the old file at the app's own database path and sets its version to 1. DBHelper's
        // next open then runs the upgrade from version 1 to version 11.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : new String[] {"CREATE TABLE options (_id INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, pname TEXT, pval TEXT)",
                "CREATE TABLE klients (_id INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, flag_del NUMERIC DEFAULT 0, name TEXT, upname TEXT, prim TEXT DEFAULT '')",
                "CREATE TABLE goods (_id INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, flag_del NUMERIC DEFAULT 0, name TEXT,"
                        + " upname TEXT, pack TEXT DEFAULT '', code NUMERIC DEFAULT 0, barcode TEXT DEFAULT '', pcen NUMERIC DEFAULT 0, prim TEXT DEFAULT '')",
                "CREATE TABLE prh_z (_id INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, docdate TEXT, id_klients INTEGER, id_stores INTEGER, prim TEXT)",
                "CREATE TABLE prh_tl (_id INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, id_z INTEGER, id_goods INTEGER, kol NUMERIC, zcen NUMERIC, rcen NUMERIC)",
                "CREATE TABLE nkl_z (_id INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, docdate TEXT, id_klients INTEGER, id_stores INTEGER, prim TEXT)",
                "CREATE TABLE nkl_tl (_id INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, id_z INTEGER, id_goods INTEGER, kol NUMERIC, zcen NUMERIC, rcen NUMERIC)",
                "CREATE VIEW prh_itog AS SELECT t.id_goods, z.id_stores, t.zcen, SUM(t.kol) AS prh_kol FROM prh_z z, prh_tl t"
                        + " WHERE t.id_z = z.id GROUP BY t.id_goods, z.id_stores, t.zcen",
                "CREATE VIEW nkl_itog AS SELECT t.id_goods, z.id_stores, t.zcen, SUM(t.kol) AS nkl_kol FROM nkl_z z, nkl_tl t"
                        + " WHERE t.id_z = z.id GROUP BY t.id_goods, z.id_stores, t.zcen",
                "INSERT INTO klients (id, flag_del, name, upname) VALUES (1, 1, '(нет)', '(НЕТ)'), (2, 0, 'Старый', 'СТАРЫЙ')"}) {
            old.execSQL(sql);
        }
        old.setVersion(1);
        old.close();
        main = AppRun.start();
        SQLiteDatabase db = new DBHelper(list(), 11).getReadableDatabase();
        // After the upgrade the existing client keeps its name and gets type_kl 1. It appears in
        // the klients_plus view and has no payments.
        assertEquals("Старый|1|0", one(db, "SELECT name || '|' || type_kl || '|' || COUNT(m.id) FROM klients_plus k"
                + " LEFT JOIN money m ON m.id_klient_i = k.id WHERE k.id = 2"));
    }

    @Test
    public void estimateDeletedFromListTakesItsLines() {
        main = AppRun.start();
        SQLiteDatabase db = new DBHelper(list(), 11).getWritableDatabase();
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -5);
        SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
        db.execSQL("INSERT INTO goods (name, upname, pcen) VALUES ('Кирпич', 'КИРПИЧ', 10)");
        // In fresh tables these become estimate 1, dated five days back, and estimate 2, dated
        // today. The good inserted above gets id 1, which the lines below rely on.
        db.execSQL("INSERT INTO nkl_z (docdate) VALUES (?), (?)",
                new Object[] {dbDF.format(old.getTime()), dbDF.format(Calendar.getInstance().getTime())});
        // Estimate 1 gets two lines and estimate 2 gets one.
        db.execSQL("INSERT INTO nkl_tl (id_z, id_goods, kol, rcen) VALUES (1, 1, 2, 10), (1, 1, 3, 10), (2, 1, 1, 10)");
        ListNkl list = list();
        ListView lv = list.findViewById(R.id.listD);
        shadowOf(lv).populateItems();
        // the older estimate is the second row; the long press remembers it for the menu
        lv.getChildAt(1).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(R.id.doc_del));
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message gives the estimate's age in days, counted from its docdate: 5 here.
        assertEquals("Удалить смету?\nСмета создана 5 дн. назад\nЭто действие нельзя отменить.",
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only estimate 2 and its single line remain. Both of estimate 1's lines are removed along
        // with it.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("2", one(db, "SELECT group_concat(id) FROM nkl_z"));
        assertEquals("2", one(db, "SELECT group_concat(id_z) FROM nkl_tl"));
    }
}
