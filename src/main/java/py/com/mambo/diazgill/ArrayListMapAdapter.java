/*
 * Binds a JSON array of order records to list rows for an Android list view. Each element must be
 * a JSON object carrying the keys Medico, NroOrden, FechaOrden, FechaEntrega, Estado and TienePdf.
 * getView inflates a new row layout on every call and fills six labelled text views from those
 * keys. It also leaves tags on the row for code that reads them later.
 */
package py.com.mambo.diazgill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayListMapAdapter extends BaseAdapter {
    /**
     * Backs getCount, getItem and getView; positions index straight into this array.
     */
    private JSONArray mData;
    private Context mContext;
    private String mode;
    private Ctx ctx;
    public ArrayListMapAdapter(Context context, JSONArray data, String mode){
        super();
        this.mData = data;
        this.mContext = context;
        this.ctx = CtxSingleton.getInstance().ctx;
        this.mode = mode;
    }
    @Override
    public int getCount()
    {
        return mData.length();
    }

    @Override
    public Object getItem(int position)
    {
        // JSONArray.get throws for an index outside the array; in that case the error is logged
        // and null is returned.
        try {
            return mData.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids only stay stable while the array is
        // unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        JSONObject array_object = null;
        try {
            array_object = mData.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LinearLayout resultadoRowLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.resultados_table_row, null);

        TextView medico = (TextView) resultadoRowLayout.findViewById(R.id.rowMedico);
        TextView nroOrden = (TextView) resultadoRowLayout.findViewById(R.id.rowNroOrden);
        TextView fechaOrden = (TextView) resultadoRowLayout.findViewById(R.id.rowFechaOrden);
        TextView fechaEntrega = (TextView) resultadoRowLayout.findViewById(R.id.rowFechaEntrega);
        TextView estado = (TextView) resultadoRowLayout.findViewById(R.id.rowEstado);
        TextView resultadoDisponible = (TextView) resultadoRowLayout.findViewById(R.id.rowResultadoDisponible);


        // If any key is missing, getString throws at that point; every field after it keeps its
        // layout default, and so do both tags.
        try {
            medico.setSelected(true);
            medico.setText("Médico: "+array_object.getString("Medico"));
            nroOrden.setSelected(true);
            nroOrden.setText("Nro. de orden: "+array_object.getString("NroOrden"));
            fechaOrden.setSelected(true);
            fechaOrden.setText("Fecha de la orden: "+array_object.getString("FechaOrden"));
            fechaEntrega.setSelected(true);
            fechaEntrega.setText("Fecha de entrega: "+array_object.getString("FechaEntrega"));
            estado.setSelected(true);
            estado.setText("Estado: "+array_object.getString("Estado"));
            String tienePdf = array_object.getString("TienePdf");
            // Only the exact text "true" shows "Si". Any other value, such as "TRUE" or "1", shows
            // "No".
            resultadoDisponible.setText("Resultado disponible: "+(tienePdf.equals("true")?"Si":"No"));
            // The raw TienePdf text is kept on this view, so a reader of the tag gets "true" and
            // not the Spanish label.
            resultadoDisponible.setTag(tienePdf);
            // The whole item is attached to the row as JSON text, so the record can be rebuilt
            // from the view alone.
            resultadoRowLayout.setTag(array_object.toString());
        }
            catch (JSONException e) {
            e.printStackTrace();
        }

        return resultadoRowLayout;
    }
}
