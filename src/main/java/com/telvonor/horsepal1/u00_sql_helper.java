package com.telvonor.horsepal1;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt database shipped in assets: it is copied on first use and opened directly, so
 * onCreate and onUpgrade do no work.
 */
public class u00_sql_helper extends SQLiteOpenHelper{

    SharedPreferences appSettings;

    /**
     * Static, so every instance shares the path set by the most recently constructed helper.
     */
    private static String DB_PATH;
    private static String DB_NAME = "HorsePal.sqlite";

    private SQLiteDatabase myDataBase;

    private final Context myContext;

    public static final String CREATE_TABLE_FARRIER_SERVICES = "CREATE TABLE ZFARRIERSERVICES (ZCURRENCY VARCHAR,ZDATE VARCHAR,ZHORSEID VARCHAR,ZINVOICEID VARCHAR,ZLASTUPDATED TIMESTAMP,ZNOTE VARCHAR,ZPRICE VARCHAR,ZDESCRIPTION VARCHAR,ZSERVERID INTEGER,ZSTAFFID VARCHAR,ZSTATUS VARCHAR);";
    public static final String CREATE_TABLE_FARRIER_LIST =   "CREATE TABLE ZFARRIERSERVICESLIST (ZLASTUPDATED TIMESTAMP, ZPRICEEUR VARCHAR, ZPRICEGBP VARCHAR, ZPRICEUSD VARCHAR, ZDESCRIPTION VARCHAR, ZSERVERID INTEGER, ZUSERID VARCHAR);";
    public static final String CREATE_TABLE_CALENDAR =   "CREATE TABLE ZFARRIERCALENDAR (ZLASTUPDATED TIMESTAMP, ZADDRESS VARCHAR, ZCALENDARID VARCHAR, ZDATE VARCHAR, ZNOTE VARCHAR, ZSERVERID INTEGER, ZREMINDER VARCHAR, ZTITLE VARCHAR, ZUSERID VARCHAR);";

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public u00_sql_helper(Context context, String DB_NAME, int DB_VERSION) {

        super(context, DB_NAME, null, DB_VERSION);
        // getDatabasePath returns the absolute path of the file named by the DB_NAME argument,
        // which shadows the static field.
        DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath();
        System.out.println("path "+DB_PATH);
        this.myContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDatabase() throws IOException{

        boolean dbExist = checkDatabase();

        if(!dbExist){
            // Calls the base method, not the override below, so there is no recursion; it makes
            // the helper create the database file before the copy overwrites it.
            super.getReadableDatabase();
            try {
                copyDatabase();
                System.out.println("COPYYYYYY");
            } catch (IOException e) {
                // Thrown as Error, so the IOException handlers in getReadableDatabase and
                // getWritableDatabase do not catch it.
                throw new Error("Error copying database");
            }
        } else
        {
            System.out.println("DB EXIST");
        }

    }

    public void createDatabaseWrite() throws IOException{

        boolean dbExist = checkDatabase();

        if(!dbExist){
            super.getWritableDatabase();
            try {
                copyDatabase();
                System.out.println("COPYYYYYY1");
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        } else
        {
            System.out.println("DB EXIST1");
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open
     * the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDatabase(){
        SQLiteDatabase checkDB = null;
        System.out.println("TEST2");
        try{
            // Any SQLiteException on open is treated as "not present"; a handle that opens is
            // closed again at once.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch(SQLiteException e){
            //database does't exist yet.
            System.out.println("ERROER12 "+ e);
        }

        if(checkDB != null){
            checkDB.close();
            System.out.println("CHECKN NO NULL ");
        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets.
     * */
    private void copyDatabase() throws IOException
    {

        System.out.println("TEST3 COPY");

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myInput.close();
        myOutput.flush();
        myOutput.close();
    }

    public void openDatabase() throws SQLException {
        //Open the database
        System.out.println("TEST4");
        String myPath = DB_PATH +DB_NAME;
        // A handle this helper already holds open is reused, not replaced.
        if (myDataBase == null || !myDataBase.isOpen())
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }


    /* openDatabase with db version check */

    public void openDatabaseWrite() throws SQLException {
        //Open the database
        String myPath = DB_PATH +DB_NAME;
        if (myDataBase == null || !myDataBase.isOpen())
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        System.out.println("dbversion "+myDataBase.getVersion());

        // Runs only for a database below version 6, and only while the "sqlVersion" preference is
        // still empty.
        if(myDataBase.getVersion() < 6) {
            appSettings = myContext.getSharedPreferences("HorsePal", Context.MODE_PRIVATE);

            System.out.println("lv "+appSettings.getString("sqlVersion",""));

            if(appSettings.getString("sqlVersion","").equals("")) {
                try {

                    SharedPreferences.Editor prefEditor = appSettings.edit();
                    // A column that is already there does not keep the tables from being created.
                    try {
                        myDataBase.execSQL("ALTER TABLE ZSTABLE ADD ZCURRENCY VARCHAR");
                    } catch (SQLiteException ex){
                        Log.w("ContentValues", "Altering "+ex.getMessage());
                    }
                    myDataBase.execSQL(CREATE_TABLE_FARRIER_SERVICES);
                    myDataBase.execSQL(CREATE_TABLE_FARRIER_LIST);
                    myDataBase.execSQL(CREATE_TABLE_CALENDAR);

                    // The preference is written once the tables are there, so a failed
                    // statement is tried again on a later open.
                    prefEditor.putString("sqlVersion", "6");
                    prefEditor.apply();
                } catch (SQLiteException ex){
                    Log.w("ContentValues", "Altering "+ex.getMessage());
                }
            }
        }
    }

    @Override
    public synchronized void close() {
        // Closes the handle opened directly by openDatabase or openDatabaseWrite before the
        // helper's own.
        if(myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("UPGRADEEE");
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase(){
        System.out.println("TEST1");

        try {
            createDatabase();
            openDatabase();
        }catch(SQLException e){
            myDataBase = null;
            e.printStackTrace();
        } catch (IOException e) {
            myDataBase = null;
            e.printStackTrace();
        }

        return myDataBase;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase(){


        try {
            createDatabaseWrite();
            openDatabaseWrite();
        }catch(SQLException e){
            myDataBase = null;
            e.printStackTrace();
        } catch (IOException e) {
            myDataBase = null;
            e.printStackTrace();
        }

        return myDataBase;
    }
}
