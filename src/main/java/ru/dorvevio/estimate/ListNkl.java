/*
 * Shows a list of documents from the nkl_z table, filtered by date period and search text, with
 * each row's client name and totals summed from its nkl_tl lines, and lets the user open, create,
 * copy or delete them. onCreate sets a default period, opens the database through DBHelper and
 * calls loadListDoc, which builds a fresh cursor with getListDoc and binds it through InfoBinder.
 * The period Calendars, the search field and the list cursor are shared state, and the list is
 * reloaded from them after a date pick, a text change, a return from editing, a delete or a copy.
 * Context-menu actions need onCreateContextMenu to have set selPosListDoc before
 * onContextItemSelected runs. Deletion hands the id from the confirmation dialog to the actual
 * delete through delID.
 */
package ru.dorvevio.estimate;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ListNkl extends AppCompatActivity {
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private ListView listDoc;
    private EditText edFind;
    private Cursor curListDoc;
    private SimpleCursorAdapter adpListDoc;		//адаптер строк
    private ImageButton butAdd;
    private Button butBeginDat;
    private Button butEndDat;
    private ImageButton butHelp;
    /**
     * localDF formats dates for display in the device locale, while dbDF is the yyyy-MM-dd text
     * form used both to parse docdate values and to build the period bounds for queries, so the
     * two must not be swapped.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Period filter for getListDoc: beginDat is an inclusive bound and endDat an exclusive one,
     * and onCreate resets both to midnight on day 1 of a month.
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();
    private final ComMod comMod = new ComMod();
    /**
     * Set each time the context menu opens and read by onContextItemSelected to move curListDoc to
     * the long-pressed row; it is null until the first long press.
     */
    private Integer selPosListDoc;		//позиция в списке по долгому нажатию в спсике заказ-нарядов
    /**
     * Only REQUEST_CODE_EDIT makes onActivityResult reload the list; results for the other codes
     * go to the superclass.
     */
    final int REQUEST_CODE_EDIT = 1;
    final int REQUEST_CODE_VIDEO = 2;

    final int REQUEST_CODE_HELP = 20;

    /**
     * Holds the id shown in the delete dialog so that the dialog's Yes handler and the
     * one-argument runDel can reach it; runDel(Long) deletes by this field, not by its parameter.
     */
    private Long delID = 0L;

    @Override
    //Вызывается при вызове самого контекстного меню
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.list_doc_menu_plus, menu);
        // menuInfo is an AdapterContextMenuInfo because the menu is registered on listDoc in
        // onCreate, and its position indexes curListDoc directly since the adapter rows follow
        // cursor order.
        selPosListDoc = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Long docID;
        Calendar docDate = Calendar.getInstance();
        // что делать при нажатии определённого пункта меню
        switch (item.getItemId()) {
            // New ignores the pressed row; -1 tells DocNkl there is no existing record to load.
            case R.id.doc_new:
                runEdit(-1L);		//ключ -1
                break;
            case R.id.doc_edit:
                // The cursor is moved to the stored row before reading its id, because it may sit
                // on any row after binding.
                curListDoc.moveToPosition(selPosListDoc);
                docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                if (docID != null) runEdit(docID);
                break;
            case R.id.doc_del:
                curListDoc.moveToPosition(selPosListDoc);
                docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                try {
                    // The document date is used only for the age note in the delete dialog; if
                    // docdate cannot be parsed, today is used, which gives an age of 0 and hides
                    // that note.
                    docDate.setTime(dbDF.parse(curListDoc.getString(curListDoc.getColumnIndexOrThrow("docdate"))));
                } catch (ParseException e) {
                    docDate.setTime(Calendar.getInstance().getTime());
                }

                if (docID != null) runDel(docID, docDate);
                break;
            case R.id.doc_copy:
                curListDoc.moveToPosition(selPosListDoc);
                docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                // The copy is made at once with no confirmation, and the list is reloaded inside
                // runCopy.
                if (docID != null) runCopy(docID);
                break;
            case R.id.doc_video:
                curListDoc.moveToPosition(selPosListDoc);
                docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                // Opens the same document screen as editing but in the other mode; see runVideo.
                if (docID != null) runVideo(docID);
                break;
            default:
               // Unknown items go to the superclass and its result is returned, while handled
               // items fall through to return true.
               return super.onContextItemSelected(item);
        }
       return true;
     }

    @Override
    //кнопка назад в ActionBar
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    //показать диалог выбора даты на начало периода Даты
    private void showBeginDD() {
        // Only year, month and day change. The button text is updated and the list is reloaded at
        // once; if the begin is picked on or after the end, the query matches no rows.
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                loadListDoc();	//список доков
            }
        };
        // The dialog opens on the current beginDat value, so a later pick starts from the last
        // choice.
        DatePickerDialog dd = new DatePickerDialog(this, myCallBack,
                // Выводим выбранную дату
                beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab11));
        dd.show();
    }
    //показать диалог выбора даты на конец периода Даты
    private void showEndDD() {
        // Works like the begin picker but sets endDat, which is an exclusive bound: documents
        // dated on the picked day itself are not listed.
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();	//список доков
            }
        };
        DatePickerDialog dd = new DatePickerDialog(this, myCallBack,
                // Выводим выбранную дату
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab12));
        dd.show();
    }


    //добавление нового документа
    private final View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View v){
            runEdit(-1L);
        }
    };

    //установка фильтра по времени
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v){
            showBeginDD();
        }
    };

    //установка фильтра по времени
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v){
            showEndDD();
        }
    };

    //вызов экрана помощи
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // codeHelp 1 tells HelpInfo which help to show; no result for REQUEST_CODE_HELP is
            // acted on in this class.
            intent.putExtra("codeHelp", 1);		//вид хелпа
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_nkl);
        listDoc = findViewById(R.id.listD);
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        butHelp = findViewById(R.id.butHelp);
        registerForContextMenu(listDoc);
        listDoc.setOnItemClickListener(myItemClickListener);
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        //Установим даты
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.add(Calendar.MONTH, -1);		//Отнняли 1 месяц
        //
        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.add(Calendar.MONTH, 1);			//Прибавили 1 месяц
        //
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        //
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();
        loadListDoc();
        listDoc.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closing the helper closes the database MyDB came from, so no query may run after this
        // point.
        MyDBHelper.close();
        super.onDestroy();
    }

    @Override
    // обрабатываем результат
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from DocNkl after editing or creating reloads the list so new or changed
        // documents and totals appear; resultCode is not checked, so the reload also happens when
        // the editor closes without saving.
        if (requestCode == REQUEST_CODE_EDIT) {
            loadListDoc();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //Слушатель выбора строки в списке документов
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // position matches the cursor row because the adapter is built directly on curListDoc.
            curListDoc.moveToPosition(position);
            Long docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (docID != null) runEdit(docID);
        }
    };

    //слушатель изменения текста фильтра
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void afterTextChanged(Editable s) {
            // Runs after every change to the text, so each typed character re-queries the
            // database.
            loadListDoc();
        }
    };

    //загрузка списка
    private void loadListDoc() {
        // курсор прежнего списка закрываем
        if (curListDoc != null) curListDoc.close();
        // The old cursor is closed just above before it is replaced, and the adapter that still
        // holds it is swapped out a few lines below.
        curListDoc = getListDoc();
        // A new adapter is created on every reload; InfoBinder supplies the text for all three row
        // views and reads the columns by name rather than by the mapping given here.
        adpListDoc = new SimpleCursorAdapter(this,
                R.layout.doc_row,
                curListDoc,
                new String[] {"z.id", "z.docdate", "z.prim",
                        "name_klients"},
                new int[] {R.id.textName, R.id.textInfo, R.id.textPrim} );
        adpListDoc.setViewBinder(new InfoBinder());
        listDoc.setAdapter(adpListDoc);
    }

    //Запрос для списка нарядов
    private Cursor getListDoc() {
        String whereFind;
        String[] argsFind;
        Cursor c;
        c = null;
        // Each row carries the client's name and upname from klients and two totals from nkl_tl:
        // zsum sums kol*zcen and rsum sums kol*rcen over the document's lines. For lines with kol
        // 2, rcen 150 and kol 1, rcen 100, rsum is 2*150 + 1*100 = 400.
        String[] columns = new String[] {"z.[_id]", "z.[id]",
                "z.[docdate]",
                "z.[id_klients]", "z.[prim]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id]) AS name_klients",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id]) AS upname_klients",
                "(SELECT SUM(t.[kol] * t.[zcen]) FROM nkl_tl t WHERE t.[id_z] = z.[id]) AS zsum",
                "(SELECT SUM(t.[kol] * t.[rcen]) FROM nkl_tl t WHERE t.[id_z] = z.[id]) AS rsum"
        };
        // The search text is trimmed and upper-cased, and an empty result selects the date-only
        // query below.
        String findStr = edFind.getText().toString().trim().toUpperCase();		//строка поиска
        if ((findStr != null) && (!findStr.equalsIgnoreCase(""))) {
            // Dates are compared as yyyy-MM-dd text, which sorts in date order. The search term
            // must also match inside the docdate text, upname_klients, the id or prim, and the %
            // on both sides lets it appear anywhere in those values.
            whereFind = "(z.[docdate] >= ?)AND(z.[docdate] < ?)" +
                    "AND((z.[docdate] LIKE ?)" +
                    "OR(upname_klients LIKE ?)" +
                    "OR(z.[id] LIKE ?)" +
                    "OR(z.[prim] LIKE ?))";
            argsFind = new String[] {dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()),
                    "%" + findStr + "%", "%" + findStr + "%", "%" + findStr + "%", "%" + findStr + "%"};
            // c stays null when MyDB is not open. Newest dates come first, and within one day the
            // higher id comes first.
            if (MyDB.isOpen()) c = MyDB.query("nkl_z z ", columns, whereFind, argsFind, null, null,
                    "z.[docdate] DESC, z.[id] DESC");
        }
        else {
            if (MyDB.isOpen()) {
                argsFind = new String[] {dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime())};
                c = MyDB.query("nkl_z z ", columns, "(z.[docdate] >= ?)AND(z.[docdate] < ?)",
                        argsFind, null, null,
                        "z.[docdate] DESC, z.[id] DESC");
            }
        }
        return c;
    }

    //диалог удаления
    private void runDel(Long IDz, Calendar docDateDel) {
        Calendar curDate = Calendar.getInstance();
        curDate.setTime(Calendar.getInstance().getTime());
        curDate.set(Calendar.HOUR_OF_DAY, 0);		//обнуление времени
        curDate.set(Calendar.MINUTE, 0);
        curDate.set(Calendar.SECOND, 0);
        curDate.set(Calendar.MILLISECOND, 0);

        delID = IDz;									//запомним id
        // Age in whole days: both values are midnight times, so dividing by 86400000 ms per day
        // gives whole days; a document dated three days ago gives 259200000 / 86400000 = 3. Only
        // ages above 1 add the extra line, so today's and yesterday's documents show the plain
        // prompt.
        Long diffD = (curDate.getTimeInMillis() - docDateDel.getTimeInMillis())/86400000;
        String strD = "";
        if (diffD > 1L) strD = "\n" + getString(R.string.stMes13) + " "+ diffD.toString() + " " + getString(R.string.stMes14);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // заголовок
        builder.setTitle(getString(R.string.stLab15));
        // текст
        builder.setMessage(getString(R.string.stMes12) + strD + "\n" + getString(R.string.stMes09));
        //Не отменяемый
        builder.setCancelable(false);
        //Надпись для варианта Да
        builder.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Calls the one-argument overload, which deletes the row whose id was
                        // stored in delID above.
                        runDel(delID);			//удаление
                        dialog.cancel();
                    }
                });
        //Надпись для варианта Нет
        builder.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    //запуск на редактирование или просмотр редактирования
    private void runEdit(Long selID) {
        Intent intent = new Intent().setClass(this, DocNkl.class);
        intent.putExtra("SelID", selID);							//код заказ нряда - записи в справочнике документов
        // modeInd 0 goes with REQUEST_CODE_EDIT, so the list reloads on return; runVideo below
        // passes 1 under REQUEST_CODE_VIDEO, which does not reload.
        intent.putExtra("modeInd", 0L);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    //запуск на редактирование или просмотр редактирования
    private void runVideo(Long selID) {
        Intent intent = new Intent().setClass(this, DocNkl.class);
        intent.putExtra("SelID", selID);							//код заказ нряда - записи в справочнике документов
        intent.putExtra("modeInd", 1L);
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    //удаление
    private void runDel(Long SelID) {
        String[] argsS;
        String sqlWhere;
        //условие по id документа
        sqlWhere = "(id = ?)";
        argsS = new String[] {delID.toString()};
        //включение внешних ключей
        MyDB.execSQL("PRAGMA foreign_keys = ON ;");
        //удаление документа из справочника
        MyDB.delete("nkl_z", sqlWhere, argsS);
        //Обновим список
        loadListDoc();
    }

    //запуск на копирование
    private void runCopy(Long SelID) {
        Long newIDZ = 0L;
        //переносим заголовок
        String sqlWhere = "(id = ?)";
        String[] args = new String[] {SelID.toString()};
        // Reads the source header; if that id is no longer present nothing is inserted, but the
        // list is still reloaded.
        Cursor cl = MyDB.query("nkl_z", null, sqlWhere, args,
                null, null, null);
        if (cl.moveToFirst()) {
            //Создаем запись в заголовке - документе заказ-наряд
            ContentValues newValues = new ContentValues();
            newValues.put("docdate", cl.getString(cl.getColumnIndexOrThrow("docdate")));	//дата накладной
            newValues.put("id_klients", cl.getLong(cl.getColumnIndexOrThrow("id_klients")));	//ссылка на клиента
            // id_stores is always set to 1 rather than copied; the other header fields come from
            // the source, and the note gets a suffix naming the source id.
            newValues.put("id_stores", 1);						//ссылка на склад
            newValues.put("prim", cl.getString(cl.getColumnIndexOrThrow("prim")) +
                    "(копия сметы № " + SelID.toString() + ")");		//Примечание
            newValues.put("id_sub", cl.getLong(cl.getColumnIndexOrThrow("id_sub")));	//ссылка на подразделение
            newValues.put("prim2", cl.getString(cl.getColumnIndexOrThrow("prim2")));	//Примечание 2
            //Сохраняем в справочник
            newIDZ = MyDB.insert("nkl_z", null, newValues);		//Создается строка документа

            //теперь переносим табличную часть.
            //Создадим курсор
            sqlWhere = "(id_z = ?)";
            args = new String[] {SelID.toString()};
            Cursor c = MyDB.query("nkl_tl", null, sqlWhere,
                    args, null, null, null);
            Log.i("Copy", String.valueOf(c.getCount()));
            //Заливаем значения из курсора в табличную часть
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                ContentValues newValuesGoods = new ContentValues();
                newValuesGoods.put("id_z", newIDZ);							//Ссылка на шапку - документ заказ-наряд
                newValuesGoods.put("id_goods", c.getLong(c.getColumnIndexOrThrow("id_goods")));//Ссылка на позицию номенклатуры
                newValuesGoods.put("kol", c.getDouble(c.getColumnIndexOrThrow("kol")));
                newValuesGoods.put("zcen", c.getDouble(c.getColumnIndexOrThrow("zcen")));
                newValuesGoods.put("rcen", c.getDouble(c.getColumnIndexOrThrow("rcen")));
                newValuesGoods.put("prim", c.getString(c.getColumnIndexOrThrow("prim")));
                newValuesGoods.put("step", c.getString(c.getColumnIndexOrThrow("step")));
                //Сохраняем в табл часть
                MyDB.insert("nkl_tl", null, newValuesGoods);			//Создается строка спецификации в табл части
            }
            c.close();
        }
        cl.close();
        //Обновим список
        loadListDoc();
    }

    //отображение ListView
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Each row view is matched by its id; returning true means the text was set here, and
            // false leaves any other view to the adapter's default binding.
            final int viewC = view.getId();
            if (viewC == R.id.textName) {					//Дата, сумма
                Calendar docDate = Calendar.getInstance();
                try {
                    // If docdate cannot be parsed, today's date is shown instead.
                    docDate.setTime(dbDF.parse(cursor.getString(cursor.getColumnIndexOrThrow("docdate"))));
                } catch (Exception e) {
                    docDate.setTime(Calendar.getInstance().getTime());
                }
                // rsum is shown, not zsum; the row text reads as the number sign, id, localized
                // date, label and formatted sum.
                Double docRsum = cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"));
                Integer docNum = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                //Выведем отформатированную строку
                String outStr = getString(R.string.stLab13) + " " + ComMod.fSum.format(docRsum);
                ((TextView) view).setText("№ " + docNum.toString() + "  " + localDF.format(docDate.getTime())
                        + " " + outStr);
                return true;
            } else if (viewC == R.id.textInfo) {			//Клиент
                // The client name comes from the name_klients subquery, so a document with no
                // matching client row gets a null value here.
                String docKlients = cursor.getString(
                        cursor.getColumnIndexOrThrow("name_klients"));
                ((TextView) view).setText(getString(R.string.stLab14) + " " +
                        docKlients);
                return true;
            } else if (viewC == R.id.textPrim) {			//Примечание
                String docPrim = cursor.getString(
                        cursor.getColumnIndexOrThrow("prim"));
                ((TextView) view).setText(docPrim);
                return true;
            } else {
                return false;
            }
        }
    }
}
