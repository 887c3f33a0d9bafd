/*
 * Lists the analyses in the local productos table for one guide type, chosen by the numeric "tipo"
 * extra. The type sets the title, the header colour, the search box background and the tipoFinal
 * label passed to the adapter. loadList runs a LIKE search over four columns and binds the
 * sticky-header list to a new StickyAdapter each time. A search runs on submit for any query, and
 * while typing once the text is at least three characters long.
 */
package py.com.mambo.diazgill;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class Productos extends AppCompatActivity {
    /**
     * Stays null when the type tag matches none of the three Ctx tags.
     */
    String tipoFinal;
    Ctx ctx;
    SearchView searchView;
    /**
     * Column name handed to StickyAdapter together with the rows.
     */
    String indexField = "DESCRIPCION_ANALISIS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);
        ctx = CtxSingleton.getInstance().ctx;
        TextView tipoGuiaText = (TextView) findViewById(R.id.tipoGuia);
        LinearLayout tipoHeaderLayout = (LinearLayout) findViewById(R.id.tipoHeaderLayout);
        searchView = (SearchView) findViewById(R.id.searchView);
        String tipoString = getIntent().getStringExtra("tipo");
        // A missing or non-numeric extra makes parseInt throw NumberFormatException.
        int tipo = Integer.parseInt(tipoString);
        TextView text1View = (TextView) findViewById(R.id.text1);
        String titulo = "";

        // The checks are independent ifs; a value matching no tag leaves the title empty and the
        // default colours in place.
        if (tipo==Ctx.MEDICO_TAG) {
            titulo = "GUÍA DE ANÁLISIS PARA MÉDICO";
            tipoFinal = "MEDICO";
            tipoHeaderLayout.setBackgroundColor(Color.parseColor("#00899a"));
            searchView.setBackgroundResource(R.drawable.bg_celeste_rounded_corners);
        }

        if (tipo==Ctx.PACIENTE_TAG) {
            titulo = "GUÍA DE ANÁLISIS PARA PACIENTES";
            tipoFinal = "PACIENTE";
            tipoHeaderLayout.setBackgroundColor(Color.parseColor("#b20076"));
            searchView.setBackgroundResource(R.drawable.bg_pink_rounded_corners);
        }

        if (tipo==Ctx.BIOQUIMICO_TAG) {
            titulo = "GUÍA DE ANÁLISIS PARA BIOQUÍMICOS";
            tipoFinal = "BIOQUIMICO";
            tipoHeaderLayout.setBackgroundColor(Color.parseColor("#0078bf"));
            searchView.setBackgroundResource(R.drawable.bg_blue_rounded_corners);
        }
        tipoGuiaText.setText(titulo);

        //LISTA
        loadList("");

        //SEARCH
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                loadList(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text shorter than three characters, including a cleared field, leaves the
                // previous results on screen.
                if(newText.length()>=3){
                    loadList(newText);
                }
                return false;
            }
        });

    }

    /**
     * sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it, so "o'h"
     * becomes '%o''h%'. An empty search gives '%%', which matches every non-null value in the four
     * columns.
     */
    void loadList(String search){
        String searchSQL = DatabaseUtils.sqlEscapeString("%"+search+"%");
        String where = " DESCRIPCION_ANALISIS like "+searchSQL+" or SINONIMIA like "+searchSQL+" or SECTOR like "+searchSQL+" or UTLIDAD_CLINICA like "+searchSQL+" ";
        String sql = "select * from productos where ("+where+") ";

        StickyListHeadersListView lv = (StickyListHeadersListView) findViewById(R.id.list);

        ArrayList<Map<String, String>> contents = ctx.queryList(sql);
        StickyAdapter stickyAdapter = new StickyAdapter(this, contents,indexField,tipoFinal);
        lv.setAdapter(stickyAdapter);
    }

    public void goBack(View view){
        finish();
    }

    /**
     * Clearing the task leaves a fresh MainActivity as the only screen.
     */
    public void goHome(View view){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
