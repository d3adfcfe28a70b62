/*
 * Movement report for one client chosen through Klients, listing estimates and payments within the
 * period with a running balance. loadRep reads every document of the client dated before the
 * period end. Those before the period start are folded into beginOst, and the rest become MoveRec
 * entries in a TreeMap keyed by date, then document kind, then id. writeRepRows prints the opening
 * balance, each entry with the balance after it, and a totals row. codeKl, set from the Klients
 * result, must be chosen before loadRep runs.
 */
package ru.dorvevio.estimate;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

// Отчет "Движение по клиенту": сметы и платежи выбранного клиента за период с остатком
public final class RepMoveKl extends RepPeriod {

    /**
     * Distinguishes the Klients selection result in onActivityResult.
     */
    final int REQUEST_CODE_SEL_KL = 10;

    /**
     * Rebuilt from scratch by each loadRep and read in key order by writeRepRows.
     */
    private TreeMap<String,MoveRec> treeMap;

    // Выбранный клиент
    private String nameKl           = "";
    private Long codeKl             = 0L;

    private Button butSelKl;
    /**
     * Net balance of all the client's documents dated before beginDat; it opens the running
     * balance.
     */
    private Double beginOst = 0.0;

    @Override
    protected int getCodeHelp() {
        return 102;
    }

    @Override
    protected String getFileName() {
        return "movekl.html";
    }

    @Override
    protected int getUserName() {
        return R.string.stLabRep35;
    }

    @Override
    protected String getRepTitle() {
        // The title carries the chosen client's name, which is empty until a client is selected.
        return getString(R.string.stLabRep35_1) + " " + nameKl;
    }

    // Кнопка butSelTov - выбор клиента
    @Override
    protected void initButSel(Button butSel) {
        // Kept so onActivityResult can relabel the button with the chosen client.
        butSelKl = butSel;
        butSelKl.setOnClickListener(listSelKl);
        butSelKl.setText(getString(R.string.stLab44));
    }

    // Кнопка - обработчик нажатий "выбор клиента"
    private final View.OnClickListener listSelKl = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent intent = new Intent().setClass(RepMoveKl.this, Klients.class);
            // Klients then lists only type 1 clients and, with no defAction extra, returns the
            // tapped row as its result.
            intent.putExtra("accountType",1);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    // Формирование отчетной БД в TreeMap
    @Override
    protected void loadRep() {
        // Clears the previous report state before the early return, so a closed database yields an
        // empty report with a zero opening balance.
        treeMap = new TreeMap<>();
        beginOst = 0.0;

        if (!MyDB.isOpen()) {
            return;
        }
        // yyyy-MM-dd text, so comparing strings below gives the same order as comparing dates.
        final String begin = dbDF.format(beginDat.getTime());
        // Both queries share these arguments: the client id first, the period end second.
        final String[] selectionArgs = {codeKl.toString(), dbDF.format(endDat.getTime())};

        // Сметы клиента: сумма строк, смета без строк - с нулевой суммой
        String[] columns = {
                "z.[id]",
                "z.[docdate]",
                "SUM(t.[kol] * t.[rcen]) AS sum_nkl"
        };
        // Конец периода не включается; документы до начала периода идут в начальный остаток
        String selection = "(z.[id_klients] = ?)AND(z.[docdate] < ?)";
        // Grouped by estimate id, this gives one row per estimate with kol times rcen summed over
        // its lines, and the LEFT JOIN keeps estimates that have no lines.
        Cursor cursor = MyDB.query("nkl_z z LEFT JOIN nkl_tl t ON t.[id_z] = z.[id]",
                columns, selection, selectionArgs, "z.[id]", null, null);
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            final String dateDoc = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            final Long docId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            final Double sumNkl = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_nkl"));

            // Zero-padding makes the ids sort as numbers inside the text key: estimate 9 gets
            // "000000000009", which sorts before "000000000010". Because "1" precedes "2", an
            // estimate comes before a payment of the same day.
            if (dateDoc.compareTo(begin) >= 0) {
                // Ключ: дата, "1" - смета, id с нулями слева
                treeMap.put(dateDoc + "1" + String.format("%012d", docId), new MoveRec(dateDoc,
                        getString(R.string.stLabRep43) + " " + docId, "http://nkl/" + docId,
                        sumNkl, 0.0, 0.0));
            } else {
                // Estimates before the period raise the opening balance.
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
        // Numbered parameters ?1 and ?2 let the single client id bind to both the payer and the
        // payee test.
        String selectionM = "((m.[id_klient_i] = ?1)OR(m.[id_klient_p] = ?1))AND(m.[docdate] < ?2)";
        cursor = MyDB.query("money m", columnsM, selectionM, selectionArgs, null, null, null);
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            final String dateDoc = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            final Long docId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            final Double sumM = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_m"));
            // If the client is both payer and payee, sumI and sumP both equal sumM, so the payment
            // nets to zero.
            final boolean payer = codeKl.equals(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "id_klient_i")));
            final Double sumI = payer ? sumM : 0.0;
            final Double sumP = codeKl.equals(cursor.getLong(cursor.getColumnIndexOrThrow(
                    "id_klient_p"))) ? sumM : 0.0;
            // Вторая сторона платежа
            final String nameOther = cursor.getString(cursor.getColumnIndexOrThrow(
                    payer ? "name_klient_p" : "name_klient_i"));

            // Only payments on or after the period start become rows; earlier ones go into the
            // opening balance below.
            if (dateDoc.compareTo(begin) >= 0) {
                // Ключ: дата, "2" - платеж (после смет того же дня), id с нулями слева
                treeMap.put(dateDoc + "2" + String.format("%012d", docId), new MoveRec(dateDoc,
                        getString(R.string.stLabRep37) + " " + docId + ": " + nameOther,
                        "http://money/" + docId, 0.0, sumI, sumP));
            } else {
                // A payment made by the client before the period lowers the opening balance, and
                // one received raises it.
                beginOst = beginOst - sumI + sumP;
            }
        }
        cursor.close();
    }

    @Override
    protected void writeRepHead(FileWriter outFile) throws IOException {
        outFile.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
        outFile.write("<td>" + getString(R.string.stLabRep38) + "</td>");
        outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep43) + "</td>");
        outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep39) + "</td>");
        outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep40) + "</td>");
        outFile.write("<td width=\"12%\">" + getString(R.string.stLabRep36) + "</td>");
    }

    @Override
    protected void writeRepRows(FileWriter outFile) throws IOException {
        // Начальный остаток
        Double ost = beginOst;
        Double allSumNkl = 0.0;
        Double allSumI = 0.0;
        Double allSumP = 0.0;

        // Opening row: only the caption and the opening balance are filled.
        outFile.write("<tr align=\"right\">");
        outFile.write("<td width=\"10%\"></td>");
        outFile.write("<td align=\"left\">" + getString(R.string.stLabRep41) + "</td>");
        outFile.write("<td width=\"12%\"></td><td width=\"12%\"></td><td width=\"12%\"></td>");
        outFile.write("<td width=\"12%\">" + ComMod.fSum.format(ost) + "</td>");
        outFile.write("</tr>");

        // TreeMap iterates in key order, so the balance accumulates chronologically. For example,
        // with an opening balance of 100, an estimate of 50 gives 150, and a payment of 30 made by
        // the client then gives 120.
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
        // After the loop, ost is the balance at the period end, so the totals row repeats it.
        outFile.write("<td width=\"12%\">" + ComMod.fSum.format(ost) + "</td>");
        outFile.write("</tr>");
    }

    // Пустая ячейка вместо нулевой суммы: у строки заполнена одна из трех колонок
    private String fSumNotZero(Double sum) {
        // Only an exact zero is blanked; an entry that fills one column shows empty cells in the
        // other two.
        return (sum != 0.0) ? ComMod.fSum.format(sum) : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK go to the superclass; OK results for other request codes are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEL_KL:
                    // These keys are set by Klients.returnKl; the code defaults to 0 if absent.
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
                // Converts the stored yyyy-MM-dd date into the device's medium date style; an
                // unparsable date leaves the cell empty.
                this.dat = localDF.format(dbDF.parse(dat));
            } catch (ParseException e) {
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
