/*
 * Builds the sales-by-month report. loadRep fills a sorted map with a zero entry for every month
 * the period touches, then a single grouped query overwrites the months that have estimates.
 * writeRepRows prints the map in key order and adds a total row. writeRepRows needs treeMap, so it
 * relies on runRep calling loadRep first.
 */
package ru.dorvevio.estimate;

import android.database.Cursor;

import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

// Отчет "Динамика продаж": по каждому месяцу периода количество смет и их сумма
public final class RepSaleDynam extends RepPeriod {

    // Месяц: ключ в БД и вывод в отчете
    private final SimpleDateFormat monthDbDF = new SimpleDateFormat("yyyy-MM");
    /**
     * Display form of a month: a key such as yyyy-03 is parsed with monthDbDF and printed as
     * 03.yyyy.
     */
    private final SimpleDateFormat monthDF = new SimpleDateFormat("MM.yyyy");

    // Все месяцы периода, в том числе без смет; значение - {кол-во смет, сумма}
    private TreeMap<String,Double[]> treeMap;

    @Override
    protected int getCodeHelp() {
        // Help section code passed as codeHelp to HelpInfo; RepSaleSt returns the same value.
        return 101;
    }

    @Override
    protected String getFileName() {
        return "saledynam.html";
    }

    @Override
    protected int getUserName() {
        return R.string.stLabRep19;
    }

    @Override
    protected String getRepTitle() {
        return getString(R.string.stLabRep19_1);
    }

    // Сметы за период [начало; конец), сгруппированные по месяцу
    @Override
    protected void loadRep() {
        // A new map on every run, so months from an earlier run with other dates do not remain.
        treeMap = new TreeMap<>();
        final Calendar month = (Calendar) beginDat.clone();
        // Starting from day 1 means a start date in mid-January still produces a January key.
        month.set(Calendar.DAY_OF_MONTH,1);
        // Example: start 15 January and end 1 April give keys for January, February and March. 1
        // April is not before endDat, so April is left out. If the end is not after the first day
        // of the start month, the map stays empty.
        while (month.before(endDat)) {
            treeMap.put(monthDbDF.format(month.getTime()), new Double[]{0.0, 0.0});
            month.add(Calendar.MONTH, 1);
        }

        if (MyDB.isOpen()) {
            // Смета без строк считается с нулевой суммой
            String[] columns = {
                    "substr(z.[docdate],1,7) AS month",
                    "COUNT(DISTINCT z.[id]) AS count_nkl",
                    "SUM(t.[kol] * t.[rcen]) AS sum_nkl"
            };
            String selection      =
                    "(z.[docdate] >= ?)"+
                    "AND(z.[docdate] < ?)";
            String[] selectionArgs = {dbDF.format(beginDat.getTime()),
                    dbDF.format(endDat.getTime()) };

            // The LEFT JOIN keeps estimates that have no lines. COUNT(DISTINCT z.id) counts
            // estimates rather than joined rows, so an estimate with two lines counts once.
            // substr(docdate,1,7) gives yyyy-MM, the same form as the keys, so put replaces the
            // zero entry for that month.
            final Cursor cursor = MyDB.query("nkl_z z LEFT JOIN nkl_tl t ON t.[id_z] = z.[id]",
                    columns, selection, selectionArgs, "month", null, "month");
            for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                treeMap.put(cursor.getString(cursor.getColumnIndexOrThrow("month")), new Double[]{
                        cursor.getDouble(cursor.getColumnIndexOrThrow("count_nkl")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("sum_nkl"))});
            }
            cursor.close();
        }
    }

    @Override
    protected void writeRepHead(FileWriter outFile) throws IOException {
        outFile.write("<td>" + getString(R.string.stLabRep20) + "</td>");
        outFile.write("<td width=\"20%\">" + getString(R.string.stLabRep21) + "</td>");
        outFile.write("<td width=\"20%\">" + getString(R.string.stLab13) + "</td>");
    }

    @Override
    protected void writeRepRows(FileWriter outFile) throws IOException {
        Double allCount = 0.0;
        Double allSum = 0.0;

        for (Map.Entry<String, Double[]> mapRec : treeMap.entrySet()) {
            String nameMonth = mapRec.getKey();
            try {
                // A key that fails to parse is printed as it is.
                nameMonth = monthDF.format(monthDbDF.parse(mapRec.getKey()));
            } catch (ParseException e) {
                // Остается ключ как есть
            }
            // The totals add every month's count and sum, months with zeros included.
            allCount += mapRec.getValue()[0];
            allSum += mapRec.getValue()[1];

            outFile.write("<tr align=\"right\">");
            outFile.write("<td align=\"left\">" + nameMonth + "</td>");
            outFile.write("<td width=\"20%\">" + ComMod.fCount.format(mapRec.getValue()[0]) + "</td>");
            outFile.write("<td width=\"20%\">" + ComMod.fSum.format(mapRec.getValue()[1]) + "</td>");
            outFile.write("</tr>");
        }

        //Итоговая строка
        outFile.write("<tr align=\"right\">");
        // The total row is written after all month rows.
        outFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
        outFile.write("<td width=\"20%\">" + ComMod.fCount.format(allCount) + "</td>");
        outFile.write("<td width=\"20%\">" + ComMod.fSum.format(allSum) + "</td>");
        outFile.write("</tr>");
    }
}
