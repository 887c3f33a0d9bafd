/*
 * Covers app start-up and the home screen against the stub server. The splash screen requests
 * permissions and is resumed once they are granted. It then hands off to the main activity, after
 * either loading the server's catalog or keeping the bundled one when the server is unreachable.
 * The catalog is read straight from the productos table through a fresh Ctx. Other tests press
 * each home button and check the screen and guide type it starts. They also check that a version
 * name differing from the reported one brings up an update dialog, and that the dialog's button
 * opens the store listing once a store app resolves the intent.
 */
package py.com.mambo.diazgill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InicioTest extends LabTest {

    /**
     * Queries the database directly rather than through a screen, so it shows what the start-up
     * sync left in productos.
     */
    List<String> catalogo() {
        List<String> nombres = new ArrayList<>();
        for (Map<String, String> fila : new Ctx(App.get()).queryList("select DESCRIPCION_ANALISIS from productos")) {
            nombres.add(fila.get("DESCRIPCION_ANALISIS"));
        }
        return nombres;
    }

    Intent arrancar() throws InterruptedException {
        // The third requested permission must be storage writing.
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[2]);
        // Discards whatever the first resume started, so the intent returned below is the one that
        // follows the grant.
        shadowOf(App.get()).getNextStartedActivity();
        shadowOf(App.get()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pause and resume make the splash check permissions again now that all three are granted.
        splash.pause().resume();
        // Start-up work runs in the background, so the looper is stepped until some activity is
        // started.
        waitFor(() -> shadowOf(App.get()).peekNextStartedActivity() != null);
        return shadowOf(App.get()).getNextStartedActivity();
    }

    @Test
    public void primerArranqueReemplazaElCatalogoPorElDelServidor() throws Exception {
        Intent siguiente = arrancar();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        // A successful sync also stores "si" under the "2.6" key.
        assertEquals("si", ctx.preferences.getString("2.6", "no"));
        assertTrue(catalogo().contains("Ferritina"));
        // The bundled catalog is replaced, not merged: an entry found only in the bundled data is
        // gone.
        assertFalse(catalogo().contains("Ácido úrico"));
    }

    @Test
    public void sinServidorArrancaConElCatalogoIncluido() throws Exception {
        // With nothing listening on the port the sync fails, and the bundled rows stay.
        servidorCaido();
        Intent siguiente = arrancar();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(catalogo().contains("Ácido úrico"));
        assertFalse(catalogo().contains("Ferritina"));
    }

    @Test
    public void botonesDeInicioAbrenSusPantallasYRefrescaElCatalogo() throws Exception {
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The buttons sit under the first child of the content view. Child 0 is skipped, so button
        // i + 1 matches expected entry i.
        ViewGroup botones = (ViewGroup) ((ViewGroup) inicio.findViewById(android.R.id.content)).getChildAt(0);
        String[] esperado = {"Productos 771", "Productos 772", "Productos 773", "EnviarAnalisis null", "Contacto null", "Resultados null"};
        for (int i = 0; i < esperado.length; i++) {
            botones.getChildAt(i + 1).performClick();
            Intent intent = shadowOf(inicio).getNextStartedActivity();
            // The short class name starts with a dot, which substring(1) drops. "tipo" reads as
            // null for screens opened without a guide type.
            assertEquals(esperado[i], intent.getComponent().getShortClassName().substring(1) + " " + intent.getStringExtra("tipo"));
        }
        // Opening the home screen also refreshes the catalog in the background, and this wait
        // confirms it.
        waitFor(() -> catalogo().contains("Ferritina"));
    }

    /**
     * Each call opens a new home screen and waits for a dialog other than the one given. It then
     * presses the positive button and runs the looper, so the click's outcome can be checked.
     */
    AlertDialog dialogoDeActualizacion(AlertDialog anterior) throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¡Actualización disponible!", shadowOf(dialogo).getTitle().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialogo;
    }

    @Test
    public void versionPublicadaDistintaOfreceActualizar() throws Exception {
        AlertDialog dialogo = dialogoDeActualizacion(null);
        // With no app resolving the store intent, pressing the button shows a toast and starts
        // nothing.
        assertEquals("Favor configurar Play Store", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.get()).getNextStartedActivity());

        Intent tienda = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=py.com.mambo.diazgill"));
        // Once an app answers the market URI, the next dialog's button starts a view intent with
        // that exact URI.
        instalarApp(tienda, "com.android.vending");
        dialogoDeActualizacion(dialogo);
        assertEquals(tienda.getData(), shadowOf(App.get()).getNextStartedActivity().getData());
    }

    @Test
    public void mismaVersionNoMuestraDialogo() throws Exception {
        // Sets the installed version name to the one the server reports. Waiting on latestVersion
        // makes sure the check has finished before the test asserts that no dialog appeared.
        shadowOf(App.get().getPackageManager()).getInternalMutablePackageInfo(App.get().getPackageName()).versionName = "2.7";
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "2.7".equals(inicio.latestVersion));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
