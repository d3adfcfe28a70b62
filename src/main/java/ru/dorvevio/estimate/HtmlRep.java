/*
 * Displays an HTML report file in a WebView and lets the user mail, share, print or save it. On
 * creation it reads the report path, the name to save it under and a flag from the launching
 * intent. It copies the report into an internal outbox folder and loads it as a file URL. Each
 * action then works from the shared path fields: mail copies the report to app external storage
 * and hands both copies to SendMail, and sharing offers the outbox copy through FileProvider.
 * Printing renders the loaded page, and saving goes through the system document picker and
 * finishes in onActivityResult. Links inside the report open document screens.
 */
package ru.dorvevio.estimate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HtmlRep extends AppCompatActivity {
	
	/**
	 * Read from the launching intent and only forwarded unchanged to SendMail.
	 */
	private Boolean flagDoc = false;
	/**
	 * Each interstitial is filled asynchronously by its load callback and stays null until a load
	 * succeeds or after one fails.
	 */
	private InterstitialAd mInterstitialAd1, mInterstitialAd2;
    
	private final ComMod comMod = new ComMod();
    
	private WebView mWebView;
	
	/**
	 * Set once in onCreate from the intent; every copy, print and save reads from this path.
	 */
	private String repFile;            // Полное имя файла для просмотра  
	/**
	 * Set by runSendMail on each call; holds an empty string when the external copy could not be
	 * made.
	 */
	private String repFileOut;         // Сдублирование на внешний носитель  
	private String repFileOutBox;      // Копирование  в папку файла для отправки  
	private String repFileUserName = "";     // Имя с которым сохранится при просмотре на расширенной флешке 
	/**
	 * Destination chosen in the document picker, assigned in onActivityResult and cleared by
	 * saveDoc before each new pick.
	 */
	private Uri linkSave = null; // Ссылка на сохраненный файл  
	
	// Константы 
	final int REQUEST_CODE_VIDEO = 2;
	/**
	 * Request codes passed to startActivityForResult or requestPermissions; only REQUEST_SAVE is
	 * handled here, and any other code goes to the superclass.
	 */
	final int REQUEST_CODE_SEND = 10;
	final int REQUEST_SD = 50;
	final int REQUEST_SAVE = 90;

	/**
	 * True only while the banner is shown; runSendMail also checks it before showing an
	 * interstitial.
	 */
	private Boolean flagAdMob = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("REP", "start 000");
	    super.onCreate(savedInstanceState);
	    Log.i("REP", "start 00");
	    setContentView(R.layout.html_rep);
	    Log.i("REP", "start 0");
	    
	    // JavaScript and file access are enabled so the local report page can load and run; the
	    // custom client decides how links are followed.
	    mWebView = findViewById(R.id.webview);
	    mWebView.getSettings().setBuiltInZoomControls(true);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setAllowFileAccess(true);
	    mWebView.setWebViewClient(new MyWebViewClient());
	    
	    Button butPrev = findViewById(R.id.butPrev);
	    Button butSave = findViewById(R.id.butSave);
	    Button butSend = findViewById(R.id.butSend);
	    Button butSendDoc = findViewById(R.id.butSendDoc);
	    Button butPrintToPrinter = findViewById(R.id.butPrintToPrinter);
	    
	    butPrev.setOnClickListener(listPrev); 
	    butSave.setOnClickListener(listSave); 
	    butSend.setOnClickListener(listSend); 
	    butSendDoc.setOnClickListener(listSendDoc);
	    butPrintToPrinter.setOnClickListener(listPrintToPrinter); 
	    
		// Рекламный мобайл  
	    AdRequest adRequest1 = new AdRequest.Builder().build();
        // Two interstitials are requested with the same ad unit; each callback writes only its own
        // field.
        InterstitialAd.load(this, getString(R.string.banner_ad_full), adRequest1, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd1 = interstitialAd;
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Ads", loadAdError.getMessage());
                mInterstitialAd1 = null;
            }
        });

	    
	    AdRequest adRequest2 = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.banner_ad_full), adRequest2, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd2 = interstitialAd;
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Ads", loadAdError.getMessage());
                mInterstitialAd2 = null;
            }
        });
	    
	    
	    AdView adView = findViewById(R.id.adView);

	    // The banner is loaded and shown only when the organisation id is empty and the absolute
	    // value from getDeltaDemo has reached demoDayCount; otherwise it is hidden with GONE, so
	    // it takes no layout space.
	    if (comMod.getOrgID().equalsIgnoreCase("") && 
	    	Math.abs(ComMod.getDeltaDemo()) >= ComMod.demoDayCount) {
	    	AdRequest adRequest2x = new AdRequest.Builder().build();
	    	adView.loadAd(adRequest2x);
	    	flagAdMob = true;
	    	adView.setVisibility(View.VISIBLE);
	    } else {    	
	    	flagAdMob = false;
	    	adView.setVisibility(View.GONE);
	    }

	    Intent intReport = getIntent(); 
	    flagDoc = intReport.getBooleanExtra("flagDoc", false); 

	    repFile = intReport.getStringExtra("repFile"); 
	    repFileUserName = intReport.getStringExtra("repFileUserName"); 
	    // The outbox copy is made before the page loads, so sendDoc and runSendMail can use
	    // repFileOutBox later; it is empty if that copy failed.
	    repFileOutBox = copyFileToOutBox();

	    mWebView.loadUrl("file:///" + repFile);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.html_rep, menu);
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Asks for both storage permissions together whenever either one is missing, under REQUEST_SD.
     */
    private void testPermission() {
	    if (ContextCompat.checkSelfPermission(this,
	    		Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
	    	ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	ActivityCompat.requestPermissions(this, new String[] {
	    			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	    			Manifest.permission.READ_EXTERNAL_STORAGE },
	    			REQUEST_SD);
	    }
	}
	

	/**
	 * The external copy is made first so its path can go to SendMail along with the outbox path.
	 * The interstitial is shown after SendMail starts, and only in the banner mode when ad 1 has
	 * loaded.
	 */
	private void runSendMail() {
		testPermission();
		repFileOut = copyFileExt();
		if (!repFile.equalsIgnoreCase("")) {
			Intent intSendMail =
			new Intent()
			.setClass(HtmlRep.this, SendMail.class);
			intSendMail.putExtra("flagDoc", flagDoc); 
			intSendMail.putExtra("repName", repFileUserName);
			intSendMail.putExtra("repFile", repFileOut);    //На SD 
			intSendMail.putExtra("repFileOutBox", repFileOutBox); //В исходящие сообщения
			startActivityForResult(intSendMail, REQUEST_CODE_SEND);
			if (flagAdMob && mInterstitialAd1 != null) {
				mInterstitialAd1.show(this);
			}
		}
	}
	
	
	/**
	 * Copies the report to Report/ under the app's external files directory as name.html,
	 * overwriting any earlier copy with that name. It returns the new path, or an empty string
	 * when storage is not mounted or the copy throws; a toast reports each outcome.
	 */
	private String copyFileExt() {
		String makeDirName = "";
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				makeDirName = getExternalFilesDir(null)+"/Report/";
				File dir = new File(makeDirName);
				if (!dir.exists()) dir.mkdirs();
				copyFile(this.repFile, makeDirName+this.repFileUserName +".html");
				Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG)
				.show();
				return makeDirName+this.repFileUserName +".html";
			} else {
				Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG)
				.show();
				return "";
			}
		
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG)
			.show();
			return "";
		}
	}
	
	
	/**
	 * Same as copyFileExt, but the file name gets a suffix made of day-month-year and
	 * hour_minute_second, so repeated saves in different seconds do not overwrite each other.
	 */
	private String copyFileExtPlus() {
		String makeDirName = "";
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				makeDirName = getExternalFilesDir(null)+"/Report/";
				File dir = new File(makeDirName);
				if (!dir.exists()) dir.mkdirs();
				Date currentDate = Calendar.getInstance().getTime();
				SimpleDateFormat df = new SimpleDateFormat("_dd-MM-yyyy_HH_mm_ss");
				Log.i("Rep ", df.format(currentDate));
				copyFile(this.repFile, makeDirName+this.repFileUserName+df.format(currentDate) +".html");
				Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG)
				.show();
				return makeDirName+this.repFileUserName+df.format(currentDate) +".html";
			} else {
				Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG)
				.show();
				return "";
			}

		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG)
			.show();
			return "";
		}
	}
	
	
	/**
	 * Copies in 8 KB chunks until read returns -1. For example, a 20000-byte file is written as
	 * 8192, 8192 and 3616 bytes, and each length is logged. An existing output file is truncated
	 * first.
	 */
	private void copyFile(String in, String out) throws IOException {
	    // Both streams are closed however the copy ends.
	    try (InputStream fis = new FileInputStream(in); OutputStream fos = new FileOutputStream(out)) {
	        byte[] buf = new byte[8 * 1024];
	        int len;
	        while ((len = fis.read(buf)) > 0) {
	        	fos.write(buf, 0, len);
	        	Log.i("REP", Integer.valueOf(len).toString()); 
	        }
	        fos.flush();
	    }
	}
	
	
	/**
	 * Same chunked copy as copyFile, but it writes through a descriptor opened in "w" mode on a
	 * content URI from the document picker.
	 */
	private void copyFileUri(String in, Uri out) throws IOException {
	    // The streams and the descriptor are closed however the copy ends.
	    try (InputStream fis = new FileInputStream(in);
	         ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(out, "w");
	         OutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
	        byte[] buf = new byte[8 * 1024];
	        int len;
	        while ((len = fis.read(buf)) > 0) {
	        	fos.write(buf, 0, len);
	        	Log.i("REP", Integer.valueOf(len).toString()); 
	        }
	        fos.flush();
	    }
	}
	
	
	/**
	 * Copies the report to outbox/ under the app's internal files directory as name.html. sendDoc
	 * shares this copy, and SendMail receives its path. It returns an empty string if the copy
	 * throws.
	 */
	private String copyFileToOutBox() {
		String makeDirName = "";
		try {
				makeDirName = getFilesDir()+"/outbox/";
				File dir = new File(makeDirName);
				if (!dir.exists()) dir.mkdirs();
				copyFile(this.repFile, makeDirName+this.repFileUserName +".html");
				Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG)
				.show();
				return makeDirName+this.repFileUserName +".html";
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG)
			.show();
			return "";
		}
	}
	

	/**
	 * The WebView's print adapter renders the page as currently loaded. The job is named with the
	 * app label followed by the report name, and it asks for A4 colour output at 300 by 300 dpi
	 * with no margins.
	 */
	private void printDoc() {		
		PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
		// Имя документа для печати 
		PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(repFileUserName +".pdf");
		printManager.print(getString(R.string.app_label)+repFileUserName, printAdapter,
				new PrintAttributes.Builder().
						setMediaSize(PrintAttributes.MediaSize.ISO_A4).
						setResolution(new PrintAttributes.Resolution("id", "print", 300, 300)).
						setColorMode(PrintAttributes.COLOR_MODE_COLOR).
						setMinMargins(PrintAttributes.Margins.NO_MARGINS).
						build());
	}	
	
	
	/**
	 * Shares the outbox copy through the system chooser. The read-grant flag lets the receiving
	 * app open the content URI.
	 */
	private void sendDoc() {
		Log.i("SendFile", "Start");
		testPermission();
		Log.i("SendFile", repFileOutBox);
		if (!repFile.equalsIgnoreCase("")) {
			Intent intSend = new Intent(Intent.ACTION_SEND);
			intSend.setType("text/html");
			intSend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (repFileOutBox != null) {
				File file_TO_Send = new File(repFileOutBox);
				// If the outbox file is missing, a toast is shown, but the chooser still opens
				// without an attached stream.
				if (file_TO_Send.exists()){
					// The package name is passed as the authority, so the FileProvider must be
					// registered under that same authority for getUriForFile to succeed.
					Uri sendFileUri = FileProvider.getUriForFile(this,
							getPackageName(),
							file_TO_Send);
					intSend.putExtra(Intent.EXTRA_STREAM, sendFileUri);
				} else
					Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG)
						.show();
			}
			startActivity(Intent.createChooser(intSend, getString(R.string.stFileSending)));
		}
	}
	
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from saveDoc's picker is handled here; cancellations and every
		// other request code fall through to the superclass.
		if (resultCode == RESULT_OK && requestCode == REQUEST_SAVE) {    
			if (data != null) {
				linkSave = data.getData();
				// The persistable grant keeps read and write access to the chosen document beyond
				// this activity's lifetime.
				getContentResolver().takePersistableUriPermission(linkSave, 
						Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Log.i("Excel Uri: ", linkSave.toString());
				Log.i("Excel Uri: ", linkSave.getEncodedPath());

				try {
					copyFileUri(repFile, linkSave);
				} catch (Exception e) {
					Log.i("Excel Uri: ", String.valueOf(e));
					Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
				}

			}

		} else { 
			super.onActivityResult(requestCode, resultCode, data); 
		}
	}	
	
	
	/**
	 * Opens the system create-document screen with name.html suggested as the title; the copy
	 * happens later in onActivityResult once a destination is chosen.
	 */
	private void saveDoc() {
		linkSave = null;
		Intent intCreateFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intCreateFile.addCategory(Intent.CATEGORY_OPENABLE);
		intCreateFile.setType("application/html");
		intCreateFile.putExtra(Intent.EXTRA_TITLE, repFileUserName +".html");
		startActivityForResult(intCreateFile, REQUEST_SAVE);
	}	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu entries call the same actions as the screen buttons.
		switch (item.getItemId()) { 
			case R.id.menuEmail:
			// отправляем отчет по email
				runSendMail();
				return true;
			case R.id.menuSendDoc:
				// отправка через выбранное приложение
				sendDoc();
				return true;
			case R.id.menuPrint:
				// отправляем отчет на принтер
				printDoc();
				return true;
			case R.id.menuSaveDoc:
				// сохранить документ на накопитель 
				saveDoc();
				return true;
			default: { 
				return super.onOptionsItemSelected(item); 
			} 
		} 
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.startsWith("http://")) {
				String[] linkArr = url.split("/");
				if (linkArr.length == 4 && linkArr[2].equalsIgnoreCase("nkl")) {
					Long linkSelID = Long.parseLong(linkArr[3]); 
					Intent intDocEdit = new Intent().setClass(HtmlRep.this, DocNkl.class);
					intDocEdit.putExtra("SelID", linkSelID);
					intDocEdit.putExtra("modeInd", 1L);
					startActivityForResult(intDocEdit, REQUEST_CODE_VIDEO);
				}
				if (linkArr.length == 4 && linkArr[2].equalsIgnoreCase("money")) {
					Long linkSelID = Long.parseLong(linkArr[3]); 
					Intent intDocEdit = new Intent().setClass(HtmlRep.this, DocPay.class);
					intDocEdit.putExtra("SelID", linkSelID);
					intDocEdit.putExtra("modeInd", 1L);
					startActivityForResult(intDocEdit, REQUEST_CODE_VIDEO);
				}
				return true;
			} else {
				// Non-http URLs, such as other local files, are loaded in this same WebView
				// instead of an external browser.
				view.loadUrl(url);
				return true;
			}
		}
	}
	/**
	 * The back button just closes the viewer; no result is set for the caller.
	 */
	private final View.OnClickListener listPrev = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private final View.OnClickListener listSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveDoc();
		}
	};
	
	private final View.OnClickListener listSend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			runSendMail();
		}
	};
	
	private final View.OnClickListener listPrintToPrinter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			printDoc();
		}
	};
	
	private final View.OnClickListener listSendDoc = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendDoc();
		}
	};
	
}
