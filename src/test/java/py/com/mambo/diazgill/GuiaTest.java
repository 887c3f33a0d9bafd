/*
 * Checks the analysis guide list opened with a numeric guide type. It covers the rows the
 * sticky-header adapter serves and their order, the header id of each row, a row's texts, and the
 * detail intent a row click starts. The second test types into the search view and reads the
 * filtered adapter. It pins down when a query filters and which fields it matches.
 */
package py.com.mambo.diazgill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GuiaTest extends LabTest {

    /**
     * The type goes in as a string extra; per the title asserted below, 772 is the patient guide.
     */
    Productos abrirGuia(String tipo) {
        Intent intent = new Intent(App.get(), Productos.class).putExtra("tipo", tipo);
        return Robolectric.buildActivity(Productos.class, intent).setup().get();
    }

    /**
     * Reads DESCRIPCION_ANALISIS from each item, which must be a Map. Walking getCount and getItem
     * shows exactly what the adapter serves after any filter.
     */
    static List<String> nombres(StickyAdapter adapter) {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            nombres.add(((Map<?, ?>) adapter.getItem(i)).get("DESCRIPCION_ANALISIS").toString());
        }
        return nombres;
    }

    @Test
    public void guiaDePacientesOrdenadaConSinonimiaCabecerasYDetalle() {
        Productos guia = abrirGuia("772");
        assertEquals("GUÍA DE ANÁLISIS PARA PACIENTES", ((TextView) guia.findViewById(R.id.tipoGuia)).getText().toString());
        StickyListHeadersListView list = guia.findViewById(R.id.list);
        StickyAdapter adapter = (StickyAdapter) list.getAdapter();
        // "17-OH Progesterona" sorts after "Hemograma completo", so the order does not follow the
        // leading digits; the accented "Ácido" comes first under A.
        assertEquals(Arrays.asList("Ácido úrico", "Colesterol total", "Glucosa", "Hemograma completo", "17-OH Progesterona", "TSH"), nombres(adapter));

        // Builds row 0 with no view to reuse, and checks its two text lines: the synonym and the
        // sector.
        View fila = adapter.getView(0, null, list);
        assertEquals("Uricemia", ((TextView) fila.findViewById(R.id.descripcion_2)).getText().toString());
        assertEquals("Química clínica", ((TextView) fila.findViewById(R.id.descripcion)).getText().toString());
        assertEquals("A", ((TextView) adapter.getHeaderView(0, null, list).findViewById(R.id.text1)).getText().toString());
        // one header per letter of the order: "Ácido" under A, "17-OH Progesterona" under O
        StringBuilder cabeceras = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Header ids are character codes, so casting each back to char gives the row's letter.
            // Six rows give six letters, and here no two rows share a header.
            cabeceras.append((char) adapter.getHeaderId(i));
        }
        assertEquals("ACGHOT", cabeceras.toString());

        // The click starts Descripcion with the row's id and the type as a name, PACIENTE, rather
        // than the number the guide was opened with.
        fila.performClick();
        Intent detalle = shadowOf(guia).getNextStartedActivity();
        assertEquals(Descripcion.class.getName(), detalle.getComponent().getClassName());
        assertEquals("3", detalle.getStringExtra("id"));
        assertEquals("PACIENTE", detalle.getStringExtra("tipo"));
    }

    @Test
    public void busquedaDesdeTresLetrasOAlEnviarEnNombreSinonimiaSectorYUtilidad() {
        Productos guia = abrirGuia("771");
        StickyListHeadersListView list = guia.findViewById(R.id.list);
        SearchView buscador = guia.findViewById(R.id.searchView);
        // Unsubmitted text with two letters leaves all six rows, while three letters already
        // filter as typed.
        buscador.setQuery("gl", false);
        assertEquals(6, list.getAdapter().getCount());
        buscador.setQuery("glu", false);
        assertEquals(Arrays.asList("Glucosa"), nombres((StickyAdapter) list.getAdapter()));
        // Submitted queries apply at any length. These three find their rows through fields other
        // than the name.
        buscador.setQuery("Tirotrofina", true);
        assertEquals(Arrays.asList("TSH"), nombres((StickyAdapter) list.getAdapter()));
        buscador.setQuery("Endocrino", true);
        assertEquals(Arrays.asList("17-OH Progesterona", "TSH"), nombres((StickyAdapter) list.getAdapter()));
        buscador.setQuery("gota", true);
        assertEquals(Arrays.asList("Ácido úrico"), nombres((StickyAdapter) list.getAdapter()));
    }
}
