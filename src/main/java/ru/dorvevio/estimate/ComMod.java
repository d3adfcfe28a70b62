package ru.dorvevio.estimate;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds app-wide settings as static fields. The instance getters and setters read and write those
 * same statics, so every ComMod instance sees the same values.
 */
public final class ComMod {

    public static final String YANDEX_BLOCK_ID_1 = "R-M-XXXXXXX-3";
    public static final String YANDEX_BLOCK_ID_4 = "R-M-XXXXXXX-1";

    // Папки для резервных копий БД в облаке
    private static final String cloudBackUpDB = "data/data/ru.dorvevio.estimate/files/clouddb";
    /**
     * Index 1 uses the same path as the base cloudBackUpDB, so the fallback and index 1 point to
     * one folder.
     */
    private static final String cloudBackUpDB_1 = "data/data/ru.dorvevio.estimate/files/clouddb";
    private static final String cloudBackUpDB_2 = "data/data/ru.dorvevio.estimate/files/clouddb-2";
    private static final String cloudBackUpDB_3 = "data/data/ru.dorvevio.estimate/files/clouddb-3";
    private static final String cloudBackUpDB_4 = "data/data/ru.dorvevio.estimate/files/clouddb-4";
    private static final String cloudBackUpDB_5 = "data/data/ru.dorvevio.estimate/files/clouddb-5";

    // Локальные папки для резервных копий БД
    private static final String localBackUpDB = "data/data/ru.dorvevio.estimate/files/backupdb";
    /**
     * Index 1 uses the same path as the base localBackUpDB, so the fallback and index 1 point to
     * one folder.
     */
    private static final String localBackUpDB_1 = "data/data/ru.dorvevio.estimate/files/backupdb";
    private static final String localBackUpDB_2 = "data/data/ru.dorvevio.estimate/files/backupdb-2";
    private static final String localBackUpDB_3 = "data/data/ru.dorvevio.estimate/files/backupdb-3";
    private static final String localBackUpDB_4 = "data/data/ru.dorvevio.estimate/files/backupdb-4";
    private static final String localBackUpDB_5 = "data/data/ru.dorvevio.estimate/files/backupdb-5";

    private static final String localDir = "data/data/ru.dorvevio.estimate/files";                // корневая папка
    private static final String localDirReports = "data/data/ru.dorvevio.estimate/files/reports"; // папка отчетов

    public static final String options = "options";

    private static final int verDB = 11;                               // Версия БД

    /**
     * Demo age is counted from this Calendar. It holds the class-load time unless something
     * reassigns it.
     */
    public static Calendar initDat = Calendar.getInstance();           // Дата создания программы

    public static final Integer demoDayCount = 28;                     // Кол-во дней демо-периода

    // Номер версии клиента. Пустое значение - демо-режим
    private static String orgID = "";       // Номер ID организации

    /**
     * Picks one of five backup folders. Any value outside 1..5 falls back to the base folder. It
     * must not be null, because the switch statements unbox it.
     */
    private static Integer indDB = 1;          // Индекс БД для сохранения данных в процессе работы программы

    // Путь к папке с БД
    public static String localDirDB = "data/data/ru.dorvevio.estimate/databases";

    /**
     * These formats use the default locale's separators. For example, 1234.5 shows as "1,234.5" in
     * an English locale.
     */
    public static DecimalFormat fCount = new DecimalFormat( "##,##0.###" ); // Формат Количества
    public static DecimalFormat fCen =   new DecimalFormat( "####0.00" );    // Формат Цены
    public static DecimalFormat fSum =   new DecimalFormat( "##,##0.00" );   // Формат Суммы
    public static DecimalFormat fInput = new DecimalFormat( "####0.##" );  // Формат ввода

    public static boolean flagCountControl = false;                          // Флаг управления вводом кол-ва

    public static boolean flagVAN = false;                                   // Флаг доступности Управления ассортиментом по наценке...

    public static Integer maxSaleProc = 100;                                 // Максимальный процент скидки/наценки

    public String getOrgID() { return orgID; }

    public void setOrgID( String orgId ) { ComMod.orgID = orgId; }

    public Integer getIndDB() { return indDB; }

    public String getStrIndDB() { return indDB.toString(); }

    public void setIndDB( Integer indDB ) { ComMod.indDB = indDB; }

    // Возвращает кол-во дней прошедших с момента создания программы
    public static Long getDeltaDemo() {
        Calendar cNow = Calendar.getInstance();

        // Integer division truncates to whole days, so 36 hours gives 1. The result is negative if
        // initDat lies in the future, which is why testYandexAd takes the absolute value.
        return ( cNow.getTimeInMillis() - initDat.getTimeInMillis() ) / ( 24 * 60 * 60 * 1000 ) ;
    }

    // Метод проверки существования файловых папок и минимального их создания
    private static void testDir() {
        File file = new File( localDir );                        // корневой

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( localDirReports );                      // для вывода файлов отчетов

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( localBackUpDB );                      // Локальная папка для резервных копий БД Индекс 1

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( localBackUpDB_2 );                    // Локальная папка для резервных копий БД Индекс 2

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( localBackUpDB_3 );                    // Локальная папка для резервных копий БД Индекс 3

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( localBackUpDB_4 );                    // Локальная папка для резервных копий БД Индекс 4

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( localBackUpDB_5 );                    // Локальная папка для резервных копий БД Индекс 5

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( cloudBackUpDB_1 );                    // Папка для резервных копий БД в облаке - Индекс 1

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( cloudBackUpDB_2 );                    // Папка для резервных копий БД в облаке - Индекс 2

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( cloudBackUpDB_3 );                    // Папка для резервных копий БД в облаке - Индекс 3

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( cloudBackUpDB_4 );                    // Папка для резервных копий БД в облаке - Индекс 4

        if ( !file.exists() ) { file.mkdirs(); }

        file = new File( cloudBackUpDB_5 );                    // Папка для резервных копий БД в облаке - Индекс 5

        if ( !file.exists() ) { file.mkdirs(); }
    } // testDir

    // Возвращает путь к папку с БД
    public static String getDirBackUpDB() {
        // Recreates any missing folder on every call. The mkdirs results are not checked, so the
        // path is returned even if creation failed.
        testDir(); // перестраховаться на случай удаления / повреждения папок

        switch ( indDB ) {
            case 1 : return localBackUpDB_1;
            case 2 : return localBackUpDB_2;
            case 3 : return localBackUpDB_3;
            case 4 : return localBackUpDB_4;
            case 5 : return localBackUpDB_5;
        }

        return localBackUpDB;
    } // getDirBackUpDB

    // Возвращает путь к папку с БД для облака
    public static String getDirBackUpCloudDB() {
        testDir();

        switch ( indDB ) {
            case 1 : return cloudBackUpDB_1;
            case 2 : return cloudBackUpDB_2;
            case 3 : return cloudBackUpDB_3;
            case 4 : return cloudBackUpDB_4;
            case 5 : return cloudBackUpDB_5;
        }

        return cloudBackUpDB;
    } // getDirBackUpCloudDB

    public static String getDirReports() { testDir(); return localDirReports; }

    // Возвращает строку с интервалом времени в удобном формате
    // time - дельта миллисекунд
    public String timeInt( long time ) {
        // Days are dropped because hours wrap at 24. Example: 3723456 ms gives h=1, n=2, s=3,
        // m=456, shown as " 1 ч.  2 мин.  3.456 сек.". Milliseconds are zero-padded, so 3005 ms
        // shows as " 3.005".
        long m = time%1000;
        long s = (time/1000 )%60;
        long n = (time/(1000*60) )%60;
        long h = (time/(1000*60*60) )%24;

        return String.format("%2d ч. %2d мин. %2d.%03d сек.", h, n, s, m );
    }  // timeInt

    //	    Преобразует строку в Double, если не получается выдает значение по умолчанию
    public static Double parseD( String value, Double varDef ) {
        // Parses with the default locale's NumberFormat. Any exception, including null or
        // non-numeric text, returns varDef. Trailing text is ignored, so "12abc" gives 12.
        try { return DecimalFormat.getNumberInstance().parse( value ).doubleValue(); }

        catch( Exception ex ) { return varDef; }
    } // parseD

    // Возвращает количество в виде "целых упаковок / остаток"
    public static String strMip( Double val, Double vup ) {
        // A pack size of 0 is treated as 1, so the value is shown in plain units. vup must not be
        // null.
        Double buf,
                ipi = ( vup == 0 ) ? 1.0 : vup;

        buf =  val % ipi;

        // Only a positive remainder produces the "packs / rest" form. Example: val=25, vup=12
        // gives "2 / 1", and val=24 gives "2".
        if ( buf > 0 )
            return fCount.format( ( val - buf ) / ipi ) + " / " + fCount.format( val % ipi );

        else return fCount.format( val / ipi );
    } // strMip

    // парсинг строки формата yyyy-MM-dd
    public static Calendar parseDat( String dat ) {
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
        Calendar cal = Calendar.getInstance();
        // If parsing fails, the calendar keeps the current date and time, so a bad string can't be
        // told apart from today.
        try { cal.setTime( dateFormat.parse( dat ) ); } catch ( ParseException e ) { }

        return cal;
    }

    // Возвращает true, если нужно показывать рекламу
    public Boolean testYandexAd() {
        // Ads are shown only when orgID is empty, the demo age is at least demoDayCount days, and
        // the default locale language is ru, be, uk or kk.
        return
                getOrgID().equalsIgnoreCase( "" ) &&
                        ( Math.abs( ComMod.getDeltaDemo() ) >= ComMod.demoDayCount ) &&
                        ( Locale.getDefault().getLanguage().equalsIgnoreCase( "ru" ) ||
                                Locale.getDefault().getLanguage().equalsIgnoreCase( "be" ) ||
                                Locale.getDefault().getLanguage().equalsIgnoreCase( "uk" ) ||
                                Locale.getDefault().getLanguage().equalsIgnoreCase( "kk" )
                        );
    } // testYandexAd

    /**
     * Equals the highest migration step in DBHelper.onUpgrade (11). A new step there needs this
     * number raised to match.
     */
    public int getVerDB() { return verDB; }

} // ComMod
