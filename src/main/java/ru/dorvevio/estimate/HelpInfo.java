/*
 * Shows one help page selected by the integer extra codeHelp: the matching raw resource is read
 * into a string, rendered as HTML in a TextView, and the close button finishes the activity. An
 * unrecognised code shows the raw resource named not, and a read failure leaves the text empty.
 */
package ru.dorvevio.estimate;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HelpInfo extends AppCompatActivity {
    private Button butClose;
    private Integer codeHelp=0;
    private ComMod comMod = new ComMod();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_info);
        Intent intg = getIntent();
        // A missing extra gives 0, which reaches the default branch.
        codeHelp = intg.getIntExtra("codeHelp",0);
        TextView textHelp = findViewById(R.id.textHelp);
        String helpText = "";
        try {
            Resources res = getResources();
            InputStream in_s = null;
            // Codes 1 to 6 select oper01 to oper06, and codes 101 to 103 select rep101 to rep103;
            // any other value, 0 included, uses the default resource.
            switch (codeHelp) {
                case 1:
                    in_s = res.openRawResource(R.raw.oper01);
                    break;
                case 2:
                    in_s = res.openRawResource(R.raw.oper02);
                    break;
                case 3:
                    in_s = res.openRawResource(R.raw.oper03);
                    break;
                case 4:
                    in_s = res.openRawResource(R.raw.oper04);
                    break;
                case 5:
                    in_s = res.openRawResource(R.raw.oper05);
                    break;
                case 6:
                    in_s = res.openRawResource(R.raw.oper06);
                    break;

                case 101:
                    in_s = res.openRawResource(R.raw.rep101);
                    break;
                case 102:
                    in_s = res.openRawResource(R.raw.rep102);
                    break;
                case 103:
                    in_s = res.openRawResource(R.raw.rep103);
                    break;


                default:
                    in_s = res.openRawResource(R.raw.not);
                    break;
            }
            helpText = convertStreamToString(in_s);
            // The stream is closed only after a successful read; if reading throws, the catch
            // below just clears the text.
            in_s.close();
        }
        catch ( IOException e) { helpText = ""; }
        // The raw text is treated as HTML, so its tags are turned into styled spans instead of
        // being shown as plain text.
        Spanned spanned = Html.
                fromHtml(helpText);
        textHelp.setText(spanned);

        butClose = findViewById(R.id.butClose);

        butClose.setOnClickListener(listClose);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    // процедура чтения текстового фалйа
    private String convertStreamToString(InputStream is) throws IOException {
        // Reads one byte per call until read returns -1 at end of stream, then decodes all the
        // bytes at once with the platform default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            baos.write(i);
            i = is.read();
        }
        return baos.toString();
    }

    // Завершение исполнения
    private View.OnClickListener listClose = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the help screen without setting a result for the caller.
            finish();
        }
    };
}
