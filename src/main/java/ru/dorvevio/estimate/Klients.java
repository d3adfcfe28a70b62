/*
 * Lists the non-deleted rows of the "klients" table, filtered by the text typed in edFind and,
 * unless flagAll is set, by client type. A tap either returns the chosen row to the caller or
 * opens it in EditKl. The defAction extra decides which: 2 makes a tap edit, and any other value
 * makes it return the row's id, name and prim as the activity result. Each text change, successful
 * edit or deletion rebuilds the cursor through loadKl. The context menu acts on the cursor
 * position saved when it opens.
 */
package ru.dorvevio.estimate;

import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

// список клиентов (подразделений) и выбор из него
public class Klients extends AppCompatActivity{
    private EditText edFind;
    private ImageButton butAdd;
    /**
     * Adapter position of the long-pressed row, saved in onCreateContextMenu and read in
     * onContextItemSelected.
     */
    private Integer selPos;
    private ListView listKl;
    private Integer defAction=1;	// 2 - редактирование по нажатию, иначе выбор
    private Integer accountType=1;	// тип клиента (type_kl)
    private Boolean flagAll=false;	// все типы сразу
    private SimpleCursorAdapter adpKl;
    private Cursor curKl;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private final ComMod comMod = new ComMod();
    /**
     * Id the delete confirmation acts on; kept in a field because the dialog's button handler runs
     * after runDel has returned.
     */
    private Integer delID=0;

    // код для процедуры редактирования
    final int REQUEST_CODE_EDIT=1 ;

    // прослушиваем изменение введеного текста
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            loadKl();
        }
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    };

    // прослушиваем нажатие на кнопку добавления
    private final View.OnClickListener listAdd= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runEdit(-1);
        }
    };

    // Создание контекстного меню
    @Override
    public  void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.kl_menu, menu);
        // The menu is registered on the ListView, so menuInfo carries the adapter position of the
        // pressed row.
        selPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    // обработка меню контекстного
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Moves the shared cursor to the long-pressed row before reading its id; returnKl then
        // reads that same current row.
        curKl.moveToPosition(selPos);
        Integer Code = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
        switch (item.getItemId()) {
            case R.id.kl_select: // Выбор
                returnKl();
                return true;
            case R.id.kl_info: // Параметры прочитать по Id
                runEdit(Code);
                return true;
            case R.id.kl_del: // Удалить по Id
                runDel(Code);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.klients);

        listKl= findViewById(R.id.listKl);
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);

        // регистрируем контекстное меню
        registerForContextMenu(listKl);
        // слушаем ListView
        listKl.setOnItemClickListener(myItemClickListener);
        // слушатель edFind
        edFind.addTextChangedListener(myTextWatcher);
        // слушатель добавить запись
        butAdd.setOnClickListener(listAdd);
        // получаем дескриптор базы данных
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // This one handle serves both the list queries and the flag_del update in runDel.
        MyDB = MyDBHelper.getReadableDatabase();
        // параметры вызова
        Intent intg = getIntent();
        // Missing extras fall back to choose-on-tap, client type 1 and a single type.
        defAction=(intg.getIntExtra("defAction",1));
        accountType=(intg.getIntExtra("accountType",1));
        flagAll=(intg.getBooleanExtra("flagAll",false));

        // создаем адаптер и настраиваем список
        loadKl();
        listKl.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // после редактирования обновляем список
        if (resultCode == RESULT_OK) {
            // Any RESULT_OK from the edit screen reloads the list, so new or changed clients
            // appear; other results go to the superclass.
            loadKl();
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    // Слушаем выбор в списке: редактирование или выбор
    private final AdapterView.OnItemClickListener myItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            curKl.moveToPosition(i);
            if  (defAction==2) {
                // Edit mode passes the row's id, so EditKl opens an existing client rather than a
                // new one.
                runEdit(curKl.getInt(curKl.getColumnIndexOrThrow("id")));
            }
            else // выходим с возвратом параметра
            {
                returnKl();
            }
        }
    };

    // возврат клиента текущей строки курсора
    private void returnKl() {
        Intent returnIntent = new Intent();
        // The caller reads these keys; RepMoveKl, for one, takes selKlCode as a long and selKlName
        // for its title and button.
        returnIntent.putExtra("selKlCode", curKl.getLong(curKl.getColumnIndexOrThrow("id")));
        returnIntent.putExtra("selKlName", curKl.getString(curKl.getColumnIndexOrThrow("name")));
        returnIntent.putExtra("selKlPrim", curKl.getString(curKl.getColumnIndexOrThrow("prim")));
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    // загрузка списка
    private void loadKl () {
        // курсор прежнего списка закрываем
        if (curKl != null) curKl.close();
        curKl = getKl();
        String[] from = new String[] { "name", "prim"};
        int[] to = new int[] { R.id.textName, R.id.textPrim};

        // A fresh adapter is built around each new cursor, mapping the name and prim columns to
        // textName and textPrim of kl_row.
        adpKl = new SimpleCursorAdapter(this, R.layout.kl_row, curKl, from, to);
        listKl.setAdapter(adpKl);
    }

    // формируем курсор
    private Cursor getKl() {
        // условие наименования
        String find = "%" + edFind.getText().toString().trim().toUpperCase() +"%";
        // The pattern is edFind's text, trimmed, upper-cased and wrapped in %, matched against
        // upname; typing " ivan" gives "%IVAN%", and empty text gives "%%". If the database is
        // closed, the method returns null instead of a cursor.
        if (MyDB.isOpen()) {
            // строка 1 - "(нет)", не показываем
            if (flagAll) {
                // With flagAll, type_kl is not checked at all; both queries still drop deleted
                // rows and row 1, and sort by upname with localized collation.
                return MyDB.query("klients",null,
                        "(upname LIKE ?)AND(flag_del = 0)AND(id > 1)",
                        new String[] {find},null,null,"upname COLLATE LOCALIZED ASC");
            }
            // accountType is bound as a string argument and compared with type_kl.
            return MyDB.query("klients",null,
                    "(upname LIKE ?)AND(flag_del = 0)AND(id > 1)AND(type_kl = ?)",
                    new String[] {find, accountType.toString()},null,null,"upname COLLATE LOCALIZED ASC");
        }
        else return null;
    }

    // делаем запуск активности EditKl - редактировать клиента
    private void runEdit(Integer SelID) {
        // SelID -1 (from the add button) opens an empty client, and the current accountType is
        // passed along as well.
        Intent intent = new Intent().setClass(this, EditKl.class);
        intent.putExtra("SelID", SelID);
        intent.putExtra("accountType", accountType);
        // The editor's result comes back through onActivityResult, which reloads on RESULT_OK.
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    // удаляет клиента (пометка flag_del)
    private void runDel(Integer Code ) {
        // Stored so the positive button below deletes the client that was pressed, not whatever
        // the cursor points to later.
        delID=Code;
        // подтверждение удаления
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(getString(R.string.stLabKl01));
        build.setMessage(getString(R.string.stMesKl01)+"\n"+getString(R.string.stMes09));
        build.setCancelable(false);
        build.setPositiveButton(getString(R.string.stMes10),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Deletion is soft: flag_del becomes 1 for that id, the row stays in the
                    // table, and the flag_del = 0 filter in getKl hides it after the reload below.
                    if (MyDB.isOpen()) {
                        String[] delArgs = {delID.toString()};
                        ContentValues cv = new ContentValues();
                        cv.put("flag_del",1);
                        MyDB.update("klients",cv,"(id = ?)",delArgs);
                    }
                    loadKl();
                    dialog.cancel();
                }
            });
        build.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog; delID keeps its value but is not used
                        // until the next confirmation.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = build.create();
        alert.show();
    }

}
