/*
 * Shows and edits one record of the money table: two client ids, a date, a sum and a note.
 * onCreate reads the mode, record id and default client from the intent, disables the inputs in
 * mode 1, and calls videoDoc to load the record or fill defaults. The client buttons open Klients,
 * and onActivityResult stores the chosen id and name. The date button changes docD through a
 * DatePickerDialog. On confirm, saveDoc inserts a new record when selID is -1 and otherwise
 * updates the existing one, and the screen returns RESULT_OK only if that succeeded.
 */
package ru.dorvevio.estimate;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DocPay extends AppCompatActivity {

    private ComMod comMod = new ComMod();

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    
    private Button      butYes, butNo, but_kl_i, but_kl_p, butDocDat;
    private ImageButton butHelp;
    private EditText    editSum, editPrim;

    /**
     * These request codes let onActivityResult tell which client button launched the Klients
     * screen.
     */
    final int REQUEST_CODE_SEL_KL_I = 10;
    final int REQUEST_CODE_SEL_KL_P = 15;
    final int REQUEST_CODE_HELP = 20;

    /**
     * The document date being edited. videoDoc, the date picker callback and both save methods all
     * share it.
     */
    private Calendar    docD = Calendar.getInstance();
    /**
     * Client ids. saveDoc refuses values of 1 or less, so the initial 1 must be replaced by a
     * loaded or selected id before saving.
     */
    private Long        defKlCode = 1l, klient_i = 1l, klient_p = 1l,
                        selMode = 1l, selID = -1l;
    private String      name_kl_i = "", name_kl_p = "";
    private Double      sumM = 0.00;
    private String      prim = "";

    /**
     * videoDF formats dates for the button and dbDF for the docdate column. Loading parses with
     * dbDF and saving formats with it, so stored dates stay yyyy-MM-dd.
     */
    private  SimpleDateFormat videoDF = new SimpleDateFormat("dd.MM.yyyy");
    private  SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_doc);

        butYes = findViewById(R.id.butYes);
        butNo = findViewById(R.id.butNo);
        butHelp = findViewById(R.id.butHelp);
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);


        but_kl_i = findViewById(R.id.but_kl_i);
        but_kl_p = findViewById(R.id.but_kl_p);
        butDocDat = findViewById(R.id.butDD);
        but_kl_i.setOnClickListener(list_kl_i);
        but_kl_p.setOnClickListener(list_kl_p);
        butDocDat.setOnClickListener(listDocDat);

        editSum = findViewById(R.id.editSum);
        editPrim = findViewById(R.id.editPrim);

        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        Intent intent = getIntent();
        selMode = intent.getLongExtra("modeInd", 1l);
        selID = intent.getLongExtra("SelID", -1l);
        // The default here is 0, not the field's 1. A new record opened without "selKlCode" starts
        // with both client ids at 0, and saveDoc rejects it until both clients are chosen.
        defKlCode = intent.getLongExtra("selKlCode", 0l);

        // Mode 1 is view-only: Yes and every input are disabled, which leaves No and Help active.
        if (selMode == 1l) {
            butYes.setEnabled(false);
            but_kl_i.setEnabled(false);
            but_kl_p.setEnabled(false);
            butDocDat.setEnabled(false);
            editSum.setEnabled(false);
            editPrim.setEnabled(false);
        }

        videoDoc();
    }

    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }

    public void videoDoc() {

        // Client names come from scalar subqueries rather than a join, so a record whose client
        // row is missing is still returned, with a null name.
        String[] fieldsDoc = {"z.[_id]",
                "z.[id]",
                "z.[docdate]",
                "z.[id_klient_i]",
                "z.[id_klient_p]",
                "z.[prim]",
                "z.[sum_m]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS name_klient_i",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS name_klient_p"};

        String selectId = "(z.[id] = ?)";
        String[] selectArgsId = {selID.toString()};
        Cursor curDoc = MyDB.query("money z ", fieldsDoc, selectId, selectArgsId,
                null, null, null);

        if (curDoc.moveToFirst()) {
            try {
                // A docdate that does not parse as yyyy-MM-dd falls back to the current date.
                docD.setTime(dbDF.parse(curDoc.getString(curDoc.getColumnIndexOrThrow("docdate"))));
            } catch (ParseException e) {
                docD.setTime(Calendar.getInstance().getTime());
            }
            klient_i = curDoc.getLong(curDoc.getColumnIndexOrThrow("id_klient_i"));
            klient_p = curDoc.getLong(curDoc.getColumnIndexOrThrow("id_klient_p"));
            name_kl_i = curDoc.getString(curDoc.getColumnIndexOrThrow("name_klient_i"));
            name_kl_p = curDoc.getString(curDoc.getColumnIndexOrThrow("name_klient_p"));
            sumM = curDoc.getDouble(curDoc.getColumnIndexOrThrow("sum_m"));
            prim = curDoc.getString(curDoc.getColumnIndexOrThrow("prim"));

        } else {
            // With no matching record, the date is today, both clients take defKlCode, and the
            // buttons show the placeholder labels stLab41 and stLab42.
            docD.setTime(Calendar.getInstance().getTime());
            klient_i = defKlCode;
            klient_p = defKlCode;
            name_kl_i = getString(R.string.stLab41);
            name_kl_p = getString(R.string.stLab42);
            sumM = 0.00;
            prim = "";
        }
        curDoc.close();

        but_kl_i.setText(name_kl_i);
        but_kl_p.setText(name_kl_p);
        butDocDat.setText(videoDF.format(docD.getTime()));

        if(sumM.compareTo(0.00) == 0) {
            editSum.setText("");
        } else {
            editSum.setText(comMod.fInput.format(sumM));
            editSum.setSelection(editSum.getText().toString().length());
        }
        editPrim.setText(prim);

        videoDolg();
    }

    private void videoDolg() {
    }

    /**
     * The row id returned by insert is kept in selID.
     */
    private void addNewDoc() {
        ContentValues dataDocRec = new ContentValues();

        dataDocRec.put("docdate", dbDF.format(docD.getTime()));
        dataDocRec.put("id_klient_i", klient_i.toString());
        dataDocRec.put("id_klient_p", klient_p.toString());
        dataDocRec.put("sum_m", sumM);
        dataDocRec.put("prim", prim);

        selID = MyDB.insert("money", null, dataDocRec);
    }

    /**
     * The same fields as addNewDoc are written over the record whose id column equals selID.
     */
    private void saveOldDoc() {
        ContentValues dataDocRec = new ContentValues();

        dataDocRec.put("docdate", dbDF.format(docD.getTime()));
        dataDocRec.put("id_klient_i", klient_i.toString());
        dataDocRec.put("id_klient_p", klient_p.toString());
        dataDocRec.put("sum_m", sumM);
        dataDocRec.put("prim", prim);
        String selectId = "(id = ?)";
        String[] selectArgsId = {selID.toString()};
        MyDB.update("money", dataDocRec, selectId, selectArgsId);
    }

    private Boolean saveDoc(){ 
        Boolean resaveDoc = true;
        // Both client ids must be above 1. For example, if only the first client was chosen,
        // klient_p is still the default and the save is refused with stMes27; the Yes listener
        // then also shows stMes02.
        if (klient_i > 1l && klient_p > 1l) {
            prim = editPrim.getText().toString().trim();
            try {
                if(editSum.getText().toString().trim().equalsIgnoreCase("")) {
                    sumM = 0.00;
                } else {
                    // The sum is stored as parsed, with a comma read as a dot and no rounding. An
                    // unparsable sum throws, saveDoc returns false, and the screen stays open.
                    sumM = Double.parseDouble(editSum.getText().toString().replace(",", "."));
                }
                if(selID==-1l) {
                    addNewDoc();
                } else {
                    saveOldDoc();
                }
                resaveDoc = true;
            }
            catch (Exception ex)  {
                resaveDoc = false;
            }
        }else {
            resaveDoc = false;
            Toast.makeText(
                    this, getString(R.string.stMes27),Toast.LENGTH_LONG).show();
        }
        return  resaveDoc;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled selection keeps the previous client. A result without "selKlCode" sets that
        // client id to 0, which saveDoc later refuses.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEL_KL_I) {
                klient_i = intent.getLongExtra("selKlCode", 0l);
                name_kl_i = intent.getStringExtra("selKlName");
                but_kl_i.setText(name_kl_i);
                videoDolg();
            }
            if (requestCode == REQUEST_CODE_SEL_KL_P) {
                klient_p = intent.getLongExtra("selKlCode", 0l);
                name_kl_p = intent.getStringExtra("selKlName");
                but_kl_p.setText(name_kl_p);
                videoDolg();
            }

        }
    }
    private void showDocDat() {
        // Only year, month and day are written into docD. DatePicker and Calendar both count
        // months from zero, so monthOfYear is passed through unchanged.
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                butDocDat.setText(videoDF.format(docD.getTime()));
            }
        };

        // The dialog opens on the date currently held in docD.
        DatePickerDialog dpd = new DatePickerDialog(this, myCallBack, docD.get(Calendar.YEAR),
                docD.get(Calendar.MONTH), docD.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle("Дата документа");
        dpd.show();

    }

    /*============================================
    Создание и обработка нажатий кнопок
    ============================================*/

    private View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            if(saveDoc()) {
                Intent intWithRes = new Intent();
                setResult(RESULT_OK, intWithRes);
                finish();
            } else {
                Toast.makeText(
                        DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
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
            intWithRes.putExtra("codeHelp", 10);
            startActivityForResult(intWithRes, REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listDocDat = new View.OnClickListener() {
        public void onClick(View v) {
                showDocDat();
        }
    };

    private View.OnClickListener list_kl_i = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intWithRes = new Intent().setClass(DocPay.this, Klients.class);
            // Both client buttons open Klients with the same accountType of 1, so only the request
            // code tells their results apart.
            intWithRes.putExtra("accountType", 1);
            startActivityForResult(intWithRes, REQUEST_CODE_SEL_KL_I);
        }
    };
    private View.OnClickListener list_kl_p = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intWithRes = new Intent().setClass(DocPay.this, Klients.class);
            intWithRes.putExtra("accountType", 1);
            startActivityForResult(intWithRes, REQUEST_CODE_SEL_KL_P);
        }
    };

}
