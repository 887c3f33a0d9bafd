/*
 * Logs a patient in. The user and password fields are checked for emptiness, then sent as encoded
 * path segments in a Volley POST that carries a Basic Authorization header. A response whose
 * Error.Codigo is nonzero shows its Descripcion. Otherwise the whole response is stored in
 * ctx.preferences with a logged-in flag, and Resultados opens. Network errors are retried after a
 * one-second pause until ctx.MAX_RETRY_COUNT is reached, and then a connection dialog appears. The
 * progress bar and disabled button mark a request in flight.
 */
package py.com.mambo.diazgill;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    Ctx ctx;
    EditText usuarioEditText, passwordEditText;
    ProgressBar mainProgressBar;
    ImageButton ingresarButton;
    String TAG = "LOGIN";
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.ctx = CtxSingleton.getInstance().ctx;
        usuarioEditText = (EditText)findViewById(R.id.usuarioEditText);
        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
        this.mainProgressBar = (ProgressBar)findViewById(R.id.mainProgressBar);
        ingresarButton = (ImageButton)findViewById(R.id.ingresarButton);
    }
    public void goBack ( View view ) {
        finish();
    }
    public void goHome ( View view ) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    //PROCESO DE LOGIN
    public void processLogin (View view) {
        String usuario = this.usuarioEditText.getText().toString();
        // An empty user stops here with a dialog, and no request is sent.
        if(usuario.length() == 0){
            AlertDialog alertDialog = new AlertDialog.Builder(Login.this).create();
            alertDialog.setTitle("Validación");
            alertDialog.setMessage("Favor ingresar el usuario");
            alertDialog.setButton(alertDialog.BUTTON_NEUTRAL,"Aceptar",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
            return;
        }
        String password = this.passwordEditText.getText().toString();
        if(password.length() == 0){
            AlertDialog alertDialog = new AlertDialog.Builder(Login.this).create();
            alertDialog.setTitle("Validación");
            alertDialog.setMessage("Favor ingresar la contraseña");
            alertDialog.setButton(alertDialog.BUTTON_NEUTRAL,"Aceptar",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
            return;
        }
        // Disabling the button prevents a second login from starting while one is in flight; the
        // response and error branches re-enable it.
        this.mainProgressBar.setVisibility(View.VISIBLE);
        this.ingresarButton.setEnabled(false);
        // cada dato va codificado: una barra u otro caracter reservado no cambia la ruta
        executeRequest("/login_usuario/"+ Uri.encode(usuario) +"/"+Uri.encode(password), 0);
    }
    //VOLLEY LOGIN REQUEST, RETRIED ON ERROR
    public void executeRequest(final String queryString, final int retryCount ) {
//NEW REQUEST QUEUE
        final RequestQueue queue = Volley.newRequestQueue(this); // this = context
        // queryString already starts with "/", so it is appended to the base URL directly.
        String url =  this.ctx.serverUrl + queryString;
        // The JSON body is null, so the POST carries no body and the credentials travel only in
        // the path.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                Log.d("executeRequestResult", response.toString());
                try {
                    Log.d("responseJsonObject", response.toString());
                    // A response without an "Error" object, or without the name fields read below,
                    // raises JSONException and goes to the catch at the end.
                    JSONObject error = response.getJSONObject("Error");
                    // Any nonzero Codigo is a server-side rejection, and its Descripcion is shown
                    // as the error text.
                    if(error.getInt("Codigo") != 0) {
                        ctx.displayDialog("Error", error.getString("Descripcion"), Login.this);
                        mainProgressBar.setVisibility(View.INVISIBLE);
                        ingresarButton.setEnabled(true);
                        return;
                    }
                    mainProgressBar.setVisibility(View.INVISIBLE);
                    ingresarButton.setEnabled(true);
                    // For example nombrePaciente "Ana" and apellidoPaciente "Gomez" give "Ana
                    // Gomez".
                    final String pacienteName = response.getString("nombrePaciente")+" "+response.getString("apellidoPaciente");
                    Toast.makeText(Login.this, "Bienvenido/a "+pacienteName, Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = ctx.preferences.edit();
                    editor.putString("pacienteJson", response.toString());
                    editor.putBoolean("logueado", true);
                    // commit writes synchronously, so pacienteJson and logueado are stored before
                    // Resultados starts and reads them.
                    editor.commit();
                    Intent intent = new Intent(getApplicationContext(), Resultados.class);
                    startActivity(intent);
                    // Finishing removes the login screen, so Back from Resultados does not return
                    // to it.
                    finish();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d(TAG, "Error: " + error.getMessage());
                // retryCount starts at 0. With MAX_RETRY_COUNT of 3, for example, there are up to
                // four attempts, each preceded by Volley's own internal retry.
                if ( retryCount < ctx.MAX_RETRY_COUNT ) {
                    // A single 1000 ms countdown serves only as a delay; onFinish schedules the
                    // next attempt with the count raised by one.
                    new CountDownTimer(1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // not used
                        }
                        public void onFinish() {
                            // restart request
                            executeRequest(queryString, retryCount+1);
                        }
                    }.start();
                } else {
                    ctx.displayDialog("Error", "Verificar conexion a Internet", Login.this );
                    mainProgressBar.setVisibility(View.INVISIBLE);
                    ingresarButton.setEnabled(true);
                }
            }
        }){
            //Basic authentication header
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String usuario="admin@company.example", clave="YOUR_ADMIN_PASSWORD";
                headers.put("Authorization", "Basic " + Base64.encodeToString((usuario + ":" + clave).getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
//ADD REQUEST TO QUEUE
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy( ctx.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsObjRequest);

    }
}
