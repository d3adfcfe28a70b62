/*
 * Shows, edits and prints one document: a header row in table nkl_z and its line rows in nkl_tl,
 * joined to goods. onCreate reads the document id and mode from the intent, loads the header into
 * fields through videoDoc, and loads the lines through loadItems. Other activities pick the
 * klients rows and goods and edit lines; their results come back through onActivityResult, keyed
 * by the REQUEST_CODE constants. Header fields reach the database only through saveDoc, or through
 * addNewDoc when the first item is added, while line inserts, edits, deletes and price updates are
 * written at once. Flags from the "options" preferences set the list order in getItems and the
 * layout of the HTML built by printDoc2.
 */
package ru.dorvevio.estimate;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DocNkl extends AppCompatActivity  {
    private String name1;
    private String name2;
    private String valuta;
    private Boolean flagDiv;
    private Boolean flagStep;
    private Boolean flagSortGroup;
    private Boolean flagOrder;
    private Boolean flagSub;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private Cursor curItems;
    /**
     * printDoc2 indexes mIndMera with the goods COL_CODE string parsed as an int, and mIndGrCode
     * with the goods COL_GRCODE value.
     */
    private String[] mIndMera = {};
    private String[] mIndGrCode = {};
    private Button butDocDat;
    private Button butKl;
    private Button butSub;
    private EditText editPrim;
    private EditText editPrim2;
    private TextView labInfoDoc;
    private ListView listItems;
    private final ComMod comMod = new ComMod();
    /**
     * Holds the document date. videoDoc sets it, the date picker changes it, and addNewDoc and
     * saveOldDoc store it as yyyy-MM-dd text.
     */
    private final Calendar docD = Calendar.getInstance();
    /**
     * Equal to 1 (also the default when the intent has no extra) means read-only: onCreate
     * disables the editors, the context menu and item clicks.
     */
    private Long selMode;
    /**
     * -1 means no header row exists yet; addNewDoc replaces it with the id returned by insert.
     * Local variables with the same name in the list handlers hold line ids instead.
     */
    private Long selID;
    /**
     * 1 is the "nothing selected" value shown with stLab44. 0 arrives when a selection result
     * lacks selKlCode, and saveDoc refuses to save with it.
     */
    private Long codeKl=0L;
    private String nameKl="";
    /**
     * Like codeKl, 1 means no selection. printDoc2 prints the subdivision only when this is
     * greater than 1.
     */
    private Long codeSub=0L;
    private String nameSub="";
    private String primSub="";
    private String docPrim="";
    private String docPrim2="";
    /**
     * localDF formats the date for buttons and the print. dbDF is the fixed storage format that
     * videoDoc parses back.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Each code tags a startActivityForResult call so that onActivityResult can tell which screen
     * returned.
     */
    final int REQUEST_CODE_SEL_KL =10;
    final int REQUEST_CODE_HELP =20;
    final int REQUEST_CODE_SEL_TOV =30;
    final int REQUEST_CODE_EDIT_TOV =40;
    final int REQUEST_CODE_HTML =50;
    final int REQUEST_CODE_CARD_GOOD =60;
    final int REQUEST_CODE_PRINT_OPTIONS =70;
    final int REQUEST_CODE_SEL_SUB =80;
    private SimpleCursorAdapter adpItems;
    /**
     * Written by onCreateContextMenu and read by onContextItemSelected to find the line the menu
     * was opened on.
     */
    private Integer selPosItems;

    // Called when the activity is first created.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nkl_doc);

        Button butYes = findViewById(R.id.butYes);
        Button butNo = findViewById(R.id.butNo);
        ImageButton butHelp = findViewById(R.id.butHelp);
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        butKl = findViewById(R.id.butKl);
        butSub = findViewById(R.id.butSub);
        butDocDat = findViewById(R.id.butDD);
        Button butAdd = findViewById(R.id.butAdd);
        ImageButton butClearKl = findViewById(R.id.butClearKl);
        ImageButton butClearSub = findViewById(R.id.butClearSub);
        butKl.setOnClickListener(listKl);
        butSub.setOnClickListener(listSub);
        butDocDat.setOnClickListener(listDocDat);
        butAdd.setOnClickListener(listAdd);
        butClearKl.setOnClickListener(listClearKl);
        butClearSub.setOnClickListener(listClearSub);

        final Button butPrint = findViewById(R.id.butPrint);
        butPrint.setOnClickListener(listPrint);
        final ImageButton butPrintOptions = findViewById(R.id.butPrintOptions);
        butPrintOptions.setOnClickListener(listPrintOptions);
        final ImageButton butSetPrice = findViewById(R.id.butSetPrice);
        butSetPrice.setOnClickListener(listSetPrice);

        editPrim = findViewById(R.id.editPrim);
        editPrim2 = findViewById(R.id.editPrim2);
        TextView labPrim2 = findViewById(R.id.labPrim2);
        labInfoDoc =findViewById(R.id.labInfoDoc);

        listItems = findViewById(R.id.listItems);
        registerForContextMenu(listItems);

        // The database stays open for the activity's lifetime and is closed through the helper in
        // onDestroy. Every query method here uses this handle.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        mIndMera = getResources().getStringArray(R.array.arrayIndMera);
        mIndGrCode = getResources().getStringArray(R.array.arrayIndGrCode);

        final Intent docIntent = getIntent();
        // With no extras, the defaults give a read-only view (mode 1) of a document that does not
        // exist yet (id -1).
        selMode = docIntent.getLongExtra("modeInd",1);
        selID = docIntent.getLongExtra("SelID",-1);

        final SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
        name1 = prefs.getString("name1", "");
        name2 = prefs.getString("name2", "");
        valuta = prefs.getString("valuta", "");
        flagDiv = prefs.getBoolean("div", false);
        flagStep = prefs.getBoolean("step", false);
        flagSortGroup = prefs.getBoolean("sortgroup", false);
        flagOrder = prefs.getBoolean("order", false);
        flagSub = prefs.getBoolean("sub", false);
        // flagPrim2 is read only here. A later change in print options does not show or hide the
        // second note field until the activity is recreated.
        Boolean flagPrim2 = prefs.getBoolean("prim2", false);

        // Read-only mode disables every control that changes the header or the lines. Printing,
        // print options and help stay enabled.
        if (selMode == 1) {
            butYes.setEnabled(false);
            butKl.setEnabled(false);
            butSub.setEnabled(false);
            butDocDat.setEnabled(false);
            editPrim.setEnabled(false);
            editPrim2.setEnabled(false);
            butSetPrice.setEnabled(false);
            butAdd.setEnabled(false);
            butClearKl.setEnabled(false);
            butClearSub.setEnabled(false);
            unregisterForContextMenu(listItems);
            };
        // The subdivision block is shown only when the "sub" option is set. The printed
        // subdivision depends on the same flag.
        LinearLayout layoutSub = findViewById(R.id.layoutSub);
        if (flagSub)
        {layoutSub.setVisibility(LinearLayout.VISIBLE);}
                else
        {layoutSub.setVisibility(LinearLayout.GONE);}
        if (flagPrim2)
        {
            editPrim2.setVisibility(EditText.VISIBLE);
            labPrim2.setVisibility(TextView.VISIBLE);
        }
        else
        {
            editPrim2.setVisibility(EditText.GONE);
            labPrim2.setVisibility(TextView.GONE);
        }

        // Tapping a line opens its editor, so the listener is attached only when editing is
        // allowed.
        if (selMode != 1) {
            listItems.setOnItemClickListener(myItemClickListener); };

        // The preference flags must be read before loadItems, because getItems builds its sort
        // order from them.
        videoDoc();
        loadItems();
        listItems.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closing the helper closes MyDB. Queries must not run after this point.
        MyDBHelper.close();
        super.onDestroy();
    }

    /**
     * Fills the header fields and controls from the nkl_z row whose id is selID. If no row
     * matches, as with selID -1, it uses today's date, codes 1 and empty notes. It then looks up
     * names in klients for codeKl (through loadNameKl) and codeSub, so this must run after selID
     * is set.
     */
    public void videoDoc() {
        //загрузить видимую часть
        String selectionDoc = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] selectionArgsDoc = {selID.toString()};
        Cursor curDoc = MyDB.query("nkl_z", null, selectionDoc, selectionArgsDoc, null, null, null);
        if (curDoc.moveToFirst()) {
            try {
                // A date that does not parse in yyyy-MM-dd form falls back to today instead of
                // failing the load.
                docD.setTime(dbDF.parse(curDoc.getString(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_DOCDATE))));
            } catch (ParseException ex) { docD.setTime(Calendar.getInstance().getTime()); }
            codeKl = curDoc.getLong(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_ID_KLIENTS));
            codeSub = curDoc.getLong(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_ID_SUB));
            docPrim = curDoc.getString(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_PRIM));
            docPrim2 = curDoc.getString(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_PRIM_2)); }
        else {
            docD.setTime(Calendar.getInstance().getTime());
            codeKl = 1L;
            codeSub = 1L;
            docPrim = "";
            docPrim2 = ""; };
        curDoc.close();
        // наименование поставщика
        loadNameKl();
        // Code 1 shows the "not chosen" caption; any other code shows the label followed by the
        // name found, which is empty if klients has no such row.
        if (codeKl == 1) { butKl.setText(getString(R.string.stLab44)); }
                    else { butKl.setText(getString(R.string.stLab27) +": "+nameKl); };
        // наименование подразделения
        selectionDoc = "(" + MyDBHelper.COL_ID + " = ?)";
        // The subdivision name and its note primSub come from the same klients table, looked up by
        // codeSub. printDoc2 prints both.
        selectionArgsDoc = new String[] {codeSub.toString()};
        curDoc = MyDB.query("klients", null, selectionDoc, selectionArgsDoc, null, null, null);
        if (curDoc.moveToFirst()) {
            nameSub = curDoc.getString(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_NAME));
            primSub = curDoc.getString(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_PRIM)); }
        else {
            nameSub ="";
            primSub = ""; };
        curDoc.close();
        if (codeSub == 1) {
            butSub.setText(getString(R.string.stLab54)); }
        else {
            butSub.setText(getString(R.string.stLab52) +": "+nameSub); };

        butDocDat.setText(localDF.format(docD.getTime()));
        editPrim.setText(docPrim);
        editPrim2.setText(docPrim2);

    }

    // наименование поставщика по codeKl
    private void loadNameKl() {
        // Sets nameKl from the klients row whose id is codeKl, or to an empty string when there is
        // none. Both videoDoc and the clear handler call it, so the printed name matches the code.
        String selectionDoc = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] selectionArgsDoc = new String[] {codeKl.toString()};
        Cursor curDoc = MyDB.query("klients", null, selectionDoc, selectionArgsDoc, null, null, null);
        if (curDoc.moveToFirst()) {
            nameKl = curDoc.getString(curDoc.getColumnIndexOrThrow(MyDBHelper.COL_NAME)); }
        else {
            nameKl =""; };
        curDoc.close();
    }

    /**
     * Inserts a header row built from the current fields and adopts the new id. The document's
     * later lines and updates refer to that id. SQLiteDatabase.insert returns -1 on failure, so
     * selID then stays -1.
     */
    private void addNewDoc() {
        ContentValues cv = new ContentValues();
        cv.put(MyDBHelper.COL_DOCDATE, dbDF.format(docD.getTime()));
        cv.put(MyDBHelper.COL_ID_KLIENTS, codeKl);
        cv.put(MyDBHelper.COL_ID_SUB, codeSub);
        // The COL_ID_STORES column is always written as 1 on both insert and update.
        cv.put(MyDBHelper.COL_ID_STORES, 1);
        cv.put(MyDBHelper.COL_PRIM, docPrim);
        cv.put(MyDBHelper.COL_PRIM_2, docPrim2);
        selID = MyDB.insert("nkl_z" , null, cv);
    }
    /**
     * Writes the same columns as addNewDoc, but as an update of the existing row selected by
     * selID.
     */
    private void saveOldDoc() {
        ContentValues cv = new ContentValues();
        cv.put(MyDBHelper.COL_DOCDATE, dbDF.format(docD.getTime()));
        cv.put(MyDBHelper.COL_ID_KLIENTS, codeKl);
        cv.put(MyDBHelper.COL_ID_SUB, codeSub);
        cv.put(MyDBHelper.COL_ID_STORES, 1);
        cv.put(MyDBHelper.COL_PRIM, docPrim);
        cv.put(MyDBHelper.COL_PRIM_2, docPrim2);
        String selectionDoc = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] selectionArgsDoc = {selID.toString()};
        MyDB.update("nkl_z", cv, selectionDoc, selectionArgsDoc);
    }
    /**
     * Returns false without writing when codeKl is 0. Otherwise it copies the trimmed note texts
     * into the fields and inserts or updates the header. Any exception from the write also gives
     * false, and listYes then shows stMes02 and keeps the screen open.
     */
    private Boolean saveDoc() {
        Boolean RET_VAL = true;
        if (codeKl == 0)
        {Toast.makeText(this, getString(R.string.stMes03), Toast.LENGTH_LONG).show();
        return false;}
        //заменяем для записи Doc
        docPrim = editPrim.getText().toString().trim();
        docPrim2 = editPrim2.getText().toString().trim();
        try{
            if(selID == -1) {
                addNewDoc(); }
            else { saveOldDoc();}
        }
        catch (Exception ex) {
            RET_VAL = false;
        }
        return RET_VAL;
    }
    // заполняем список
    private void loadItems() {
        // получаем курсор; курсор прежнего списка закрываем
        if (curItems != null) curItems.close();
        // Closing the previous cursor before replacing it keeps one open cursor per reload, which
        // matters because every change to a line reloads the list.
        curItems = getItems();
        String[] from = new String[] { MyDBHelper.COL_NAME, MyDBHelper.COL_KOL, MyDBHelper.COL_RCEN,"rsum" };
        int[] to = new int[] { R.id.textName, R.id.textKol,
                R.id.textCen1, R.id.textSum1 };
        // создаем адаптер
        adpItems = new SimpleCursorAdapter(this,  R.layout.doc_tl_row_1, curItems, from, to);
        // The binder formats the name, price, sum and quantity columns itself. The from and to
        // arrays only decide which views receive a value.
        adpItems.setViewBinder(new InfoBinder());
        listItems.setAdapter(adpItems);
        // информация
        Integer allR=0;
        Double allSum=0.0;
        Double allKol=0.0;
        // The totals are computed here from COL_KOL and COL_RCEN, not from rsum. For example,
        // lines with quantities 2 and 3 at prices 150 and 10 give a count of 2, a quantity of 5
        // and a sum of 330. A null cursor, when the database is closed, leaves all three at zero.
        if (curItems!=null) {
            allR=curItems.getCount();
            for (int i = 0; i < curItems.getCount(); i++) {
                curItems.moveToPosition(i);
                Double d1 = curItems.getDouble(curItems.getColumnIndexOrThrow(MyDBHelper.COL_KOL));
                Double d2 = curItems.getDouble(curItems.getColumnIndexOrThrow(MyDBHelper.COL_RCEN));
                allSum = allSum + (d1 * d2);
                allKol = allKol + d1;
            }
        }
        labInfoDoc.setText(getString(R.string.stLab01) + " " + allR.toString() + "\n" +
                getString(R.string.stLab02) + " " + comMod.fCount.format(allKol) + "\n" +
                getString(R.string.stLab03) + " " + comMod.fSum.format(allSum));
    }
    /**
     * Returns the document's lines joined to their goods rows, or null when the database is
     * closed. The order starts with line id or localized upper-case name, and each enabled flag
     * prepends a stronger key. For example, with flagOrder false, flagDiv true, flagStep true and
     * flagSortGroup false, the order is step, then group code, then name.
     */
    private Cursor getItems() {
        String ord="";
        if (flagOrder){
            ord = "t."+MyDBHelper.COL_ID+" ASC"; } else{
            ord = MyDBHelper.COL_UPNAME+" COLLATE LOCALIZED ASC";
        };
        // Sorting by group code first keeps each group's lines together, and printDoc2's subtotals
        // rely on that.
        if (flagDiv) {
            ord = "g."+MyDBHelper.COL_GRCODE+" ASC," + ord;
        };
        if (flagStep && !flagSortGroup) {
            ord = "t."+MyDBHelper.COL_STEP+" ASC," + ord
            ;
        };
        // Step and group-name keys exclude each other. When both flags are on, or both are off,
        // neither key is added. printDoc2 uses the same rule to add its extra column.
        if (!flagStep && flagSortGroup) {
            ord = MyDBHelper.COL_GG_NAME+" ASC,"+ord
             ;};
        Log.i("Order ", ord+" flagOrder="+ flagOrder.toString()+" flagDiv="+ flagDiv.toString() );

        if(MyDB.isOpen()) {
            // формируем запрос посредством построителя запросов
            String selection = "(t." + MyDBHelper.COL_ID_Z + " = ?)" +
                    "AND(t." + MyDBHelper.COL_ID_GOODS + " = g." + MyDBHelper.COL_ID+")"
                    ;
            String[] selectionArg = {selID.toString()};
            // The aliased t and g columns supply both the adapter and the print. The group name is
            // a subquery taking MAX of the name in the table named by COL_GG_NAME, so each line
            // gets one value, or null when no row matches. The subquery's alias lets the ORDER BY
            // use it, and rsum is quantity times sale price computed in SQL.
            String[] from = new String[] {
                    "t.["+MyDBHelper.COL__ID+"]",
                    "t.["+MyDBHelper.COL_ID+"]",
                    "t.["+MyDBHelper.COL_ID_Z+"]",
                    "t.["+MyDBHelper.COL_ID_GOODS+"]",
                    "t.["+MyDBHelper.COL_KOL+"]",
                    "t.["+MyDBHelper.COL_ZCEN+"]",
                    "t.["+MyDBHelper.COL_RCEN+"]",
                    "t.["+MyDBHelper.COL_STEP+"]",
                    "t.["+MyDBHelper.COL_PRIM+"]",
                    "g.["+MyDBHelper.COL_NAME+"]",
                    "g.["+MyDBHelper.COL_UPNAME+"]",
                    "g.["+MyDBHelper.COL_CODE+"]",
                    "g.["+MyDBHelper.COL_GRCODE+"]",
                    "g.["+MyDBHelper.COL_PACK+"]",
                    "g.["+MyDBHelper.COL_GG_CODE+"]",
                    "(SELECT MAX(ggn."+MyDBHelper.COL_NAME+") " +
                    "FROM "+MyDBHelper.COL_GG_NAME + " ggn " +
                    "WHERE "+
                    "(g."+MyDBHelper.COL_GG_CODE +" = ggn."+MyDBHelper.COL_ID+")) AS "
                    +MyDBHelper.COL_GG_NAME+" ",
                    "(t." + MyDBHelper.COL_KOL + " * t." + MyDBHelper.COL_RCEN + ") as rsum"
                    };
            // Listing two tables and adding the id match in the WHERE clause gives an inner join.
            // A line whose goods row is missing is left out of both the list and the print.
            return MyDB.query("nkl_tl t, goods g"
                    ,from, selection, selectionArg, null, null, ord);
        } else {
            return null; }
    }
    /**
     * Deletes the nkl_tl row with the given line id at once, with no confirmation, then rebuilds
     * the list and totals.
     */
    private void runDel(Long id) {
        if(MyDB.isOpen()) {
            String strSql = "(" + MyDBHelper.COL_ID + " = ?)";
            String[] strSqlDat = new String[] {id.toString()};
            MyDB.delete("nkl_tl", strSql, strSqlDat); }
        //обновление списка
        loadItems();

    }
    //какой код у нас вернулся
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //позиция отредактирована: список обновляется при любом результате, новая строка уже записана
        if (requestCode == REQUEST_CODE_EDIT_TOV) { loadItems(); }
        // проверяем результат
        if (resultCode == RESULT_OK) {

            //нажата кнопка учреждения
            if (requestCode ==REQUEST_CODE_SEL_KL) {
                // A result without selKlCode sets codeKl to 0, which makes saveDoc refuse to save
                // until another choice is made.
                codeKl = data.getLongExtra("selKlCode",0L);
                nameKl = data.getStringExtra("selKlName");
                butKl.setText(getString(R.string.stLab27) +": "+nameKl);
                return;
            }
            //нажата кнопка подразделения
            if (requestCode ==REQUEST_CODE_SEL_SUB) {
                codeSub = data.getLongExtra("selKlCode",0L);
                nameSub = data.getStringExtra("selKlName");
                primSub = data.getStringExtra("selKlPrim");
                butSub.setText(getString(R.string.stLab52) +": "+nameSub);
                return; }
            //выбран товар
            if (requestCode == REQUEST_CODE_SEL_TOV){
                // A line needs a parent id, so a document not yet saved is inserted first. The
                // header is written from the current fields at that moment.
                if (selID == -1) {addNewDoc();}
                // With a missing extra, the goods id defaults to 0 and zCen to 0.0.
                Long lId_goods = data.getLongExtra("selTovCode", 0);
                Double zCen = data.getDoubleExtra("zCen",0.0);
                Log.i("Ost selTovCode Select ", lId_goods.toString());
                Log.i("Ost zCen Select ", zCen.toString());

                ContentValues cv = new ContentValues();
                cv.put(MyDBHelper.COL_ID_Z, selID);
                cv.put(MyDBHelper.COL_ID_GOODS, lId_goods);
                // The new line starts with quantity 0, the purchase price passed back from the
                // goods screen, and the goods' current sale price from getRCen.
                cv.put(MyDBHelper.COL_KOL, 0);
                cv.put(MyDBHelper.COL_ZCEN, zCen);
                cv.put(MyDBHelper.COL_RCEN, getRCen(lId_goods));
                Long itemID = MyDB.insert("nkl_tl", null, cv);
                // Opening the editor on the line just inserted means an edit result reloads the
                // list. The line stays in the table even if that editor is cancelled.
                Intent saveIntent = new Intent().setClass(this, DocNklItems.class);
                saveIntent.putExtra("SelID", itemID);
                startActivityForResult(saveIntent, REQUEST_CODE_EDIT_TOV);
                return;
            }
           //изменены настройки печати
            if (requestCode == REQUEST_CODE_PRINT_OPTIONS){
                // Reloads every print and sort option except prim2, then rebuilds the list so a
                // changed order takes effect at once.
                final SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
                name1 = prefs.getString("name1", "");
                name2 = prefs.getString("name2", "");
                valuta = prefs.getString("valuta", "");
                flagDiv = prefs.getBoolean("div", false);
                flagStep = prefs.getBoolean("step", false);
                flagSortGroup = prefs.getBoolean("sortgroup", false);
                flagOrder = prefs.getBoolean("order", false);
                flagSub = prefs.getBoolean("sub", false);
                loadItems();
                return;
            }
        }
        else {
            // Only results other than RESULT_OK reach the superclass. An OK result for an unlisted
            // code, such as an edit, ends here after the reload above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    // получаем цену реализации
    private Double getRCen (Long idGoods) {
        // Returns 0.0 when the database is closed or the goods row is absent, so a new line can
        // end up with a zero sale price.
        Double Ret=0.0;
        if (MyDB.isOpen()) {
        String sortOrder = MyDBHelper.COL_ID+" DESC";
        String selection = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] selectionArg = {idGoods.toString()};
        String[] columns = {MyDBHelper.COL_PCEN};
        // The id filter matches at most one row. The descending order and the limit of 1 only
        // guard against duplicates.
        Cursor cur = MyDB.query("goods", columns, selection, selectionArg,
                null, null, sortOrder, "1");
        if (cur!=null) {
            if (cur.moveToFirst())
            {Ret=cur.getDouble(cur.getColumnIndexOrThrow(MyDBHelper.COL_PCEN)); }
            cur.close();
        }
        }
        return Ret;
    }
    /**
     * Overwrites COL_RCEN on every line of this document with the current COL_PCEN of its goods
     * row, from getRCen. Purchase prices and quantities are untouched. A line whose goods row is
     * gone gets 0.0. The list is then reloaded so the new sums show.
     */
    private void setPriceCen() {
        // обновляем цены позиций по ценам реализации товаров
        {
            String selection = "(" + MyDBHelper.COL_ID_Z + " = ?)";
            String[] selectionArgs = new String[]{selID.toString()};
            Cursor curRet = MyDB.query("nkl_tl", null, selection, selectionArgs, null, null, null);

            Log.i("Copy", String.valueOf(curRet.getCount()));
            for (int i = 0; i < curRet.getCount(); i++) {
                curRet.moveToPosition(i);
                // получаем значение ячейки
                Long idOld=curRet.getLong(curRet.getColumnIndexOrThrow(MyDBHelper.COL_ID));
                // getRCen runs one query per line, so the cost grows with the number of lines.
                Double rcen = getRCen(curRet.getLong(curRet.getColumnIndexOrThrow(MyDBHelper.COL_ID_GOODS)));
                // записываем
                String selectionPos = "(" + MyDBHelper.COL_ID + " = ?)";
                String[] selectionArgsPos = new String[]{idOld.toString()};
                ContentValues cv = new ContentValues();
                cv.put(MyDBHelper.COL_RCEN, rcen);
                MyDB.update("nkl_tl", cv, selectionPos, selectionArgsPos);
            }
            curRet.close();
        }
        //обновление списка
        loadItems();
    }
    /**
     * Writes the document as an HTML table to nkl_doc.html in the reports folder, replacing any
     * earlier file, then opens it in HtmlRep. It uses the same query and order as the list, adds
     * per-group subtotals when flagDiv is set, and ends with a grand total and signature lines.
     * Any failure, including a null cursor when the database is closed, ends in the stMes02 toast.
     */
    private void printDoc2() {
        Cursor cur = getItems();
        // Copies the unsaved note texts into the fields so that the print matches the screen.
        // Later saves use the same values.
        docPrim = editPrim.getText().toString().trim();
        docPrim2 = editPrim2.getText().toString().trim();

        final SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
        Boolean flagNotPrintItKol = prefs.getBoolean("notprintitkol",false);
        String docName = prefs.getString("docname", "").trim();
        // A non-empty second note replaces the configured document name as the title.
        if (!docPrim2.equalsIgnoreCase("")) {docName=docPrim2;};

        String RepNam = comMod.getDirReports() + "/nkl_doc.html";
        // The cursor and the file are closed however the writing ends.
        try (cur; FileWriter fl = new FileWriter(RepNam)) {
            fl.write("<!DOCTYPE html>");
            fl.write("<html>");
            fl.write("<head><meta charset=\"utf-8\"></head>");
            fl.write("<body>");
            // общие данные
            fl.write("<table border=\"1\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");

            // The document number is added only to the default title and only when a header row
            // exists. For example, with both names empty and selID 12, the title is stLabRep43
            // followed by "№ 12".
            Boolean flagDefaultNameDoc=false;
            if (docName.equalsIgnoreCase(""))
            {
                docName=getString(R.string.stLabRep43);
                flagDefaultNameDoc=true;
            }
            if (selID>0 && flagDefaultNameDoc) {
                fl.write("<p>"+docName+" № "+ selID.toString() + "<br/>");}
            else
            {fl.write("<p>"+docName + "<br/>");};
            fl.write( getString(R.string.stLabRep04) + ": " + localDF.format(docD.getTime()) + "<br/>");

            fl.write(getString(R.string.stLab27) + ": " + nameKl + "<br/>");
            // Lines with empty text are left out of the header block. name2 is printed only
            // together with a non-empty name1.
            if (!docPrim.trim().equalsIgnoreCase("")) { fl.write(docPrim + "<br/>"); }
            if (!name1.trim().equalsIgnoreCase("") ) {
                fl.write(getString(R.string.stLab271) + ": " + name1 + "<br/>");
                fl.write(name2 + "<br/>");
            };
            // The subdivision lines appear only when the option is on and a real subdivision is
            // chosen (code above 1). After listClearSub, the old name is still held but not
            // printed.
            if (flagSub)
                if (codeSub.compareTo(Long.valueOf(1))>0) {
                    if (!nameSub.trim().equalsIgnoreCase("") ) {
                        fl.write(getString(R.string.stLab272) + ": " + nameSub + "<br/>"); }
                    if (!primSub.trim().equalsIgnoreCase("") )
                    { fl.write(primSub); };
                }

            fl.write("</p>");
            // информация в колонтитуле
            fl.write("<thead>");
            fl.write("<tr>");
            fl.write("<td><b>" + "\u2116" + "</b></td>");
            // The extra column follows the same exclusive rule as getItems. Each row, subtotal and
            // total repeats the check so the column counts stay aligned.
            if (flagStep && !flagSortGroup) {
                fl.write("<td><b>" + getString(R.string.stStep) + "</b></td>");
            };
            if (!flagStep && flagSortGroup) {
                fl.write("<td><b>" + getString(R.string.stType) + "</b></td>");
            };

            fl.write("<td><b>" + getString(R.string.stLabRep28) + "</b></td>");
            fl.write("<td><b>" + getString(R.string.stLabRep70) + "</b></td>");
            fl.write("<td><b>" + getString(R.string.stLabRep13) + "</b></td>");
            // With a currency set, it is shown in brackets after the price and sum headings.
            if (valuta.trim().equalsIgnoreCase("")) {
                fl.write("<td><b>" + getString(R.string.stLabRep15) + "</b></td>");
                fl.write("<td><b>" + getString(R.string.stLabRep16) + "</b></td>");
            } else {
                fl.write("<td><b>" + getString(R.string.stLabRep15) + " (" + valuta + ")" + "</b></td>");
                fl.write("<td><b>" + getString(R.string.stLabRep16) + " (" + valuta + ")" + "</b></td>");
            }
            fl.write("</tr>");
            fl.write("</thead>");
            // итоги по док
            Double tkolInv=0.0;
            // The Inv totals cover the whole document, and the Div totals restart for each group.
            Double tsumInv=0.0;
            Double tkolDiv=0.0;
            Double tsumDiv=0.0;
            // The starting values stand for "no previous row", so the first row always counts as a
            // group change.
            String curDivCode = "-null-";
            Integer curDiv = -1;
            String curDivStep = "-null-";
            Double kol;
            Double cen;
            Double sum;
            // Rows are numbered from 1 in cursor order, so the numbers follow the sort chosen in
            // getItems.
            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                String prim = "";
                String name = "";
                String code = "";
                String step = "";
                String div = "";
                kol = 0.0;
                cen = 0.0;
                sum = 0.0;
                // Each field is read in its own try, so a failing column leaves only that value at
                // its default and the row is still written.
                try {
                    name = cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_NAME));
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
                try {
                    prim = cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_PRIM));
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
                try {
                    step = cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_STEP));
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
                try {
                    div = cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_GG_NAME));
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
                try {
                    kol = cur.getDouble(cur.getColumnIndexOrThrow(MyDBHelper.COL_KOL));
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
                try {
                    cen = cur.getDouble(cur.getColumnIndexOrThrow(MyDBHelper.COL_RCEN));
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
                try {
                    sum = cur.getDouble(cur.getColumnIndexOrThrow("rsum"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                };
                // The group code is read outside any try. It indexes mIndGrCode for the subtotal
                // labels, so it must fall within that array.
                Integer codeIsp = cur.getInt(cur.getColumnIndexOrThrow(MyDBHelper.COL_GRCODE));
                String mera;
                // The unit comes from the goods code parsed as an int index into mIndMera. A
                // non-numeric code or one past the array's end gives an empty unit.
                try {
                    code = cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_CODE));
                    mera = mIndMera[Integer.parseInt(code)];
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mera = "";
                };
                // Document totals add rsum, the SQL product, so the print's grand total matches
                // the sum column row by row.
                tkolInv = tkolInv + kol;
                tsumInv = tsumInv + sum;
                // если поменялась группа \ тип goods
                if (flagDiv && (cur.getCount() > 1) && (curDiv != codeIsp)) {
                    // A change of group closes the previous group's subtotal. At the first row
                    // there is nothing to close. For example, with groups A, A, B and sums 10, 20,
                    // 5, the change at the third row writes a subtotal of 30 for A. The last-row
                    // block then writes 5 for B, and the grand total is 35.
                    if (i > 0) {
                        fl.write("<tr align=\"right\">");
                        //  номер
                        fl.write("<td align=\"left\" width=\"10%\">" + "" + "</td>");
                        if (flagStep && !flagSortGroup) {
                            fl.write("<td align=\"left\" width=\"10%\"><b>" + curDivStep + "</b></td>");
                        };
                        if (!flagStep && flagSortGroup) {
                            fl.write("<td align=\"left\" width=\"10%\"><b>" + curDivCode + "</b></td>");
                        };
                        // наименование
                        fl.write("<td align=\"left\"><b>" + getString(R.string.stLabRep10) + " " + mIndGrCode[curDiv] + "</b></td>");
                        // единицы
                        fl.write("<td width=\"10%\">" + "" + "</td>");
                        // количество
                        if (flagNotPrintItKol) { fl.write("<td width=\"10%\">" + "" + "</td>"); }
                        else {
                            fl.write("<td width=\"10%\"><b>" + comMod.fCount.format(tkolDiv) + "</b></td>");
                        }
                        // цена
                        fl.write("<td width=\"10%\">" + "" + "</td>");
                        // сумма
                        fl.write("<td width=\"10%\"><b>" + comMod.fSum.format(tsumDiv) + "</b></td>");
                        fl.write("</tr>");
                    }
                    // The reset comes before this row's amounts are added, so the row opens the
                    // new group's subtotal.
                    tkolDiv = 0.0;
                    tsumDiv = 0.0;
                }
                tkolDiv = tkolDiv + kol;
                tsumDiv = tsumDiv + sum;

                fl.write("<tr align=\"right\">");
                //  номер
                fl.write("<td align=\"left\" width=\"10%\">" + comMod.fCount.format(i + 1) + "</td>");
                // curDivStep is updated in both branches, so the subtotal row can show the step of
                // the group's last row.
                if (flagStep && !flagSortGroup) {
                    curDivStep = step;
                    fl.write("<td align=\"left\" width=\"10%\">" + step + "</td>");
                } else {
                    curDivStep = step;
                };
                if (!flagStep && flagSortGroup) {
                    fl.write("<td align=\"left\" width=\"10%\">" + div + "</td>");
                };

                // наименование
                if (prim.equalsIgnoreCase("")) {
                    fl.write("<td align=\"left\">" + name + "</td>");
                } else {
                    fl.write("<td align=\"left\">" + name + " " + prim + "</td>");
                };
                // единицы
                fl.write("<td width=\"10%\">" + mera + "</td>");
                // количество
                fl.write("<td width=\"10%\">" + comMod.fCount.format(kol) + "</td>");
                // цена
                fl.write("<td width=\"10%\">" + comMod.fSum.format(cen) + "</td>");
                // сумма
                fl.write("<td width=\"10%\">" + comMod.fSum.format(sum) + "</td>");
                fl.write("</tr>");
                //если последняя строка
                if (flagDiv && cur.getCount() > 1) {
                    // After the last row, the current group's subtotal is written here, since no
                    // further group change will trigger it. It uses this row's group code and
                    // name.
                    if (i + 1 == cur.getCount()) {
                        fl.write("<tr align=\"right\">");
                        //  номер
                        fl.write("<td align=\"left\" width=\"10%\">" + "" + "</td>");
                        if (flagStep && !flagSortGroup) {
                            fl.write("<td align=\"left\" width=\"10%\"><b>" + curDivStep + "</b></td>");
                        };
                        if (!flagStep && flagSortGroup) {
                            fl.write("<td align=\"left\" width=\"10%\"><b>" + div + "</b></td>");
                        };
                        // наименование
                        fl.write("<td align=\"left\"><b>" + getString(R.string.stLabRep10) + " " + mIndGrCode[codeIsp] + "</b></td>");
                        // единицы
                        fl.write("<td width=\"10%\">" + "" + "</td>");
                        // количество
                        if (flagNotPrintItKol) { fl.write("<td width=\"10%\">" + "" + "</td>"); } else
                            { fl.write("<td width=\"10%\"><b>" + comMod.fCount.format(tkolDiv) + "</b></td>"); };
                        // цена
                        fl.write("<td width=\"10%\">" + "" + "</td>");
                        // сумма
                        fl.write("<td width=\"10%\"><b>" + comMod.fSum.format(tsumDiv) + "</b></td>");
                        fl.write("</tr>");
                        tkolDiv = 0.0;
                        tsumDiv = 0.0;
                    }
                }
                // запоминаем пред значения
                curDivCode = div;
                // Remembering this row's group is what lets the next row detect a change.
                curDiv = codeIsp;
            } // for
            // итоговая строка
            fl.write("<tr align=\"right\">");
            // The grand-total row starts with the same optional column as the body.
            // flagNotPrintItKol blanks only total quantities, never per-row ones.
            fl.write("<td width=\"10%\">" + "" + "</td>");
            if (flagStep && !flagSortGroup) {
                fl.write("<td width=\"10%\">" + "" + "</td>");
            };
            if (!flagStep && flagSortGroup) {
                fl.write("<td width=\"10%\">" + "" + "</td>");
            };
            fl.write("<td align=\"left\"><b>" + getString(R.string.stLabRep10) + "</b></td>");
            fl.write("<td width=\"10%\">" + "" + "</td>");
            // количество
            if (flagNotPrintItKol) { fl.write("<td width=\"10%\">" + "" + "</td>"); } else { fl.write("<td width=\"10%\"><b>" + comMod.fCount.format(tkolInv) + "</b></td>"); };
            // цена
            fl.write("<td width=\"10%\">" + "" + "</td>");
            // сумма
            fl.write("<td width=\"10%\"><b>" + comMod.fSum.format(tsumInv) + "</b></td>");
            fl.write("</tr>");
            fl.write("</table>");
            fl.write("<p></br></p>");
            // подписи
            fl.write("<table border=\"0\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");
            // The signature labels are fixed text, not string resources.
            fl.write("<tr align=\"left\">");
            fl.write("<td width=\"50%\">Исполнитель __________</td>");
            fl.write("<td width=\"50%\">Заказчик __________</td>");
            fl.write("</tr>");
            fl.write("</table>");
            // html
            fl.write("</body>");
            fl.write("</html>");
            // Closing inside the block makes the file complete before HtmlRep reads it. The
            // closing at the end of the try then has nothing left to do.
            fl.flush();
            fl.close();
            Intent saveIntent = new Intent().setClass(this, HtmlRep.class);
            saveIntent.putExtra("flagDoc",true);
            saveIntent.putExtra("repFile", RepNam);
            // The name offered to the user always uses the default title and selID, even when the
            // printed title came from the options or the second note.
            saveIntent.putExtra("repFileUserName", getString(R.string.stLabRep43)+"_"+selID.toString());
            startActivityForResult(saveIntent, REQUEST_CODE_HTML);
        }
        catch (Exception ex) {
            // Any failure while writing or opening the viewer leaves a partly written file and
            // shows stMes02.
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show(); }
    }
    private void showDocDat() {
        // Only the date parts of docD change, and the time of day is kept. Calendar and DatePicker
        // both count months from 0, so the month is passed through unchanged.
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // устанавливаем выбранную дату
                docD.set(Calendar.YEAR, year);
                // The new date stays in memory until saveDoc writes it. Leaving with the cancel
                // button drops it.
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDocDat.setText(localDF.format(docD.getTime()));
            }
        };
        // The dialog opens on the current document date.
        DatePickerDialog dpd = new DatePickerDialog(this, myCallBack, docD.get(Calendar.YEAR),
                docD.get(Calendar.MONTH), docD.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab04));
        dpd.show();
    }
    private final View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            // The activity returns RESULT_OK and closes only after a successful save. A failed
            // save keeps it open with the edits intact.
            if (saveDoc()) {
                Intent saveIntent = new Intent();
                setResult(RESULT_OK, saveIntent);
                finish();
            }
            else { Toast.makeText(DocNkl.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show(); }
        } };

    /**
     * Cancelling skips the header save, but lines already written (and a header inserted by adding
     * goods) remain in the database.
     */
    private final View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View v) {
            Intent saveIntent = new Intent();
            setResult(RESULT_CANCELED, saveIntent );
            finish(); } };
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent saveIntent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // codeHelp 2 selects the help page for this screen in HelpInfo.
            saveIntent.putExtra("codeHelp", 2 );
            startActivityForResult(saveIntent, REQUEST_CODE_HELP); } };
    private final View.OnClickListener listDocDat = new View.OnClickListener() {
        public void onClick(View v) {
            showDocDat(); }
    };
    private final View.OnClickListener listKl = new View.OnClickListener() {
        public void onClick(View v) {
            Intent saveIntent = new Intent().setClass(DocNkl.this, Klients.class);
            // accountType 1 and flagAll false are passed to Klients, and the pick returns under
            // REQUEST_CODE_SEL_KL.
            saveIntent.putExtra("accountType",1);
            saveIntent.putExtra("flagAll",false);
            startActivityForResult(saveIntent, REQUEST_CODE_SEL_KL); } };
    private final View.OnClickListener listClearKl = new View.OnClickListener() {
        public void onClick(View v) {
            // Code 1 is the "none" value that videoDoc also uses for a new document.
            codeKl= 1L;
            // The print names the code-1 row, as it does once the document is saved and reopened.
            loadNameKl();
            butKl.setText(getString(R.string.stLab44));
        } };
    private final View.OnClickListener listSub = new View.OnClickListener() {
        public void onClick(View v) {
            Intent saveIntent = new Intent().setClass(DocNkl.this, Klients.class);
            // The same Klients screen is used with accountType 5, and its result comes back under
            // REQUEST_CODE_SEL_SUB, including the note primSub.
            saveIntent.putExtra("accountType",5);
            saveIntent.putExtra("flagAll",false);
            startActivityForResult(saveIntent, REQUEST_CODE_SEL_SUB); } };
    private final View.OnClickListener listClearSub = new View.OnClickListener() {
        public void onClick(View v) {
            // Only the code and caption are reset. nameSub and primSub are kept, but the print
            // ignores them while the code is 1.
            codeSub=1L;
            butSub.setText(getString(R.string.stLab54));
        } };
    /**
     * The goods pick returns under REQUEST_CODE_SEL_TOV, which inserts a line and opens its
     * editor.
     */
    private final View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View v) {
            Intent saveIntent = new Intent().setClass(DocNkl.this,Goods.class);
            startActivityForResult(saveIntent, REQUEST_CODE_SEL_TOV); } };
    private final View.OnClickListener listPrint = new View.OnClickListener() {
        public void onClick(View v) {
            printDoc2();
        } };
    private final View.OnClickListener listPrintOptions = new View.OnClickListener() {
        public void onClick(View v) {
            Intent saveIntent = new Intent().setClass(getApplicationContext(),Settings.class);
            // codeDoc 2 is passed to Settings. On RESULT_OK the options are read again and the
            // list is re-sorted.
            saveIntent.putExtra("codeDoc", 2 );
            startActivityForResult(saveIntent, REQUEST_CODE_PRINT_OPTIONS); } };
    private final View.OnClickListener listSetPrice = new View.OnClickListener() {
        public void onClick(View v) {
            // диалог
            AlertDialog.Builder ad = new AlertDialog.Builder(DocNkl.this);
            ad.setTitle(getString(R.string.stLab50)); // заголовок
            ad.setMessage(getString(R.string.stMes50)); // сообщение
            // The dialog is not cancelable, so only one of the two buttons closes it, and only the
            // positive one rewrites prices.
            ad.setCancelable(false);
            ad.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    setPriceCen();
                    dialog.cancel();
                }
            });
            ad.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            ad.show();

        } };
    // обработчик нажатия в списке
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        // The adapter's cursor is curItems, so a list position maps directly to a cursor row. The
        // local selID is the line id, not the document id.
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            curItems.moveToPosition(position);
            Long selID = curItems.getLong(curItems.getColumnIndexOrThrow(MyDBHelper.COL_ID));
            if (selID != null) {
                // редактирование позиции
                Intent saveIntent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                saveIntent.putExtra("SelID", selID);
                startActivityForResult(saveIntent, REQUEST_CODE_EDIT_TOV);
            }
        }
    };
    /**
     * Binds one list row. The four known views return true after setting their text; other views
     * return false and get the adapter's default binding.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // по идентификатору view определяем, какое поле строки заполняется
        int viewId = view.getId();
        if (viewId == R.id.textName) {
            // наименование дополняется примечанием, этапом и группой
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_NAME));
            String prim = cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_PRIM));
            String step = cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_STEP));
            String gg_name = cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_GG_NAME));

            // The name and note share a line, while the step and group name each go on a new line,
            // and empty or null parts are skipped. For example, name "A", note "x", step "2" and
            // an empty group give "A x" and then "2" on the next line. A null name stays null, so
            // no parts are added.
            String res=name;
            if ((name!=null) && (prim!=null)) {
                if (!prim.equalsIgnoreCase("")) {
                    res = name + " " + prim; } };
            if ((res!=null) && (step!=null)) {
                if (!step.equalsIgnoreCase("")) {
                    res = res + "\n" + step; } };
            if ((res!=null) && (gg_name!=null)) {
                if (!gg_name.equalsIgnoreCase("")) {
                    res = res + "\n" + gg_name; } };
            ((TextView)view).setText(res);
            return true;
        }
        if (viewId == R.id.textCen1) {
            // цена
            ((TextView)view).setText(comMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow(MyDBHelper.COL_RCEN))));
            return true; }
        if (viewId == R.id.textSum1) {
            // сумма
            ((TextView)view).setText(comMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"))));
            return true; }
        if (viewId == R.id.textKol) {
            // количество
            ((TextView)view).setText(comMod.fCount.format(cursor.getDouble(cursor.getColumnIndexOrThrow(MyDBHelper.COL_KOL))));
            return true; }
        return false;
        } }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.doc_items_menu, menu);
        // The menu info carries the adapter position of the long-pressed row. Only the position is
        // kept, and the cursor is read once an item is chosen.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selPosItems = acmi.position;
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case reads the line's row from curItems at the saved position, so the list must not
        // have been reloaded between opening the menu and choosing an item.
        switch (item.getItemId()) {
            case R.id.doc_new:
                // добавление записи
                Intent saveIntent = new Intent().setClass(DocNkl.this,Goods.class);
                startActivityForResult(saveIntent, REQUEST_CODE_SEL_TOV);
                break;
            case R.id.doc_del:
                // получение кода позиции
                curItems.moveToPosition(selPosItems);
                // Deletion is immediate, with no confirmation dialog, unlike the price update.
                Long lSelID = curItems.getLong(curItems.getColumnIndexOrThrow(MyDBHelper.COL_ID));
                if (lSelID != null) {
                    // удаление позиции
                    runDel(lSelID);
                }
                break;
            case R.id.doc_edit:
                // получение кода позиции
                curItems.moveToPosition(selPosItems);
                Long selID = curItems.getLong(curItems.getColumnIndexOrThrow(MyDBHelper.COL_ID));
                if (selID != null) {
                    // редактирование позиции
                    Intent saveIntentNklZ = new Intent().setClass(DocNkl.this, DocNklItems.class);
                    saveIntentNklZ.putExtra("SelID", selID);
                    startActivityForResult(saveIntentNklZ, REQUEST_CODE_EDIT_TOV);
                }
                break;
            case R.id.card_goods:
                // получение номера товара
                curItems.moveToPosition(selPosItems);
                // The card item opens the goods row, not the line, and passes its id to EditGood
                // as an int.
                Long IDGoods = curItems.getLong(curItems.getColumnIndexOrThrow(MyDBHelper.COL_ID_GOODS));
                Log.i("Goods ", IDGoods.toString());
                if (IDGoods != null) {
                    // карточка товара
                    Intent saveIntentGoods = new Intent().setClass(DocNkl.this, EditGood.class);
                    saveIntentGoods.putExtra("SelID", IDGoods.intValue());
                    startActivityForResult(saveIntentGoods, REQUEST_CODE_CARD_GOOD);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        } // switch
        return true;
    }
}
