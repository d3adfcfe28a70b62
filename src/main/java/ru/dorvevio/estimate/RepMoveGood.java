/*
 * Builds an HTML report of one good's movements over a date range and opens it in a viewer
 * activity. The user picks the begin and end dates in date dialogs and picks the good in a goods
 * activity, whose result arrives in onActivityResult. The run button then queries the nkl_z and
 * nkl_tl tables. Rows dated before the begin date go into an opening balance, and rows inside the
 * range go into a sorted TreeMap. runRepHTML reads that map and the shared date and name fields,
 * writes the file and starts the viewer. Every query relies on the database opened in onCreate and
 * closed through the helper in onDestroy.
 */
package ru.dorvevio.estimate;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public final class RepMoveGood extends AppCompatActivity {

    /**
     * Obtained once in onCreate and shared by runRep and getNameTov, which both check isOpen
     * before querying.
     */
    private SQLiteDatabase MyDB;

    private DBHelper MyDBHelper;

    /**
     * Matches the text form of docdate. runRep compares dates as strings, which works because
     * yyyy-MM-dd sorts lexically in date order.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Locale medium style, used only for text the user sees: button labels, the report header and
     * row dates.
     */
    private final DateFormat localDF =
            DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Set to midnight values in onCreate and afterwards changed only by the date dialogs. The end
     * date is exclusive in the query.
     */
    private Calendar beginDat   = Calendar.getInstance();
    private Calendar endDat     = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    /**
     * Only REQUEST_CODE_SEL_TOV is acted on in onActivityResult. Help and report-view results fall
     * to the default branch.
     */
    final int REQUEST_CODE_SEL_TOV = 10;
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;

    /**
     * Rebuilt on every runRep. Keys are docdate + "2" + line id, so runRepHTML walks the entries
     * in ascending key order.
     */
    private TreeMap<String,MoveRec> treeMap;

    // Выбранный товар
    private String nameTov          = "(not)";
    /**
     * Stays 0 until a good is picked, so running the report before that queries id_goods = 0.
     */
    private Long codeTov            = 0L;

    private Button butBeginDat;
    private Button butEndDat;
    private Button butSelTov;
    /**
     * Net quantity before beginDat. It is reset at the start of each runRep and then reduced by
     * the kol of every earlier row.
     */
    private Double beginOst = 0.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_good);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat   = findViewById(R.id.butEndDat);
        final ImageButton butHelp = findViewById(R.id.butHelp);
        butSelTov   = findViewById(R.id.butSelTov);
        final Button butRun     = findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butSelTov.setOnClickListener(listSelTov);
        butRun.setOnClickListener(listRun);

        // Дата начала - 1 января текущего года или, если сейчас январь,
        // 1 января прошлого года
        beginDat.set(Calendar.DAY_OF_MONTH,1);
        beginDat.set(Calendar.HOUR_OF_DAY,0);
        beginDat.set(Calendar.MINUTE,0);
        beginDat.set(Calendar.SECOND,0);
        beginDat.set(Calendar.MILLISECOND,0);
        beginDat.set(Calendar.MONTH, Calendar.JANUARY);
        if(Calendar.getInstance().get(Calendar.MONTH) == Calendar.JANUARY) {
            // Текущий месяц январь - назад на год
            beginDat.add(Calendar.MONTH, -12);
        }

        // The end date becomes the first day of next month at midnight, so mid-March gives 1
        // April. With docdate < end, the whole current month is included.
        endDat.set(Calendar.DAY_OF_MONTH,1);
        endDat.set(Calendar.HOUR_OF_DAY,0);
        endDat.set(Calendar.MINUTE,0);
        endDat.set(Calendar.SECOND,0);
        endDat.set(Calendar.MILLISECOND,0);
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // Passes comMod.getVerDB() as the helper's version argument.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();

        butSelTov.setText(getString(R.string.stLabRep48));

        // A banner is loaded only when comMod.testYandexAd() is true. Otherwise the view is set to
        // GONE, so it takes no space.
        if ( comMod.testYandexAd() ) {
            final BannerAdView mAdView = findViewById(R.id.banner_view);
            mAdView.setAdUnitId("R-M-1612302-3");
            mAdView.setAdSize(AdSize.BANNER_300x250);
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            final BannerAdView mAdView = findViewById(R.id.banner_view);
            mAdView.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate, which ends MyDB's use.
        MyDBHelper.close();
        super.onDestroy();
    }

    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Диалог-календарь - выбор начальной даты
    private void showBeginDD() {
        // Only year, month and day are overwritten, so the midnight time set in onCreate stays.
        // The dialog opens on the current beginDat.
        final DatePickerDialog.OnDateSetListener dateListener = new
                DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        beginDat.set(Calendar.YEAR, year);
                        beginDat.set(Calendar.MONTH, monthOfYear);
                        beginDat.set(Calendar.DATE, dayOfMonth);
                        butBeginDat.setText(localDF.format(beginDat.getTime()));
                    }
                };
        final DatePickerDialog dialog = new DatePickerDialog(RepMoveGood.this,
                dateListener,beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),beginDat.get(Calendar.DATE));

        dialog.setTitle(getString(R.string.stLab11));
        dialog.show();
    }
    // Диалог-календарь - выбор конечной даты
    private void showEndDD() {
        // The chosen day itself is excluded by the query's docdate < end condition. Picking the
        // 31st leaves out documents dated the 31st.
        final DatePickerDialog.OnDateSetListener dateListener = new
                DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        endDat.set(Calendar.YEAR, year);
                        endDat.set(Calendar.MONTH, monthOfYear);
                        endDat.set(Calendar.DATE, dayOfMonth);
                        butEndDat.setText(localDF.format(endDat.getTime()));
                    }
                };
        final DatePickerDialog dialog = new DatePickerDialog(RepMoveGood.this,
                dateListener,endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),endDat.get(Calendar.DATE));

        dialog.setTitle(getString(R.string.stLab12));
        dialog.show();
    }

    // Кнопка - Обработчик нажатий "начальная дата"
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();
        }
    };
    // Кнопка - Обработчик нажатий "конечная дата"
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();
        }
    };

    // Кнопка - обработчик нажатий "Помощь"
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // Passes help code 103 under the key codeHelp. The result is ignored by
            // onActivityResult.
            intent.putExtra("codeHelp",103);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // Кнопка - обработчик нажатий "Сформировать"
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };

    // Кнопка - обработчик нажатий "выбор товара"
    private final View.OnClickListener listSelTov = new View.OnClickListener() {
        public void onClick(View v) {
            // On success Goods must return selTovCode, which onActivityResult reads.
            final Intent intent = new Intent().setClass(RepMoveGood.this, Goods.class);
            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
        }
    };

    // Формирование отчетной БД в TreeMap
    private void runRep() {
        // Clearing both first keeps rows and balance from a previous run out of this one.
        treeMap = new TreeMap<>();
        beginOst = 0.0;

        // With a closed database the report is still written, with an empty table and a zero
        // opening balance.
        if (!MyDB.isOpen()) {
            runRepHTML();
            return;
        }

        // The subquery fetches the client name for each document. t.[id] is the line id used in
        // the map key, and doc_id is the header id used in the row link.
        String[] columns = {
                "t.[_id]",
                "t.[id]",
                "z.[docdate]",
                "z.[id_klients]",
                "z.[prim]",
                "z.[id] AS doc_id",
                "t.[kol]",
                "t.[rcen]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id]) AS name_klients"
        };
        // Joins header to lines and keeps lines of the chosen good dated before the exclusive end.
        // The begin bound is applied in the loop instead, so earlier lines can feed beginOst.
        String selection      =
                "(z.[docdate] < ?)"+
                "AND(t.[id_z] = z.[id])"+
                "AND(t.[id_goods] = ?)";
        String[] selectionArgs = {dbDF.format(endDat.getTime()),codeTov.toString() };
        // This order doesn't decide the report order, because the TreeMap re-sorts by key.
        String sortOrder      = "z.[docdate] DESC, t.[id] DESC";

        final Cursor cursor = MyDB.query("nkl_z z, nkl_tl t ",
                columns, selection, selectionArgs, null, null, sortOrder);
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            final String nameKl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "name_klients"));

            final String dateDoc = cursor.getString(cursor.getColumnIndexOrThrow(
                    "docdate"));

            final Double kol = cursor.getDouble(cursor.getColumnIndexOrThrow(
                    "kol"));
            final Double rcen = cursor.getDouble(cursor.getColumnIndexOrThrow(
                    "rcen"));
            final Long idStr = cursor.getLong(cursor.getColumnIndexOrThrow(
                    "id"));
            final Long docId = cursor.getLong(cursor.getColumnIndexOrThrow(
                    "doc_id"));

            // Rows on or after the formatted begin date go to the map, and earlier rows only lower
            // beginOst. For example, earlier rows with kol 3 and 2 leave beginOst at -5.
            if (dateDoc.compareTo(dbDF.format(beginDat.getTime())) >=0 ) {
                // Every line is recorded as outgoing: kolPrh is 0.0 and kol goes to kolNkl. The
                // link carries the header id.
                MoveRec moveRec = new MoveRec(dateDoc,nameKl,0.0,kol,
                        "http://nkl/"+docId.toString(), rcen );
                // Docdate D with line id 17 gives the key D + "2" + "17". Distinct line ids stop
                // rows of the same date from overwriting each other.
                treeMap.put(dateDoc+"2"+idStr.toString(), moveRec);
            } else {
                beginOst = beginOst - kol;
            }
        }
        cursor.close();
        runRepHTML();
    }

    private void runRepHTML() {
        // Формирование файла HTML
        final String fileName = ComMod.getDirReports()+"/movegood.html";
        try {
            final FileWriter outFile = new FileWriter(fileName);

            outFile.write("<!DOCTYPE html>");
            outFile.write("<html>");
            outFile.write("<head><meta charset=\"utf-8\"></head>");
            outFile.write("<body>");

            outFile.write("<table border=\"1\" width=\"95%\" >");

            // This paragraph is written inside the table element, before thead.
            outFile.write("<p>" + getString(R.string.stLabRep01_1) + " " + nameTov + "<br/>");
            outFile.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) +
                    " " +getString(R.string.stLabRep03) + " " +
                    localDF.format(endDat.getTime()) + "</p>");

            outFile.write("<thead>");
            outFile.write("<tr>");
            outFile.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
            outFile.write("<td>" + getString(R.string.stLabRep05) + "</td>");
            outFile.write("<td width=\"10%\">" + getString(R.string.stLabRep07) + "</td>");
            outFile.write("<td width=\"10%\">" + getString(R.string.stLab19) + "</td>");
            outFile.write("<td width=\"10%\">" + getString(R.string.stLab13) + "</td>");
            outFile.write("</tr>");

            outFile.write("</thead>");

            // Начальный остаток
            Double ost = beginOst;
            Double allKolPrh = 0.0;
            Double allKolNkl = 0.0;
            Double allSumNkl = 0.0;

            // Walks rows in key order, so with yyyy-MM-dd keys the earliest date comes first. ost
            // accumulates from beginOst as it goes.
            for (Map.Entry<String, MoveRec> mapRec : treeMap.entrySet()) {
                MoveRec opR = mapRec.getValue();
                ost = ost+opR.kolPrh-opR.kolNkl;

                allKolPrh += opR.kolPrh;
                allKolNkl += opR.kolNkl;
                // The row sum is quantity times price, so kol 2 at price 10.5 adds 21 to
                // allSumNkl.
                allSumNkl += (opR.kolNkl * opR.cenNkl);

                outFile.write("<tr align=\"right\">");
                outFile.write("<td width=\"10%\">" + opR.dat + "</td>");
                outFile.write("<td align=\"left\"><a href="+"\""+opR.link+"\">" +
                        opR.nameKl+"</a> </td>");

                // Расход
                if(opR.kolNkl != 0.0 ) {
                    outFile.write("<td width=\"10%\">" + ComMod.fCount.format(opR.kolNkl) + "</td>");
                    outFile.write("<td width=\"10%\">" + ComMod.fCount.format(opR.cenNkl) + "</td>");
                    outFile.write("<td width=\"10%\">" + ComMod.fCount.format(opR.kolNkl * opR.cenNkl) + "</td>");
                } else {
                    // Приход
                    outFile.write("<td width=\"10%\">" + "</td>");
                    outFile.write("<td width=\"10%\">" + "</td>");
                    outFile.write("<td width=\"10%\">" + "</td>");
                }
                outFile.write("</tr>");
            }

            //Итоговая строка
            outFile.write("<tr align=\"right\">");
            outFile.write("<td width=\"10%\"></td>");
            outFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            outFile.write("<td width=\"10%\">" + ComMod.fCount.format(allKolNkl) + "</td>");
            outFile.write("<td width=\"10%\">" + "</td>");
            outFile.write("<td width=\"10%\">" + ComMod.fCount.format(allSumNkl) + "</td>");
            outFile.write("</tr>");

            outFile.write("</table>");
            outFile.write("</body>");
            outFile.write("</html>");

            // The file is flushed and closed before the viewer is started, so HtmlRep reads the
            // complete page.
            outFile.flush();
            outFile.close();

            // Просмотр файла
            final Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile",fileName);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep01));

            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            // Ошибка записи в файл
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are processed. Any other result code goes to the superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEL_TOV:
                    // A missing extra falls back to 0L, and getNameTov then returns the default
                    // label for an unknown id.
                    codeTov = data.getLongExtra("selTovCode", 0L);
                    nameTov = getNameTov(codeTov);
                    butSelTov.setText(getString(R.string.stLabRep11)+": " +nameTov);
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks up the name with a one-row limit. It returns the stLab17 string when the database is
     * closed, the cursor is null or no row matches.
     */
    private String getNameTov(Long _id) {
        if (MyDB.isOpen()) {
            Cursor cursor;

            final String orderBy = "id DESC";
            final String selection = "id = ?";
            final String[] selectionArg = { _id.toString() };
            final String[] columns = {"name"};

            cursor = MyDB.query("goods", columns, selection,
                    selectionArg, null, null, orderBy, "1");

            if (cursor != null) {
                // The cursor is closed on both the found and the not-found path before returning.
                if (cursor.moveToFirst()) {
                    // возвращаем результат
                    final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    cursor.close();
                    return name;
                }
                cursor.close();
            }
        }
        // возвращаем результат
        return (getString(R.string.stLab17));
    }

    // Запись по движению товара
    private class MoveRec {

        /**
         * runRepHTML reads these fields directly. dat holds the already localised date, not the
         * database form.
         */
        public String dat = "";
        public String nameKl = "";
        public Double kolPrh = 0.0;
        public Double kolNkl = 0.0;
        public Double cenNkl = 0.0;
        public String link = "";

        public MoveRec(String dat, String nameKl, Double kolPrh, Double kolNkl,
                       String link, Double cenNkl) {

            final Calendar dateNew = Calendar.getInstance();

            // A docdate that dbDF can't parse leaves dat empty, so the row still prints, with a
            // blank date cell.
            try {
                dateNew.setTime(dbDF.parse(dat));
                this.dat = localDF.format(dateNew.getTime());
            } catch (ParseException e) {
                this.dat = "";
            }

            this.nameKl = nameKl;
            this.kolPrh = kolPrh;
            this.kolNkl = kolNkl;
            this.cenNkl = cenNkl;
            this.link   = link;
        }
    }
}
