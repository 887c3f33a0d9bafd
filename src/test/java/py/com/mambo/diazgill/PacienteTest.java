/*
 * Exercises the patient flow against the stub server. It covers login form validation, a rejected
 * login, and an accepted login that stores the patient in preferences. It then checks the results
 * list built from the stored patient, and the order screen that downloads the order PDF into the
 * Download folder and pages through it. The results and order tests write the same preference keys
 * and order extras that earlier steps would leave, so each test runs on its own.
 */
package py.com.mambo.diazgill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PacienteTest extends LabTest {

    /**
     * Reads a dialog text by view id, which works for both the appcompat title id and the platform
     * message id.
     */
    static String texto(Dialog dialogo, int id) {
        return ((TextView) dialogo.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields, presses the button and returns the latest dialog of any kind. When the
     * login goes to the server no new dialog exists yet, so callers do their own waiting.
     */
    Dialog ingresar(Login login, String usuario, String password) {
        ((EditText) login.findViewById(R.id.usuarioEditText)).setText(usuario);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.ingresarButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginValidaConsultaAlServidorYGuardaAlPaciente() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Empty fields are caught locally with a validation dialog, and the button stays enabled
        // because no request is sent.
        Dialog sinUsuario = ingresar(login, "", "lab2026");
        assertEquals("Validación", texto(sinUsuario, androidx.appcompat.R.id.alertTitle));
        assertEquals("Favor ingresar el usuario", texto(sinUsuario, android.R.id.message));
        assertEquals("Favor ingresar la contraseña", texto(ingresar(login, "mbenitez", ""), android.R.id.message));
        assertTrue(login.findViewById(R.id.ingresarButton).isEnabled());

        // A request to the server disables the button until the answer arrives. A wrong password
        // then re-enables it and leaves logueado false.
        ingresar(login, "mbenitez", "otra");
        assertFalse(login.findViewById(R.id.ingresarButton).isEnabled());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Usuario o contraseña incorrectos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(login.findViewById(R.id.ingresarButton).isEnabled());
        assertFalse(ctx.preferences.getBoolean("logueado", false));

        // A correct login shows a welcome toast with the full name, stores logueado and the
        // patient JSON, and finishes into Resultados.
        ingresar(login, "mbenitez", "lab/2026");
        waitFor(login::isFinishing);
        assertEquals("Bienvenido/a María Benítez", ShadowToast.getTextOfLatestToast());
        assertTrue(ctx.preferences.getBoolean("logueado", false));
        assertEquals("1001", new JSONObject(ctx.preferences.getString("pacienteJson", "")).getString("cod_pac"));
        assertEquals(Resultados.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultadosListaLasOrdenesDelPacienteYAbreLasDisponibles() throws Exception {
        Resultados sinLogin = Robolectric.buildActivity(Resultados.class).setup().get();
        // Without logueado, the results screen sends the user to login.
        assertEquals(Login.class.getName(), shadowOf(sinLogin).getNextStartedActivity().getComponent().getClassName());

        // Writes the two preferences a login would store; cod_pac picks the patient whose orders
        // the server returns.
        ctx.preferences.edit().putBoolean("logueado", true).putString("pacienteJson",
                "{\"nombrePaciente\":\"María\",\"apellidoPaciente\":\"Benítez\",\"sucursal\":\"1\",\"cod_pac\":\"1001\"}").commit();
        Resultados resultados = Robolectric.buildActivity(Resultados.class).setup().get();
        ListView lista = resultados.findViewById(R.id.resultadosListView);
        // Orders arrive asynchronously, so the adapter is only set once the server has answered.
        waitFor(() -> lista.getAdapter() != null);
        assertEquals("María Benítez", ((TextView) resultados.findViewById(R.id.pacienteNombre)).getText().toString());
        assertEquals(2, lista.getAdapter().getCount());
        // populateItems creates the list's child views, so the texts of row 1 can be read.
        shadowOf(lista).populateItems();
        assertEquals("Nro. de orden: 5530", ((TextView) lista.getChildAt(1).findViewById(R.id.rowNroOrden)).getText().toString());
        assertEquals("Resultado disponible: No", ((TextView) lista.getChildAt(1).findViewById(R.id.rowResultadoDisponible)).getText().toString());

        shadowOf(lista).performItemClick(1);
        // An order without a result shows a dialog and starts nothing, while an available one
        // opens Orden with the order JSON as an extra.
        assertEquals("Resultado aún no dispoinible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(resultados).getNextStartedActivity());
        shadowOf(lista).performItemClick(0);
        Intent orden = shadowOf(resultados).getNextStartedActivity();
        assertEquals(Orden.class.getName(), orden.getComponent().getClassName());
        assertEquals("5501", new JSONObject(orden.getStringExtra("ordenJson")).getString("NroOrden"));
    }

    /**
     * Creates the Download folder in emulated external storage and builds an order intent with
     * TienePdf set to true.
     */
    static Intent ordenConPdf() {
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        return new Intent(App.get(), Orden.class).putExtra("ordenJson",
                "{\"Sucursal\":\"1\",\"NroOrden\":\"5501\",\"NroExt\":\"0\",\"NroEnt\":\"1\",\"TienePdf\":\"true\"}");
    }

    @Test
    public void ordenDescargaElPdfYMuestraSusPaginas() throws Exception {
        // Granting storage up front lets the screen start the download without asking.
        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = ordenConPdf();
        // the download starts once the screen is shown, as the network is slower than a first frame on a phone
        List<Runnable> descargas = new ArrayList<>();
        // Each task queued during setup goes into the list instead of running, and each is started
        // on its own thread once setup returns.
        ShadowPausedAsyncTask.overrideExecutor(descargas::add);
        Orden orden = Robolectric.buildActivity(Orden.class, intent).setup().get();
        descargas.forEach(descarga -> new Thread(descarga).start());
        ImageView pdf = orden.findViewById(R.id.pdf);
        waitFor(() -> pdf.getDrawable() != null);
        // The saved name joins Sucursal, NroOrden, NroExt and NroEnt with dashes, so 1, 5501, 0
        // and 1 give 1-5501-0-1.pdf.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/1-5501-0-1.pdf").length() > 0);
        Button anterior = orden.findViewById(R.id.previousPageButton);
        Button siguiente = orden.findViewById(R.id.nextPageButton);
        // A two-page PDF opens on page 0, so only the next button is enabled.
        assertEquals(2, orden.pageCount);
        assertEquals(0, orden.paginaActual);
        assertFalse(anterior.isEnabled());
        assertTrue(siguiente.isEnabled());

        Drawable pagina1 = pdf.getDrawable();
        // Moving to the last page swaps in a new drawable and disables next. Going back disables
        // previous again.
        siguiente.performClick();
        assertEquals(1, orden.paginaActual);
        assertNotSame(pagina1, pdf.getDrawable());
        assertFalse(siguiente.isEnabled());
        assertTrue(anterior.isEnabled());
        anterior.performClick();
        assertEquals(0, orden.paginaActual);
        assertFalse(anterior.isEnabled());
    }

    @Test
    public void ordenEnUnaTabletSoloWifiDescargaAlOtorgarElPermiso() throws Exception {
        // Without storage granted, the screen first asks for that permission.
        Orden orden = Robolectric.buildActivity(Orden.class, ordenConPdf()).setup().get();
        String[] permiso = shadowOf(orden).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permiso[0]);
        ShadowConnectivityManager red = shadowOf((ConnectivityManager) orden.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Dropping mobile data and reporting a connected wifi network models a device without
        // cellular data, which must still download.
        red.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        red.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(App.get()).grantPermissions(permiso);
        // The callback is called directly with request code 1 and a granted result, as the
        // permission dialog would deliver it.
        orden.onRequestPermissionsResult(1, permiso, new int[]{PackageManager.PERMISSION_GRANTED});
        ImageView pdf = orden.findViewById(R.id.pdf);
        waitFor(() -> pdf.getDrawable() != null);
        assertEquals(2, orden.pageCount);
    }
}
