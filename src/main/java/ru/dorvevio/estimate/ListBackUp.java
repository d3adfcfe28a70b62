package ru.dorvevio.estimate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the backup files of one folder; a tap returns the bare file name as "selFileName".
 */
public class ListBackUp extends AppCompatActivity {
    private ListView listBackUp;
    private String[] fileNames = {};
    private Integer flagInt=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_backup);

        listBackUp = findViewById(R.id.listBackUp);
        // слушаем ListView
        listBackUp.setOnItemClickListener(myItemClickListener);
        // 1 - папка программы, иначе - папка Backup во внешней памяти программы
        Intent intg = getIntent();
        flagInt = intg.getIntExtra("flagInt", 1);

        loadFiles();
        listBackUp.requestFocus();
    }

    // формируем список файлов резервных копий
    private void loadFiles() {
        File dir;
        if (flagInt == 1) {
            dir = new File(ComMod.getDirBackUpDB());
        } else {
            dir = new File(getExternalFilesDir(null) + "/Backup");
        }
        // A missing folder gives null, shown as an empty list.
        String[] names = dir.list();
        if (names != null) {
            fileNames = names;
            Arrays.sort(fileNames);
        }
        listBackUp.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames));
    }

    // выходим с возвратом имени файла
    private final AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("selFileName", fileNames[i]);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };
}
