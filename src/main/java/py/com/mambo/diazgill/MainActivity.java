/*
 * Home screen that downloads the server's SQLite database into a temp file, checks that the file
 * can be queried, copies it over the live db.sqlite and reopens it. It also compares the installed
 * version with a published one and suggests an update when they differ. A failed download cancels
 * the task, and onCancelled sends it through the same check, which fails and starts a new
 * download. retryCountDB is shared by every such attempt, so ctx.MAX_RETRY_COUNT caps the
 * re-downloads from both checks together. The button handlers open the other screens, and
 * goProductos passes the tapped view's tag as the guide type.
 */
package py.com.mambo.diazgill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends Activity {
    /**
     * Shared context from CtxSingleton, used here for the server URL, the database path and
     * connections, and the retry limit.
     */
    Ctx ctx;
    /**
     * Counts re-downloads from both validation stages; it is reset only in onCreate, so the limit
     * applies once per activity instance.
     */
    int retryCountDB;
    String TAG = "get_db";
    /**
     * Incremented before each request so every permission request gets its own request code.
     */
    int permisionCounter = 0;
    Dialog dialog;
    /**
     * latestVersion is written by GetLatestVersion in the background and stays null until a fetch
     * succeeds.
     */
    String currentVersion, latestVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before the first download so retries count from zero.
        retryCountDB = 0;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ctx = CtxSingleton.getInstance().ctx;
        // The argument is never read; the URL is built from ctx inside the task.
        new DownloadDbTask().execute("");
        getCurrentVersion();
    }

    public void goProductos(View view){
        Intent intent = new Intent(getApplicationContext(), Productos.class);
        // The tag is sent as a string, and Productos parses it as an int to match it against the
        // Ctx type tags.
        intent.putExtra ("tipo", ""+view.getTag());
        startActivity(intent);
    }

    private class DownloadDbTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            String ret = "listo";
            try {
                String downloadDbUrl = ctx.serverUrl+"/database/database.sqlite";
                URL url = new URL(downloadDbUrl);
                URLConnection connection = url.openConnection();


                int lenghtOfFile = connection.getContentLength();

                InputStream input = connection.getInputStream();
                BufferedInputStream bufCpy = new BufferedInputStream(input);

                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                // The whole response is held in memory, read one byte at a time through the
                // buffered stream, before anything is written to disk.
                while((current = bufCpy.read()) != -1){
                    baf.append((byte) current);
                }

                // Writes to a separate temp file so the live db.sqlite is untouched until the
                // download has been validated.
                String dbPath = ctx.db.DB_PATH + "temp_db.sqlite";
                File saveFile = new File(dbPath);
                FileOutputStream outCpy = new FileOutputStream(saveFile);
                outCpy.write(baf.toByteArray());
                outCpy.close();

            } catch (IOException e) {
                Log.e(TAG,"downloadDatabase Error: ", e);
                // Cancelling makes the framework call onCancelled instead of onPostExecute, and
                // onCancelled still runs the validation and retry logic.
                this.cancel(true);

            } catch (NullPointerException e) {
                Log.e(TAG,"downloadDatabase Error: ", e);
                this.cancel(true);

            } catch (Exception e) {
                Log.e(TAG,"downloadDatabase Error: ", e);
                this.cancel(true);
            }
            return ret;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.e("progressUpdate", "" + progress[0]);
        }

        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            //Aquí copiamos la base de datos del servidor como reemplazo de la actual
            Log.e("copiando","copiando");
            // onPostExecute runs on the UI thread, so the validation and the file copy run there
            // too.
            copyServerDatabase();
        }

        @Override
        protected void onCancelled(String unused) {
            // una descarga fallida tambien pasa por la verificacion y sus reintentos
            copyServerDatabase();
        }
    }

    /**
     * A query on productos is run against the temp database before the live file is replaced, and
     * the reopened live database must answer queries on sqlite_sequence and productos afterwards.
     * When either check throws, a new download starts while retryCountDB is below the limit. With
     * a limit of 3, failures at counts 0, 1 and 2 each start a retry, and the fourth failure just
     * returns.
     */
    public void copyServerDatabase() {
        Log.e("entro","aca");
        InputStream tempDbStream = null;
        OutputStream newDbStream = null;
        // Make sure temp_db is a valid database before replacing the current one

        try {
            ctx.connectTempDb();
            ctx.tempdb.queryList("select * from productos");
            ctx.closeTempDB();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Retry count: " + retryCountDB);
            if (retryCountDB < ctx.MAX_RETRY_COUNT) {
                retryCountDB++;
                new DownloadDbTask().execute("");
            }
            return;
        }

        // The live connection is closed before its file is overwritten.
        ctx.closeDB();
        try {

            String inFileName = ctx.db.DB_PATH + "temp_db.sqlite";
            String outFileName = ctx.db.DB_PATH + "db.sqlite";
            Log.d("INPUTFILEPATH",inFileName);
            Log.d("OUTPUTFILEPATH",outFileName);
            File fileAux = new File(inFileName);
            tempDbStream = new FileInputStream(fileAux);
            newDbStream = new FileOutputStream(new File(outFileName));
            // The destination comes first and the source second.
            copyFile(newDbStream,tempDbStream);
            // The stream is closed again in finally, and a second close of a closed stream has no
            // effect.
            newDbStream.close();
        } catch (Exception e) {
            // A failed copy is only logged; the reopen queries below then decide whether to retry.
            Log.e(TAG,"Server Database was not found - did it download correctly?",e);
        } finally {
            try {
                if (newDbStream != null)
                    newDbStream.close();
                if (tempDbStream != null)
                    tempDbStream.close();
            } catch (IOException e) {
                Log.e(TAG,"failed to close databases");
            }
        }

        try {
            // Reopens the file just written; a throw from any of these calls is treated as a bad
            // copy.
            ctx.connectDb();
            String secuenceMap = ctx.querySingleton("select * from sqlite_sequence ").toString();
            Log.e("secuenceMap",secuenceMap);
            ctx.querySingleton("select * from productos ");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Retry Main DB Count: " + retryCountDB);
            if (retryCountDB < ctx.MAX_RETRY_COUNT) {
                retryCountDB++;
                new DownloadDbTask().execute("");
            }
            return;
        }



        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"db actualizada");
            }
        });

    }

    /**
     * Copies in chunks of up to 1024 bytes; for example, a 2500-byte file is written as 1024, 1024
     * and 452 bytes.
     */
    public void copyFile(OutputStream newDbStream, InputStream tempDbStream) throws IOException {
        byte[] buffer = new byte[1024];
        int lengthAux;
        // read returns -1 at end of stream, which ends the loop.
        while ((lengthAux = tempDbStream.read(buffer)) > 0) {
            newDbStream.write(buffer, 0, lengthAux);
            Log.d("LENGTH",""+lengthAux);
        }
        newDbStream.flush();
    }

    /**
     * Returns true below API 23 or when context or permissions is null. Otherwise it returns false
     * at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A false result means the request has only been sent, since the user's answer arrives later
     * through the permission callback.
     */
    public boolean pedirPermiso(String permiso, String mensaje){
        if (ActivityCompat.checkSelfPermission(this,permiso) != PackageManager.PERMISSION_GRANTED){
            permisionCounter++;
            Toast.makeText(this,mensaje,Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this,new String[]{permiso},permisionCounter);
            return false;
        }else{
            return true;
        }
    }

    public void goSendAnalisis(View view){
        Intent intent = new Intent(getApplicationContext(), EnviarAnalisis.class);
        startActivity(intent);
    }

    public void goContacto(View view){
        Intent intent = new Intent(getApplicationContext(), Contacto.class);
        startActivity(intent);
    }

    /**
     * Looks up this app's own package to read its versionName, then starts the background fetch of
     * the published version.
     */
    private void getCurrentVersion() {
        final PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        currentVersion = pi.versionName;
        new GetLatestVersion().execute();

    }

    /**
     * The returned JSONObject is always empty; the fetched version travels through the
     * latestVersion field instead.
     */
    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                // Reads the latest published version from the version check page
                Document doc = Jsoup.connect("http://updates.example/check_version.php?id=py.com.mambo.diazgill").get();
                // The inner HTML of the body element is taken as the whole version string, so a
                // page whose body is 2.1 gives "2.1".
                latestVersion = doc.getElementsByTag("body").html();

            } catch (Exception e) {
                // On any failure latestVersion keeps its earlier value, null on the first run, and
                // no dialog is shown.
                e.printStackTrace();
            }
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Log.d("currentVersion: ",""+currentVersion);
            Log.d("latestVersion: ",""+latestVersion);
            if (latestVersion != null) {
                // Any difference triggers the dialog, ignoring case, even when the published
                // version is lower than the installed one.
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    // A dialog cannot be shown for an activity whose window is going away.
                    if (!isFinishing()) {
                        showUpdateDialog();
                    }
                }
            } else {
                super.onPostExecute(jsonObject);
            }
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("¡Actualización disponible!");
        builder.setMessage("Se recomienda actualizar la aplicación para una mejor experiencia de usuario");
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=py.com.mambo.diazgill"));
                        // resolveActivity returns null when no installed app handles the market
                        // scheme, and a toast is shown instead.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, "Favor configurar Play Store", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
        // Back presses and outside taps do not close it, so Ok is the only way out.
        builder.setCancelable(false);
        dialog = builder.show();
    }

    public void goResultados(View view){
        Intent intent = new Intent(getApplicationContext(), Resultados.class);
        startActivity(intent);
    }

}
