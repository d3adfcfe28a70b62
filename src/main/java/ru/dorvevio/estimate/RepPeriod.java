/*
 * Shared base for the period reports. onCreate builds the rep_move_good screen, sets a default
 * period, opens the database and shows or hides the banner. The Run button calls runRep, which
 * lets the subclass load its data through loadRep, writes an HTML page from the title, header
 * cells and rows the abstract methods give, and opens that page in HtmlRep. beginDat and endDat
 * are state shared with the subclasses: the date dialogs change them in place, and the subclasses
 * read them when they query. MyDB is opened in onCreate, so it can only be used after that.
 */
package ru.dorvevio.estimate;

import android.app.DatePickerDialog;
import android.content.Intent;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

// Общая часть отчетов за период: экран rep_move_good, выбор дат, помощь, баннер
// и запись файла HTML с его просмотром. Отчет дает свои данные, шапку и строки таблицы
public abstract class RepPeriod extends AppCompatActivity {

    /**
     * Readable database opened in onCreate; subclasses query it from loadRep or writeRepRows, and
     * runRep calls those only after onCreate has run.
     */
    protected SQLiteDatabase MyDB;

    private DBHelper MyDBHelper;

    // Формат хранения docdate в БД
    protected final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Medium date format of the default locale, used for the date buttons and the report title;
     * query arguments are built with dbDF instead.
     */
    protected final DateFormat localDF =
            DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Period start, inclusive in the subclasses' queries. The date dialog writes into this same
     * object, so a report uses the last date picked.
     */
    protected Calendar beginDat   = Calendar.getInstance();
    /**
     * Period end, exclusive in the subclasses' queries (docdate < end), written in place by its
     * own date dialog.
     */
    protected Calendar endDat     = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    /**
     * Request codes passed to startActivityForResult for the help screen and the HTML viewer.
     */
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;

    private Button butBeginDat;
    private Button butEndDat;

    // Код раздела помощи
    protected abstract int getCodeHelp();

    // Имя файла отчета в папке отчетов
    protected abstract String getFileName();

    // Имя отчета для пользователя (строка ресурсов)
    protected abstract int getUserName();

    // Заголовок отчета перед периодом (или перед текущей датой)
    protected abstract String getRepTitle();

    // Колонки шапки таблицы
    protected abstract void writeRepHead(FileWriter outFile) throws IOException;

    // Строки таблицы и итоговая строка
    protected abstract void writeRepRows(FileWriter outFile) throws IOException;

    // Отчет за период; без периода - на текущую дату, кнопки дат скрыты
    protected boolean withPeriod() {
        // Returning false gives a report as of today. onCreate asks this to hide the date buttons
        // and runRep asks it again to pick the title form, so the answer must not change between
        // the two calls.
        return true;
    }

    // Кнопка выбора (butSelTov): отчет по всем записям - выбор не нужен
    protected void initButSel(Button butSel) {
        // The default hides the select button; a subclass that needs a selection overrides this to
        // show it and wire it.
        butSel.setVisibility(View.GONE);
    }

    // Подготовка данных отчета до записи файла
    protected void loadRep() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_good);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat   = findViewById(R.id.butEndDat);
        final ImageButton butHelp = findViewById(R.id.butHelp);
        final Button butRun     = findViewById(R.id.butRun);

        // Without a period the date buttons are hidden and get no listeners, but beginDat and
        // endDat still receive their defaults below.
        if (withPeriod()) {
            butBeginDat.setOnClickListener(listBegin);
            butEndDat.setOnClickListener(listEnd);
        } else {
            butBeginDat.setVisibility(View.GONE);
            butEndDat.setVisibility(View.GONE);
        }
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);
        // Called after the other buttons are wired, with the button exactly as it was found in the
        // layout.
        initButSel(findViewById(R.id.butSelTov));

        // Дата начала - 1 января текущего года или, если сейчас январь,
        // 1 января прошлого года
        beginDat.set(Calendar.DAY_OF_MONTH,1);
        // Zeroing the time fields matters later, because onDateSet changes only year, month and
        // day, so picked dates stay at midnight.
        beginDat.set(Calendar.HOUR_OF_DAY,0);
        beginDat.set(Calendar.MINUTE,0);
        beginDat.set(Calendar.SECOND,0);
        beginDat.set(Calendar.MILLISECOND,0);
        beginDat.set(Calendar.MONTH, Calendar.JANUARY);
        // Example: in January beginDat becomes 1 January of the previous year and endDat 1
        // February of this year, which spans thirteen months. In March the period runs from 1
        // January to 1 April of the same year.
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
        // Example: in March endDat is 1 April, so with the exclusive end all of March is included.
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // The database version comes from comMod.getVerDB().
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();

        final BannerAdView mAdView = findViewById(R.id.banner_view);
        // When testYandexAd() is false, the banner view is hidden and no ad request is made.
        if ( comMod.testYandexAd() ) {
            mAdView.setAdUnitId(ComMod.YANDEX_BLOCK_ID_1);
            mAdView.setAdSize(AdSize.BANNER_300x250);
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }
    @Override public boolean onSupportNavigateUp() {
        // Closes the report screen; returning true marks the up navigation as handled.
        finish();
        return true;
    }

    // Диалог-календарь - выбор даты в beginDat или endDat, надпись на кнопке
    private void showDateDD(final Calendar dat, final Button but, int title) {
        // The listener writes straight into the passed Calendar, so beginDat or endDat itself
        // changes and its time stays as onCreate set it.
        final DatePickerDialog.OnDateSetListener dateListener = new
                DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        dat.set(Calendar.YEAR, year);
                        dat.set(Calendar.MONTH, monthOfYear);
                        dat.set(Calendar.DATE, dayOfMonth);
                        but.setText(localDF.format(dat.getTime()));
                    }
                };
        // The dialog opens on the Calendar's current value. DatePicker months are zero-based like
        // Calendar.MONTH, so they pass through unchanged in both directions.
        final DatePickerDialog dialog = new DatePickerDialog(RepPeriod.this,
                dateListener,dat.get(Calendar.YEAR),
                dat.get(Calendar.MONTH),dat.get(Calendar.DATE));

        dialog.setTitle(getString(title));
        dialog.show();
    }

    // Кнопка - Обработчик нажатий "начальная дата"
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showDateDD(beginDat, butBeginDat, R.string.stLab11);
        }
    };
    // Кнопка - Обработчик нажатий "конечная дата"
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showDateDD(endDat, butEndDat, R.string.stLab12);
        }
    };

    // Кнопка - обработчик нажатий "Помощь"
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // The codeHelp extra selects the help section; each report supplies its own through
            // getCodeHelp.
            intent.putExtra("codeHelp",getCodeHelp());
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // Кнопка - обработчик нажатий "Сформировать"
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };

    // Формирование отчета: данные, файл HTML и его просмотр
    private void runRep() {
        // loadRep must run before any writing starts, because writeRepRows may depend on what it
        // prepared.
        loadRep();

        // The same path is written and then handed to HtmlRep, so each run replaces the previous
        // file of that report.
        final String fileName = ComMod.getDirReports()+"/"+getFileName();
        try {
            final FileWriter outFile = new FileWriter(fileName);

            outFile.write("<!DOCTYPE html>");
            outFile.write("<html>");
            outFile.write("<head><meta charset=\"utf-8\"></head>");
            outFile.write("<body>");

            // With a period, the title is followed by the start and end dates; without one, by
            // today's date.
            if (withPeriod()) {
                outFile.write("<p>" + getRepTitle() + "<br/>");
                outFile.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) +
                        " " +getString(R.string.stLabRep03) + " " +
                        localDF.format(endDat.getTime()) + "</p>");
            } else {
                outFile.write("<p>" + getRepTitle() + " " +
                        localDF.format(Calendar.getInstance().getTime()) + "</p>");
            }

            outFile.write("<table border=\"1\" width=\"95%\" >");
            outFile.write("<thead>");
            outFile.write("<tr>");
            // The subclass writes only the header cells; the tr and thead around them are written
            // here.
            writeRepHead(outFile);
            outFile.write("</tr>");
            outFile.write("</thead>");

            // Rows go into the table right after thead. The subclass writes its own tr elements,
            // including the total row.
            writeRepRows(outFile);

            outFile.write("</table>");
            outFile.write("</body>");
            outFile.write("</html>");

            // The file is flushed and closed before HtmlRep starts, so the viewer reads the
            // complete page.
            outFile.flush();
            outFile.close();

            // Просмотр файла
            final Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile",fileName);
            intent.putExtra("repFileUserName", getString(getUserName()));

            // Reached only if every write succeeded; an IOException skips the viewer and shows the
            // error toast instead.
            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            // Ошибка записи в файл
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    }
}
