/*
 * Shows one order's PDF. The file name is built from four fields of the "ordenJson" extra, and the
 * PDF is downloaded from the server into the Download folder of external storage. Pages are
 * rendered one at a time into an ImageView with next and previous buttons. The download starts
 * only when write permission is held and a network is connected; without permission it is
 * requested, and on a grant onRequestPermissionsResult runs init again. DownloadFile's
 * onPostExecute calls mostrarPdf(0), which clamps the page, renders it, stores paginaActual and
 * refreshes the buttons through initPagination.
 */
package py.com.mambo.diazgill;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class Orden extends AppCompatActivity {

    public static final String FRAGMENT_PDF_RENDERER_BASIC = "pdf_renderer_basic";

    /**
     * Name of the PDF under Download/, set by init and reused by every render.
     */
    String fileName;
    File root;

    ProgressBar mainProgressBar;
    DownloadFile downloadFile;
    Ctx ctx;
    Bundle globalSavedInstanceState;
    /**
     * Page count of the document, refreshed by each mostrarPdf call.
     */
    int pageCount;
    /**
     * Zero-based index of the page on screen; the pagination buttons read it when clicked.
     */
    int paginaActual = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orden);
        globalSavedInstanceState = savedInstanceState;
        ctx = CtxSingleton.getInstance().ctx;
        init();
    }

    void init(){
        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        root = Environment.getExternalStorageDirectory();
        mainProgressBar.setVisibility(View.VISIBLE);

        try{
            // A missing key makes getString throw JSONException, caught below; nothing is then
            // downloaded and the progress bar stays visible.
            JSONObject ordenData = new JSONObject(getIntent().getStringExtra("ordenJson"));
            String sucursal = ordenData.getString("Sucursal");
            String nroOrden = ordenData.getString("NroOrden");
            String nroExt = ordenData.getString("NroExt");
            String nroEnt = ordenData.getString("NroEnt");

            // Sucursal "1", NroOrden "250", NroExt "0" and NroEnt "3" give "1-250-0-3.pdf", and
            // the URL below ends in /get_orden/1/250/0/3.
            fileName = sucursal+"-"+nroOrden+"-"+nroExt+"-"+nroEnt+".pdf";

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if(isConnected()){
                    Log.d("PDFExiste","Descargar pdf");
                    downloadFile = new DownloadFile();
                    String downloadUrl = ctx.serverUrl+"/get_orden/"+sucursal+"/"+nroOrden+"/"+nroExt+"/"+nroEnt;
                    downloadFile.execute(downloadUrl,fileName);
                }else{
                    // With no network only the dialog appears, and the progress bar keeps
                    // spinning.
                    ctx.displayDialog("Internet","Verificar conexion a Internet",this);
                }
            } else {
                Log.d("PERMISSION","Pedir permiso");
                Log.d("PERMISSION", (ActivityCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ? "SI" : "NO");
                Log.d("PERMISSION", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1; onRequestPermissionsResult checks only the grant result, not
                    // this code.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // The method is looked up and invoked by reflection, and any failure is
                    // printed and ignored.
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // una tablet solo Wi-Fi no tiene red movil: getNetworkInfo devuelve null
        NetworkInfo movil = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True when either the mobile or the Wi-Fi network is in the CONNECTED state.
        boolean connected = ((movil != null && movil.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED));
        return connected;
    }

    private void mostrarPdf(int pageNumber){
        try {
            ImageView imageView = findViewById(R.id.pdf);
            // The bitmap matches the view's current size; a view that has not been laid out has
            // zero size, createBitmap then throws, and the error dialog is shown.
            Bitmap bitmap = Bitmap.createBitmap(
                    imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);

            File fileAux = resolveDownloadFile(fileName);
            PdfRenderer renderer = new PdfRenderer(
                    ParcelFileDescriptor.open(fileAux, ParcelFileDescriptor.MODE_READ_ONLY));

            pageCount = renderer.getPageCount();
            // Out-of-range requests are clamped: with 5 pages, -1 becomes 0 and 7 becomes 4.
            if(pageNumber<0){
                pageNumber = 0;
            }else if(pageNumber>=pageCount){
                pageNumber = renderer.getPageCount() - 1;
            }

            Matrix matrix = imageView.getImageMatrix();

            // Opened only after clamping, because openPage rejects an index outside the document.
            PdfRenderer.Page page = renderer.openPage(pageNumber);

            page.render(bitmap, null, null,    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            imageView.setImageMatrix(matrix);
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();

            // PdfRenderer allows one open page at a time, so the page is closed before the
            // renderer.
            page.close();

            renderer.close();

            paginaActual = pageNumber;

            initPagination();

        }catch (Exception e){
            e.printStackTrace();
            ctx.displayDialog("Resultado","No se pudo mostrar el resultado",this);
        }
    }

    /**
     * Canonical paths resolve ".." segments, so a name like "../x.pdf" points outside Download and
     * is rejected with IOException.
     */
    private File resolveDownloadFile(String name) throws IOException {
        File dir = new File(root.getAbsolutePath()+"/Download/");
        File file = new File(dir, name);
        // The trailing separator stops a sibling folder such as "Download2" from passing the
        // prefix test.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // con el permiso otorgado recien ahora se puede descargar el pdf
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init();
        }
    }

    public void goBack(View view){
        finish();
    }

    /**
     * Clearing the task leaves a fresh MainActivity as the only screen, and its onCreate starts
     * the database download again.
     */
    public void goHome(View view){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Expects the URL in strings[0] and the file name in strings[1].
     */
    private class DownloadFile extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            String fileUrl = strings[0];

            try {
                File fileDestination = resolveDownloadFile(strings[1]);
                FileDownloader.downloadFile(fileUrl, fileDestination);
            } catch (Exception e){
                Log.d("DOWNLOADFILE try",""+e.getMessage());
                // Only this exact message shows a dialog; every other failure is only logged.
                if("Network is unreachable".equals(e.getLocalizedMessage())){
                    // Dialogs must be created on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(Orden.this)
                                    .setTitle("Sin Internet")
                                    .setMessage("Verifique su conexión a internet e inténtelo nuevamente")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });

                }
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mainProgressBar.setVisibility(View.GONE);
            mostrarPdf(0);
        }
    }

    /**
     * With 3 pages and paginaActual 2, 2+1 equals 3 and the next button is disabled.
     */
    void initPagination(){
        Button nextPageButton = (Button) findViewById(R.id.nextPageButton);
        Log.d("actaul",""+paginaActual);
        Log.d("count",""+pageCount);
        if(pageCount==1 || paginaActual+1==pageCount){
            nextPageButton.setEnabled(false);
        }else{
            nextPageButton.setEnabled(true);
        }
        // Each call replaces the previous listeners, and the handlers read paginaActual at click
        // time; mostrarPdf's clamping keeps the index in range.
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPdf(paginaActual+1);
            }
        });

        Button previousPageButton = (Button) findViewById(R.id.previousPageButton);
        if(paginaActual==0){
            previousPageButton.setEnabled(false);
        }else{
            previousPageButton.setEnabled(true);
        }
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPdf(paginaActual-1);
            }
        });

    }

}
