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

// Отчет "Движение по клиенту": сметы и платежи выбранного клиента за период с остатком
public final class RepMoveKl extends AppCompatActivity {

    private SQLiteDatabase MyDB;

    private DBHelper MyDBHelper;

    // Формат хранения docdate в БД
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat localDF =
            DateFormat.getDateInstance(DateFormat.MEDIUM);

    private Calendar beginDat   = Calendar.getInstance();
    private Calendar endDat     = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    final int REQUEST_CODE_SEL_KL = 10;
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;

    private TreeMap<String,MoveRec> treeMap;

    // Выбранный клиент
    private String nameKl           = "";
    private Long codeKl             = 0L;

    private Button butBeginDat;
    private Button butEndDat;
    private Button butSelKl;
    private Double beginOst = 0.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_good);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat   = findViewById(R.id.butEndDat);
        final ImageButton butHelp = findViewById(R.id.butHelp);
        butSelKl    = findViewById(R.id.butSelTov);
        final Button butRun     = findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butSelKl.setOnClickListener(listSelKl);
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

        // Дата конца - 1 число следующего месяца (не включается в период)
        endDat.set(Calendar.DAY_OF_MONTH,1);
        endDat.set(Calendar.HOUR_OF_DAY,0);
        endDat.set(Calendar.MINUTE,0);
        endDat.set(Calendar.SECOND,0);
        endDat.set(Calendar.MILLISECOND,0);
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();

        butSelKl.setText(getString(R.string.stLab44));

        if ( comMod.testYandexAd() ) {
            final BannerAdView mAdView = findViewById(R.id.banner_view);
            mAdView.setAdUnitId(ComMod.YANDEX_BLOCK_ID_1);
            mAdView.setAdSize(AdSize.BANNER_300x250);
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            final BannerAdView mAdView = findViewById(R.id.banner_view);
            mAdView.setVisibility(View.GONE);
        }
    }
    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Диалог-календарь - выбор начальной даты
    private void showBeginDD() {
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
        final DatePickerDialog dialog = new DatePickerDialog(RepMoveKl.this,
                dateListener,beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),beginDat.get(Calendar.DATE));

        dialog.setTitle(getString(R.string.stLab11));
        dialog.show();
    }
    // Диалог-календарь - выбор конечной даты
    private void showEndDD() {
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
        final DatePickerDialog dialog = new DatePickerDialog(RepMoveKl.this,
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
            intent.putExtra("codeHelp",102);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // Кнопка - обработчик нажатий "Сформировать"
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };

    // Кнопка - обработчик нажатий "выбор клиента"
    private final View.OnClickListener listSelKl = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent intent = new Intent().setClass(RepMoveKl.this, Klients.class);
            intent.putExtra("accountType",1);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    // Формирование отчетной БД в TreeMap
    private void runRep() {
        treeMap = new TreeMap<>();
        beginOst = 0.0;

        if (!MyDB.isOpen()) {
            runRepHTML();
            return;
        }
        final String begin = dbDF.format(beginDat.getTime());
        final String[] selectionArgs = {codeKl.toString(), dbDF.format(endDat.getTime())};

        // Сметы клиента: сумма строк, смета без строк - с нулевой суммой
        String[] columns = {
                "z.[id]",
                "z.[docdate]",
                "SUM(t.[kol] * t.[rcen]) AS sum_nkl"
        };
        // Конец периода не включается; документы до начала периода идут в начальный остаток
        String selection = "(z.[id_klients] = ?)AND(z.[docdate] < ?)";
        Cursor cursor = MyDB.query("nkl_z z LEFT JOIN nkl_tl t ON t.[id_z] = z.[id]",
                columns, selection, selectionArgs, "z.[id]", null, null);
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            final String dateDoc = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            final Long docId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            final Double sumNkl = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_nkl"));

            if (dateDoc.compareTo(begin) >= 0) {
                // Ключ: дата, "1" - смета, id с нулями слева
                treeMap.put(dateDoc + "1" + String.format("%012d", docId), new MoveRec(dateDoc,
                        getString(R.string.stLabRep43) + " " + docId, "http://nkl/" + docId,
                        sumNkl, 0.0, 0.0));
            } else {
                beginOst = beginOst + sumNkl;
            }
        }
        cursor.close();

        // Платежи, где клиент плательщик (уменьшают остаток) или получатель (увеличивают)
        String[] columnsM = {
                "m.[id]",
                "m.[docdate]",
                "m.[id_klient_i]",
                "m.[id_klient_p]",
                "m.[sum_m]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = m.[id_klient_i]) AS name_klient_i",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = m.[id_klient_p]) AS name_klient_p"
        };
        String selectionM = "((m.[id_klient_i] = ?1)OR(m.[id_klient_p] = ?1))AND(m.[docdate] < ?2)";
        cursor = MyDB.query("money m", columnsM, selectionM, selectionArgs, null, null, null);
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            final String dateDoc = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            final Long docId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            final Double sumM = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_m"));
            final boolean payer = codeKl.equals(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "id_klient_i")));
            final Double sumI = payer ? sumM : 0.0;
            final Double sumP = codeKl.equals(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "id_klient_p"))) ? sumM : 0.0;
            // Вторая сторона платежа
            final String nameOther = cursor.getString(cursor.getColumnIndexOrThrow(
                    payer ? "name_klient_p" : "name_klient_i"));

            if (dateDoc.compareTo(begin) >= 0) {
                // Ключ: дата, "2" - платеж (после смет того же дня), id с нулями слева
                treeMap.put(dateDoc + "2" + String.format("%012d", docId), new MoveRec(dateDoc,
                        getString(R.string.stLabRep37) + " " + docId + ": " + nameOther,
                        "http://money/" + docId, 0.0, sumI, sumP));
            } else {
                beginOst = beginOst - sumI + sumP;
            }
        }
        cursor.close();
        runRepHTML();
    }

    private void runRepHTML() {
        // Формирование файла HTML
        final String fileName = ComMod.getDirReports()+"/movekl.html";
        try {
            final FileWriter outFile = new FileWriter(fileName);

            outFile.write("<!DOCTYPE html>");
            outFile.write("<html>");
            outFile.write("<head><meta charset=\"utf-8\"></head>");
            outFile.write("<body>");

            outFile.write("<p>" + getString(R.string.stLabRep35_1) + " " + nameKl + "<br/>");
            outFile.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) +
                    " " +getString(R.string.stLabRep03) + " " +
                    localDF.format(endDat.getTime()) + "</p>");

            outFile.write("<table border=\"1\" width=\"95%\" >");
            outFile.write("<thead>");
            outFile.write("<tr>");
            outFile.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
            outFile.write("<td>" + getString(R.string.stLabRep38) + "</td>");
            outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep43) + "</td>");
            outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep39) + "</td>");
            outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep40) + "</td>");
            outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep36) + "</td>");
            outFile.write("</tr>");
            outFile.write("</thead>");

            // Начальный остаток
            Double ost = beginOst;
            Double allSumNkl = 0.0;
            Double allSumI = 0.0;
            Double allSumP = 0.0;

            outFile.write("<tr align=\"right\">");
            outFile.write("<td width=\"10%\"></td>");
            outFile.write("<td align=\"left\">" + getString(R.string.stLabRep41) + "</td>");
            outFile.write("<td width=\"12%\"></td><td width=\"12%\"></td><td width=\"12%\"></td>");
            outFile.write("<td width=\"12%\">" + ComMod.fSum.format(ost) + "</td>");
            outFile.write("</tr>");

            for (Map.Entry<String, MoveRec> mapRec : treeMap.entrySet()) {
                MoveRec opR = mapRec.getValue();
                ost = ost + opR.sumNkl - opR.sumI + opR.sumP;

                allSumNkl += opR.sumNkl;
                allSumI += opR.sumI;
                allSumP += opR.sumP;

                outFile.write("<tr align=\"right\">");
                outFile.write("<td width=\"10%\">" + opR.dat + "</td>");
                outFile.write("<td align=\"left\"><a href="+"\""+opR.link+"\">" +
                        opR.nameDoc+"</a> </td>");
                outFile.write("<td width=\"12%\">" + fSumNotZero(opR.sumNkl) + "</td>");
                outFile.write("<td width=\"12%\">" + fSumNotZero(opR.sumI) + "</td>");
                outFile.write("<td width=\"12%\">" + fSumNotZero(opR.sumP) + "</td>");
                outFile.write("<td width=\"12%\">" + ComMod.fSum.format(ost) + "</td>");
                outFile.write("</tr>");
            }

            //Итоговая строка
            outFile.write("<tr align=\"right\">");
            outFile.write("<td width=\"10%\"></td>");
            outFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            outFile.write("<td width=\"12%\">" + ComMod.fSum.format(allSumNkl) + "</td>");
            outFile.write("<td width=\"12%\">" + ComMod.fSum.format(allSumI) + "</td>");
            outFile.write("<td width=\"12%\">" + ComMod.fSum.format(allSumP) + "</td>");
            outFile.write("<td width=\"12%\">" + ComMod.fSum.format(ost) + "</td>");
            outFile.write("</tr>");

            outFile.write("</table>");
            outFile.write("</body>");
            outFile.write("</html>");

            outFile.flush();
            outFile.close();

            // Просмотр файла
            final Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile",fileName);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep35));

            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            // Ошибка записи в файл
        }
    }

    // Пустая ячейка вместо нулевой суммы: у строки заполнена одна из трех колонок
    private String fSumNotZero(Double sum) {
        return (sum != 0.0) ? ComMod.fSum.format(sum) : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEL_KL:
                    codeKl = data.getLongExtra("selKlCode", 0L);
                    nameKl = data.getStringExtra("selKlName");
                    butSelKl.setText(getString(R.string.stLab14) + " " + nameKl);
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Запись по движению клиента: смета или платеж
    private class MoveRec {

        public String dat = "";
        public String nameDoc = "";
        public String link = "";
        public Double sumNkl = 0.0;
        public Double sumI = 0.0;
        public Double sumP = 0.0;

        public MoveRec(String dat, String nameDoc, String link, Double sumNkl,
                       Double sumI, Double sumP) {

            // Дата из формата БД в формат устройства
            try {
                this.dat = localDF.format(dbDF.parse(dat));
            } catch (ParseException evp1) {
                this.dat = "";
            }

            this.nameDoc = nameDoc;
            this.link    = link;
            this.sumNkl  = sumNkl;
            this.sumI    = sumI;
            this.sumP    = sumP;
        }
    }
}
