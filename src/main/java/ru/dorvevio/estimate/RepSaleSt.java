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
import java.text.SimpleDateFormat;
import java.util.Calendar;

// Отчет "Статистика продаж": по каждому товару количество и сумма строк смет за период
public final class RepSaleSt extends AppCompatActivity {

    private SQLiteDatabase MyDB;

    private DBHelper MyDBHelper;

    // Формат хранения docdate в БД
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat localDF =
            DateFormat.getDateInstance(DateFormat.MEDIUM);

    private Calendar beginDat   = Calendar.getInstance();
    private Calendar endDat     = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;

    private Button butBeginDat;
    private Button butEndDat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_good);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat   = findViewById(R.id.butEndDat);
        final ImageButton butHelp = findViewById(R.id.butHelp);
        final Button butSelTov  = findViewById(R.id.butSelTov);
        final Button butRun     = findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);
        // Отчет по всем товарам - выбор товара не нужен
        butSelTov.setVisibility(View.GONE);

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
        final DatePickerDialog dialog = new DatePickerDialog(RepSaleSt.this,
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
        final DatePickerDialog dialog = new DatePickerDialog(RepSaleSt.this,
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
            intent.putExtra("codeHelp",101);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // Кнопка - обработчик нажатий "Сформировать"
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };

    // Формирование отчета: строки смет за период [начало; конец), сгруппированные по товару
    private void runRep() {
        final String fileName = ComMod.getDirReports()+"/salest.html";
        try {
            final FileWriter outFile = new FileWriter(fileName);

            outFile.write("<!DOCTYPE html>");
            outFile.write("<html>");
            outFile.write("<head><meta charset=\"utf-8\"></head>");
            outFile.write("<body>");

            outFile.write("<p>" + getString(R.string.stLabRep27_1) + "<br/>");
            outFile.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) +
                    " " +getString(R.string.stLabRep03) + " " +
                    localDF.format(endDat.getTime()) + "</p>");

            outFile.write("<table border=\"1\" width=\"95%\" >");
            outFile.write("<thead>");
            outFile.write("<tr>");
            outFile.write("<td>" + getString(R.string.stLabRep11) + "</td>");
            outFile.write("<td width=\"15%\">" + getString(R.string.stLabRep07) + "</td>");
            outFile.write("<td width=\"15%\">" + getString(R.string.stLab13) + "</td>");
            outFile.write("</tr>");
            outFile.write("</thead>");

            Double allSum = 0.0;

            if (MyDB.isOpen()) {
                String[] columns = {
                        "t.[id_goods]",
                        "SUM(t.[kol]) AS kol",
                        "SUM(t.[kol] * t.[rcen]) AS sum_nkl",
                        "(SELECT g.[name] FROM goods g WHERE g.[id] = t.[id_goods]) AS name_goods"
                };
                String selection      =
                        "(z.[docdate] >= ?)"+
                        "AND(z.[docdate] < ?)"+
                        "AND(t.[id_z] = z.[id])";
                String[] selectionArgs = {dbDF.format(beginDat.getTime()),
                        dbDF.format(endDat.getTime()) };

                final Cursor cursor = MyDB.query("nkl_z z, nkl_tl t ",
                        columns, selection, selectionArgs, "t.[id_goods]", null, "name_goods");
                for (int i=0; i<cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    final String nameTov = cursor.getString(cursor.getColumnIndexOrThrow(
                            "name_goods"));
                    final Double kol = cursor.getDouble(cursor.getColumnIndexOrThrow(
                            "kol"));
                    final Double sumNkl = cursor.getDouble(cursor.getColumnIndexOrThrow(
                            "sum_nkl"));
                    allSum += sumNkl;

                    outFile.write("<tr align=\"right\">");
                    outFile.write("<td align=\"left\">" + nameTov + "</td>");
                    outFile.write("<td width=\"15%\">" + ComMod.fCount.format(kol) + "</td>");
                    outFile.write("<td width=\"15%\">" + ComMod.fSum.format(sumNkl) + "</td>");
                    outFile.write("</tr>");
                }
                cursor.close();
            }

            //Итоговая строка
            outFile.write("<tr align=\"right\">");
            outFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            outFile.write("<td width=\"15%\">" + "</td>");
            outFile.write("<td width=\"15%\">" + ComMod.fSum.format(allSum) + "</td>");
            outFile.write("</tr>");

            outFile.write("</table>");
            outFile.write("</body>");
            outFile.write("</html>");

            outFile.flush();
            outFile.close();

            // Просмотр файла
            final Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile",fileName);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep27));

            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            // Ошибка записи в файл
        }
    }
}
