/*
 * Shows payments from the "money" table between two dates, newest first, narrowed by a free-text
 * filter, and opens DocPay to add or edit one. The date range starts on the first day of the
 * previous month and ends before the first day of the next month. The two date buttons change its
 * bounds through a date picker. Every change of dates or filter text, every return from DocPay and
 * every deletion rebuilds the cursor in loadListPay. InfoBinder formats each row's number, date,
 * sum and the payer and payee names, and deletion removes the row from the table after
 * confirmation.
 */
package ru.dorvevio.estimate;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// список платежей между клиентами
public final class ListPay extends AppCompatActivity {
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private ListView listPay;
    private EditText edFind;
    private Cursor curListPay;
    private SimpleCursorAdapter adpListPay;		//адаптер строк
    private ImageButton butAdd;
    private Button butBeginDat;
    private Button butEndDat;
    private ImageButton butHelp;
    /**
     * localDF formats dates for display in the device's medium style; dbDF matches the yyyy-MM-dd
     * text kept in docdate, which sorts and compares as text in date order.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Filter bounds: beginDat is included and endDat excluded by the query. Both are changed in
     * place by showDD.
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();
    private final ComMod comMod = new ComMod();
    /**
     * Adapter position of the long-pressed row, stored when the context menu opens and used by the
     * edit and delete items.
     */
    private Integer selPosListPay;		//позиция в списке по долгому нажатию
    final int REQUEST_CODE_EDIT = 1;

    final int REQUEST_CODE_HELP = 20;

    /**
     * Id waiting for delete confirmation; the dialog handler reads it after runDel has returned.
     */
    private Long delID = 0L;

    @Override
    //Вызывается при вызове самого контекстного меню
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.list_pay_menu, menu);
        selPosListPay = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // что делать при нажатии определённого пункта меню
        switch (item.getItemId()) {
            // A new payment does not depend on which row was pressed, so the cursor is not moved
            // here.
            case R.id.doc_new:
                runEdit(-1L);		//ключ -1
                break;
            case R.id.doc_edit:
                // Positions the shared cursor on the pressed row before reading its id.
                curListPay.moveToPosition(selPosListPay);
                runEdit(curListPay.getLong(curListPay.getColumnIndexOrThrow("id")));
                break;
            case R.id.doc_del:
                curListPay.moveToPosition(selPosListPay);
                runDel(curListPay.getLong(curListPay.getColumnIndexOrThrow("id")));
                break;
            default:
               return super.onContextItemSelected(item);
        }
       // True tells the menu system the item was handled.
       return true;
     }

    //показать диалог выбора даты начала или конца периода
    private void showDD(final Calendar dat, final Button butDat, int titleId) {
        // The callback writes the chosen day into whichever Calendar was passed, so one method
        // serves both bounds. Only year, month and day change, and the midnight time set in
        // onCreate stays. The button text and the list are then refreshed.
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dat.set(Calendar.YEAR, year);
                dat.set(Calendar.MONTH, monthOfYear);
                dat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDat.setText(localDF.format(dat.getTime()));
                loadListPay();	//список платежей
            }
        };
        // The picker opens on the bound's current date.
        DatePickerDialog dd = new DatePickerDialog(this, myCallBack,
                dat.get(Calendar.YEAR),
                dat.get(Calendar.MONTH),
                dat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(titleId));
        dd.show();
    }

    //добавление нового платежа
    private final View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View v){
            runEdit(-1L);
        }
    };

    //установка фильтра по времени
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v){
            showDD(beginDat, butBeginDat, R.string.stLab11);
        }
    };

    //установка фильтра по времени
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v){
            showDD(endDat, butEndDat, R.string.stLab12);
        }
    };

    //вызов экрана помощи
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 6);		//вид хелпа
            // The help screen's result is not one this activity handles; onActivityResult passes
            // it to the superclass.
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_pay);
        listPay = findViewById(R.id.listPay);
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        butHelp = findViewById(R.id.butHelp);
        registerForContextMenu(listPay);
        listPay.setOnItemClickListener(myItemClickListener);
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        //Установим даты: с 1-го числа прошлого месяца по 1-е число следующего
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        // Setting day 1 before the month shifts keeps them from clamping a long month. For
        // example, a date of 15 March gives beginDat 1 February 00:00:00.000. It also gives endDat
        // 1 April 00:00:00.000, and because the end is excluded, February and March are shown
        // whole.
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.add(Calendar.MONTH, -1);
        //
        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.add(Calendar.MONTH, 1);
        //
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        //
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The same handle is used for queries and for the delete in runDel.
        MyDB = MyDBHelper.getReadableDatabase();
        loadListPay();
        listPay.requestFocus();
    }

    @Override
    // обрабатываем результат
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // после DocPay обновляем список
        if (requestCode == REQUEST_CODE_EDIT) {
            loadListPay();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //Слушатель выбора строки в списке платежей
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            curListPay.moveToPosition(position);
            runEdit(curListPay.getLong(curListPay.getColumnIndexOrThrow("id")));
        }
    };

    //слушатель изменения текста фильтра
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void afterTextChanged(Editable s) {
            loadListPay();
        }
    };

    //загрузка списка
    private void loadListPay() {
        // курсор прежнего списка закрываем
        if (curListPay != null) curListPay.close();
        // Replaces the cursor that was just closed; getListPay returns null if the database is
        // closed.
        curListPay = getListPay();
        // Columns id, name_klient_i and prim feed three views. InfoBinder fills the first two from
        // several columns and leaves prim to the adapter's default text binding.
        adpListPay = new SimpleCursorAdapter(this,
                R.layout.pay_row,
                curListPay,
                new String[] {"id", "name_klient_i", "prim"},
                new int[] {R.id.textName, R.id.textInfo, R.id.textPrim} );
        adpListPay.setViewBinder(new InfoBinder());
        listPay.setAdapter(adpListPay);
    }

    //Запрос для списка платежей
    private Cursor getListPay() {
        Cursor c = null;
        // Correlated subqueries look up the payer and payee in klients by id, giving display names
        // and upper-case names. GROUP BY k.[id] yields one value per id. The upname aliases are
        // what the text filter matches against.
        String[] columns = new String[] {"z.[_id]", "z.[id]",
                "z.[docdate]", "z.[sum_m]", "z.[prim]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS name_klient_i",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS name_klient_p",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS upname_klient_i",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS upname_klient_p"
        };
        // Dates are compared as yyyy-MM-dd text, which gives the same order as the calendar dates.
        String whereFind = "(z.[docdate] >= ?)AND(z.[docdate] < ?)";
        String[] argsFind = new String[] {dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime())};
        String findStr = edFind.getText().toString().trim().toUpperCase();		//строка поиска
        // The text filter is added only for non-empty input. One %text% pattern is bound five
        // times, so a row matches if the text appears in its date string, payer or payee
        // upper-case name, payment id or note.
        if (!findStr.equalsIgnoreCase("")) {
            whereFind = whereFind +
                    "AND((z.[docdate] LIKE ?)" +
                    "OR(upname_klient_i LIKE ?)" +
                    "OR(upname_klient_p LIKE ?)" +
                    "OR(z.[id] LIKE ?)" +
                    "OR(z.[prim] LIKE ?))";
            String f = "%" + findStr + "%";
            // The argument array keeps the two date bounds first, followed by one pattern for each
            // of the five added ? marks, in order.
            argsFind = new String[] {argsFind[0], argsFind[1], f, f, f, f, f};
        }
        // Newest date first, and within one date the higher id first.
        if (MyDB.isOpen()) c = MyDB.query("money z ", columns, whereFind, argsFind, null, null,
                "z.[docdate] DESC, z.[id] DESC");
        return c;
    }

    //диалог удаления
    private void runDel(Long IDz) {
        // Kept in a field for the positive button's handler, which runs later.
        delID = IDz;									//запомним id
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stLabPay03));
        builder.setMessage(getString(R.string.stMesPay01) + "\n" + getString(R.string.stMes09));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Unlike client deletion this removes the row itself, and the list is
                        // reloaded right after.
                        MyDB.delete("money", "(id = ?)", new String[] {delID.toString()});
                        loadListPay();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    //запуск на редактирование
    private void runEdit(Long selID) {
        Intent intent = new Intent().setClass(this, DocPay.class);
        // -1 asks DocPay for a new payment; modeInd 0 is passed along unchanged.
        intent.putExtra("SelID", selID);		//код платежа, -1 - новый
        intent.putExtra("modeInd", 0L);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    //отображение ListView
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Returning true means the binder filled the view itself; false (the note) lets the
            // adapter set the column text as usual.
            final int viewC = view.getId();
            if (viewC == R.id.textName) {					//Номер, дата, сумма
                Calendar docDate = Calendar.getInstance();
                try {
                    // If docdate is missing or not in yyyy-MM-dd form, the row shows today's date
                    // instead.
                    docDate.setTime(dbDF.parse(cursor.getString(cursor.getColumnIndexOrThrow("docdate"))));
                } catch (Exception e) {
                    docDate.setTime(Calendar.getInstance().getTime());
                }
                Double docSum = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_m"));
                // The displayed number is the payment's id, shown with its date and its sum
                // formatted by ComMod.fSum.
                Integer docNum = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                ((TextView) view).setText("№ " + docNum.toString() + "  " + localDF.format(docDate.getTime())
                        + " " + getString(R.string.stLab13) + " " + ComMod.fSum.format(docSum));
                return true;
            } else if (viewC == R.id.textInfo) {			//Плательщик, получатель
                ((TextView) view).setText(getString(R.string.stLabPay01) + " " +
                        cursor.getString(cursor.getColumnIndexOrThrow("name_klient_i")) + "\n" +
                        getString(R.string.stLabPay02) + " " +
                        cursor.getString(cursor.getColumnIndexOrThrow("name_klient_p")));
                return true;
            } else {
                return false;									//Примечание
            }
        }
    }
}
