/*
 * Drives the analysis detail screen under Robolectric. Each test opens the screen with an id and a
 * guide type as intent extras, then reads back the header text and color and the label and value
 * texts under the product layout, in view order. The first test checks which fields each guide
 * type shows. Later tests cover the price flow and sharing. In the price flow a button starts the
 * code screen, the stub server judges the code, and the stored acceptance makes the amount appear
 * on resume. Sharing sends a screenshot through a chooser, or starts nothing when the media store
 * cannot open the image file.
 */
package py.com.mambo.diazgill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetalleTest extends LabTest {

    /**
     * Runs the activity through create, start and resume with the extras it reads. It returns the
     * controller rather than the activity so a test can pause and resume the same screen later.
     */
    ActivityController<Descripcion> abrirDetalle(String id, String tipo) {
        Intent intent = new Intent(App.get(), Descripcion.class).putExtra("id", id).putExtra("tipo", tipo);
        return Robolectric.buildActivity(Descripcion.class, intent).setup();
    }

    /**
     * Walks the tree depth-first in child order, which is the order labels and values appear on
     * screen. Views that are neither TextView nor ViewGroup add nothing. Buttons are TextViews
     * too, so a button caption shows up as a value, as "Ver precio" does below. One list is filled
     * in place through the recursion and returned.
     */
    static List<String> textos(View vista, List<String> textos) {
        if (vista instanceof TextView) {
            textos.add(((TextView) vista).getText().toString());
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                textos(((ViewGroup) vista).getChildAt(i), textos);
            }
        }
        return textos;
    }

    static List<String> campos(Descripcion detalle) {
        return textos(detalle.findViewById(R.id.productoLayout), new ArrayList<>());
    }

    static int colorDeCabecera(Descripcion detalle) {
        // Assumes the header background is a plain ColorDrawable; any other drawable makes the
        // cast throw ClassCastException.
        return ((ColorDrawable) detalle.findViewById(R.id.tipoHeaderLayout).getBackground()).getColor();
    }

    @Test
    public void cadaGuiaMuestraSoloSusCamposNoVacios() {
        // Comparing the whole list pins down both which label and value pairs appear and their
        // order, not just their presence.
        Descripcion medico = abrirDetalle("1", "MEDICO").get();
        assertEquals("GUÍA DE ANÁLISIS PARA MÉDICOS", ((TextView) medico.findViewById(R.id.tipoGuiaTextView)).getText().toString());
        assertEquals(Color.parseColor("#00899a"), colorDeCabecera(medico));
        assertEquals("Hemograma completo", ((TextView) medico.findViewById(R.id.analisisTitle)).getText().toString());
        assertEquals(Arrays.asList("Sinonimia", "Recuento globular", "Sector", "Hematología", "Sexo", "Ambos", "Estado", "Activo",
                "Material", "Sangre entera con EDTA", "Plazo de entrega", "24 hs", "Horas de ayuno", "4",
                "Utilidad clínica", "Evaluación de anemias, infecciones y leucemias",
                "Instrucciones", "Solicitar junto con el perfil básico."), campos(medico));

        // Id 4 seen as PACIENTE stops at Utilidad clínica, with no Precio or Instrucciones rows,
        // and has its own header color.
        Descripcion paciente = abrirDetalle("4", "PACIENTE").get();
        assertEquals(Color.parseColor("#b20076"), colorDeCabecera(paciente));
        assertEquals(Arrays.asList("Sector", "Endocrinología", "Sexo", "Ambos", "Material", "Suero", "Plazo de entrega", "72 hs",
                "Utilidad clínica", "Hiperplasia suprarrenal congénita"), campos(paciente));

        // The preference is committed synchronously before the screen opens. The BIOQUIMICO view
        // of the same id therefore shows Precio with an amount and adds Instrucciones.
        ctx.preferences.edit().putString("codigo_aceptado", "si").commit();
        Descripcion bioquimico = abrirDetalle("4", "BIOQUIMICO").get();
        assertEquals("GUÍA DE ANÁLISIS PARA BIOQUÍMICOS", ((TextView) bioquimico.findViewById(R.id.tipoGuiaTextView)).getText().toString());
        assertEquals(Color.parseColor("#0078bf"), colorDeCabecera(bioquimico));
        assertEquals(Arrays.asList("Sector", "Endocrinología", "Sexo", "Ambos", "Material", "Suero", "Plazo de entrega", "72 hs",
                "Utilidad clínica", "Hiperplasia suprarrenal congénita", "Precio", "150.000", "Instrucciones", "Conservar congelado."),
                campos(bioquimico));
    }

    /**
     * Types the code and fires the keyboard's done action as a user would. The server answers
     * asynchronously, so it then waits until the latest dialog is a different one from the
     * previous one. Passing the previous dialog keeps the wait from returning the stale one at
     * once.
     */
    AlertDialog enviarCodigo(EnterCodeDialog pantalla, String codigo, AlertDialog anterior) throws InterruptedException {
        EditText campo = pantalla.findViewById(R.id.codigoEditText);
        campo.setText(codigo);
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void precioPorCodigoAceptadoPorElServidor() throws Exception {
        ActivityController<Descripcion> detalle = abrirDetalle("2", "BIOQUIMICO");
        List<String> campos = campos(detalle.get());
        // Without an accepted code, the value that follows the Precio label is the button caption
        // rather than an amount.
        assertEquals("Precio", campos.get(campos.indexOf("Ver precio") - 1));
        boton(detalle.get(), "Ver precio").performClick();
        Intent intent = shadowOf(detalle.get()).getNextStartedActivity();
        assertEquals(EnterCodeDialog.class.getName(), intent.getComponent().getClassName());

        // Replays the started intent into a real activity, so the code screen receives whatever
        // extras the detail screen gave it.
        EnterCodeDialog pantalla = Robolectric.buildActivity(EnterCodeDialog.class, intent).setup().get();
        // Lower-case input is shown upper-cased in the message. A rejected code leaves the
        // preference unset, so the default "nop" comes back.
        AlertDialog rechazo = enviarCodigo(pantalla, "zz0000", null);
        assertEquals("Información", shadowOf(rechazo).getTitle().toString());
        assertEquals("El código ZZ0000 no es válido", shadowOf(rechazo).getMessage().toString());
        assertEquals("nop", ctx.preferences.getString("codigo_aceptado", "nop"));

        // The accepted code stores "si". Pressing OK closes the code screen once the main looper
        // runs the work the click posted.
        AlertDialog aceptado = enviarCodigo(pantalla, "bq7731", rechazo);
        assertEquals("Codigo aceptado", shadowOf(aceptado).getTitle().toString());
        assertEquals("Codigo BQ7731\nBioq. Carmen Ortiz", shadowOf(aceptado).getMessage().toString());
        assertEquals("si", ctx.preferences.getString("codigo_aceptado", "nop"));
        aceptado.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pantalla.isFinishing());

        // Pause and resume make the detail screen rebuild its rows from the new preference, so the
        // amount now stands where the button was.
        detalle.pause().resume();
        assertTrue(campos(detalle.get()).contains("20.000"));
    }

    @Test
    public void compartirCapturaLaPantallaEnUnaImagen() {
        Descripcion detalle = abrirDetalle("1", "PACIENTE").get();
        boton(detalle, "Compartir").performClick();
        // The share button starts a chooser that wraps an ACTION_SEND whose stream is a content
        // URI, not a file path.
        Intent selector = shadowOf(detalle).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals("Compartir con:", selector.getStringExtra(Intent.EXTRA_TITLE));
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("image/*", envio.getType());
        assertEquals("Diaz Gill", envio.getStringExtra(Intent.EXTRA_TEXT));
        Uri imagen = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", imagen.getScheme());
    }

    /** The media store refuses to store the image, as without the storage permission. */
    static void sinAlmacenamiento() {
        // Registers a media store provider whose insert hands back a URI but whose openFile
        // throws. The image row can be created, but its bytes can never be written.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columnas, String filtro, String[] args, String orden) { return null; }
            public String getType(Uri uri) { return "image/jpeg"; }
            public Uri insert(Uri uri, ContentValues valores) { return Uri.withAppendedPath(uri, "1"); }
            public int delete(Uri uri, String filtro, String[] args) { return 1; }
            public int update(Uri uri, ContentValues valores, String filtro, String[] args) { return 0; }
            public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
                throw new FileNotFoundException("sin permiso de almacenamiento");
            }
        });
    }

    @Test
    public void sinAlmacenamientoNoSeComparteYLaPantallaSigue() {
        // Each screen's share must start no activity when the image cannot be written, and the
        // screen must keep running.
        sinAlmacenamiento();
        Contacto contacto = Robolectric.buildActivity(Contacto.class).setup().get();
        boton(contacto, "Compartir").performClick();
        assertNull(shadowOf(contacto).getNextStartedActivity());

        EnviarAnalisis pedido = Robolectric.buildActivity(EnviarAnalisis.class).setup().get();
        // The order form asks for permissions as soon as it is created. Reading that request here
        // empties the queue, so the later null check sees only what the share button starts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(pedido).getNextStartedActivity().getAction());
        boton(pedido, "Compartir").performClick();
        assertNull(shadowOf(pedido).getNextStartedActivity());
    }
}
