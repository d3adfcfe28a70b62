/*
 * Builds and upgrades the app's SQLite database and answers one goods-name lookup. onCreate loads
 * a script from a raw resource, flattens it to one line, splits it on semicolons and runs each
 * non-blank statement in order. onUpgrade applies schema steps gated by the old version number,
 * oldest first, and on every upgrade also installs the klients_plus, rest and rest_with_zero
 * views. The public string constants hold table, view and column names for callers that build
 * queries. nameGood reads one goods name through the readable database.
 */
package ru.dorvevio.estimate;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DBHelper extends SQLiteOpenHelper {

	private final Context localContext; // Контекст
	/**
	 * Read by the constructor when it runs, so changing this static afterwards affects only
	 * helpers created later.
	 */
	public static String DB_NAME = "sb-sklad.sdb";     // Наименование БД
	public static String DB_NAME_1 = "sb-sklad.sdb";

	public final String OPTIONS_TABLE = "options";
	public final String COL_PNAME = "pname";
	public final String COL_PVAL = "pval";

	public final String KLIENTS_TAB = "klients";
	public final String GOODS_TAB = "goods";
	public final String PRH_Z_TAB = "prh_z";
	public final String PRH_TL_TAB = "prh_tl";
	public final String NKL_Z_TAB = "nkl_z";
	public final String NKL_TL_TAB = "nkl_tl";
	public final String MONEY_TAB = "money";
	public final String PHOTO_TAB = "photo";
	public final String GG_NAME_TAB = "gg_name";

	/**
	 * Both names refer to views that onUpgrade creates rather than tables.
	 */
	public final String REST_VIEW = "rest";                 // Остатки
	public final String KLIENTS_VIEW = "klients_plus";      // Клиенты расширенное представление - с учетом дополнительных данных

	public final String COL__ID = "_id";
	public final String COL_ID = "id";
	public final String COL_DOCDATE = "docdate";
	public final String COL_ID_KLIENTS = "id_klients";

	public final String COL_ID_SUB = "id_sub";
	public final String COL_NAME_KLIENTS = "name_klients";

	public final String COL_ID_STORES = "id_stores";

	public final String COL_ID_GOODS = "id_goods";
	public final String COL_ID_Z = "id_z";

	public final String COL_KOL = "kol";
	public final String COL_PACK = "pack";
	public final String COL_CODE = "code";
	public final String COL_BARCODE = "barcode";

	public final String COL_PCEN = "pcen";
	public final String COL_PSUM = "psum";
	public final String COL_ZCEN = "zcen";
	public final String COL_ZSUM = "zsum";
	public final String COL_RCEN = "rcen";
	public final String COL_RSUM = "rsum";
	public final String COL_FLAGDEL = "flag_del";

	public final String COL_NAME = "name";
	public final String COL_UPNAME = "upname";
	public final String COL_PRIM = "prim";
	public final String COL_PRIM_2 = "prim2";
	public final String COL_OST_KOL = "ost_kol";
	public final String COL_FC = "first_char";
	public final String COL_TYPE_KL = "type_kl";

	public final String COL_ID_KLIENT_I = "id_klient_i";
	public final String COL_ID_KLIENT_P = "id_klient_p";
	public final String COL_SUM_M = "sum_m";

	public final String COL_GRCODE = "grcode";              // Код группы

	public final String COL_STEP = "step";                  // Позиция партии

	// Тип счета
	public final String COL_TYPE = "type_account";

	// Группа - код
	public final String COL_GG_CODE = "gg_code";

	// Группа - наименование
	public final String COL_GG_NAME = "gg_name";

	/**
	 * verDB is the schema version; if it is higher than the stored version, onUpgrade runs. Its
	 * steps go up to 11, which is the value ComMod.getVerDB returns.
	 */
	public DBHelper( Context context, int verDB ) {
		super( context, DB_NAME, null, verDB );

		localContext = context;
	} // DBHelper

	@Override
	public void onCreate( SQLiteDatabase db ) {
		String sql = "";

		// Формируем строку скрипта создания БД
		try {
			// The raw resource new_db holds the full creation script, with statements separated by
			// semicolons.
			InputStream inputStream = localContext.getResources().openRawResource( R.raw.new_db );

			// Every control character from 0x00 to 0x1F, including line breaks and tabs, becomes a
			// space. This leaves the whole script on one line before it is split.
			sql = convertStreamToString( inputStream ).replaceAll( "[\\x00-\\x1F]", " " );

			inputStream.close();
			Log.i("SQL", sql );
		} // try

		catch( IOException t ){ }

		// The script is split at every semicolon, including one inside a quoted literal. If
		// reading failed, sql is still empty and the split gives a single empty piece.
		String statements[] = sql.split( ";" ); // Разбиваем строку скрипта на список строк

		for ( String statement : statements ) { // Запускаем последовательно sql-операции
			Log.i("SQL", statement ); // Сообщение для протокола

			// Skips blank pieces, such as the whitespace after the last semicolon, so execSQL is
			// never called with an empty statement.
			if ( !statement.trim().equalsIgnoreCase( "" ) )
				db.execSQL( statement ); // выполняем sql-операцию
		} // for

	} // onCreate

	// Процедура обновления БД
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		// Обновление с версии 1 до версии 2 (и далее)
		if ( oldVersion < 2 ) {

			// Добавляем тип клиента
			String sqlClients01 = "ALTER TABLE [klients] ADD [type_kl] NUMERIC DEFAULT 1 ;";

			// Rows that already exist get type_kl = 1 from the column default.
			db.execSQL( sqlClients01 );

			// Определяем таблицу движения сумм
			String sqlMoney = "" +
					"CREATE TABLE [money] ( " +
					" [_id] INTEGER, " +
					" [id] INTEGER NOT NULL " +
					" PRIMARY KEY AUTOINCREMENT, " +
					" [doc_link] INTEGER DEFAULT 0, " +
					" [docdate] TEXT, " +
					" [id_klient_i] INTEGER CONSTRAINT [fk_001] REFERENCES [klients]([id]) ON UPDATE CASCADE, " +
					" [id_klient_p] INTEGER CONSTRAINT [fk_002] REFERENCES [klients]([id]) ON UPDATE CASCADE, " +
					" [sum_m] NUMERIC, " +
					" [prim] TEXT) ;";

			// money has to exist before the views below, because klients_plus sums sum_m from it.
			db.execSQL( sqlMoney );
		} // if

		// Формируем представление клиентов с заполнением сумм накладных
		String sqlClientsView =
				"CREATE VIEW IF NOT EXISTS klients_plus " +
				"AS SELECT [k].*,( SELECT SUM ([m1].[sum_m]) FROM [money] [m1] WHERE [m1].[id_klient_i] = [k].[id]) AS [m1_sum],( SELECT SUM ([m2].[sum_m]) FROM [money] [m2] WHERE [m2].[id_klient_p] = [k].[id]) AS [m2_sum],( SELECT SUM ([t1].[kol] * [t1].[rcen]) FROM [nkl_z] [z1],[nkl_tl] [t1] WHERE ([z1].[id_klients] = [k].[id]) AND ( [z1].[id] = [t1].[id_z])) AS [nkl_sum],( SELECT SUM ([t2].[kol] * [t2].[zcen]) FROM [prh_z] [z2],[prh_tl] [t2] WHERE ([z2].[id_klients] = [k].[id]) AND ( [z2].[id] = [t2].[id_z])) AS [prh_sum] " +
						"FROM [klients] [k] ;";

		// Because of IF NOT EXISTS, once this view exists later upgrades leave its first
		// definition in place. For a client with no matching rows, each subquery sum is NULL,
		// since SQL SUM over no rows gives NULL.
		db.execSQL( sqlClientsView );                   // добавляем представление клиенты

		// The old view is dropped so that the CREATE ... IF NOT EXISTS below installs the current
		// definition on every upgrade.
		db.execSQL( "DROP VIEW IF EXISTS [rest] ;" );   // Сперва - удаляем...

		// Представление остатка с заполнением поля _id для использования в ListAdapter - _rowid_ не подходит,
		//              так как создается только при объявлении таблицы - как PK integer
		String sqlRest =
				"CREATE VIEW IF NOT EXISTS [rest] " +
						"AS SELECT prh_itog.[id_goods], " +
						"prh_itog.[id_stores], " +
						"prh_itog.[zcen], " +
						"(prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS ost_kol, " +
						"goods.[name], " +
						"goods.[upname], " +
						"goods.[pack], " +
						"goods.[barcode], " +
						"goods.[code], " +
						"goods.[pcen], " +
						"goods.[prim], " +
						"(1000000000 * goods.[_rowid_] + prh_itog.[zcen] * 1000) as _id " +
						"FROM prh_itog, goods " +
			    			"LEFT OUTER JOIN nkl_itog " +
			    			"ON " +
						"(prh_itog.[id_goods] = nkl_itog.[id_goods])AND" +
						"(prh_itog.[id_stores] = nkl_itog.[id_stores])AND" +
						"(prh_itog.[zcen] = nkl_itog.[zcen]) " +
			    			"WHERE " +
						"(ABS([ost_kol]) > 0.0005) AND " +
						"(prh_itog.[id_goods] = goods.[id]) ;";

		// The computed _id gives list adapters a numeric key. For goods rowid 5 and zcen 12.34 it
		// is 5*1000000000 + 12340 = 5000012340. The filter ABS(ost_kol) > 0.0005 hides rows whose
		// remaining quantity rounds to zero.
		db.execSQL( sqlRest );                          // добавляем представление остатков

		// ***************************************************
		// Представление списка остатков, включая нулевые остатки
		db.execSQL( "DROP VIEW IF EXISTS [rest_with_zero] ;" );

		// Same columns and _id as rest, but without the remainder threshold, so fully issued
		// batches are still listed.
		sqlRest =
				"CREATE VIEW IF NOT EXISTS [rest_with_zero] " +
						"AS SELECT prh_itog.[id_goods], " +
						"prh_itog.[id_stores], " +
						"prh_itog.[zcen], " +
						"(prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS ost_kol, " +
						"goods.[name], " +
						"goods.[upname], " +
						"goods.[pack], " +
						"goods.[barcode], " +
						"goods.[code], " +
						"goods.[pcen], " +
						"goods.[prim], " +
						"(1000000000 * goods.[_rowid_] + prh_itog.[zcen] * 1000) as _id " +
						"FROM prh_itog, goods " +
						"LEFT OUTER JOIN nkl_itog " +
						"ON " +
						"(prh_itog.[id_goods] = nkl_itog.[id_goods])AND" +
						"(prh_itog.[id_stores] = nkl_itog.[id_stores])AND" +
						"(prh_itog.[zcen] = nkl_itog.[zcen]) " +
						"WHERE " +
						"(prh_itog.[id_goods] = goods.[id]) ;";

		db.execSQL( sqlRest );                          // добавляем представление остатков
		// ***************************************************

		// Определяем таблицу фото для версии 7
		if ( oldVersion < 7 ) {
			// IF NOT EXISTS means this step does nothing if photo is already present.
			String sqlPhotos = "" +
					"CREATE TABLE IF NOT EXISTS [photo] ( " +
					" [_id] INTEGER, " +
					" [id] INTEGER NOT NULL " +
					" PRIMARY KEY AUTOINCREMENT, " +
					" [id_goods] INTEGER DEFAULT 0, " +
					" [uri_photo] TEXT " +
					" ) ; ";

			db.execSQL( sqlPhotos );
		} // if oldVersion

		// Добавление в таблицу товаров кода группы для версии 8
		if ( oldVersion < 8 )
			db.execSQL( "ALTER TABLE [goods] ADD [grcode] NUMERIC DEFAULT 0 ;" );

		// Обновление до версии 9
		if ( oldVersion < 9 ) {
			// Добавляем в строки накладных примечание и позицию партии
			String sql01 = "ALTER TABLE [nkl_tl] ADD [prim] TEXT DEFAULT \"\" ;";

			// Existing lines get an empty prim and, below, an empty step from the column defaults.
			db.execSQL( sql01 );

			sql01 = "ALTER TABLE [nkl_tl] ADD [step] TEXT DEFAULT \"\" ;";

			db.execSQL( sql01 );
		}

		// Обновление до версии 10
		if ( oldVersion < 10 ) {
			// Добавляем в заголовки накладных подкод и второе примечание
			String sql01 = "ALTER TABLE [nkl_z] ADD [id_sub] INTEGER DEFAULT 1 ;";

			// Existing headers get id_sub = 1 and an empty prim2.
			db.execSQL( sql01 );

			sql01 = "ALTER TABLE [nkl_z] ADD [prim2] TEXT DEFAULT \"\" ;";

			db.execSQL( sql01 );
		}

		// Обновление до версии 11
		if ( oldVersion < 11 ) {
			// Добавляем таблицу Группа - Наименование
			String sql01 =
					"CREATE TABLE [gg_name] ( " +
							" [_id] INTEGER, " +
							" [id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
							" [flag_del] NUMERIC DEFAULT 0, " +
							" [name] TEXT, " +
							" [upname] TEXT) ";

			db.execSQL( sql01 );

			// This is the first row in a freshly created AUTOINCREMENT table, so it gets id 1. The
			// gg_code default of 1 added below points every existing goods row at this '(нет)'
			// entry.
			sql01 = "INSERT INTO gg_name ( flag_del, name, upname ) VALUES ( 1, '(нет)', '(НЕТ)') ;";

			db.execSQL( sql01 );

			// Добавляем в таблицу товаров коэффициент(код) группы - Наименование
			sql01 = "ALTER TABLE [goods] ADD [gg_code] NUMERIC DEFAULT 1 ;";

			db.execSQL( sql01 );
		}
	} // onUpgrade

	/**
	 * Copies the stream one byte at a time until read returns -1. toString then decodes the bytes
	 * with the platform default charset.
	 */
	private String convertStreamToString( InputStream is ) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		int content = is.read();

		while ( content != -1 ){
			byteStream.write( content );
			content = is.read();
		} // while

		return byteStream.toString();
	} // convertStreamToString

	/**
	 * Returns the name from the first goods row with a matching id, or "" if there is none. A null
	 * idGood fails at toString.
	 */
	public String nameGood( Long idGood ) {
		SQLiteDatabase db = this.getReadableDatabase();
		String cursorVal = "";

		String id_value[] = { idGood.toString() };
		String selectedColumns[] = { COL_NAME };
		Cursor cursor = db.query( GOODS_TAB, selectedColumns, "id = ?", id_value, null, null, null );

		if ( cursor.moveToFirst() ) // Читаем первую строку
			cursorVal = cursor.getString( cursor.getColumnIndexOrThrow( COL_NAME ) );
		// The cursor is closed on both paths, whether or not a row was found.
		cursor.close();

		return cursorVal;
	} // nameGood

}
