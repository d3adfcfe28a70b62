/*
 * Shows a searchable list of groups from the gg_name table, skipping rows whose flag_del is set,
 * and either returns the chosen group to the caller or opens it for editing. onCreate wires the
 * listeners, opens the database, reads defAction from the launching intent and fills the list
 * through loadGr. loadGr runs again whenever the search text changes, the editor returns RESULT_OK
 * or a deletion is confirmed, and each time it swaps in a fresh cursor. The shared cursor curGr is
 * what the tap and context-menu handlers read: they move it to the list position and take the id
 * and name columns from it.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

public class GrNames extends AppCompatActivity{
    private EditText edFind;
    private ImageButton butAdd;
    /**
     * Row position of the long-pressed item; set in onCreateContextMenu and read in
     * onContextItemSelected, so it holds the row whose menu was opened most recently.
     */
    private Integer selPos;
    private ListView listGr;
    /**
     * Selects what a plain tap does: 2 opens the editor, any other value returns the tapped group
     * to the caller.
     */
    private Integer defAction=1;
    private SimpleCursorAdapter adpGr;
    /**
     * Current query result behind the list; loadGr replaces it, and the handlers rely on its row
     * positions matching the list positions.
     */
    private Cursor curGr;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private final ComMod comMod = new ComMod();
    /**
     * Id waiting for confirmation in the delete dialog; kept in a field because the dialog's
     * button listener runs later and reads it there.
     */
    private Integer delID=0;

    // код для процедуры редактирования
    final int REQUEST_CODE_EDIT=1 ;

    // прослушиваем изменение введеного текста
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // Any change to the search text rebuilds the cursor, so each keystroke runs a new
            // filtered query.
            loadGr();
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
            // -1 is passed as SelID in place of a real row id when a new group is being added.
            runEdit(-1);
        }
    };

    // Создание контекстного меню
    @Override
    public  void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.kl_menu, menu);
        // The cast is valid because the context menu is registered only for listGr, which supplies
        // AdapterContextMenuInfo.
        selPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    // обработка меню контекстного

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Integer Code;
        String Name;
        switch (item.getItemId()) {
            case R.id.kl_select: // Выбор
                // Moves the cursor to the long-pressed row before reading it;
                // getColumnIndexOrThrow throws if the query result has no column with that name.
                curGr.moveToPosition(selPos);
                Code = curGr.getInt(curGr.getColumnIndexOrThrow("id"));
                Name = curGr.getString(curGr.getColumnIndexOrThrow("name"));
                Log.i("GGR * ", Code.toString());
                Log.i("GGR * ", Name );
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selGrCode", Code);
                returnIntent.putExtra("selGrName", Name);
                // The result is set before finish so the caller receives selGrCode and selGrName
                // together with RESULT_OK.
                setResult(RESULT_OK,returnIntent);
                finish();
                return true;
            case R.id.kl_info: // Параметры прочитать по Id
                curGr.moveToPosition(selPos);
                Code = curGr.getInt(curGr.getColumnIndexOrThrow("id"));
                if  (Code == null) break;
                runEdit(Code);
                return true;
            case R.id.kl_del: // Удалить по Id
                curGr.moveToPosition(selPos);
                Code = curGr.getInt(curGr.getColumnIndexOrThrow("id"));
                if  (Code == null) break;
                // Nothing is changed yet; the row is only marked after the user confirms in
                // runDel's dialog.
                runDel(Code);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grnames);

        listGr= findViewById(R.id.listGr);
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);

        // регистрируем контекстное меню
        registerForContextMenu(listGr);
        // слушаем ListView gr
        listGr.setOnItemClickListener(myItemClickListener);
        // слушатель edFind
        edFind.addTextChangedListener(myTextWatcher);
        // слушатель добавить запись
        butAdd.setOnClickListener(listAdd);
        // получаем дескриптор базы данных
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // One handle is kept for the activity's lifetime and used both for the filtered query in
        // getGrNames and for the update in runDel.
        MyDB = MyDBHelper.getReadableDatabase();
        // Запоминаем вариант по умолчанию
        Intent intg = getIntent();
        // Falls back to 1 when the caller sends no defAction, so by default a tap returns the
        // selection.
        defAction=(intg.getIntExtra("defAction",1));

        // создаем адаптер и настраиваем список
        loadGr();
        listGr.requestFocus();
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the editor reloads the list so its changes show; other results go to
        // the superclass.
        if (resultCode == RESULT_OK) {
            loadGr();
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    // Слушаем выбор в списке и переходим на редактирвоание
    private final AdapterView.OnItemClickListener myItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Integer Code;
            // For example, a caller that passes defAction 2 gets the editor on a tap, while
            // defAction 1 or no extra closes this screen and returns the id and name.
            if  (defAction==2) {
                curGr.moveToPosition(i);
                Code = curGr.getInt(curGr.getColumnIndexOrThrow("id"));
                if (Code == null) return;
                runEdit(Code);
            }
            else // выходим с возвратом параметра
            {
                curGr.moveToPosition(i);
                Code = curGr.getInt(curGr.getColumnIndexOrThrow("id"));
                String Name = curGr.
                        getString(curGr.getColumnIndexOrThrow("name"));
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selGrCode", Code);
                returnIntent.putExtra("selGrName", Name);
                setResult(RESULT_OK,returnIntent);
                finish();
            }

        }
    };

    /**
     * Builds a new cursor and adapter on every call, including each keystroke in edFind, so the
     * list always reflects the current filter. The cursor it replaces is closed.
     */
    private void loadGr () {
        if (curGr != null) curGr.close();
        // формируем столбцы сопоставления
        curGr = getGrNames();
        String[] from = new String[] { "name"};
        int[] to = new int[] { R.id.textName};

        // создааем адаптер и настраиваем список групп
        adpGr = new SimpleCursorAdapter(this, R.layout.gr_row, curGr, from, to);
        listGr.setAdapter(adpGr);
        // устанавливаем еще один собственный ViewBinder
        adpGr.setViewBinder(new InfoBinder());
    }

    // класс для отображения данных
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor,
                                    int columnIndex) {
            return false;
        }
    }

    // формируем курсор
    private Cursor getGrNames() {
        // условие наименования
        String[] args = {"%" + edFind.getText().toString().trim().toUpperCase() +"%"};
        if (MyDB.isOpen()) {
            // Passing null for the columns returns all of them; upname is compared to the
            // upper-cased pattern, and rows are sorted by upname using localized collation.
            return MyDB.query("gg_name",null,
                    "(upname LIKE ?)AND(flag_del = 0)",
                    args,null,null,"upname COLLATE LOCALIZED ASC");
        }
        else return null;
    }


    // делаем запуск активности EditGrName - редактировать группу
    private void runEdit(Integer SelID) {
        Intent intent = new Intent().setClass(this, EditGrName.class);
        intent.putExtra("SelID", SelID);
        // The result arrives in onActivityResult, which reloads the list when it is RESULT_OK.
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    // удаляет группы
    private void runDel(Integer Code ) {
        // The id is copied into delID because the positive-button listener reads the field, not
        // this parameter.
        delID=Code;
        // подтверждение удаления
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(getString(R.string.stLab091));
        build.setMessage(getString(R.string.stMes081)+"\n"+getString(R.string.stMes09));
        // The dialog cannot be dismissed with Back, so the user has to press one of its two
        // buttons.
        build.setCancelable(false);
        build.setPositiveButton(getString(R.string.stMes10),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (MyDB.isOpen()) {
                        String[] delArgs = {delID.toString()};
                        ContentValues cv = new ContentValues();
                        // Deletion is soft: flag_del is set to 1 and the row stays in the table,
                        // and the flag_del = 0 condition in getGrNames hides it from then on.
                        cv.put("flag_del",1);
                        MyDB.update("gg_name",cv,"(id = ?)",delArgs);
                    }
                    // Requerying removes the marked row from the visible list right away.
                    loadGr();
                    dialog.cancel();
                }
            });
        build.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = build.create();
        alert.show();
    }

}
