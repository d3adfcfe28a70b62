/*
 * Shows one screen with the app label and, on the next line, a version caption followed by the
 * installed package's version name; the close button finishes the activity.
 */
package ru.dorvevio.estimate;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Окно "О программе": наименование и версия программы
public class About extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        TextView textAbout = findViewById(R.id.textAbout);
        String verName = "";
        try {
            // Reads the versionName of this app's own package; if the lookup throws, the version
            // part stays empty and only the caption is shown.
            verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) { verName = ""; }
        textAbout.setText(getString(R.string.app_label) + "\n" + getString(R.string.stAboutVer) + " " + verName);

        Button butClose = findViewById(R.id.butClose);
        butClose.setOnClickListener(listClose);
    }

    // Завершение исполнения
    private final View.OnClickListener listClose = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
