package ru.dorvevio.estimate;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

/**
 * Form for creating or editing one row of the goods table. The caller passes the row id as
 * "SelID", or no id for a new item, and gets RESULT_OK only after a save.
 */
public class EditGood extends AppCompatActivity {
    /**
     * -1 marks a new item: loading finds no row and saving inserts instead of updating.
     */
    private Integer selID = -1; // выбранный товар (-1 - не указан)
    private EditText edName,edPCen;
    private Spinner spinMera, spinGrCode;
    private DBHelper MyDBHelper;
    private Button butGrName;
    private String nameGr = "";
    /**
     * Category written to gg_code on save. It starts at 1, takes the stored value when the item
     * loads, and takes the category picked in GrNames.
     */
    private Integer codeGr = 1; // код категории товара
    private SQLiteDatabase MyDB;
    private final ComMod comMod = new ComMod();
    /**
     * Lets onActivityResult tell the category picker's answer apart from other results.
     */
    final int REQUEST_CODE_SEL_GR = 10; // код запроса выбора категории товара
    // сохранить товар
    private final View.OnClickListener listSave = new View.OnClickListener() {
        public void onClick(View v) {
            // The row is written before the form closes, so a caller that reloads on RESULT_OK
            // sees the change.
            saveGood(); // сохранить данные
            // закрыть форму
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    // закрыть форму
    private final View.OnClickListener listCancel = new View.OnClickListener() {
        public void onClick(View v) {
            // закрыть форму
            Intent intent = new Intent();
            // Nothing is written, so the caller can skip reloading.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };
    // запросить выбор наименования категории товара
    private final View.OnClickListener listGrName = new View.OnClickListener() {
        public void onClick(View v) {
            // выбрать по справочнику
            Intent intent = new Intent().setClass(EditGood.this, GrNames.class);
            startActivityForResult(intent, REQUEST_CODE_SEL_GR);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_good);
        // определить ссылки на элементы управления
        edName = findViewById(R.id.editNameTov);
        edPCen = findViewById(R.id.editPCen);
        spinMera = findViewById(R.id.spinMera);
        spinGrCode = findViewById(R.id.spinGrCode);
        butGrName = findViewById(R.id.butGrName);
        Button butCancel = findViewById(R.id.labFind);
        Button butSave = findViewById(R.id.butSave);
        // привязать обработчики (из текущего класса) на события нажатия
        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);
        butGrName.setOnClickListener((listGrName));
        // инициализировать MyDBHelper
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // получить доступ к БД
        MyDB = MyDBHelper.getWritableDatabase();
        // получить код выбранного наименования (если есть)
        selID = getIntent().getIntExtra("SelID", -1);
        // загрузить данные о наименовании
        loadGood();
        // This runs after loadGood, which needs MyDB and selID set above, so focus lands on the
        // filled-in name.
        edName.requestFocus(); // фокус на наименовании
        // When ads are off the banner is set to GONE rather than INVISIBLE, so it leaves no empty
        // space.
        if (comMod.testYandexAd()) { // включить яндекс рекламу
            BannerAdView mAdView = findViewById(R.id.banner_view_tov);
            mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
            mAdView.setAdSize(AdSize.BANNER_320x100);
            mAdView.loadAd(new AdRequest.Builder().build());
        } else {
            // вообще закрыть место под рекламу
            BannerAdView mAdView = findViewById(R.id.banner_view_tov);
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }

    // возврат по startActivityForResult в случае выполнения действий
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // обработать resultCode
        if (resultCode == RESULT_OK) {
            // переход из выбора категорий товаров
            if (requestCode == REQUEST_CODE_SEL_GR) {
                // получить код и наименование выбранной группы товаров
                codeGr = data.getIntExtra("selGrCode", 1);
                // codeGr, read just above, falls back to 1 if the picker sent no code. The pick is
                // only shown on the button and reaches the database on save.
                nameGr = data.getStringExtra("selGrName");
                Log.i("GGR", codeGr.toString());
                Log.i("GGR", nameGr);
                // заполнить на экране
                butGrName.setText(nameGr);
            }
        } else {
            // A cancelled pick leaves codeGr and the button text unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    // загрузить данные о наименовании инвентаря
    private void loadGood() {
        // считать данные о наименовании инвентаря
        String selection = "(g.id = ?)";
        // selID is bound as a string to the ? placeholder; -1 matches no row.
        String[] selectionArgs = { selID.toString()};
        String sGrName = "(g.gg_code = ggn.id)";
        // Inner join with gg_name: an item whose gg_code has no row in gg_name is not returned,
        // and the form shows empty fields.
        String sql = "SELECT g.*, ggn.name AS gg_name " +
                "FROM goods g, gg_name ggn " +
                "WHERE " + sGrName + " AND " + selection + " ";
        Cursor cc =  MyDB.rawQuery(sql, selectionArgs);
        Log.i("GGR", sql);
        Log.i("GGR", selID.toString());
        // заполнить данные по товару
        if (cc.moveToFirst() ) {
            edName.setText(cc.getString(cc.getColumnIndexOrThrow("name")));
            edPCen.setText(cc.getString(cc.getColumnIndexOrThrow("pcen")));
            try {
                // The stored code is used directly as a spinner position. A null or non-numeric
                // value makes parseInt throw, and the first entry is selected.
                spinMera.setSelection(Integer.parseInt(cc.getString(cc.getColumnIndexOrThrow("code"))));
            } catch(Exception e){
                spinMera.setSelection(0);
            }
            try {
                spinGrCode.setSelection(Integer.parseInt(cc.getString(cc.getColumnIndexOrThrow("grcode"))));
            } catch(Exception e){
                spinGrCode.setSelection(0);
            }
            // заполнить наименование группы
            codeGr = cc.getInt(cc.getColumnIndexOrThrow("gg_code"));
            nameGr = cc.getString(cc.getColumnIndexOrThrow("gg_name"));
            // codeGr is taken from the row, so saving without a new pick keeps the item's
            // category.
            Log.i("GGR", codeGr.toString());
            Log.i("GGR", nameGr);
            butGrName.setText(nameGr);
        } else {
            // пустые значения
            edName.setText("");
            // With no row, codeGr stays 1 unless a category was already picked.
            spinMera.setSelection(0);
            spinGrCode.setSelection(0);
        }
        cc.close();
    }
    // сохранить параметры товара в БД
    private void saveGood() {
        // Every column is built on each save. pack, prim and barcode are written as empty strings,
        // so an update clears whatever they held.
        ContentValues cv = new ContentValues();
        // заполнить данные
        cv.put("name", edName.getText().toString()); // наименование
        // The upper-cased copy of the name is the search key. toUpperCase() uses the device's
        // default locale.
        cv.put("upname", edName.getText().toString().toUpperCase()); // ключ поиска
        // A decimal comma is stored as a point, so the price is read back as a number.
        cv.put("pcen", edPCen.getText().toString().replace(",", ".")); // цена
        cv.put("pack", ""); // нет описания упаковки
        cv.put("code", spinMera.getSelectedItemId());	// код меры
        cv.put("grcode", spinGrCode.getSelectedItemId()); // код группы
        cv.put("prim", ""); // нет описания позиции
        cv.put("barcode", ""); // нет штрих кода
        // сохранить код категории товара
        cv.put("gg_code", codeGr);
        // -1 inserts a new row. Any other id updates that row, and an id with no row changes
        // nothing.
        if (selID != -1) { // код указан
            // модификация данных товара
            // условие поиска
            String selection = "(id = ?)";
            String[] selectionArgs = { selID.toString()};
            // сохранить в БД
            MyDB.update("goods", cv, selection, selectionArgs);
        } else { // новый товар
            // сохранить в БД
            MyDB.insert("goods", null, cv);
        }
    }
    // класс связывания полей сложного курсора
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        // перед добавлением записи в представление можно изменить значение поля
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Returns true when it set the text itself; false leaves binding of other views to the
            // adapter.
            if(view.getId() == R.id.textOstKol){ // это поле вывода количества остатка
                TextView tv=(TextView) view;
                tv.setText(ComMod.fCount.format(cursor.getDouble(cursor.getColumnIndexOrThrow("ost_kol"))));
                return true;
            }
            if(view.getId() == R.id.textOstZCen){ // это поле вывода закупочной цены
                TextView tv=(TextView) view;
                tv.setText(ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("zcen"))));
                return true;
            }
            if(view.getId() == R.id.textOstZSum){ // это поле вывода остатка суммы
                TextView tv=(TextView) view;
                // The shown value is purchase price times remaining count; for example, zcen 12.5
                // and ost_kol 4 give 50.0.
                tv.setText(ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("zcen"))
                        *cursor.getDouble(cursor.getColumnIndexOrThrow("ost_kol"))));
                return true;
            }
            return false;
        }
    }
}
