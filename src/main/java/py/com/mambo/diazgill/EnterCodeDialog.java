/*
 * Asks the user for an access code and checks it with the server; a success unlocks the prices
 * shown by Descripcion. Pressing the keyboard's done action wraps the upper-cased text in a JSON
 * body and starts executeRequest at attempt 1. executeRequest posts the body with Volley, retrying
 * after one-second pauses up to ctx.MAX_RETRY_COUNT attempts, and hands any response to
 * processCodigo. processCodigo either shows the server's error and keeps the screen open, or
 * stores codigo_aceptado as si, shows the accepted code and name, and finishes once the user
 * confirms.
 */
package py.com.mambo.diazgill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterCodeDialog extends AppCompatActivity {

    EditText codigoEditText;
    ProgressBar progressBar;
    Ctx ctx;
    RelativeLayout overlayLayout;
    String TAG = "enter code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_code_dialog);
        ctx = CtxSingleton.getInstance().ctx;      // CONTEXT

        overlayLayout = (RelativeLayout) findViewById(R.id.overlay);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        codigoEditText = (EditText) findViewById(R.id.codigoEditText);
        codigoEditText.setFilters(
                new InputFilter[] {new InputFilter.AllCaps()});
        codigoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action triggers a check, and returning true consumes it. Other
                // actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("codigo",codigoEditText.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    executeRequest("/check_codigo", json, 1);
                    return true;
                }
                return false;
            }
        });
    }

    public void goBack(View view){
        finish();
    }
    public void goHome(View view){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // REQUEST RESULT IN JSONOBJECT FORMAT
    private void executeRequest(String reqString, JSONObject jsonObject, int retryCount) {
        // A fresh queue is made for each attempt and stopped in both callbacks, so no queue
        // outlives its single request.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = ctx.serverUrl + reqString;
        final String queryString = reqString;
        final JSONObject finalObj = jsonObject;
        final int finalRetryCount = retryCount;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        Log.e("executeRequestResult", response.toString());
                        processCodigo(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.d(TAG, "Error: " + error.getMessage());
                        // RETRY REQUEST MAX CTX.MAX_RETRY_COUNT TIMES
                        if (finalRetryCount < ctx.MAX_RETRY_COUNT) {
                            // The final copies carry the same path and body into the next attempt.
                            // With a limit of 3, attempts 1, 2 and 3 run a second apart, and only
                            // the failure of attempt 3 shows the connection dialog. Each attempt
                            // also carries Volley's own retries from the policy set below.
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    executeRequest(queryString, finalObj, finalRetryCount+1);
                                }
                            }.start();
                        }else {
                            ctx.displayDialog("Error", "Verificar conexion a Internet", EnterCodeDialog.this);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();

                // Every attempt sends HTTP Basic authorization. The fixed string is Base64-encoded
                // with NO_WRAP so the header value contains no line breaks.
                headers.put("Authorization", "Basic " + Base64.encodeToString(("USERNAME:PASSWORD").getBytes(), Base64.NO_WRAP));

                return headers;
            }
        };
        // SET TIMEOUT PERIOD OF EACH REQUEST
        int socketTimeout = ctx.MY_SOCKET_TIMEOUT_MS;
        // Each attempt waits up to ctx.MY_SOCKET_TIMEOUT_MS per try. Volley applies its default
        // retry count and backoff multiplier within the attempt before the error listener runs.
        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        queue.add(jsObjRequest);
    }

    private void processCodigo(JSONObject response) {
        try {
            // The server signals rejection with an error key, whose text is shown as is. The
            // activity stays open so the user can try another code.
            if(response.has("error")){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Información");
                alertDialog.setMessage(response.getString("error"));
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setPositiveButton("Aceptar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }else{
                // The preference is committed synchronously before the dialog so Descripcion sees
                // it on resume. If codigo or nombre is missing, get throws JSONException after the
                // value is already stored, so the code counts as accepted with no dialog shown.
                SharedPreferences.Editor editor = ctx.preferences.edit();
                editor.putString("codigo_aceptado", "si");
                editor.commit();

                String msg = "Codigo " + response.get("codigo") + "\n" + response.get("nombre");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Codigo aceptado");
                alertDialog.setMessage(msg);
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setPositiveButton("Aceptar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Finishing returns to Descripcion, whose onResume rebuilds the
                                // list with the price visible.
                                finish();
                            }
                        });
                alertDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
