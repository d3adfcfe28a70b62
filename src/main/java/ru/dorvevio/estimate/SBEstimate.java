/*
 * Main menu screen of the app. On start it stores the first-launch time once, reads the activation
 * ID and database index, and loads the AdMob and Yandex ads. On each resume it uses the activation
 * ID and the demo delta to decide whether the activation button and the AdMob banner appear. Menu
 * clicks open report and list screens or a service dialog that backs up and restores the SQLite
 * file under ComMod.localDirDB by plain byte copy. Picker and backup-list results come back
 * through onActivityResult keyed by the REQUEST_ codes. Restores write a .tmp file beside the
 * database and rename it over the live file only after the copy loop ends.
 */
package ru.dorvevio.estimate;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// Главное окно программы
public class SBEstimate extends AppCompatActivity {

	/**
	 * Made visible in onResume only while the stored activation ID is empty; its click opens
	 * Billing.
	 */
	private Button butActivProg;
	/**
	 * Hidden on every resume; its click asks for both storage permissions under REQUEST_SD.
	 */
	private Button butRequestPermission;

	/**
	 * AdMob banner whose visibility onResume sets together with flagAdMob.
	 */
	private com.google.android.gms.ads.AdView mAdView;
	/**
	 * Assigned by the load callback in onCreate and set back to null when loading fails.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * Loaded in onCreate regardless of activation; the butListNkl click shows it only when
	 * flagAdMob is set and the ad has loaded.
	 */
	private com.yandex.mobile.ads.interstitial.InterstitialAd mInterstitialAdYandex;
	// ID межстраничного или полноэкранного объявления
	private final static String YANDEX_BLOCK_ID_FULL = "R-M-XXXXXXX-2";

	/**
	 * Builder shared by both cases of onCreateDialog; each case replaces it before building.
	 */
	private AlertDialog.Builder aDial;

	/**
	 * Backup file name from the last ListBackUp result, kept in a field so the confirm button's
	 * listener can still read it after onActivityResult has returned.
	 */
	private String replaceGlobal;

	private final ComMod comMod = new ComMod();

	/**
	 * Ids passed to showDialog, which makes the framework call onCreateDialog with the same id.
	 */
	private final int IDD_LIST_REP = 3;
	private final int IDD_LIST_SERV = 4;

	/**
	 * Request codes matched in onActivityResult: REQUEST_CODE_SELECT_1 returns from ListBackUp,
	 * REQUEST_SAVE from the picker opened by saveDoc, and REQUEST_LOAD from the one opened by
	 * selDoc.
	 */
	final int REQUEST_CODE_SELECT_1 = 21;
	final int REQUEST_CODE_SELECT_2 = 22;
	final int REQUEST_CODE_SELECT_3 = 23;
	final int REQUEST_CODE_DRIVE_1 = 31;
	final int REQUEST_SD = 50;
	final int REQUEST_SAVE = 70;
	final int REQUEST_LOAD = 71;

	/**
	 * True only while the app is unactivated and the demo delta has reached demoDayCount;
	 * recomputed on every resume.
	 */
	private Boolean flagAdMob = false;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The "options" preferences hold the activation ID, the first-launch time and the database
		// index; an empty orgid counts as not activated.
		SharedPreferences sp = getSharedPreferences("options",MODE_PRIVATE);
		comMod.setOrgID(sp.getString("orgid",""));

		// initdat is 0 only before the first launch, so the current time is stored once and later
		// launches keep that first value.
		if(sp.getLong("initdat",0) == 0){
			Calendar c = Calendar.getInstance();
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("initdat", c.getTimeInMillis());
			editor.apply();
		}

		// apply() updates the in-memory preferences at once, so the value just written is read
		// back here even though the disk write runs later.
		ComMod.initDat.setTimeInMillis(sp.getLong("initdat",0));

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main);
        
        butActivProg = findViewById(R.id.butActivProg);
        butRequestPermission = findViewById(R.id.butRequestPermission);

		// Defaults to 1 when unset; selectDB below sets DB_NAME_1 whatever this index holds.
		Integer ind = sp.getInt("indDB", 1);
		Log.i("indDB",ind.toString());
		comMod.setIndDB(ind);
		selectDB();

		// The initialization callback is empty, and the ad loads below start without waiting for
		// it.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// Загружаем баннер AdMob и межстраничное объявление (ID в values/strings.xml)
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView = findViewById(R.id.adView);
		mAdView.loadAd(adRequest);

		// The interstitial arrives asynchronously, so mInterstitialAd stays null until onAdLoaded
		// runs.
		InterstitialAd.load(
				this,
				getString(R.string.banner_ad_full),
				adRequest,
				new InterstitialAdLoadCallback()
				{
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd)
					{
						mInterstitialAd = interstitialAd;
						Log.i("Ads", "onAdLoaded");
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError)
					{
						Log.i("Ads", loadAdError.getMessage());
						mInterstitialAd = null;
					}
				});

		// The Yandex banner loads only when comMod.testYandexAd() is true; otherwise it is set to
		// GONE so it takes no space in the layout.
		if(comMod.testYandexAd()) {
			final BannerAdView adView = findViewById(R.id.banner_view_home);
			adView.setAdUnitId("R-M-XXXXXXX-1");
			adView.setAdSize(AdSize.BANNER_320x100);

			final com.yandex.mobile.ads.common.AdRequest adRequestYandex = new com.yandex.mobile.ads.common.AdRequest.Builder()
				.build();
			adView.loadAd(adRequestYandex);
		}else{
			final BannerAdView adView = findViewById(R.id.banner_view_home);
			adView.setVisibility(View.GONE);
		}

		// Loaded unconditionally here; whether it is ever shown is decided by flagAdMob in
		// butOnClick.
		mInterstitialAdYandex = new com.yandex.mobile.ads.interstitial.InterstitialAd(this);
		mInterstitialAdYandex.setAdUnitId(YANDEX_BLOCK_ID_FULL);
		final com.yandex.mobile.ads.common.AdRequest adRequest1 = new com.yandex.mobile.ads.common.AdRequest.Builder()
				.build();
		mInterstitialAdYandex.loadAd(adRequest1);
    }

	/**
	 * Sets DBHelper's static DB_NAME, which every backup and restore path in this class builds on,
	 * so it has to run before any of them.
	 */
	private void selectDB(){
		DBHelper.DB_NAME=DBHelper.DB_NAME_1;
	}

	@Override
	protected void onResume() {

		super.onResume();

		// An empty activation ID shows the activation button. The banner then depends on the demo
		// delta: if demoDayCount were 30, a delta of 29 hides it and 30 shows it.
		if (comMod.getOrgID().equalsIgnoreCase("")) {
			// теперь надо показать кнопка активации программы
			butActivProg.setVisibility(View.VISIBLE);
			// Math.abs makes a negative delta count the same as a positive one, so -40 is treated
			// like 40.
			if (Math.abs(ComMod.getDeltaDemo()) >= ComMod.demoDayCount) {
				// Показать рекламу Google AdMob
				mAdView.setVisibility(View.VISIBLE);
				flagAdMob = true;
			} else {
				mAdView.setVisibility(View.GONE);
				flagAdMob = false;
			}
		}else{
			// Once activated, the button and the banner are both hidden and the interstitial gate
			// is closed.
			butActivProg.setVisibility(View.GONE);
			mAdView.setVisibility(View.GONE);
			flagAdMob = false;
		}

		// Whole 30-day periods in the demo delta, capped at 12: a delta of 400 gives 13, which is
		// cut to 12.
		Long i = ComMod.getDeltaDemo() / 30;
		if(i > 12){
		    i=12L;
        }

		// кнопку запроса разрешения скрываем
		butRequestPermission.setVisibility(View.GONE);
	}
	
    /**
     * The framework calls this on the first showDialog for an id and keeps the returned dialog for
     * later calls, so each item list is built only once per activity instance.
     */
    @Override
	protected AlertDialog onCreateDialog(int id) {
    	switch (id) {
    	case IDD_LIST_REP:
        	// The order of these labels must match the case numbers in the click switch below.
        	final String[] rsLoc = {getString(R.string.stLabRep01_1), getString(R.string.stLabRep27_1), 
        			getString(R.string.stLabRep19_1), getString(R.string.stLabRep34_1), getString(R.string.stLabRep35_1)};

            aDial = new AlertDialog.Builder(this);
            aDial.setTitle(getString(R.string.stLab24));
            aDial.setCancelable(true);
            aDial.setItems(rsLoc, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	switch (item) {
                	case 0 : 
                		startActivity(new Intent().setClass(getApplicationContext  (), RepMoveGood.class));
                		break;
                	case 1 :
                		startActivity(new Intent().setClass(getApplicationContext  (), RepSaleSt.class));
                		break;
                	case 2 : 
                		startActivity(new Intent().setClass(getApplicationContext  (), RepSaleDynam.class));
                		break;
                	case 3 : 
                		startActivity(new Intent().setClass(getApplicationContext(), RepDolg.class));
                		break;
                	case 4 : 
                		startActivity(new Intent().setClass(getApplicationContext(), RepMoveKl.class));
                		break;

                    }
                }
            });
            return aDial.create();
    	case IDD_LIST_SERV:
        	// Items 0 to 3 are: internal backup, save to a picked document, restore from the
        	// backup list, and restore from a picked document.
        	final String[] ssLoc = {getString(R.string.stLab20), getString(R.string.stLab21), getString(R.string.stLab22), getString(R.string.stLab23)};

            aDial = new AlertDialog.Builder(this);
            aDial.setTitle(getString(R.string.stLab25));
            aDial.setCancelable(true);
            aDial.setItems(ssLoc, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	switch (item) {
                	case 0 : 
                        copyDataBaseInt();
                		break;
                	case 1 :
                	    // testPermission only starts the request and returns, so saveDoc opens the
                	    // picker before the user has answered.
                	    testPermission();
                        saveDoc();
                		break;
					case 2 :
						Intent i;

						// ListBackUp is started with flagInt 1 and returns the chosen name in
						// selFileName under REQUEST_CODE_SELECT_1.
						i = new Intent().setClass(getApplicationContext(), ListBackUp.class);
						//  Передаем параметры
						i.putExtra("flagInt", 1);
						startActivityForResult(i, REQUEST_CODE_SELECT_1);
						break;

                	case 3 : 
                		testPermission();
                		selDoc();
                		break;

                    }
                }
            });
            return aDial.create();
        default:
            break;
    	}
        return null;
	}  
    
    /**
     * Only RESULT_OK results are handled here; any other result code goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    if (resultCode == RESULT_OK)
    {
        if(requestCode==REQUEST_CODE_SELECT_1)
            {
            // A null name means nothing was picked, so no confirmation is shown.
            replaceGlobal = data.getStringExtra("selFileName");
            if(replaceGlobal == null){
            	return;
        		}
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.stLab22));
			builder.setMessage(getString(R.string.stMes28));
			builder.setCancelable(false);
			// The dialog cannot be cancelled by tapping outside, so the user has to pick restore
			// or cancel.
			builder.setPositiveButton(getString(R.string.stMes10), 
			    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							replaceDataBaseInt(replaceGlobal);
							// finish runs whether or not the restore succeeded, because
							// replaceDataBaseInt catches its own IOException and shows the toast
							// itself.
							finish();
							dialog.cancel();
						}
					});
			builder.setNegativeButton(getString(R.string.stMes11), 
			    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
					    	dialog.cancel();
						}
					});
			builder.show();
            }
        // Same confirmation flow as above, but it restores from the Backup folder in external app
        // storage.
        if(requestCode==REQUEST_CODE_SELECT_2)
            {
            replaceGlobal = data.getStringExtra("selFileName");
            if(replaceGlobal == null){
            	return;
        		}
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.stLab23));
			builder.setMessage(getString(R.string.stMes28));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.stMes10), 
			    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							replaceDataBaseExt(replaceGlobal);
							finish();
							dialog.cancel();
						}
					});
			builder.setNegativeButton(getString(R.string.stMes11), 
			    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
					    	dialog.cancel();
						}
					});
			builder.show();
            }

	// Save branch: the whole database file is copied into the document the user created in
	// saveDoc.
	if (requestCode == REQUEST_SAVE) {

		if (data == null) {
			return;
		}

		// Открываем и закрываем подключение к БД перед копированием
		DBHelper dbh = new DBHelper(this, comMod.getVerDB());
		SQLiteDatabase dbTest = dbh.getWritableDatabase();
		dbTest.close();

		Uri currentUri = data.getData();
		// The read and write grant is made persistable, so the URI stays usable after the app
		// restarts.
		getContentResolver().takePersistableUriPermission(currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		Log.i("Excel Uri: ", currentUri.toString());
		Log.i("Excel Uri: ", currentUri.getEncodedPath());
		try {
			// Any exception during the copy, not only IOException, leads to the failure toast.
			copyFileUri(ComMod.localDirDB + "/" + DBHelper.DB_NAME, currentUri);
			Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
			Log.i("Excel Uri: ", e.getMessage());
		}
		return;
	}

		// Load branch: the picked document replaces the live database if its name ends in .medb.
		if (requestCode == REQUEST_LOAD) {

			if (data == null) {
				return;
			}
			Uri currentUri = data.getData();
			// Reading is all a restore needs, so only the read grant is made persistable.
			getContentResolver().takePersistableUriPermission(currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Log.i("Excel Uri: ", currentUri.toString());
			Log.i("Excel Uri: ", currentUri.getEncodedPath());

			try {

				// The check is made on the document's name, as its provider reports it, not on the
				// file's contents. saveDoc suggests names that end in ".medb".
				String nameDoc = currentUri.toString();
				// If the provider returns no cursor or no row, the raw URI string is checked
				// instead, and it passes only if it ends in .medb itself.
				Cursor curName = getContentResolver().query(currentUri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
				if (curName != null) {
					if (curName.moveToFirst()) nameDoc = curName.getString(0);
					curName.close();
				}
				// A name such as Backup-ME-<date>.medb is restored; a name such as data.db only
				// shows the stLab51_1 toast and leaves the database untouched.
				if (nameDoc.endsWith(".medb")){
				// Заменяем текущую БД из ранее сохраненной резервной копии БД
				replaceDB(currentUri);
				Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(this, getString(R.string.stLab51_1), Toast.LENGTH_LONG).show();
				}


			} catch (IOException e) {
				// Only IOException from replaceDB reaches this toast.
				Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG).show();
			}
			return;
		}
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    
    /**
     * Shared click handler for the menu buttons, dispatched on the clicked view's id.
     */
    public void butOnClick(View view){
    	
    	switch (view.getId()) {
    	
    	case R.id.butReport : {
    		showDialog(IDD_LIST_REP);
			break;
    	}
    	case R.id.butListKl : {
    		
        	Intent i; 
        	// Klients is opened with accountType 1 and defAction 2.
        	i = new Intent().setClass(getApplicationContext(), Klients.class);
        	//  Передаем параметры
        	i.putExtra("accountType", 1);
        	i.putExtra("defAction", 2);
    		startActivity(i);
			break;
    	}
    	case R.id.butListNkl : {
			// The list screen is started first; the Yandex interstitial is then shown only in the
			// unactivated, demo-expired state and only if it has finished loading.
			runListNkl();
			if(flagAdMob) {
				if (mInterstitialAdYandex != null && mInterstitialAdYandex.isLoaded()) {
					mInterstitialAdYandex.show();
				}
			}
    		break;
    	}
    	case R.id.butListTov : {
    		
        	Intent i; 
        	i = new Intent().setClass(getApplicationContext(), Goods.class);
        	//  Передаем параметры
        	i.putExtra("defAction", 2);
    		startActivity(i);
			break;
    	}
    	case R.id.butListMM : {
    		startActivity(new Intent().setClass(getApplicationContext(), ListPay.class));	
			break;
    	}
    	case R.id.butSettings : {
    		startActivity(new Intent().setClass(getApplicationContext(), Settings.class));	
			break;
    	}
    	case R.id.butServ : {

    		showDialog(IDD_LIST_SERV);
			break;
    	}
    	case R.id.butAbout : {
    		startActivity(new Intent().setClass(getApplicationContext(), About.class));	
			break;
    	}
    	case R.id.butActivProg : {
    		
    		startActivity(new Intent().setClass(getApplicationContext(), Billing.class));	
    		break;
    	}
    	case R.id.butRequestPermission : {
    		ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD);
    		break;
    	}
    	}
    }
    /**
     * Asks for both storage permissions when either one is missing, then returns at once without
     * waiting for the user's answer.
     */
    private void testPermission() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED
		|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD);

		}
	}
	
	private void runListNkl(){

		Intent i;

		                i = new Intent().setClass(getApplicationContext(), ListNkl.class);

		startActivity(i);
	}

    /**
     * Copies the database to getDirBackUpDB()/<dd-MM-yyyy>.db. A second backup on the same day
     * overwrites the first, because FileOutputStream truncates an existing file.
     */
    private void copyDataBaseInt() {
		try {
			Calendar c=Calendar.getInstance();
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy");
			String strDate = simpleDateFormat.format(c.getTime());
			copyDataBase(ComMod.getDirBackUpDB()+"/" + strDate + ".db");
			Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Same copy into the cloud backup folder, with comMod.getStrIndDB() and an underscore before
	 * the date; returns the written path, or an empty string after an IOException.
	 */
	private String copyDataBaseCloud() {
		try {
			Calendar c=Calendar.getInstance();
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy");
			String strDate = simpleDateFormat.format(c.getTime());
			String outFileName	= ComMod.getDirBackUpCloudDB()+"/" + comMod.getStrIndDB()+"_"+strDate + ".db";
			copyDataBase(outFileName);
			Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
			return outFileName;
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
			return "";
		}
		
	}
    /**
     * Writes to the Backup folder under getExternalFilesDir(null), creating it first, but only
     * when external storage is mounted; otherwise it shows stMes18.
     */
    private void copyDataBaseExt() {
  	  try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				File dir = getExternalFilesDir(null);

		         File backupDB = new File(dir+"/Backup");
		         if (!backupDB.exists()) {
		         backupDB.mkdirs();
		         }

			Calendar c=Calendar.getInstance();
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy");
			String strDate = simpleDateFormat.format(c.getTime());
			copyDataBase(dir+"/Backup/"+comMod.getStrIndDB()+"_"+strDate + ".db");
			Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.stMes18), Toast.LENGTH_LONG).show();
	     	 	}
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
		}
		
	}
    /**
     * Streams the live database file to outFileName in 8192-byte chunks. A 20000-byte file is
     * written as 8192, 8192 and 3616 bytes, and read then returns -1, which ends the loop.
     */
    private void copyDataBase(String outFileName) throws IOException {
			    // Открываем локальную БД как входящий поток
			    InputStream myInput = new FileInputStream(ComMod.localDirDB + "/" + DBHelper.DB_NAME);

			    // Открываем файл резервной копии как исходящий поток
			    OutputStream myOutput = new FileOutputStream(outFileName);

			    // перемещаем байты из входящего файла в исходящий
			    byte[] buffer = new byte[8192];
			    int length;
			    while ((length = myInput.read(buffer)) > 0) {
			      myOutput.write(buffer, 0, length);
			    }

			    // закрываем потоки
			    myOutput.flush();
			    myOutput.close();
			    myInput.close();
    }

    
    /**
     * Looks up the name in getDirBackUpDB(), the same folder copyDataBaseInt writes to.
     */
    private void replaceDataBaseInt(String replaceStr) {
  	  try {

  		  replaceDataBase(ComMod.getDirBackUpDB()+"/"+replaceStr);
			Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG).show();
		}
		
	}
    /**
     * Looks up the name in the external Backup folder, the same place copyDataBaseExt writes to,
     * and checks that storage is mounted first.
     */
    private void replaceDataBaseExt(String replaceStr) {
  	  try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
		         File dir = getExternalFilesDir(null);
				replaceDataBase(dir+"/Backup/"+replaceStr);
				Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.stMes18), Toast.LENGTH_LONG).show();
	     	 	}
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG).show();
		}
		
	}
    /**
     * Replaces the live database file with the bytes of the backup at the given path, once all of
     * them are copied.
     */
    private void replaceDataBase(String replaceStr) throws IOException {
			  // путь к локальной БД
			    String outFileName = ComMod.localDirDB + "/"+DBHelper.DB_NAME;

			    // Открываем файл резервной копии как входящий поток
			    InputStream myInput = new FileInputStream(replaceStr);

			    // Открываем временный файл рядом с БД как исходящий поток
			    OutputStream myOutput = new FileOutputStream(outFileName + ".tmp");

			    // перемещаем байты из входящего файла в исходящий
			    byte[] buffer = new byte[8192];
			    // The copy goes to <db>.tmp, so an IOException thrown partway through leaves the
			    // live file as it was.
			    int length;
			    while ((length = myInput.read(buffer)) > 0) {
			      myOutput.write(buffer, 0, length);
			    }

			    // закрываем потоки
			    myOutput.flush();
			    myOutput.close();
			    myInput.close();
			    // Runs only after both streams are closed, so the rename moves a complete copy
			    // into the database's name.
			    new File(outFileName + ".tmp").renameTo(new File(outFileName));
    }


	/**
	 * Opens the system create-document picker with a suggested name Backup-ME-<dd-MM-yyyy>.medb,
	 * the suffix the REQUEST_LOAD branch looks for.
	 */
	private void saveDoc() {

		Calendar c=Calendar.getInstance();
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy");
		String nameOut = "Backup-ME-"+simpleDateFormat.format(c.getTime())+".medb";
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/*");
			intent.putExtra(Intent.EXTRA_TITLE, nameOut);
			startActivityForResult(intent, REQUEST_SAVE);

		}

	/**
	 * Copies a local file into a content URI by opening the document's file descriptor in "w"
	 * mode; each chunk's length is logged as it is written.
	 */
	private void copyFileUri(String fileTest, Uri newUri) throws IOException {

		// Открываем исходный файл как входящий поток
		InputStream myInput = new FileInputStream(fileTest);

		ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(newUri, "w");
		OutputStream myOutput = new FileOutputStream(pfd.getFileDescriptor());

		// перемещаем байты из входящего файла в исходящий
		byte[] buffer = new byte[8192];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
			Log.i("REP", Integer.valueOf(length).toString());
		}

		// закрываем потоки
		myOutput.flush();
		myOutput.close();
		myInput.close();
		// The descriptor is closed after the stream that wraps it.
		pfd.close();
	}



	protected void selDoc() {


		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/*");
		startActivityForResult(intent, REQUEST_LOAD);

	}


	    /**
	     * Restores from a content URI. It copies to <db>.tmp first, and only after the copy ends
	     * does it delete the live database and rename the .tmp into its place.
	     */
	    private void replaceDB(Uri sourceFile) throws IOException {
	    	// Читаем исходный файл как входящий поток
			InputStream myInput = getContentResolver().openInputStream(sourceFile);

			// Пишем во временный файл рядом с БД: живая БД заменяется только полной копией
			String outFileName = ComMod.localDirDB + "/"+DBHelper.DB_NAME;
			OutputStream myOutput = new FileOutputStream(outFileName + ".tmp");

			// Копируем файл
			byte[] buffer = new byte[8192];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// закрываем потоки
			myOutput.flush();
			myOutput.close();
			myInput.close();

			// SQLiteDatabase.deleteDatabase also deletes the journal and WAL files that belong to
			// the database, so none of the old database's side files remain next to the restored
			// one.
			SQLiteDatabase.deleteDatabase(new File(outFileName));
			new File(outFileName + ".tmp").renameTo(new File(outFileName));

		}

	}
