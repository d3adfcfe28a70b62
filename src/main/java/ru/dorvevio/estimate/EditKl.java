package ru.dorvevio.estimate;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// редактирование параметров клиента
public class EditKl extends AppCompatActivity {
    private Integer selID = -1; // выбранный контрагент (-1 - не указан)
    /**
     * Set from the "accountType" extra, default 1. It changes the title and labels, and is stored
     * as type_kl only when a new row is inserted.
     */
    private Integer accountType = 1; // тип клиента, присвоенный при вызове
    private EditText edName,edPrim;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private final ComMod comMod = new ComMod();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_kl);

        // определить ссылки на элементы управления (EditText)
        edName = findViewById(R.id.editNameKl);
        edPrim = findViewById(R.id.editPrimKl);
        Button butCancel = findViewById(R.id.labFind);
        Button butSave = findViewById(R.id.butSave);
        // привязать обработчики (из текущего класса) на события нажатия
        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);

        // инициализировать MyDBHelper
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // получить доступ к БД
        MyDB = MyDBHelper.getWritableDatabase();
        // получить код выбранного контрагента (если есть)
        Intent intent = getIntent();
        // -1 or a missing extra means a new record: loadKl finds no row and saveKl inserts.
        selID = intent.getIntExtra("SelID", -1);
        // получить тип клиента
        accountType = intent.getIntExtra("accountType",1);
        // Types 2 to 5 get their own titles, and type 5 also relabels textLab2. Other types keep
        // the default title.
        if (accountType == 2) setTitle(getString(R.string.stLab33));
        // изменить заголовок для типов 3 и 4
        if (accountType == 3 || accountType == 4) {
            setTitle(getString(R.string.stLab51));
        }
        if (accountType == 5) {
            TextView textLab2 = findViewById(R.id.textLab2);
            textLab2.setText(getString(R.string.stLab53));
            setTitle(getString(R.string.stLab52));
        }
        loadKl(); // загрузить данные по клиенту
        edName.requestFocus(); // фокус на наименование
    }

    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }

    // обработчики событий нажатий

    // сохранить
    private View.OnClickListener listSave = new View.OnClickListener() {
        public void onClick(View v) {
            // сохранить данные
            saveKl();
            // закрыть форму
            Intent intent = new Intent();
            // RESULT_OK is sent only after saveKl has written the row.
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    // закрыть форму
    private View.OnClickListener listCancel = new View.OnClickListener() {
        public void onClick(View v) {
            // закрыть форму
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };
    // загрузить данные о контрагенте
    private void loadKl() {
        // считать данные по клиенту
        String selection = "(id = ?)";
        String[] selectionArgs = {  selID.toString()};
        // No row for selID, including -1, leaves both fields empty.
        Cursor cc = MyDB.query("klients", null, selection, selectionArgs, null, null, null);

        // заполнить данные по клиенту
        if ( cc.moveToFirst() ) {
            edName.setText(cc.getString(cc.getColumnIndexOrThrow("name")));
            edPrim.setText(cc.getString(cc.getColumnIndexOrThrow("prim")));
        } else {
            // пустые значения
            edName.setText("");
            edPrim.setText("");
        }
        cc.close();
    }
    // сохранить параметры контрагента  в БД
    private void saveKl() {
        ContentValues cv = new ContentValues();
        // заполнить данные
        cv.put("name", edName.getText().toString()); // наименование
        // The upper-cased copy of the name is the search key, rewritten on each save.
        cv.put("upname", edName.getText().toString().toUpperCase()); // ключ поиска
        cv.put("prim", edPrim.getText().toString());     // доп информация по контрагенту
        if (selID != -1 ) { // код указан
            // модификация данных клиента
            // условие поиска
            String selection = "(id = ?)";
            String[] selectionArgs = {  selID.toString()};
            // сохранить в БД
            MyDB.update("klients", cv, selection, selectionArgs);
        } else { // новый клиент
            // type_kl is written only on insert. An update keeps the stored type whatever
            // accountType was passed.
            cv.put("type_kl",accountType); // тип клиента
            // сохранить в БД
            MyDB.insert("klients", null, cv);
        }
    }
}
