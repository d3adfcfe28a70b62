/*
 * Writes the sales-by-good report. It keeps the base class's empty loadRep and runs its query
 * inside writeRepRows. For each good it writes one row with the quantity and sum from estimate
 * lines dated within [beginDat, endDat), then a total row.
 */
package ru.dorvevio.estimate;

import android.database.Cursor;

import java.io.FileWriter;
import java.io.IOException;

// Отчет "Статистика продаж": по каждому товару количество и сумма строк смет за период
public final class RepSaleSt extends RepPeriod {

    @Override
    protected int getCodeHelp() {
        // Same help section code as the monthly report.
        return 101;
    }

    @Override
    protected String getFileName() {
        return "salest.html";
    }

    @Override
    protected int getUserName() {
        return R.string.stLabRep27;
    }

    @Override
    protected String getRepTitle() {
        return getString(R.string.stLabRep27_1);
    }

    @Override
    protected void writeRepHead(FileWriter outFile) throws IOException {
        outFile.write("<td>" + getString(R.string.stLabRep11) + "</td>");
        outFile.write("<td width=\"15%\">" + getString(R.string.stLabRep07) + "</td>");
        outFile.write("<td width=\"15%\">" + getString(R.string.stLab13) + "</td>");
    }

    // Строки смет за период [начало; конец), сгруппированные по товару
    @Override
    protected void writeRepRows(FileWriter outFile) throws IOException {
        Double allSum = 0.0;

        // If the database is closed, only the total row is written, with a sum of 0.
        if (MyDB.isOpen()) {
            String[] columns = {
                    "t.[id_goods]",
                    "SUM(t.[kol]) AS kol",
                    "SUM(t.[kol] * t.[rcen]) AS sum_nkl",
                    "(SELECT g.[name] FROM goods g WHERE g.[id] = t.[id_goods]) AS name_goods"
            };
            // The join condition is in the WHERE part, so estimates without lines produce no rows
            // here.
            String selection      =
                    "(z.[docdate] >= ?)"+
                    "AND(z.[docdate] < ?)"+
                    "AND(t.[id_z] = z.[id])";
            String[] selectionArgs = {dbDF.format(beginDat.getTime()),
                    dbDF.format(endDat.getTime()) };

            // Grouped by good id and ordered by the name taken from goods by the subquery.
            // Example: lines of one good with 2 at 10 and 3 at 12 give kol 5 and sum 2 × 10 + 3 ×
            // 12 = 56.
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
                // Only sums are totalled; the total row below leaves the quantity cell empty.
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
    }
}
