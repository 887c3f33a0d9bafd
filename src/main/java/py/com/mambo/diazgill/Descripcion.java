/*
 * Shows one analysis product from the productos table, styled for the audience passed in the tipo
 * extra (MEDICO, PACIENTE or BIOQUIMICO). onCreate loads the row once through the shared Ctx
 * object into productoMap. It also sets the header color and text, columnColor and the
 * per-audience ignore lists. onResume then rebuilds the field list with loadData every time the
 * screen comes back. The price stays hidden behind a Ver precio button that opens EnterCodeDialog
 * until the codigo_aceptado preference leaves its nop default, so returning from that dialog can
 * reveal it. shareProduct renders the built list to an image and offers it to other apps.
 */
package py.com.mambo.diazgill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class Descripcion extends AppCompatActivity {


    String tipo;
    /**
     * Column-name to string map for the single product row. It is empty when no row matched, and
     * then loadData skips every field.
     */
    Map<String, String> productoMap;
    LinearLayout productoLayout;
    Ctx ctx;
    /**
     * Color for the field titles. It stays 0, which is fully transparent, when tipo matches none
     * of the three known cases.
     */
    int columnColor;
    ArrayList<String> bioquimicoIgnoreList;
    ArrayList<String> medicoIgnoreList;
    ArrayList<String> pacienteIgnoreList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descripcion);
        ctx = CtxSingleton.getInstance().ctx;      // CONTEXT

        //GET PRODUCTO ID, TYPE AND DATA
        String id = getIntent().getStringExtra("id");
        tipo = getIntent().getStringExtra("tipo");
        // Long.parseLong turns the id into a number before it enters the SQL text. A missing or
        // non-numeric id throws NumberFormatException here, during onCreate.
        productoMap = ctx.querySingleton("select * from productos where id="+Long.parseLong(id));

        LinearLayout headerLayout =  (LinearLayout) findViewById(R.id.tipoHeaderLayout);
        TextView tipoTextView = (TextView) findViewById(R.id.tipoGuiaTextView);
        // Must run before loadData, which reads these lists. onResume always follows onCreate, so
        // this order holds.
        initTipoKeysArrays();

        switch (tipo){
            case "MEDICO":
                headerLayout.setBackgroundColor(Color.parseColor("#00899a"));
                columnColor = Color.parseColor("#00899a");
                tipoTextView.setText("GUÍA DE ANÁLISIS PARA MÉDICOS");
                break;
            case "PACIENTE":
                headerLayout.setBackgroundColor(Color.parseColor("#b20076"));
                columnColor = Color.parseColor("#b20076");
                tipoTextView.setText("GUÍA DE ANÁLISIS PARA PACIENTES");
                break;
            case "BIOQUIMICO":
                headerLayout.setBackgroundColor(Color.parseColor("#0078bf"));
                columnColor = Color.parseColor("#0078bf");
                tipoTextView.setText("GUÍA DE ANÁLISIS PARA BIOQUÍMICOS");
                break;
            default:
                tipoTextView.setText("");
                break;
        }
        //FILL UP BASIC DATA FROM PRODUCTOS TABLE
        TextView analisisTitle = (TextView) findViewById(R.id.analisisTitle);
        // The description is shown here as the screen title, which is why loadData skips the
        // DESCRIPCION_ANALISIS key.
        analisisTitle.setText(productoMap.get("DESCRIPCION_ANALISIS"));

        productoLayout = (LinearLayout) findViewById(R.id.productoLayout);

        //REQUEST PERMISSIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only on Android 6.0 (API 23) and later, where permissions are granted at run time,
            // are the missing ones in ctx.PERMISSIONS requested.
            if (!ctx.hasPermissions(this, ctx.PERMISSIONS)) {
                requestPermissions(ctx.PERMISSIONS, ctx.PERMISSION_ALL);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here rather than in onCreate picks up a code accepted in EnterCodeDialog.
        // That activity finishes back onto this one, so onResume runs again and rereads the
        // preference.
        loadData();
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

    public void shareProduct(View view) {
        View v1 = findViewById(R.id.productoLayout);
        LinearLayout w = (LinearLayout) findViewById(R.id.productoLayout);
        // The layout must already be measured, because a zero width or height makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        Bitmap image = getBitmapFromView(v1, w.getHeight(), w.getWidth());


        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        String title = "Titulo";
        String path;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 75, bytes);

        // insertImage saves the bitmap into the shared image store and returns its content URI as
        // a string. It returns null on failure, and then nothing is shared.
        path = MediaStore.Images.Media.insertImage(getContentResolver(), image, title, null);
        if (path == null) {
            return;
        }

        Log.d("SHARE", path);

        Uri imageUri = Uri.parse(path);

        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        share.putExtra(Intent.EXTRA_TEXT, "Diaz Gill");

        // The chooser lets the user pick the receiving app. The image URI travels as EXTRA_STREAM
        // with a short text alongside.
        startActivity(Intent.createChooser(share, "Compartir con:"));
    }

    public Bitmap getBitmapFromView(View view, int height, int width) {
        // createBitmap takes width before height, the reverse of this method's own parameter
        // order.
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        // The background is painted before the view so areas without their own background are not
        // left transparent. White is used when the view has no background.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    public static Bitmap scaleDownBitmap(Bitmap img, int dp, Context ctxt) {
        float density = ctxt.getResources().getDisplayMetrics().density;
        // Target height in pixels is dp times screen density, and the width keeps the aspect
        // ratio. For example, a 200x100 image with dp 50 on a density-2 screen gives height 100
        // and width 200*100/100 = 200.
        int pixel = (int) (dp * density);
        int nw = (int) ((double) (img.getWidth() * pixel)/img.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(img, nw, pixel, true);
        return scaled;
    }

    void initTipoKeysArrays(){
        // Keys listed here are hidden for that audience. Biochemists see the price but not the
        // other groups' instructions. Doctors and patients never see PRECIO_BQ, so among the three
        // known tipos only BIOQUIMICO reaches the price button.
        bioquimicoIgnoreList = new ArrayList<>();
        bioquimicoIgnoreList.add("INSTRUCCIONES_PACIENTES");
        bioquimicoIgnoreList.add("INSTRUCCIONES_MEDICOS");

        medicoIgnoreList = new ArrayList<>();
        medicoIgnoreList.add("INSTRUCCIONES_PACIENTES");
        medicoIgnoreList.add("INSTRUCCIONES_BIOQUIMICOS");
        medicoIgnoreList.add("PRECIO_BQ");

        pacienteIgnoreList = new ArrayList<>();
        pacienteIgnoreList.add("INSTRUCCIONES_BIOQUIMICOS");
        pacienteIgnoreList.add("INSTRUCCIONES_MEDICOS");
        pacienteIgnoreList.add("PRECIO_BQ");
    }

    void showEnterCodeDialog(){
        Intent intent = new Intent(getApplicationContext(), EnterCodeDialog.class);
        startActivity(intent);
    }

    void loadData(){
        // Clearing first keeps repeated onResume calls from stacking duplicate rows.
        productoLayout.removeAllViews();
        ArrayList<String> keyList = new ArrayList<>();
        // List order is display order. Each kept key yields a title, then either its value or the
        // price button, then a divider.
        keyList.add("DESCRIPCION_ANALISIS");
        keyList.add("SINONIMIA");
        keyList.add("SECTOR");
        keyList.add("SEXO");
        keyList.add("ESTADO");
        keyList.add("MATERIAL");
        keyList.add("PLAZO_ENTREGA");
        keyList.add("HS_AYUNO");
        keyList.add("UTLIDAD_CLINICA");
        keyList.add("PRECIO_BQ");
        keyList.add("INSTRUCCIONES_PACIENTES");
        keyList.add("INSTRUCCIONES_MEDICOS");
        keyList.add("INSTRUCCIONES_BIOQUIMICOS");

        for (String key: keyList) {
            String value = productoMap.get(key);

            // Null, empty, the literal (null) and 0 all count as no data. For example, a product
            // whose HS_AYUNO is 0 shows no fasting-hours row.
            if(value == null
                    || value.isEmpty()
                    || value.equals("")
                    || value.equals("(null)")
                    || value.equals("0")
                    || key.equals("DESCRIPCION_ANALISIS")){
                continue;
            }
            // SKIP KEYS NOT SHOWN FOR THIS TIPO
            switch (tipo){
                case "MEDICO":
                    if(medicoIgnoreList.contains(key)){
                        continue;
                    }
                    break;
                case "BIOQUIMICO":
                    if(bioquimicoIgnoreList.contains(key)){
                        continue;
                    }
                    break;
                case "PACIENTE":
                    if(pacienteIgnoreList.contains(key)){
                        continue;
                    }
                    break;
            }
            // Turns each column name into its on-screen label. The three instruction columns share
            // one label, since for each known tipo the filter above lets at most one of them
            // through.
            switch (key){
                case "DESCRIPCION_ANALISIS":
                    key = "Descripción análisis";
                    break;
                case "SINONIMIA":
                    key = "Sinonimia";
                    break;
                case "SECTOR":
                    key = "Sector";
                    break;
                case "SEXO":
                    key = "Sexo";
                    break;
                case "ESTADO":
                    key = "Estado";
                    break;
                case "MATERIAL":
                    key = "Material";
                    break;
                case "PLAZO_ENTREGA":
                    key = "Plazo de entrega";
                    break;
                case "HS_AYUNO":
                    key = "Horas de ayuno";
                    break;
                case "PRECIO_BQ":
                    // Reformats the stored number, so 150000 becomes 150.000. A non-numeric value
                    // throws NumberFormatException from the parse.
                    value = stringToStringNoDecimal(value);
                    key = "Precio";
                    break;
                case "UTLIDAD_CLINICA":
                    key = "Utilidad clínica";
                    break;
                case "INSTRUCCIONES_PACIENTES":
                case "INSTRUCCIONES_MEDICOS":
                case "INSTRUCCIONES_BIOQUIMICOS":
                    key = "Instrucciones";
                    break;
                default:
                    continue;
            }
            TextView columnTextView = new TextView(Descripcion.this);
            columnTextView.setText(key);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setTextAppearance(Descripcion.this, android.R.style.TextAppearance_Medium);
            columnTextView.setBackgroundColor(Color.WHITE);
            columnTextView.setTextColor(columnColor);
            columnTextView.setPadding(10,10,10,10);

            View divisor = new View(Descripcion.this);
            // A full-width line one pixel high separates consecutive fields.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            divisor.setLayoutParams(param);
            divisor.setBackgroundColor(Color.parseColor("#B3B3B3"));

            productoLayout.addView(columnTextView);
            // Any stored value other than the nop default, such as the si written by
            // EnterCodeDialog, shows the price itself instead of the button.
            String verPrecioASKED = ctx.preferences.getString("codigo_aceptado", "nop");
            if(key.equals("Precio") && verPrecioASKED.equals("nop")){
                RelativeLayout btnRelativeLayout = new RelativeLayout(Descripcion.this);
                LinearLayout.LayoutParams relativeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnRelativeLayout.setLayoutParams(relativeParam);
                Button verPrecioButton = new Button(Descripcion.this);
                RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParam.addRule(RelativeLayout.CENTER_IN_PARENT);
                verPrecioButton.setLayoutParams(buttonParam);
                verPrecioButton.setPadding(50,30,50,30);
                verPrecioButton.setText("Ver precio");
                verPrecioButton.setTextColor(Color.parseColor("#f22a2a"));
                verPrecioButton.setBackgroundResource(0);
                verPrecioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showEnterCodeDialog();
                    }
                });

                // The RelativeLayout spans the full width so the button's CENTER_IN_PARENT rule
                // centers it horizontally in the list.
                productoLayout.addView(btnRelativeLayout);
                btnRelativeLayout.addView(verPrecioButton);
            }
            else{
                TextView valueTextView = new TextView(Descripcion.this);
                valueTextView.setText(value);
                valueTextView.setGravity(Gravity.CENTER);
                valueTextView.setTextAppearance(Descripcion.this, android.R.style.TextAppearance_Medium);
                valueTextView.setBackgroundColor(Color.WHITE);
                valueTextView.setTextColor(Color.parseColor("#5c5b5f"));
                // Gives every value box at least three lines of height, even for a one-word value.
                valueTextView.setMinLines(3);
                valueTextView.setPadding(50,30,50,30);

                productoLayout.addView(valueTextView);
            }
            productoLayout.addView(divisor);
        }
    }

    public static String stringToStringNoDecimal(String value){
        Double dValue = Double.parseDouble(value);

        // The Italian locale groups thousands with dots and uses a comma for decimals, keeping up
        // to three fraction digits by default. So 150000.0 formats as 150.000 and 1234.5 as
        // 1.234,5.
        DecimalFormat noDecimalSep = (DecimalFormat) NumberFormat.getInstance(Locale.ITALIAN);
        return noDecimalSep.format(dValue);
    }

}
