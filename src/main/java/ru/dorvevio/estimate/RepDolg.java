/*
 * Debt report by client, built on RepPeriod: the overrides give its help code, output file name,
 * titles and the no-period setting. writeRepHead adds the client and balance header cells.
 * writeRepRows writes one row per client from the klients_plus view, skipping balances near zero,
 * and then a total row.
 */
package ru.dorvevio.estimate;

import android.database.Cursor;

import java.io.FileWriter;
import java.io.IOException;

// Отчет "Долги": остаток по каждому клиенту на текущий момент (представление klients_plus)
public final class RepDolg extends RepPeriod {

    @Override
    protected int getCodeHelp() {
        return 102;
    }

    @Override
    protected String getFileName() {
        return "dolg.html";
    }

    @Override
    protected int getUserName() {
        return R.string.stLabRep34;
    }

    @Override
    protected String getRepTitle() {
        return getString(R.string.stLabRep34_1);
    }

    // Остаток считается по всем документам - период и товар не нужны
    @Override
    protected boolean withPeriod() {
        return false;
    }

    @Override
    protected void writeRepHead(FileWriter outFile) throws IOException {
        outFile.write("<td>" + getString(R.string.stLabRep05) + "</td>");
        outFile.write("<td width=\"20%\">" + getString(R.string.stLabRep36) + "</td>");
    }

    // Клиенты с ненулевым остатком; строка 1 - заглушка "(нет)", не клиент
    @Override
    protected void writeRepRows(FileWriter outFile) throws IOException {
        // Only balances that are actually listed are added, so skipped near-zero ones never reach
        // the total.
        Double allSum = 0.0;

        if (MyDB.isOpen()) {
            // Сметы клиента, минус оплаченное им, плюс оплаченное ему, минус приходы от него
            String[] columns = {
                    "k.[name]",
                    "(IFNULL(k.[nkl_sum],0) - IFNULL(k.[m1_sum],0) + IFNULL(k.[m2_sum],0)" +
                            " - IFNULL(k.[prh_sum],0)) AS dolg"
            };

            // Rows with id above 1 come back ordered by upname. IFNULL turns a missing sum into 0,
            // so a client with no documents gets a balance of 0 and is skipped.
            final Cursor cursor = MyDB.query("klients_plus k",
                    columns, "(k.[id] > 1)", null, null, null, "k.[upname]");
            for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                final Double dolg = cursor.getDouble(cursor.getColumnIndexOrThrow(
                        "dolg"));
                // Остаток меньше копейки считается нулевым
                if (Math.abs(dolg) < 0.005) {
                    // For example, 0.004 and -0.004 are skipped, while 0.005 or -0.005 is kept,
                    // because the check is strictly below 0.005.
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
        // The total row is written even when the database is closed, and then shows zero.
        outFile.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
        outFile.write("<td width=\"20%\">" + ComMod.fSum.format(allSum) + "</td>");
        outFile.write("</tr>");
    }
}
