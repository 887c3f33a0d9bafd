/*
 * Shows the logged-in patient's name and the orders fetched from the server for that patient, and
 * opens an order's detail once its result is available. onCreate takes the shared Ctx, then
 * initConfigs reads the stored patient JSON, fills in the name and calls executeRequest with the
 * branch and patient code. executeRequest POSTs with a Basic auth header and, on success, hands
 * the "ordenes" array to configListView. On a network failure it calls itself again one second
 * later until ctx.MAX_RETRY_COUNT is reached. The progress bar is shown before the first request
 * and hidden when an answer or the final failure arrives.
 */
package py.com.mambo.diazgill;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resultados extends AppCompatActivity {

    String TAG = "RESULTADOS";
    ProgressBar mainProgressBar;
    ListView resultadosListView;
    Ctx ctx;
    JSONObject pacienteJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultados);

        // Preferences, dialogs, the server URL and the retry limits used below all come from this
        // shared Ctx, so it has to exist before this activity starts.
        ctx = CtxSingleton.getInstance().ctx;

        if(!ctx.preferences.getBoolean("logueado",false)){
            // goLogin starts Login without finishing this activity or returning, so the lines
            // below still run and a request is still sent.
            goLogin(null);
        }

        mainProgressBar = (ProgressBar)findViewById(R.id.mainProgressBar);
        resultadosListView = (ListView)findViewById(R.id.resultadosListView);
        initConfigs();

    }

    /**
     * If the stored JSON can't be parsed, or "sucursal" or "cod_pac" is missing, the exception is
     * only printed and no request is sent. Missing name keys only leave the name blank, because
     * putNombre catches its own exception.
     */
    void initConfigs(){
        try {
            pacienteJson = new JSONObject(ctx.preferences.getString("pacienteJson",""));
            putNombre();
            String sucursal = pacienteJson.getString("sucursal") ;
            String codPac = pacienteJson.getString("cod_pac") ;

            mainProgressBar.setVisibility(View.VISIBLE);
            // For example, sucursal "1" and cod_pac "250" give "/resultados_paciente/1/250". The
            // retry counter starts at 0.
            executeRequest("/resultados_paciente/"+sucursal+"/"+codPac,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void configListView(final JSONArray items){
        final ArrayListMapAdapter adapter = new ArrayListMapAdapter(this,items,"checkin");

        // Volley delivers responses on the main thread, so this runs at once and the adapter is in
        // place before the click listener below is attached.
        runOnUiThread(new Runnable() {
            public void run() {
                resultadosListView.setAdapter(adapter);
            }
        });

        resultadosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Availability comes from the tag of the row's rowResultadoDisponible view,
                // compared as the text "false". Any other tag value opens the order. Both this tag
                // and the row's own tag must be non-null, or toString throws.
                TextView rowResDisp = (TextView)view.findViewById(R.id.rowResultadoDisponible);
                if(rowResDisp.getTag().toString().equals("false")){
                    ctx.displayDialog("Resultado","Resultado aún no dispoinible",Resultados.this);

                }else{
                    Intent intent = new Intent(getApplicationContext(), Orden.class);
                    // The row's whole tag, as text, goes to Orden under "ordenJson".
                    intent.putExtra("ordenJson",view.getTag().toString());
                    startActivity(intent);
                }
            }
        });
    }

    void putNombre() {
        String nombre;
        try {
            nombre = pacienteJson.getString("nombrePaciente") + " " + pacienteJson.getString("apellidoPaciente");
            TextView tv = (TextView) findViewById(R.id.pacienteNombre);
            tv.setText(nombre);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View v) {
        finish();
    }

    public void goHome(View v) {
        Intent inicio = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task. MainActivity
        // becomes the only screen, and back will not return here.
        inicio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(inicio);
        finish();
    }

    public void goLogin(View v) {

        Intent iLogin = new Intent(getApplicationContext(), Login.class);
        startActivity(iLogin);
    }

    public void executeRequest(final String queryString, final int retryCount) {
        // Each call, including each retry, builds its own queue, and whichever callback fires
        // stops it.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String urlCompleta = ctx.serverUrl+queryString;
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, urlCompleta, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        try {
                            // The response must carry an "Error" object. A "Codigo" of 0 means
                            // success; any other value shows "Descripcion". If "Error", "Codigo"
                            // or "ordenes" is missing, the JSONException is only printed and the
                            // progress bar stays visible.
                            JSONObject error = response.getJSONObject("Error");
                            int codError = error.getInt("Codigo");
                            if(codError!=0) {
                                ctx.displayDialog("Error",error.getString("Descripcion"),Resultados.this);
                                mainProgressBar.setVisibility(View.INVISIBLE);
                            }
                            else{
                                mainProgressBar.setVisibility(View.INVISIBLE);
                                JSONArray ordenes = response.getJSONArray("ordenes");
                                configListView(ordenes);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.d(TAG, "Error: " + error.getMessage());
                        // Example with MAX_RETRY_COUNT 3: attempts run with counts 0, 1, 2 and 3.
                        // That is four requests in all, then the connection dialog appears.
                        if(retryCount<ctx.MAX_RETRY_COUNT){
                            // The timer is used only for its onFinish; onTick is empty. The next
                            // attempt therefore starts 1000 ms after the failure.
                            CountDownTimer nuevoIntento = new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }
                                public void onFinish() {
                                    executeRequest(queryString,retryCount+1);
                                }
                            };
                            nuevoIntento.start();
                        }
                        else {
                            ctx.displayDialog("Error", "Verificar conexion a Internet", Resultados.this);
                            mainProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }) {
            // Basic auth header
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String autorizacion = "USERNAME:PASSWORD";
                // The fixed credential string is Base64-encoded with NO_WRAP, so no line break
                // ends up inside the header value.
                String auth = "Basic " + Base64.encodeToString(autorizacion.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };


        // Each attempt also gets Volley's own retries, with a ctx.MY_SOCKET_TIMEOUT_MS timeout and
        // the default count and backoff. onErrorResponse fires only after those are used up, and
        // the timer retries above come on top of them.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

}
