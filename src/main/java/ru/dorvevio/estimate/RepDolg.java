package ru.dorvevio.estimate;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

// Отчет "Долги": остаток по каждому клиенту на текущий момент (представление klients_plus)
public final class RepDolg extends AppCompatActivity {

    private SQLiteDatabase MyDB;

    private DBHelper MyDBHelper;

    private final DateFormat localDF =
            DateFormat.getDateInstance(DateFormat.MEDIUM);

    private final ComMod comMod = new ComMod();

    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_good);

        final ImageButton butHelp = findViewById(R.id.butHelp);
        final Button butRun     = findViewById(R.id.butRun);

        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);
        // Остаток считается по всем документам - период и товар не нужны
        findViewById(R.id.butBeginDat).setVisibility(View.GONE);
        findViewById(R.id.butEndDat).setVisibility(View.GONE);
        findViewById(R.id.butSelTov).setVisibility(View.GONE);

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

    // Формирование отчета: клиенты с ненулевым остатком
    private void runRep() {
        final String fileName = ComMod.getDirReports()+"/dolg.html";
        try {
            final FileWriter outFile = new FileWriter(fileName);

            outFile.write("<!DOCTYPE html>");
            outFile.write("<html>");
            outFile.write("<head><meta charset=\"utf-8\"></head>");
            outFile.write("<body>");

            outFile.write("<p>" + getString(R.string.stLabRep34_1) + " " +
                    localDF.format(Calendar.getInstance().getTime()) + "</p>");

            outFile.write("<table border=\"1\" width=\"95%\" >");
            outFile.write("<thead>");
            outFile.write("<tr>");
            outFile.write("<td>" + getString(R.string.stLabRep05) + "</td>");
            outFile.write("<td width=\"20%\">" + getString(R.string.stLabRep36) + "</td>");
            outFile.write("</tr>");
            outFile.write("</thead>");

            Double allSum = 0.0;

            if (MyDB.isOpen()) {
                // Сметы клиента, минус оплаченное им, плюс оплаченное ему, минус приходы от него
                String[] columns = {
                        "k.[name]",
                        "(IFNULL(k.[nkl_sum],0) - IFNULL(k.[m1_sum],0) + IFNULL(k.[m2_sum],0)" +
                                " - IFNULL(k.[prh_sum],0)) AS dolg"
                };

                final Cursor cursor = MyDB.query("klients_plus k",
                        columns, null, null, null, null, "k.[upname]");
                for (int i=0; i<cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    final Double dolg = cursor.getDouble(cursor.getColumnIndexOrThrow(
                            "dolg"));
                    // Остаток меньше копейки считается нулевым
                    if (Math.abs(dolg) < 0.005) {
                        continue;
                    }
                    allSum += dolg;

                    outFile.write("<tr align=\"right\">");
                    outFile.write("<td align=\"left\">" + cursor.getString(
                            cursor.getColumnIndexOrThrow("name")) + "</td>");
                    outFile.write("<td width=\"20%\">" + ComMod.fSum.format(dolg) + "</td>");
                    outFile.write("</tr>");
                }
                cursor.close();
            }

            //Итоговая строка
            outFile.write("<tr align=\"right\">");
            outFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            outFile.write("<td width=\"20%\">" + ComMod.fSum.format(allSum) + "</td>");
            outFile.write("</tr>");

            outFile.write("</table>");
            outFile.write("</body>");
            outFile.write("</html>");

            outFile.flush();
            outFile.close();

            // Просмотр файла
            final Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile",fileName);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep34));

            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            // Ошибка записи в файл
        }
    }
}
