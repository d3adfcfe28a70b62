/*
 * Edits one row of the nkl_tl table, joined with its goods record, that is named by the "SelID"
 * extra. videoItems loads the quantity, price, note, step and goods data into the fields, and
 * saveItems parses the inputs and writes them back to that row. The Yes listener finishes with
 * RESULT_OK only after a successful save. For goods whose code is 3 or 4, a calculator panel
 * multiplies up to three factors into the quantity, either replacing it or adding to it. The
 * database opened in onCreate must exist before videoItems runs.
 */
package ru.dorvevio.estimate;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DocNklItems extends AppCompatActivity {

    /**
     * Label tables loaded in onCreate. videoItems indexes them directly with code and grcode, so
     * both values must fall within the array lengths.
     */
    private String[] mIndMera = new String[] {};
    private String[] mIndGrCode = new String[] {};

    private ComMod comMod = new ComMod();

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    
    private TextView    textInfoTov;
    private EditText	editKol, editRCen, editPrim, editStep;
    private EditText    editKol1, editKol2, editKol3;
    private ConstraintLayout layoutCalc;

    /**
     * Values of the loaded row. kol is also the running total that runCalc adds to when the plus
     * button is used.
     */
    private Double      kol = 0.00,
                        rcen = 0.00,
                        pack = 1.00,
                        zcen = 0.00;

    private String      name = "", prim = "", step = "";
    private Integer     code = 0, grcode = 0;

    private Long        idGood = 0l;

    /**
     * Id matched against nkl_tl.id. It is -1 when the extra is absent; the query then finds no row
     * and videoItems shows the defaults.
     */
    private Long 	    selID = -1l;

    final int REQUEST_CODE_HELP = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nkl_doc_items);

        Button butYes = findViewById(R.id.butYes);
        Button butNo = findViewById(R.id.butNo);
        ImageButton butHelp = findViewById(R.id.butHelp);
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        Button butCalc = findViewById(R.id.butCalc);
        Button butCalcPlus = findViewById(R.id.butCalcPlus);
        butCalc.setOnClickListener(listCalc);
        butCalcPlus.setOnClickListener(listCalcPlus);

        editKol = findViewById(R.id.editKol);
        editRCen = findViewById(R.id.editRCen);
        editPrim = findViewById(R.id.editPrim);
        editStep = findViewById(R.id.editStep);
        textInfoTov = findViewById(R.id.textInfoTov);

        layoutCalc = findViewById(R.id.layoutCalc);

        editKol1 = findViewById(R.id.editKol1);
        editKol2 = findViewById(R.id.editKol2);
        editKol3 = findViewById(R.id.editKol3);

        SharedPreferences sharedOptions = getSharedPreferences("options",  MODE_PRIVATE);
        Boolean oUseMinus = sharedOptions.getBoolean("useminus", false);

        // With the "useminus" option on, the price field also accepts a sign, so negative prices
        // can be typed; otherwise the layout's input type stays in force.
        if(oUseMinus) editRCen.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        Intent intent = getIntent();
        selID = intent.getLongExtra("SelID", -1l);
        setTitle(getString(R.string.stLab05));

        mIndMera = getResources().getStringArray(R.array.arrayIndMera);
        mIndGrCode = getResources().getStringArray(R.array.arrayIndGrCode);

        // This must run after every view and both label arrays are assigned, because it writes
        // into the fields and indexes the arrays.
        videoItems();

        // The watcher is attached after videoItems has set the initial text, so that first setText
        // does not reach it.
        editKol.addTextChangedListener(kolTextWatcher);

    }

    public void videoItems() {

        String[] selectArgsItem = {selID.toString()};
        String[] fieldsItem = {"t.[_id]",
                "t.[id]",
                "t.[id_z]",
                "t.[id_goods]",
                "t.[kol]",
                "t.[zcen]",
                "t.[rcen]",
                "t.[prim]",
                "t.[step]",
                "g.[name]",
                "g.[upname]",
                "g.[code]",
                "g.[grcode]",
                "g.[pack]"};
        // The tables are listed as a comma join, so the join condition lives in the selection. The
        // row is matched on t.[id], not on _id.
        String selection = "(t.[id] = ?)AND(t.[id_goods] = g.[id])";

        Cursor curItems = MyDB.query("nkl_tl t, goods g", 
                fieldsItem, selection, selectArgsItem, null, null, null);
        if (curItems.moveToFirst()) {
            kol = curItems.getDouble(curItems.getColumnIndexOrThrow("kol"));
            rcen = curItems.getDouble(curItems.getColumnIndexOrThrow("rcen"));
            pack = curItems.getDouble(curItems.getColumnIndexOrThrow("pack"));
            name = curItems.getString(curItems.getColumnIndexOrThrow("name"));
            prim = curItems.getString(curItems.getColumnIndexOrThrow("prim"));
            step = curItems.getString(curItems.getColumnIndexOrThrow("step"));
            zcen = curItems.getDouble(curItems.getColumnIndexOrThrow("zcen"));
            idGood = curItems.getLong(curItems.getColumnIndexOrThrow("id_goods"));
            try {
                // code is read as text and parsed, so a non-numeric value falls back to 0 instead
                // of failing; mIndMera[0] then labels the measure.
                code = Integer.parseInt(curItems.getString(curItems.getColumnIndexOrThrow("code")));
            } catch (Exception ex) {
                code = 0;
            }
            try {
                grcode = curItems.getInt(curItems.getColumnIndexOrThrow("grcode"));
            } catch (Exception ex) {
               grcode = 0;
            }
            // A stored pack of zero is replaced by 1.00.
            if (pack.compareTo(0.00) == 0) pack = 1.00;
        } else {
            kol = 0.00;
            rcen = 0.00;
            pack = 1.00;
            name = "";
            prim = "";
            step = "";
            code = 0;
            grcode = 0;
            zcen = 0.00;
            idGood = 0l;
        }
        curItems.close();

        // A zero quantity shows as an empty field. saveItems turns an empty field back into 0, so
        // the value survives the round trip. Otherwise the cursor is put at the end of the text.
        if(kol.compareTo(0.00) == 0) {
            editKol.setText("");
        } else {
            editKol.setText(comMod.fInput.format(kol));
            editKol.setSelection(editKol.getText().toString().length());
        }
        editRCen.setText(comMod.fInput.format(rcen));
        textInfoTov.setText(name +"\n"+ getString(R.string.stMera) +": "+ mIndMera[code] +"\n"+ mIndGrCode[grcode]);
        editPrim.setText(prim);
        editStep.setText(step);

        // Code 3 hides the first factor field and its label, which leaves two factors, and code 4
        // shows all three; any other code hides the calculator. runCalc still reads the hidden
        // field, and it counts as 1.00 when empty.
        switch (code) {
            case 3:
                findViewById(R.id.textKol2).setVisibility(View.GONE);
                findViewById(R.id.editKol1).setVisibility(View.GONE);
                layoutCalc.setVisibility(View.VISIBLE);
                break;
            case 4:
                layoutCalc.setVisibility(View.VISIBLE);
                break;
            default:
                layoutCalc.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The quantity is rounded to 3 decimals and the price to 2, both HALF_UP; for example "2,3456"
     * becomes 2.346 as a quantity. Commas are turned into dots, so either decimal separator works.
     * Any parse failure, such as an empty price field, shows stMes02 and returns false without
     * touching the row. An empty quantity is stored as 0.
     */
    private Boolean saveItems(){ 
        Boolean resaveItems = true;
        try  {  
            if (editKol.getText().toString().trim().equalsIgnoreCase("")) {
                kol = 0.00;
            } else {
                kol = Double.parseDouble(editKol.getText().toString().replace(",", "."));
                kol = BigDecimal.valueOf(kol).setScale(3, RoundingMode.HALF_UP).doubleValue();
            }
            rcen = Double.parseDouble(editRCen.getText().toString().replace(",", "."));
            rcen = BigDecimal.valueOf(rcen).setScale(2, RoundingMode.HALF_UP).doubleValue();
            prim = editPrim.getText().toString().trim();
            step = editStep.getText().toString().trim();

            ContentValues dataRec = new ContentValues();

            dataRec.put("kol", kol);
            dataRec.put("rcen", rcen);
            dataRec.put("prim", prim);
            dataRec.put("step", step);

            String selectId = "(id = ?)";
            String[] selectArgsId = {selID.toString()};
            // The update matches on the id column, the same key videoItems used for reading.
            MyDB.update("nkl_tl", dataRec, selectId, selectArgsId);
            resaveItems = true;
        }
        catch (Exception ex)  {  
            resaveItems = false;
            Toast.makeText(
                    this, getString(R.string.stMes02),
                    Toast.LENGTH_LONG).show();
        }  
        return  resaveItems;
    }

    /*============================================
    Создание и обработка нажатий кнопок
    ============================================*/
    private View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            // Finishing only on success keeps the screen open with the entered values when parsing
            // fails.
            if (saveItems()) {
                Intent intWithRes = new Intent();
                setResult(RESULT_OK, intWithRes);
                finish();
            }
        }
    };
    
    private View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intWithRes = new Intent();
            setResult(RESULT_CANCELED, intWithRes);
            finish();
        }
    };

    private View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intWithRes = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intWithRes.putExtra("codeHelp", 3);
            startActivityForResult(intWithRes, REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listCalc = new View.OnClickListener() {
        public void onClick(View v) {
            runCalc(false);
        }
    };

    private View.OnClickListener listCalcPlus = new View.OnClickListener() {
        public void onClick(View v) {
            runCalc(true);
        }
    };

    /**
     * Each factor field is parsed and rounded to 3 decimals, and an empty or unparsable one counts
     * as 1.00, so it drops out of the product. Example: 2.5, blank and 4 give 10.0; in plus mode
     * with kol 3.0 the result is 13.0. The kol added to is the last loaded or computed value, not
     * what was typed into the quantity field, because typing does not update kol.
     */
    private void runCalc(Boolean calcPlus){
        Double colc1 = 1.00, colc2 = 1.00, colc3 = 1.00;
        try {
            colc1 = Double.parseDouble(editKol1.getText().toString().replace(",", "."));
            colc1 = BigDecimal.valueOf(colc1).setScale(3, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception ex) { colc1 = 1.00; }

        try {
            colc2 = Double.parseDouble(editKol2.getText().toString().replace(",", "."));
            colc2 = BigDecimal.valueOf(colc2).setScale(3, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception ex) { colc2 = 1.00; }

        try {
            colc3 = Double.parseDouble(editKol3.getText().toString().replace(",", "."));
            colc3 = BigDecimal.valueOf(colc3).setScale(3, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception ex) { colc3 = 1.00; }

        if (calcPlus) {
            kol += colc1 * colc2 * colc3;
        } else {
            kol = colc1 * colc2 * colc3;
        }
        // The product is not rounded here; saveItems rounds it to 3 decimals when the row is
        // written.
        if(kol.compareTo(0.00) == 0) {
            editKol.setText("");
        } else {
            editKol.setText(comMod.fInput.format(kol));
            editKol.setSelection(editKol.getText().toString().length());
        }
    }

    /**
     * Watcher on the quantity field. Its other two callbacks are empty.
     */
    private TextWatcher kolTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Only tries to parse the typed quantity; kol is left unchanged
            try {
                Double.parseDouble(s.toString().trim().replace(",", "."));
            } catch (Exception ex) {
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };
}
