package ru.dorvevio.estimate;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Form for creating or editing one product category in gg_name. "SelID" picks the row; -1 or no id
 * means a new category.
 */
public class EditGrName extends AppCompatActivity {
    private Integer selID = -1; // код выбранной категории товара
    private EditText edName;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private final ComMod comMod = new ComMod();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_gr);
        // определить ссылки на элементы управления (EditText)
        edName = findViewById(R.id.editNameKl);
        Button butCancel = findViewById(R.id.labFind);
        Button butSave = findViewById(R.id.butSave);
        // привязать обработчики (из текущего класса) на события нажатия
        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);

        // инициализировать MyDBHelper
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // получить доступ к БД
        MyDB = MyDBHelper.getWritableDatabase();
        // получить код выбранной группы (если есть)
        Intent intent = getIntent();
        // -1 matches no row, so loadGr leaves the name empty and saveGr inserts.
        selID = intent.getIntExtra("SelID", -1);
        loadGr();
        edName.requestFocus(); // фокус на наименование
    }

    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }

    // обработчики событий нажатий

    // сохранить
    private final View.OnClickListener listSave = new View.OnClickListener() {
        public void onClick(View v) {
            // сохранить данные
            saveGr();
            // закрыть форму
            Intent intent = new Intent();
            // RESULT_OK is sent only after saveGr has written the row.
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    // закрыть форму
    private final View.OnClickListener listCancel = new View.OnClickListener() {
        public void onClick(View v) {
            // закрыть форму
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    // загрузить данные о группе
    private void loadGr() {
        // считать данные о группах
        String selection = "(id = ?)";
        String[] selectionArgs = {  selID.toString()};
        // Looks up by id; no match, including -1, shows an empty name.
        Cursor cc = MyDB.query("gg_name", null, selection, selectionArgs, null, null, null);

        // заполнить данные по группе
        if ( cc.moveToFirst() ) {
            edName.setText(cc.getString(cc.getColumnIndexOrThrow("name")));
        } else {
            edName.setText("");
        }
        cc.close();
    }

    // сохранить параметры группы  в БД
    private void saveGr() {
        ContentValues cv = new ContentValues();
        // заполнить данные
        cv.put("name", edName.getText().toString()); // наименование
        // The upper-cased copy of the name is the search key. It is rewritten on every save so it
        // follows the name.
        cv.put("upname", edName.getText().toString().toUpperCase()); // ключ поиска
        // -1 inserts; any other id updates only that row.
        if ( selID != -1 ) { // код указан
            // модификация данных
            // условие поиска
            String selection = "(id = ?)";
            String[] selectionArgs = {  selID.toString()};
            // сохранить в БД
            MyDB.update("gg_name", cv, selection, selectionArgs);
        } else { // новая группа
            // сохранить в БД
            MyDB.insert("gg_name", null, cv);
        }
    }
}
