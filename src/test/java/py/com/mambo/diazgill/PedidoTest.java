/*
 * Tests the request form, which sends personal data and a camera photo to the stub server. Each
 * request the server receives shows up in server.solicitudes as a folder holding solicitud.json
 * and foto.jpg. The tests check that sending without a photo is refused locally, and that the
 * camera gets a content URI of the app as its output. They also check that the photo survives
 * recreation of the screen and reaches the server resized, and that an unreachable server gives a
 * failure dialog. The contact test checks that each location button opens its geo URI.
 */
package py.com.mambo.diazgill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class PedidoTest extends LabTest {

    static void escribir(Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }

    /**
     * Presses Enviar and waits for a dialog other than the previous one, since the send answer
     * comes back asynchronously.
     */
    AlertDialog enviar(EnviarAnalisis pantalla, AlertDialog anterior) throws InterruptedException {
        boton(pantalla, "Enviar").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Native graphics mode makes Bitmap.compress write real JPEG bytes, which ImageIO can later
     * decode from the server's folder.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pedidoConFotoDeLaCamaraSeEnviaAlServidor() throws Exception {
        ActivityController<EnviarAnalisis> controlador = Robolectric.buildActivity(EnviarAnalisis.class).setup();
        EnviarAnalisis pantalla = controlador.get();
        escribir(pantalla, R.id.nombreApellidoEditText, "Rosa Martínez");
        escribir(pantalla, R.id.telefonoEditText, "0981 123456");
        escribir(pantalla, R.id.emailEditText, "rosa@correo.example");
        escribir(pantalla, R.id.direccionEditText, "Mcal. López 1234");
        // Counts the saved requests first. A refused send then shows as no growth, and the one
        // this test sends is found at that index.
        int enviadas = server.solicitudes.size();
        AlertDialog sinFoto = enviar(pantalla, null);
        assertEquals("Validación", shadowOf(sinFoto).getTitle().toString());
        assertEquals(enviadas, server.solicitudes.size());

        Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Installs an app that resolves the capture intent before Sacar foto is pressed; the
        // intent it starts is read next.
        instalarApp(camara, "com.android.camera");
        boton(pantalla, "Sacar foto").performClick();
        Intent pedido = shadowOf(pantalla).getNextStartedActivity();
        Uri destino = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The first 32 characters are the content scheme and the app's own authority, so the
        // output goes through the app's provider.
        assertEquals("content://py.com.mambo.diazgill/", destino.toString().substring(0, 32));
        // Writes a 640 by 480 JPEG to the output URI, as a camera app would.
        Bitmap foto = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.rgb(200, 40, 40));
        try (OutputStream out = pantalla.getContentResolver().openOutputStream(destino)) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Android may recreate the screen while the camera app covers it
        pantalla = controlador.recreate().get();
        // The result carries null data, so the recreated screen must read the photo back from the
        // output URI it still knows.
        pantalla.onActivityResult(EnviarAnalisis.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        assertTrue(((ImageView) pantalla.findViewById(R.id.fotoTomada)).getDrawable() != null);

        AlertDialog enviado = enviar(pantalla, sinFoto);
        assertEquals("Enviado", shadowOf(enviado).getTitle().toString());
        File carpeta = server.solicitudes.get(enviadas);
        JSONObject solicitud = new JSONObject(new String(Files.readAllBytes(new File(carpeta, "solicitud.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("Rosa Martínez", solicitud.getString("nombre"));
        assertEquals("0981 123456", solicitud.getString("telefono"));
        assertEquals("rosa@correo.example", solicitud.getString("email"));
        assertEquals("Mcal. López 1234", solicitud.getString("direccion"));
        BufferedImage recibida = ImageIO.read(new File(carpeta, "foto.jpg"));
        // 384 by 512 is the 480 by 640 portrait shape scaled by 0.8, so the server receives the
        // photo turned upright and smaller.
        assertEquals(384, recibida.getWidth());
        assertEquals(512, recibida.getHeight());
        // OK on the sent dialog finishes the form.
        enviado.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void sinServidorNoSePudoEnviar() throws Exception {
        // fotoBase64 is set directly so validation passes without the camera, and the closed port
        // then produces the failure title.
        servidorCaido();
        EnviarAnalisis pantalla = Robolectric.buildActivity(EnviarAnalisis.class).setup().get();
        escribir(pantalla, R.id.nombreApellidoEditText, "Rosa Martínez");
        escribir(pantalla, R.id.telefonoEditText, "0981 123456");
        escribir(pantalla, R.id.direccionEditText, "Mcal. López 1234");
        pantalla.fotoBase64 = "/9j/";
        assertEquals("No se pudo enviar", shadowOf(enviar(pantalla, null)).getTitle().toString());
    }

    @Test
    public void contactoAbreElMapaDeCadaLocal() {
        Contacto contacto = Robolectric.buildActivity(Contacto.class).setup().get();
        String[][] locales = {
                {"Laboratorio Central", "geo:-25.289223,-57.623104?q=-25.289223,-57.623104(Laboratorio Central)"},
                {"Centro Médico San Cristobal", "geo:-25.294750,-57.573215?q=-25.294750,-57.573215(Centro Médico San Cristobal)"},
                {"Campus Universitario", "geo:-25.321472,-57.524994?q=-25.321472,-57.524994(Campus Universitario)"},
                {"Instituto Codas Thompson", "geo:-25.291056,-57.588493?q=-25.291056,-57.588493(Instituto Codas Thompson)"}};
        // Each location button starts ACTION_VIEW with a geo URI that holds the coordinates and
        // the place's label.
        for (String[] local : locales) {
            boton(contacto, local[0]).performClick();
            Intent mapa = shadowOf(contacto).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mapa.getAction());
            assertEquals(local[1], mapa.getData().toString());
        }
        // A view whose tag matches no location falls back to the first location's map.
        Button otro = new Button(contacto);
        otro.setTag("otro");
        contacto.showMap(otro);
        assertEquals(locales[0][1], shadowOf(contacto).getNextStartedActivity().getData().toString());

        // The contact screen's send button opens the request form.
        boton(contacto, "Enviar análisis").performClick();
        assertEquals(EnviarAnalisis.class.getName(), shadowOf(contacto).getNextStartedActivity().getComponent().getClassName());
    }
}
