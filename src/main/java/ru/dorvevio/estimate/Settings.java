/*
 * Android screen for editing stored options: four text fields and ten switches, all kept in the
 * "options" shared preferences. onCreate binds the views, links two pairs of switches so that at
 * most one of each pair is on (group with gg, sortgroup with step), and then fills the views from
 * storage. The save button calls saveSettings, which writes every view back under the same keys,
 * returns RESULT_OK and closes the screen.
 */
package ru.dorvevio.estimate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Holds no state of its own beyond its views, so the values on screen are the only copy of edits
 * until they are saved.
 */
public class Settings extends AppCompatActivity {
    Button butSave;
    TextView name1;
    TextView name2;
    TextView docName;
    TextView valuta;
    SwitchCompat switchDiv;
    SwitchCompat switchOrder;
    SwitchCompat switchSortGroup;
    SwitchCompat switchGroup;
    SwitchCompat switchGG;
    SwitchCompat switchStep;
    SwitchCompat switchSub;
    SwitchCompat switchPrim2;
    SwitchCompat switchNotPrintItKol;
    SwitchCompat switchUseMinus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        name1 = findViewById(R.id.editName1);
        name2 = findViewById(R.id.editName2);
        valuta = findViewById(R.id.editValuta);
        docName = findViewById(R.id.editDocName);
        switchDiv = findViewById(R.id.switchDiv);
        switchOrder = findViewById(R.id.switchOrder);
        switchSortGroup = findViewById(R.id.switchSortGroup);
        switchGroup = findViewById(R.id.switchGroup);
        switchGG = findViewById(R.id.switchGG);
        switchStep = findViewById(R.id.switchStep);
        switchSub = findViewById(R.id.switchSub);
        switchPrim2 = findViewById(R.id.switchPrim2);
        switchNotPrintItKol = findViewById(R.id.switchNotPrintItKol);
        switchUseMinus = findViewById(R.id.switchUseMinus);

        butSave = findViewById(R.id.butSaveSettings);
        // Saving is the only path that stores edits or sets RESULT_OK; leaving by back keeps the
        // default RESULT_CANCELED and drops the changes.
        butSave.setOnClickListener(view -> saveSettings());

        // Only turning a switch on clears its partner; turning it off leaves the partner alone, so
        // both may be off but never both on.
        switchGroup.setOnCheckedChangeListener((compoundButton, b) -> {
            // Setting the partner to false fires the partner's listener with b false, which does
            // nothing, so the pair cannot call each other back and forth.
            if (b) switchGG.setChecked(false);
        });

        switchGG.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) switchGroup.setChecked(false);
        });

        // Same rule as the group pair, applied to sortgroup and step. Example: checking step while
        // sortgroup is on turns sortgroup off.
        switchSortGroup.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) switchStep.setChecked(false);
        });

        switchStep.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) switchSortGroup.setChecked(false);
        });

        // Loaded once, here and not on each resume, so edits not yet saved stay. This runs after
        // the listeners are set, so the exclusion listeners fire while values load. If both
        // flags of a pair were stored true, the one set later wins: gg clears group and sortgroup
        // clears step. Keep this order and these key names in step with saveSettings.
        SharedPreferences sharedPref = getSharedPreferences("options", Context.MODE_PRIVATE);
        name1.setText(sharedPref.getString("name1", ""));
        name2.setText(sharedPref.getString("name2", ""));
        valuta.setText(sharedPref.getString("valuta", ""));
        docName.setText(sharedPref.getString("docname", ""));
        switchDiv.setChecked(sharedPref.getBoolean("div", false));
        switchOrder.setChecked(sharedPref.getBoolean("order", false));
        // With group and gg both stored true, this line checks group, then the next line checks gg
        // and clears group, so the screen shows only gg.
        switchGroup.setChecked(sharedPref.getBoolean("group", false));
        switchGG.setChecked(sharedPref.getBoolean("gg", false));
        switchStep.setChecked(sharedPref.getBoolean("step", false));
        switchSortGroup.setChecked(sharedPref.getBoolean("sortgroup", false));
        switchSub.setChecked(sharedPref.getBoolean("sub", false));
        switchPrim2.setChecked(sharedPref.getBoolean("prim2", false));
        switchNotPrintItKol.setChecked(sharedPref.getBoolean("notprintitkol", false));
        switchUseMinus.setChecked(sharedPref.getBoolean("useminus", false));
    }

    protected void saveSettings(){
        SharedPreferences sharedPref = getSharedPreferences("options", Context.MODE_PRIVATE);
        // Keys must match those read in onCreate. Empty fields are stored as empty strings, the
        // same as the read default.
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString("name1", name1.getText().toString());
        ed.putString("name2", name2.getText().toString());
        ed.putString("valuta", valuta.getText().toString());
        ed.putString("docname", docName.getText().toString());
        ed.putBoolean("div", switchDiv.isChecked());
        ed.putBoolean("order", switchOrder.isChecked());
        ed.putBoolean("group", switchGroup.isChecked());
        ed.putBoolean("gg", switchGG.isChecked());
        ed.putBoolean("step", switchStep.isChecked());
        ed.putBoolean("sortgroup", switchSortGroup.isChecked());
        ed.putBoolean("sub", switchSub.isChecked());
        ed.putBoolean("prim2", switchPrim2.isChecked());
        ed.putBoolean("notprintitkol", switchNotPrintItKol.isChecked());
        ed.putBoolean("useminus", switchUseMinus.isChecked());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the caller sees the new values as soon as it gets the result.
        ed.apply();
        // The empty Intent carries no data; the caller must read the changes back from the
        // "options" preferences.
        setResult(RESULT_OK,new Intent());
        finish();
    }
}
