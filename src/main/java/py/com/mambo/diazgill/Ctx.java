/*
 * Holds the app-wide helpers that screens reach through CtxSingleton. These are the shared
 * preferences, the main and temporary SQLite handlers, the date formats, the dp/pixel maths and
 * the JSON-over-HTTP calls to serverUrl. The constructor opens the main database at once, so
 * queryList, querySingleton and archiveReport can run right after construction. The temporary
 * database only opens once connectTempDb is called. saveMap, modifyMap and loadMap store maps as
 * JSON text under one preferences key. getData builds an authenticated POST and passes it to
 * runHttpRequest, which retries it.
 */
package py.com.mambo.diazgill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Ctx {

    /**
     * Every getData URL is this base followed by "/" and the suffix.
     */
    static String serverUrl = "https://lab.example";

    /**
     * Read by the Volley requests; runHttpRequest uses its own 30 s connection and read timeouts.
     */
    public int MY_SOCKET_TIMEOUT_MS = 120000; // 120 segundos
    public int MAX_RETRY_COUNT = 5;
    public static final int MEDICO_TAG = 771;
    public static final int PACIENTE_TAG = 772;
    public static final int BIOQUIMICO_TAG = 773;
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    DBHandler db;
    DBHandler tempdb;
    Context _context;
    SharedPreferences preferences;
    /**
     * Both use the dd-MM-yyyy pattern, one with hour and minutes. SimpleDateFormat keeps parse
     * state, so a shared instance should stay on one thread.
     */
    SimpleDateFormat dateTimeFormat, dateFormat;
    Resources resources;
    int screenHeight;
    static Typeface mFont;


    Ctx(Context appContext) {
        // MODE_MULTI_PROCESS makes the store reload when opened again from another process.
        preferences = appContext.getSharedPreferences("diaz_gill", Context.MODE_MULTI_PROCESS);
        Locale locale = new Locale("es_PY");
        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", locale);
        _context = appContext;
        resources = appContext.getResources();
        connectDb();
    }

    /**
     * Safe to call again. The handler is created and its database file set up only once, and it is
     * opened only when it is not already open. If createDataBase throws, the error is logged and
     * the open is still tried.
     */
    public void connectDb(){
        if(db==null){
            db = new DBHandler(_context);
            try {
                db.createDataBase();
                Log.d("DBNAME", db.DB_NAME);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            Log.d("DBCTX", "Database is not null");
        }
        if(!db.mainIsOpen()){
            db.openDataBase();
        }
        else{
            Log.d("DBCTX", "Database is Open");
        }
    }

    public void closeDB(){
        db.close();
    }

    /**
     * Same pattern as connectDb, but for the separate temp_db.sqlite file. Nothing opens it until
     * this is called.
     */
    public void connectTempDb() {
        if(tempdb==null){
            tempdb = new DBHandler(_context,"temp_db.sqlite");
            try {
                tempdb.createTempDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(!tempdb.tempIsOpen()){
            tempdb.openTempDataBase();
        }
    }

    public void closeTempDB(){
        tempdb.close();
    }

    /**
     * Scales by densityDpi/160; for example, 10 dp at 480 dpi gives 10 × 3 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Divides by the dp scale and rounds: 30 px at 480 dpi returns 10.
     */
    public static int convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        return Math.round(px / (resources.getDisplayMetrics().densityDpi / 160f));

    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Both patterns use the default locale. A date that does not match the input pattern returns
     * null, not an exception. For example, input "dd-MM-yyyy" with output "yyyy/MM/dd" reorders
     * the day, month and year fields.
     */
    public String changeDateFormat(String inputStringDateFormat, String outputStringDateFormat, String inputDate) {
        String result;
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputStringDateFormat);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputStringDateFormat);
        try {
            Date parsed = inputFormat.parse(inputDate);
            result = outputFormat.format(parsed);
        } catch (ParseException pe) {
            pe.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The first font loaded is cached in a static field. Later calls return that font even when
     * they name a different asset.
     */
    public static Typeface getTypeface(Context c, String asset) {
        if (mFont == null) {
            mFont = Typeface.createFromAsset(c.getAssets(), asset);
        }
        return mFont;
    }

    /**
     * Needs an "alarmIDcounter" entry whose text parses as an int; otherwise this throws before
     * anything is saved. The map passed in is changed in place.
     */
    public void saveMap(Map<String, ?> mapData,String key) {
        int counter = Integer.parseInt(mapData.get("alarmIDcounter").toString());
        Log.d("idcounter", counter + "");
        // Removes the keys below the counter, with and without the "tomado_" prefix. For a counter
        // of 4 this drops "3", "2", "1", "tomado_3", "tomado_2" and "tomado_1". The counter's own
        // key and any higher keys stay.
        while(counter>1){
            counter--;
            if(mapData.get(counter + "")!=null)
                mapData.remove(counter + "");
            if(mapData.get("tomado_" +counter)!=null)
            mapData.remove("tomado_" +counter);
        }
        if (preferences != null) {
            JSONObject storeObj = new JSONObject(mapData);
            String mapAsString = storeObj.toString();
            SharedPreferences.Editor editor = preferences.edit();
            // The old value is removed and committed before the new string is written and
            // committed, so the store ends with only the new JSON.
            editor.remove(key).commit();
            editor.putString(key, mapAsString);
            editor.commit();
        }
    }

    public void modifyMap(Map<String, Object> mapData, String key) {
        // Keys that contain "tomado" skip the pruning, so their maps need no counter entry. Other
        // keys prune numeric entries as saveMap does, but keep the "tomado_" entries.
        if(!key.contains("tomado")) {
            int counter = Integer.parseInt(mapData.get("alarmIDcounter").toString());
            Log.d("idcounter", counter + "");
            while (counter > 1) {
                counter--;
                if (mapData.get(counter + "") != null)
                    mapData.remove(counter + "");
            }
        }
        if (preferences != null) {
            JSONObject storeObj = new JSONObject(mapData);
            String mapAsString = storeObj.toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key).commit();
            editor.putString(key, mapAsString);
            editor.commit();
        }
        else{
            Log.d("prefernces null", "no se pudo guardar nada en preferences porque es null");
        }
    }

    public Map<String, Object> loadMap(String key) {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONObject jsonObject;
        try {
            if (preferences != null) {

                // A missing key reads as "{}", which gives an empty map. A parse failure is
                // logged, and the method returns whatever was copied before it.
                String jsonString = preferences.getString(key, (new JSONObject()).toString());
                jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    Object v = jsonObject.get(k);
                    map.put(k, v);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return map;
    }


    public ArrayList<Map<String, String>> queryList(String sql){
        return db.queryList(sql);
    }

    public Map<String, String> querySingleton(String sql){
        return db.querySingleton(sql);
    }

    /**
     * Each entry becomes one column and one quoted value of a single insert into tableName.
     * Columns and values follow the map's own iteration order.
     */
    public void archiveReport(Map<String, String> data, String tableName){
        Set<?> set = data.entrySet();
        Iterator<?> i = set.iterator();
        ArrayList<String> fieldList = new ArrayList<>();
        ArrayList<String> valueList = new ArrayList<>();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            String v = data.get(me.getKey());
            fieldList.add(me.getKey().toString());
            // single quotes are doubled so values cannot break out of the SQL literal
            valueList.add("'" + String.valueOf(v).replace("'", "''") + "'");
        }
        // implode drops empty strings from each list on its own, so an entry with an empty key
        // makes the column and value counts differ.
        String sql = "insert into " + tableName + " (" + implode(fieldList) + ") values (" + implode(valueList) + ")";
        db.executeQuery(sql);
    }

    public int executeQueryWithMap(Map<String, String> data, String tableName){
        Set<?> set = data.entrySet();
        Iterator<?> i = set.iterator();
        ArrayList<String> fieldList = new ArrayList<>();
        ArrayList<String> valueList = new ArrayList<>();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            String v = data.get(me.getKey());
            fieldList.add(me.getKey().toString());
            valueList.add("'" + v + "'");
        }

        String sql = "insert into " + tableName + " (" + implode(fieldList) + ") values (" + implode(valueList) + ")";

        return 1;
    }


    /**
     * Concatenates the lines without their line breaks and closes the stream.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Changes the list it is given. It deletes all "" and null items and then takes out the first
     * one. For example, ["a", "", "b"] returns "a, b" and leaves the list as ["b"]. An empty list
     * returns "".
     */
    public static String implode(ArrayList<String> strings) {
        strings.removeAll(Arrays.asList("", null));
        if (strings.isEmpty()) {
            return "";
        }
        StringBuilder bldr = new StringBuilder();
        bldr.append(strings.remove(0));
        for (String s : strings) {
            bldr.append(", ");
            bldr.append(s);
        }
        return bldr.toString();
    }

    /**
     * A null payload sends a POST with no body. The result is null only if building or sending the
     * request throws. It is "nop" when all attempts fail, and the response body otherwise.
     */
    public String getData(String urlSuf, @Nullable JSONObject dataPayload) {
        String returning = null;
        String url = serverUrl + "/" + urlSuf;
        Log.d("getData url", url);
        Log.d("getData obj", String.valueOf(dataPayload));
        try{
            HttpPost httpPost = new HttpPost(url);
            String authorization = Base64.encodeToString(("YOUR_USERNAME" + ":" + "YOUR_PASSWORD").getBytes(), Base64.NO_WRAP);
            httpPost.setHeader("Authorization", "Basic " + authorization);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            if (dataPayload != null)
                httpPost.setEntity(new StringEntity(dataPayload.toString(), "UTF-8"));
            returning = runHttpRequest(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returning;
    }

    /**
     * Both the connection timeout and the read timeout are 30 s per attempt. The client is shut
     * down before either return, so each call needs a new client.
     */
    public String runHttpRequest(HttpPost httpPost) throws IOException {
        String responseString = "";
        int statusCode;
        HttpResponse response;

        int httpTimeoutMs = 30000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, httpTimeoutMs);
        HttpConnectionParams.setSoTimeout(httpParameters, httpTimeoutMs);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);


        // up to three attempts; each uses a fresh copy of the request
        for (int i = 0; i < 3; i++) {
            try {
                // Each attempt runs a clone, so the aborted copy of a failed attempt does not stop
                // the next one.
                HttpPost requestCopy = (HttpPost) httpPost.clone();
                response = httpclient.execute(requestCopy);
                statusCode = response.getStatusLine().getStatusCode();
                // Only status 200 counts as success. Any other status, an IOException or a clone
                // failure moves on to the next attempt.
                if(statusCode == 200){
                    responseString = new BasicResponseHandler().handleResponse(response);
                    Log.d("responseString", responseString);
                    httpclient.getConnectionManager().shutdown();
                    return responseString;
                } else {
                    Log.d("error statusCode", statusCode+"");
                    requestCopy.abort();
                }
            } catch (IOException e) {
                Log.d("error request", e.toString());
            } catch (CloneNotSupportedException e) {
                Log.e("clone error", "clone not suported");
            }
        }
        httpclient.getConnectionManager().shutdown();
        // "nop" marks that all three attempts failed; callers must check for this text, because
        // nothing is thrown.
        return "nop";
    }

    /**
     * Returns true below API 23, or when the context or the permission list is null, because
     * runtime grants are not checked there. Otherwise it returns false at the first permission not
     * granted.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void pedirTodosLosPermisos(Activity activity){
        // This local list hides the field of the same name, so this set is what gets requested,
        // with the same request code PERMISSION_ALL.
        String[] PERMISSIONS = {
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if(!hasPermissions(activity, PERMISSIONS)){
            ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSION_ALL);
        }
    }

    public boolean tienePermisosOtorgados(Activity activity){
        String[] PERMISSIONS = {
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return hasPermissions(activity, PERMISSIONS);
    }

    /**
     * The dialog has a single "Aceptar" button that only closes it. It needs a live Activity, not
     * the application context.
     */
    public void displayDialog(String title, String message, Activity context){
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .show();
    }
}
