/*
 * Shows the goods in a local SQLite database as an expandable list, leaving out rows whose
 * flag_del is set. Groups are formed by the first letter of upname, by grcode or by gg_code, and
 * the text in the search box filters them. The grouping mode codeSort is read from the "options"
 * preferences at creation, and read again when the print-options screen returns OK. Every search
 * edit calls loadGoods, which takes group rows from getGoodsGroup; MyAdapter.getChildrenCursor
 * then queries each group's items using the same codeSort and search text, so both queries must
 * agree on columns and filters. A tapped item is either returned to the caller or opened in
 * EditGood; the context menu can also soft-delete it.
 */
package ru.dorvevio.estimate;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public final class Goods extends AppCompatActivity {

    private final ComMod comMod = new ComMod();
    private ExpandableListView listTov;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private EditText edFind;
    /**
     * Group position last touched through the context menu, or -1 for none; it is re-expanded
     * after an edit returns OK.
     */
    private Integer selGroup = -1;
    /**
     * Taken from the "defAction" intent extra, default 1; only the value 2 makes a child tap open
     * the editor, and any other value returns the tapped item to the caller.
     */
    private Integer defAction = 1;
    //Группировка: 0 - по первой букве, 1 - по grcode, 2 - по gg_code
    private Integer codeSort = 0;
    private MyAdapter adpTov;
    /**
     * Labels indexed directly by grcode, used only in grcode grouping; a grcode of 3 shows the
     * fourth entry.
     */
    private String[] mIndGrCode={};
    /**
     * Holds the id awaiting delete confirmation, because the dialog's button callback runs after
     * runDel has returned.
     */
    private Integer delID = 0;
    final int REQUEST_CODE_EDIT = 1;
    final int REQUEST_CODE_PRINT_OPTIONS = 2;

    /**
     * Each edit rebuilds the whole adapter, which leaves all groups collapsed; expandAllGroup then
     * reopens them so that matches are visible at once.
     */
    final private TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            loadGoods();
            expandAllGroup();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    final private View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View v) {
            // Passes -1 as the id, whereas taps on items pass a real goods id.
            runEdit(-1);
        }
    };
    private final ExpandableListView.OnChildClickListener myChildClickListener = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The id here is the child row's _id, which getChildrenCursor aliases from the goods
            // id column.
            if (defAction == 2) {
                runEdit((int) id);
            } else {
                Long tovCode = id;
                // Only the code carries data; the name is sent back empty and both prices as zero.
                Double zCen = 0d, rCen = 0d;
                Intent intent = new Intent();
                intent.putExtra("selTovCode", tovCode);
                intent.putExtra("selTovName", "");
                intent.putExtra("zCen", zCen);
                intent.putExtra("rCen", rCen);
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        }
    };
    private View.OnClickListener listPrintOptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(getApplicationContext(), Settings.class);
            // When Settings returns OK for this request, onActivityResult rereads the grouping
            // flags.
            intent.putExtra("codeDoc", 2);
            startActivityForResult(intent, REQUEST_CODE_PRINT_OPTIONS);
        }
    };

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        Long tovCode = info.id;
        // Group rows skip the switch and still return true, so choosing a menu item on a group
        // does nothing.
        boolean isG = ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
        // Stored even for group rows, so a later edit result re-expands whichever group was
        // touched last.
        selGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        Integer ChildPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        if (!isG) {
            Log.i("ELV", tovCode.toString() + " " + selGroup.toString() +
                    " " + ChildPos.toString());
            switch (item.getItemId()) {
                case R.id.kl_select:
                    Double zCen = 0d, rCen = 0d;
                    Intent intent = new Intent();
                    intent.putExtra("selTovCode", tovCode);
                    intent.putExtra("selTovName", "");
                    intent.putExtra("zCen", zCen);
                    intent.putExtra("rCen", rCen);
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                case R.id.kl_info:
                    runEdit(tovCode.intValue());
                    return true;
                case R.id.kl_del:
                    runDel(tovCode.intValue());
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods);

        listTov = findViewById(R.id.listGoods);
        edFind = findViewById(R.id.edFind);
        ImageButton butAdd = findViewById(R.id.butAdd);

        findViewById(R.id.butPrintOptions).setOnClickListener(listPrintOptions);

        registerForContextMenu(listTov);
        listTov.setOnChildClickListener(myChildClickListener);

        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);

        // The database stays open for the activity's whole life and is closed through the helper
        // in onDestroy.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();

        final Intent myIntent = getIntent();
        defAction = myIntent.getIntExtra("defAction", 1);

        SharedPreferences mySharedPreferences = getSharedPreferences("options", MODE_PRIVATE);
        // gg is checked last, so it wins: with both flags true, codeSort ends at 2 and goods are
        // grouped by gg_code.
        boolean gr = mySharedPreferences.getBoolean("group", false);
        boolean gg = mySharedPreferences.getBoolean("gg", false);
        codeSort = 0;
        if (gr) codeSort = 1;
        if (gg) codeSort = 2;

        mIndGrCode = getResources().getStringArray(R.array.arrayIndGrCode);

        loadGoods();
        edFind.setText("");
        listTov.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any OK result reloads the list. Only the print-options result rereads grouping and
        // clears selGroup, since an old group position means nothing under a new grouping.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PRINT_OPTIONS) {
                SharedPreferences mySharedPreferences = getSharedPreferences("options", MODE_PRIVATE);
                boolean gr = mySharedPreferences.getBoolean("group", false);
                boolean gg = mySharedPreferences.getBoolean("gg", false);
                codeSort = 0;
                if (gr) codeSort = 1;
                if (gg) codeSort = 2;
                selGroup = -1;
            }
            loadGoods();
            // The rebuilt adapter starts with every group collapsed, so the one the user last
            // worked in is reopened.
            if (selGroup >= 0) {
                listTov.expandGroup(selGroup);
            }
        } else super.onActivityResult(requestCode, resultCode, intent);
    }

    private void expandAllGroup() {
        // With a blank search the groups stay collapsed; only a non-empty filter opens them all.
        if (edFind.getText().toString().trim().equalsIgnoreCase("")) return;
        int count = listTov.getExpandableListAdapter().getGroupCount();
        for (int position = 0; position <= count - 1; position++) {
            listTov.expandGroup(position);
        }
    }

    /**
     * Builds a new adapter on each call, closing the cursors of the one it replaces. A codeSort
     * outside 0..2 leaves the previous adapter in place.
     */
    private void loadGoods() {
        if (adpTov != null) adpTov.changeCursor(null);
        Cursor outCursor = getGoodsGroup();

        // These names must match the columns that getGoodsGroup returns for the same codeSort;
        // first_char and gg_name are SQL aliases, not table columns.
        String[] groupFromC = new String[]{"first_char"};
        String[] groupFromS = new String[]{"gg_name"};
        String[] groupFromG = new String[]{"grcode"};
        int[] groupTo = new int[]{R.id.textName};
        String[] childFrom = new String[]{"name", "prim"};
        int[] childTo = new int[]{R.id.textName, R.id.textInfo};

        if (codeSort.equals(2))
            adpTov = new MyAdapter(this, outCursor, R.layout.good_group_row, groupFromS, groupTo, R.layout.good_row, childFrom, childTo);
        if (codeSort.equals(1))
            adpTov = new MyAdapter(this, outCursor, R.layout.good_group_row, groupFromG, groupTo, R.layout.good_row, childFrom, childTo);
        if (codeSort.equals(0))
            adpTov = new MyAdapter(this, outCursor, R.layout.good_group_row, groupFromC, groupTo, R.layout.good_row, childFrom, childTo);

        listTov.setAdapter(adpTov);
    }

    /**
     * Returns one row per distinct group key among the matching goods that are not deleted, or
     * null when the database is closed or codeSort is outside 0..2. The search "ab" becomes the
     * pattern "%AB%", which is matched against upname.
     */
    private Cursor getGoodsGroup() {
        if (codeSort.equals(2)) {
            String[] args = {"%" + edFind.getText().toString().trim().toUpperCase() + "%"};
            if (MyDB.isOpen()) {
                // The grouped query keeps gg_code because getChildrenCursor reads it, and keeps a
                // _id column because the adapter requires one.
                return MyDB.rawQuery("SELECT g._id, g.gg_code, ggn.name AS gg_name FROM goods g, gg_name ggn" +
                        " WHERE (g.gg_code = ggn.id) AND ((g.upname LIKE ?)AND(g.flag_del = 0)) GROUP BY g.gg_code, ggn.name ORDER BY ggn.name ", args);
            }
            return null;
        }
        if (codeSort.equals(1)) {
            String mSelection = "(upname LIKE ?)AND(flag_del = 0)";
            String[] mSelectionArgs = {"%" + edFind.getText().toString().trim().toUpperCase() + "%"};
            String[] from_columns = {"_id", "grcode"};
            if (MyDB.isOpen())
                return MyDB.query("goods", from_columns, mSelection, mSelectionArgs, "grcode", null, "grcode");
            return null;
        }
        if (codeSort.equals(0)) {
            // LOCALIZED is Android's locale-aware collation, so letter groups follow the device
            // language's alphabet.
            String mOrderBy = "first_char COLLATE LOCALIZED ASC";
            String[] mSelectionArgs = {"%" + edFind.getText().toString().trim().toUpperCase() + "%"};
            // Takes the first character of upname as the group key; "APPLE" falls into group "A".
            String[] from_columns = new String[]{"_id", "SUBSTR(upname,1,1) AS first_char"};
            String mSelection = "(upname LIKE ?)AND(flag_del = 0)";
            if (MyDB.isOpen())
                return MyDB.query("goods", from_columns, mSelection, mSelectionArgs, "first_char", null, mOrderBy);
        }
        return null;
    }

    /**
     * The EditGood result comes back through onActivityResult with REQUEST_CODE_EDIT, which
     * reloads the list.
     */
    private void runEdit(Integer tovCode) {
        //Вызов редактирования
        Intent intent = new Intent()
                .setClass(this, EditGood.class);
        intent.putExtra("SelID", tovCode);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    private void runDel(final Integer tovCode) {
        // With the dialog not cancelable, the user must press a button, so delID is only read by
        // that choice.
        this.delID = tovCode;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stLab30));
        builder.setMessage(getString(R.string.stMes22) + "\n" + getString(R.string.stMes09));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (MyDB.isOpen()) {
                            String[] mSelectionArgs = {delID.toString()};
                            ContentValues cv = new ContentValues();
                            // Soft delete: the row stays, but every query in this screen filters
                            // on flag_del = 0, so the row disappears after loadGoods.
                            cv.put("flag_del", 1);
                            MyDB.update("goods", cv, "(id = ?)", mSelectionArgs);
                        }
                        loadGoods();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the activity's codeSort, edFind and MyDB when a group expands, so children always
     * reflect the current filter and mode.
     */
    private class MyAdapter extends SimpleCursorTreeAdapter {
        public MyAdapter(Context context, Cursor cursor, int groupLayout,
                         String[] groupFrom, int[] groupTo, int childLayout,
                         String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
                    childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            String[] mSelectionArgs;
            Cursor outCursor = null;

            if (codeSort.equals(2)) {
                int colGgCode = groupCursor.getColumnIndexOrThrow("gg_code");
                // The group row must carry gg_code, which the codeSort 2 query in getGoodsGroup
                // selects explicitly.
                Integer gg_code = groupCursor.getInt(colGgCode);
                String mOrderBy = "upname COLLATE LOCALIZED ASC";
                String textFind = edFind.getText().toString().trim().toUpperCase();
                String mSelection = "(upname LIKE ?)AND(flag_del = 0)AND(gg_code = ?)";
                mSelectionArgs = new String[]{"%" + textFind + "%", gg_code.toString()};
                // _id is aliased from id; the click and context-menu handlers pass this value on
                // as the goods code.
                String[] mFromColumns = {"id AS _id", "id", "name", "upname", "prim", "pcen"};
                if (MyDB.isOpen())
                    outCursor = MyDB.query("goods", mFromColumns, mSelection, mSelectionArgs, null, null, mOrderBy);
                return outCursor;
            }
            if (codeSort.equals(1)) {
                int colGrCode = groupCursor.getColumnIndexOrThrow("grcode");
                // The grcode value is sent as a string selection argument, so grcode 5 becomes
                // "5".
                Integer grcode = groupCursor.getInt(colGrCode);
                String mOrderBy = "upname COLLATE LOCALIZED ASC";
                String textFind = edFind.getText().toString().trim().toUpperCase();
                String mSelection = "(upname LIKE ?)AND(flag_del = 0)AND(grcode = ?)";
                mSelectionArgs = new String[]{"%" + textFind + "%", grcode.toString()};
                String[] mFromColumns = {"id AS _id", "id", "name", "upname", "prim", "pcen"};
                if (MyDB.isOpen())
                    outCursor = MyDB.query("goods", mFromColumns, mSelection, mSelectionArgs, null, null, mOrderBy);
                return outCursor;
            }
            if (codeSort.equals(0)) {
                int colFirstChar = groupCursor.getColumnIndexOrThrow("first_char");
                String ch = groupCursor.getString(colFirstChar);
                String mOrderBy = "upname COLLATE LOCALIZED ASC";
                String textFind = edFind.getText().toString().trim().toUpperCase();
                String mSelection = "(upname LIKE ?)AND(flag_del = 0)AND(upname LIKE ?)";
                // The second LIKE restricts rows to the group's letter: for the search "ab" and
                // the group "A", the arguments are "%AB%" and "A%".
                mSelectionArgs = new String[]{"%" + textFind + "%", ch + "%"};
                String[] mFromColumns = {"id AS _id", "id", "name", "upname", "prim", "pcen"};
                if (MyDB.isOpen())
                    outCursor = MyDB.query("goods", mFromColumns, mSelection, mSelectionArgs, null, null, mOrderBy);
            }
            // Null when the database is closed or codeSort matches no mode.
            return outCursor;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            // The superclass first binds the raw grcode as text; in grcode mode that text is
            // replaced by its label, so grcode 2 shows mIndGrCode[2].
            super.bindGroupView(view, context, cursor, isExpanded);

            if (codeSort.equals(1)) {
                TextView tView = view.findViewById(R.id.textName);

                int colGrCode = cursor.getColumnIndexOrThrow("grcode");
                Integer gr = cursor.getInt(colGrCode);
                tView.setText(mIndGrCode[gr]);
            }
        }

    }
}
