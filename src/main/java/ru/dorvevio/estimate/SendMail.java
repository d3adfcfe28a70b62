/*
 * Compose screen that sends a report by e-mail. onCreate fills the subject and body from the
 * launching intent's extras, and the Run button hands address, subject, text and an optional
 * attached file to the system chooser with ACTION_SEND, then closes the screen. When flagDoc is
 * true the report name is used as it is; otherwise it gets the stLabRep29 label in front. The
 * attachment is shared as a FileProvider URI with a read grant.
 */
package ru.dorvevio.estimate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class SendMail extends AppCompatActivity
{
//EditText to write the E-Mail:
private EditText emailtext;
private EditText address, subject;
/**
 * Path of the file to attach, read once in onCreate; null means nothing is attached.
 */
private String repFileOutBox;
/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.send_mail);
	address = findViewById(R.id.editMail);
	subject = findViewById(R.id.editMailSub);
	emailtext = findViewById(R.id.editMailText);
	Button run = findViewById(R.id.butRun);
	run.setOnClickListener(listSend);
	Intent in = getIntent();
	// Defaults to false when the extra is absent, which selects the labelled subject and text.
	Boolean docType = in.getBooleanExtra("flagDoc",false);
	String reportName = in.getStringExtra("repName");
	String reportFile = in.getStringExtra("repFile");
	repFileOutBox = in.getStringExtra("repFileOutBox");
	Log.i("REP M","repName "+reportName);
	Log.i("REP M","repFile "+reportFile);
	Log.i("REP M","repFileOut "+reportFile);
	Log.i("REP M","repFileOutBox "+repFileOutBox);
	if(docType)
	{
		subject.setText(reportName);
		emailtext.setText(reportName);
	}
	else
	{
		subject.setText(getString(R.string.stLabRep29)+" : " + reportName);	
		emailtext.setText(getString(R.string.stLabRep29)+" : " + reportName);
	}

	}
//This OnClickListener listens to the Button.
private View.OnClickListener listSend = new View.OnClickListener()
	{
	public void onClick (View v)
		{
		//Starts the Intent.ACTION_SEND to send 
		//the E-Mail on the device.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("plain/text");
		send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		send.putExtra(Intent.EXTRA_EMAIL, new String[] {
		address.getText().toString() });
		send.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
		send.putExtra(Intent.EXTRA_TEXT, emailtext.getText().toString());
			// A missing file only shows a toast; the message is still sent without an attachment.
			if(repFileOutBox != null){
				File fileOut = new File(repFileOutBox);
				if (fileOut.exists()) {

					// The authority must match the FileProvider declared for the app, and
					// getUriForFile throws IllegalArgumentException for a path outside that
					// provider's configured paths.
					Uri fileUri = FileProvider.getUriForFile(SendMail.this, "ru.dorvevio.estimate", fileOut);
					Log.i("EMail ", fileUri.toString());

					send.putExtra(Intent.EXTRA_STREAM, fileUri);

				} else Toast.makeText(SendMail.this, getString(R.string.stMes23), Toast.LENGTH_LONG).show();
			}
		startActivity(Intent.createChooser(send, getString(R.string.stLabRep30)));
			// The screen closes right after the chooser is started.
			SendMail.this.finish();
		}
	};

@Override
protected void onResume()
	{
	super.onResume();
	}

}
