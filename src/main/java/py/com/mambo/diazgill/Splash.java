/*
 * Refreshes the local SQLite database from the server at startup and then opens MainActivity. Once
 * permissions are granted, inicializar optionally rebuilds the local database once. It then starts
 * DownloadDbTask, which saves the server file as temp_db.sqlite on a background thread. Whether
 * that download succeeds or is cancelled, copyServerDatabase checks the temporary file, copies it
 * over db.sqlite and checks the result. A failed check starts a new download, sharing one retry
 * counter, until ctx.MAX_RETRY_COUNT is reached. Every exit path opens MainActivity after
 * SPLASH_DISPLAY_LENGTH milliseconds.
 */
package py.com.mambo.diazgill;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class Splash extends AppCompatActivity {
    /**
     * Delay in milliseconds before MainActivity opens, used on every exit path.
     */
    private final int SPLASH_DISPLAY_LENGTH = 500;
    String TAG = "get_db";
    /**
     * Both checks in copyServerDatabase share this counter and nothing resets it. The total number
     * of re-downloads across both checks is therefore capped by ctx.MAX_RETRY_COUNT.
     */
    int retryCountDB = 0;
    Ctx ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // This Ctx supplies the preferences, db, tempdb, server URL and retry limit used
        // throughout.
        ctx = new Ctx(this);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // This check runs on every resume. The database work starts only once all permissions are
        // granted; otherwise they are requested.
        if (ctx.tienePermisosOtorgados(this) == false) {
            Log.d("denegado", "denegado");
            ctx.pedirTodosLosPermisos(this);
        } else {
            Log.d("otorgado", "otorgado");
            inicializar();
        }
    }


    void inicializar(){
        // One-time reset keyed by the preference "2.6". While it is absent or "no", the local
        // database is closed, forcibly recreated and reopened, then "si" is stored so later
        // launches skip this step. commit writes synchronously, so the flag is saved before the
        // download starts.
        if(ctx.preferences.getString("2.6","no").equals("no")){
            ctx.closeDB();
            ctx.db.forceCreateDataBase();
            ctx.connectDb();
            SharedPreferences.Editor editor = ctx.preferences.edit();
            editor.putString("2.6","si");
            editor.commit();
        }
        new DownloadDbTask().execute("");
    }

    /**
     * Runs on the main thread, called from onPostExecute or onCancelled. Its three steps must keep
     * this order: check the temporary file, close and overwrite the main file, then reopen and
     * check it.
     */
    public void copyServerDatabase() {

        InputStream myInput = null;
        OutputStream myOutput = null;
        Log.d("entro","aca");
        //verificar que la DB temporal descargada se pueda abrir
        try {
            ctx.connectTempDb();
            // Opening the temporary database and querying productos is the test that the download
            // produced a usable file. A failed or absent download lands in the catch.
            ctx.tempdb.queryList("select * from productos");

            ctx.closeTempDB();
        }
        catch (Exception oops){
            oops.printStackTrace();
            Log.d(TAG,"Retry count: " + retryCountDB);
            // Example with MAX_RETRY_COUNT 3: counts 0 to 2 each start a new download. At 3 it
            // stops and opens MainActivity with the main database untouched.
            if(retryCountDB<ctx.MAX_RETRY_COUNT){
                retryCountDB = retryCountDB+1;
                new DownloadDbTask().execute("");
            }
            else{
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(getApplicationContext(),MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, SPLASH_DISPLAY_LENGTH);
            }
            return;//salir del metodo
        }
        // The main database is closed before its file is overwritten, and connectDb reopens it
        // after the copy.
        ctx.closeDB();
        // abrir la DB temporal como flujo de entrada (copiada del servidor)

        try {

            String inFileName = ctx.db.DB_PATH + "temp_db.sqlite";
            String outFileName = ctx.db.DB_PATH + "db.sqlite";
            Log.d("INPUTFILEPATH",inFileName);
            Log.d("OUTPUTFILEPATH",outFileName);
            File archivoInput = new File(inFileName);

            //abrir la DB temporal como entrada y la DB principal como salida
            myInput = new FileInputStream(archivoInput);
            // FileOutputStream truncates db.sqlite, so the old contents are gone from this point
            // on.
            myOutput = new FileOutputStream(new File(outFileName));

            //transferir bytes desde el archivo de entrada al archivo de salida
            copyFile(myOutput, myInput);

        } catch(Exception noDBCopied) {
            // A failed copy is only logged. The check below then decides between a retry and the
            // fallback.
            Log.e(TAG, "Server Database was not found - did it download correctly?", noDBCopied);
        }
        finally {
            try{
                // Each stream is null-checked because the failure may come before it was opened.
                // The output is closed first.
                if(myOutput != null) {
                    myOutput.close();
                }
                if(myInput != null) {
                    myInput.close();
                }
            }
            catch(IOException ioException) {
                Log.e(TAG, "failed to close databases");
            }
        }

        try {
            ctx.connectDb();

            // Querying sqlite_sequence and productos on the reopened file confirms that the copy
            // is usable. Any exception counts as a failed copy.
            Map<String,String> secuenceMap = ctx.querySingleton("select * from sqlite_sequence ");
            Log.d("secuenceMap",secuenceMap.toString());


            ctx.querySingleton("select * from productos ");
        }
        catch (Exception oops){
            oops.printStackTrace();
            Log.d(TAG,"Retry Main DB Count: " + retryCountDB);
            if(retryCountDB<ctx.MAX_RETRY_COUNT){
                retryCountDB = retryCountDB+1;
                new DownloadDbTask().execute("");
                return;
            }
            else{
                // After the last retry the database is forcibly recreated, so MainActivity does
                // not start on a broken copy.
                ctx.db.forceCreateDataBase();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(getApplicationContext(),MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, SPLASH_DISPLAY_LENGTH);
                return;//salir del metodo
            }
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG,"db actualizada");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(getApplicationContext(),MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                },  SPLASH_DISPLAY_LENGTH);
            }
        });
    }

    public void copyFile(OutputStream output, InputStream input) throws IOException {
        // Copies in 1024-byte chunks. A 2500-byte file, for example, is written as 1024, 1024 and
        // 452 bytes, and the loop ends when read returns -1 at end of file.
        byte[] data = new byte[1024];
        int count;
        while ((count = input.read(data)) > 0) {
            output.write(data,0,count);
            Log.d("LENGTH",String.valueOf(count));
        }

        output.flush();
    }


    /**
     * Downloads on a background thread. AsyncTask then calls onPostExecute, or onCancelled after
     * cancel, on the main thread.
     */
    private class DownloadDbTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                String downloadDbUrl = ctx.serverUrl+"/database/database.sqlite";

                URL url = new URL(downloadDbUrl);
                URLConnection conexion = url.openConnection();
                conexion.getContentLength();
                // download the file
                InputStream input = conexion.getInputStream();
                BufferedInputStream in = new BufferedInputStream(input);
                // buffer en memoria para el archivo descargado
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                // Reads one byte at a time through the buffered stream into a ByteArrayBuffer. The
                // buffer grows from its initial capacity of 50, so the whole file is held in
                // memory before it is written.
                while ((current = in.read()) != -1) {
                    baf.append((byte) current);
                }
                // save downloaded file
                String outFileName = ctx.db.DB_PATH + "temp_db.sqlite";
                File file = new File(outFileName);
                FileOutputStream os = new FileOutputStream(file);
                os.write(baf.toByteArray());
                os.close();

            } catch (IOException e) {
                Log.e(TAG, "downloadDatabase Error: ", e);
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
                cancel(true);
            }catch (NullPointerException e) {
                Log.e(TAG, "downloadDatabase Error: ", e);
                cancel(true);
            }catch (Exception e) {
                Log.e(TAG, "downloadDatabase Error: ", e);
                cancel(true);
            }
            // The returned value is not used by onPostExecute.
            return "listo";
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d("progressUpdate",progress[0]+"");
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            Log.d("copiando","copiando");
            copyServerDatabase();
        }

        @Override
        protected void onCancelled(String unused) {
            // una descarga fallida sigue igual: se verifica la DB temporal y se reintenta
            copyServerDatabase();
        }
    }
}
