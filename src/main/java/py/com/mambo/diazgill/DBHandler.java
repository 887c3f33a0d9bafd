/*
 * Manages two SQLite files in the app's databases directory: a main db.sqlite and a
 * temp_db.sqlite. Each one ships as an asset and is copied into place when it cannot be opened.
 * Callers first run createDataBase or createTempDataBase. They then call openDataBase or
 * openTempDataBase, or the lazy mainIsOpen and tempIsOpen, to fill the handles that executeQuery
 * and insertQuery use. queryList and querySingleton instead read through the helper's own
 * database, the file named in the constructor, and return rows as column-name to string maps.
 * close releases both handles and then the helper's own connection.
 */
package py.com.mambo.diazgill;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * DB_NAME is both the asset name read by copyDataBase and the file name tested by
     * checkDataBase. DB_PATH must end with a slash because every path is built by plain
     * concatenation.
     */
    static String DB_NAME = "db.sqlite";
    static String DB_PATH = "/data/data/py.com.mambo.diazgill/databases/";
    private final Context myContext;
    private SQLiteDatabase myDataBase;
    /**
     * Set only by openDataBase and openTempDataBase, so both stay null until those run.
     * executeQuery and insertQuery dereference myDataBase directly.
     */
    private SQLiteDatabase myTempDataBase;

    public DBHandler(Context context) {
        super(context, "db.sqlite", null, 1);
        this.myContext = context;
    }
    public DBHandler(Context context, String dbName) {
        super(context, dbName, null, 1);
        this.myContext = context;

    }
    //================================================== DEFAULT DB ==========================================
    public void createDataBase() throws IOException {
        // The bundled copy is made only when checkDataBase cannot open the existing file. Opening
        // and closing a writable database first makes the helper create its file, and with it the
        // databases directory, so FileOutputStream in copyDataBase has a directory to write into.
        // The copy then overwrites that file's bytes.
        boolean dbExist = checkDataBase();
        if (dbExist) {
            Log.d("db check","existe");
        } else {
            this.getWritableDatabase().close();
            copyDataBase();
            Log.d("db","main db copiada");
        }
    }

    public void createTempDataBase() throws IOException {
        boolean dbExist = checkTempDataBase();
        if (dbExist) {
            Log.d("db check","existe");
        } else {
            this.getWritableDatabase().close();
            copyTempDataBase();
            Log.d("db","db copiada");
        }
    }

    /**
     * Copies over db.sqlite even when one already exists, replacing its contents with the asset. A
     * failed copy is only logged and is not thrown to the caller.
     */
    public void forceCreateDataBase(){
        this.getWritableDatabase().close();

        try {
            copyDataBase();
            Log.d("db","db copiada forzosamente");
        } catch (IOException e) {
            Log.e("db","db no copiada", e);
        }
    }

    /**
     * Both callbacks are empty at version 1 because the schema and data arrive with the asset copy
     * rather than being built here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            // No create flag is passed, so a missing file throws SQLiteException and the method
            // returns false. Any other SQLiteException while opening is likewise treated as no
            // database.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return (checkDB != null);
    }

    private boolean checkTempDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + "temp_db.sqlite", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return (checkDB != null);
    }

    public void copyDataBase() throws IOException {
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        String outFileName = DB_PATH + "db.sqlite";
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop. Each pass writes only the bytes
        // actually read, at most 1024.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDataBase() throws SQLException {
        String temppath = DB_PATH + "db.sqlite";
        Log.d("TEMPPATH", temppath);
        myDataBase = SQLiteDatabase.openDatabase(temppath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public void copyTempDataBase() throws IOException {
        InputStream myInput = myContext.getAssets().open("temp_db.sqlite");
        String outFileName = DB_PATH + "temp_db.sqlite";
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openTempDataBase() throws SQLException {
        String temppath = DB_PATH + "temp_db.sqlite";
        Log.d("TEMPPATH", temppath);
        myTempDataBase = SQLiteDatabase.openDatabase(temppath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            // Only handles opened on the expected paths are closed here. super.close then closes
            // the connection the helper itself opened.
            if (myDataBase.getPath().equals(DB_PATH + "db.sqlite")) {
                myDataBase.close();
            }
        }

        if (myTempDataBase != null) {
            if (myTempDataBase.getPath().equals(DB_PATH + "temp_db.sqlite")) {
                myTempDataBase.close();
            }
        }

        super.close();
    }

    public ArrayList<Map<String, String>> queryList(String queryString) {
        ArrayList<Map<String, String>> resultList = new ArrayList<>();
        // Reads use getReadableDatabase, the file named in the constructor, not myDataBase, so
        // they work without openDataBase having been called.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryString, null);
        String[] columns = cursor.getColumnNames();
        cursor.moveToFirst();
        // Each row becomes a new map keyed by column name, and SQL NULL cells are stored as null
        // values. A query with no rows returns an empty list.
        while (!cursor.isAfterLast()) {
            Map<String, String> map = new HashMap<>();
            for (String column : columns) {
                map.put(column, cursor.getString(cursor.getColumnIndex(column)));
            }
            resultList.add(map);
            cursor.moveToNext();
        }
        cursor.close();

        return resultList;
    }

    public Map<String, String> querySingleton(String queryString) {
        Map<String, String> singleton = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryString, null);
        String[] columns = cursor.getColumnNames();
        cursor.moveToFirst();
        // Only the first row is read. With no rows the returned map is empty rather than null, so
        // any get on it returns null.
        if (!cursor.isAfterLast()) {
            for (String column : columns) {
                 singleton.put(column, cursor.getString(cursor.getColumnIndex(column)));
            }
            cursor.moveToNext();
        }
        cursor.close();

        return singleton;
    }

    public void executeQuery(String queryString){
        // Runs on myDataBase, so openDataBase or mainIsOpen must come first. A bad statement
        // surfaces as SQLException.
        myDataBase.execSQL(queryString);
    }

    public long insertQuery(String tabla, ContentValues cv){
        // Returns the new row id. insertOrThrow raises SQLException on failure instead of
        // returning -1.
        long resp = myDataBase.insertOrThrow(tabla,null,cv);
        return resp;
    }

    public boolean mainIsOpen(){
        // Opens the main file on the first call only. Later calls just report whether the stored
        // handle is still open, so after close this returns false without reopening.
        if(myDataBase == null){
            this.openDataBase();
        }
        return myDataBase.isOpen();
    }
    public boolean tempIsOpen(){
        if(myTempDataBase == null){
            this.openTempDataBase();
        }
        return myTempDataBase.isOpen();
    }
}
