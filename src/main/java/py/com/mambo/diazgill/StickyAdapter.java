/*
 * Feeds a sticky-header list with rows of analysis maps, grouped under the first letter of one
 * chosen field. The constructor sorts the items by claveDeOrden of that field, ignoring case.
 * getHeaderId uses the same key, so each letter group is contiguous and shares one header. Each
 * row shows DESCRIPCION_ANALISIS, SECTOR and SINONIMIA, and a click opens Descripcion with the
 * row's id and the mode. The mode also picks the header background.
 */
package py.com.mambo.diazgill;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    class ViewHolder {

        TextView text;
        TextView description;
        TextView description2;
        ImageView listIcon;

    }

    class HeaderViewHolder {
        TextView text;
    }

    private LayoutInflater inflater;
    private ArrayList<Map<String,String>> items;
    private String indexField;
    private Context currentContext;
    private String modo;

    /**
     * Sorts the list passed in, not a copy, so the caller's list is reordered. For example,
     * "Ácido" sorts before "bilirrubina" because their keys "Acido" and "bilirrubina" are compared
     * ignoring case.
     */
    public StickyAdapter(Context context, ArrayList<Map<String,String>> items, String indexField, String modo) {
        inflater = LayoutInflater.from(context);
        this.currentContext = context;
        this.items = items;
        this.indexField = indexField;
        this.modo=modo;

        Collections.sort(this.items, new Comparator<Map<String,String>>() {


            @Override
            public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                String cleanString1 =  claveDeOrden(lhs.get(indexField));
                String cleanString2 =  claveDeOrden(rhs.get(indexField));
                return cleanString1.compareToIgnoreCase(cleanString2);
            }
        });
    }

    // solo letras, sin acentos: ordena la lista y da la letra de su cabecera
    static String claveDeOrden(String str) {
        // NFD splits an accented letter into its base letter plus a combining mark. The regex then
        // removes marks, digits, spaces and every other non-ASCII-letter, so "Ácido úrico 2"
        // becomes "Acidourico".
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^a-zA-Z]+","");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The id is just the position in the sorted list.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are inflated only when no recycled view is given. The holder stored in the tag
        // saves repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.test_list_item_layout,parent,false);
            holder.text = (TextView) convertView
                    .findViewById(R.id.text);
            holder.description = (TextView) convertView
                    .findViewById(R.id.descripcion);
            holder.description2 = (TextView)convertView
                    .findViewById(R.id.descripcion_2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Map<String,String> tmp = items.get(position);
        // The cast requires the root of test_list_item_layout to be a RelativeLayout.
        RelativeLayout rowLayout = (RelativeLayout) convertView;
        // The listener is reattached on every bind and reads the id from the text view's tag at
        // click time, so it always matches the row currently shown.
        rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewHolder rowHolder = (ViewHolder) v.getTag();
                String id = rowHolder.text.getTag().toString();
                Log.e("click en",id);
                Intent intent = new Intent(currentContext,Descripcion.class);
                intent.putExtra("id",id);
                intent.putExtra("tipo",modo);
                currentContext.startActivity(intent);
            }
        });

        holder.text.setText(tmp.get("DESCRIPCION_ANALISIS"));
        holder.description.setText(tmp.get("SECTOR"));
        holder.description2.setText(tmp.get("SINONIMIA"));
        // Concatenating with "" turns a missing id into the text "null".
        holder.text.setTag(""+tmp.get("id"));

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);

            // The background is chosen only when a header is first inflated; recycled headers keep
            // theirs. A mode other than these three leaves the layout's default.
            switch (modo){
                case "MEDICO":
                    holder.text.setBackgroundResource(R.drawable.bg_turquesa_rounded_corners);
                    break;
                case "PACIENTE":
                    holder.text.setBackgroundResource(R.drawable.bg_small_pink_rounded_corners);
                    break;
                case "BIOQUIMICO":
                    holder.text.setBackgroundResource(R.drawable.bg_small_blue_rounded_corners);
                    break;
            }

            holder.text.setPadding(20,10,20,10);


        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Turns the header id back into one character, for example 65 becomes "A".
        String headerLetter = ""+(char) getHeaderId(position);
        holder.text.setText(headerLetter);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Headers use the uppercased first letter of the sort key, for example "ácido" becomes
        // "ACIDO", which gives 'A' (65). The fallback is applied after uppercasing, so items with
        // an empty key get the lowercase 's' from "sin datos". Empty keys sort first, so these
        // rows sit at the top under their own "s" header, separate from "S".
        String str = claveDeOrden(items.get(position).get(indexField)).toUpperCase();
        if(str.isEmpty()){
            str = "sin datos";
        }
        return str.subSequence(0,1).charAt(0);
    }
}
