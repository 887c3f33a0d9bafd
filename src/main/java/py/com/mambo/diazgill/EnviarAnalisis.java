/*
 * Collects a patient's contact fields and one camera photo, then uploads them as a JSON request.
 * sacarFoto makes an empty JPEG file and records its path in mCurrentPhotoPath, which survives
 * activity recreation through onSaveInstanceState, and then opens the camera app on it.
 * onActivityResult decodes that file, shrinks and rotates it, shows it, and keeps it as Base64 in
 * fotoBase64. enviarDatos checks the required fields and starts SendAnalisisTask, which runs
 * getData and runHttpRequest off the main thread and then shows a success or failure dialog.
 * shareProduct separately renders productoLayout to an image and offers it through a share
 * chooser.
 */
package py.com.mambo.diazgill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class EnviarAnalisis extends AppCompatActivity {
    /**
     * Shared context taken from CtxSingleton in onCreate; it supplies the server base URL used by
     * getData and the permission list and helpers used at startup.
     */
    Ctx ctx;
    private static final int CAMERA_REQUEST = 1888;
    ImageView imageView;
    String serverUrl = "http://203.0.113.4/lab/public";
    EditText nombreEditText, telefonoEditText, emailEditText, direccionEditText;
    ProgressBar sendProgress;
    RelativeLayout sendProgressLayout;
    LinearLayout productoLayout;
    int columnColor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_analisis);
        ctx = CtxSingleton.getInstance().ctx;
        imageView = (ImageView)this.findViewById(R.id.fotoTomada);
        nombreEditText = (EditText)findViewById(R.id.nombreApellidoEditText);
        telefonoEditText = (EditText)findViewById(R.id.telefonoEditText);
        emailEditText = (EditText)findViewById(R.id.emailEditText);
        direccionEditText = (EditText)findViewById(R.id.direccionEditText);
        sendProgress = (ProgressBar)findViewById(R.id.sendProgress);
        sendProgressLayout = (RelativeLayout)findViewById(R.id.sendProgressLayout);
        if ( savedInstanceState != null ) {
            // la actividad pudo recrearse mientras la camara estaba abierta
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
        // Runtime permissions exist only from API 23; on older versions they are granted at
        // install. The result callback is not handled here, so this only prompts the user.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if ( !ctx.hasPermissions(this, ctx.PERMISSIONS) ) {
                requestPermissions(ctx.PERMISSIONS, ctx.PERMISSION_ALL);
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a camera app that pushes this activity out of memory would leave
        // onActivityResult with no path to decode.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }
    /**
     * Also called with a null view from the success dialog, so the view argument must stay unused.
     */
    public void goBack ( View view ) {
        finish();
    }
    public void goHome ( View view ) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK starts MainActivity as the root of a fresh task and drops the
        // whole back stack, so Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    public void goContacto ( View view ) {
        Intent intent = new Intent(getApplicationContext(), Contacto.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    /**
     * Set by createImageFile and read by onActivityResult; null until the first photo file is
     * created.
     */
    String mCurrentPhotoPath;

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // For example the pattern yyyyMMdd_HHmmss gives names such as "JPEG_<date>_<time>_".
        // createTempFile then appends random digits and ".jpg", so two photos in the same second
        // still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the photo can be decoded after the camera returns
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    public void sacarFoto ( View view ) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from the FileProvider whose authority is this
                // string; it must match the provider declared in the manifest. The camera writes
                // the full-size image into that file, which is why the result is read from
                // mCurrentPhotoPath rather than from the returned intent.
                Uri photoURI = FileProvider.getUriForFile(this, "py.com.mambo.diazgill", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
    /**
     * Stays empty until a photo has been processed; enviarDatos treats an empty value as a missing
     * photo.
     */
    String fotoBase64 = "";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, and cancelled captures, are ignored, so an earlier photo
        // and its fotoBase64 are kept.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Log.d("mCurrentPhotoPath", mCurrentPhotoPath);
            Bitmap bitmap = null;
            // A full-size decode can run out of memory on large photos; the fallback decodes with
            // inSampleSize 2, which halves width and height and so needs about a quarter of the
            // pixels.
            try {
                bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            } catch ( Exception | OutOfMemoryError e ) {
                try {
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options2);
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
            // A file that cannot be decoded leaves the previous preview and fotoBase64 unchanged.
            if ( bitmap == null ) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Width is fixed at 512 and height keeps the aspect ratio. For example a 4000x3000
            // photo gives 3000 * (512 / 4000) = 384, so 512x384.
            Bitmap bitmapSize = Bitmap.createScaledBitmap(bitmap, 512, (int)(bitmap.getHeight()*(512.0/bitmap.getWidth())), true);
            // The 90 degree rotation is applied to every photo and the file's orientation is not
            // read; the 512x384 example becomes 384x512.
            Bitmap bitmapRotated = Bitmap.createBitmap(bitmapSize, 0, 0, bitmapSize.getWidth(), bitmapSize.getHeight(), matrix, true);
            imageView.setImageBitmap(bitmapRotated);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 70 keeps the upload small. Base64.DEFAULT inserts line breaks into the
            // text, and that text is sent as the "foto" field.
            bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] byteArray = stream.toByteArray();
            fotoBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
    }

    //REST queries with HTTP-POST requests
    public String getData(String functionName) {
        // Runs on SendAnalisisTask's worker thread. It returns the response body only when
        // runHttpRequest succeeds; a JSON or HTTP failure is printed and null is returned, which
        // onPostExecute shows as a connection error.
        String url = ctx.serverUrl + "/" + functionName;
        String responseText = null;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("nombre", nombreEditText.getText().toString());
            jsonData.put("telefono", telefonoEditText.getText().toString());
            jsonData.put("email", emailEditText.getText().toString());
            jsonData.put("direccion", direccionEditText.getText().toString());
            jsonData.put("foto", fotoBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            HttpPost httpPost = new HttpPost(url);
            String credentials = "info@company.example" + ":" + "YOUR_PASSWORD";
            // NO_WRAP keeps the encoded credentials on one line; a line break would corrupt the
            // header.
            credentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            httpPost.setHeader("Authorization", credentials);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            // The body is sent as UTF-8 so accented names and addresses reach the server
            // unchanged.
            httpPost.setEntity(new StringEntity(jsonData.toString(), "UTF-8"));
            responseText = runHttpRequest(httpPost);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return responseText;
    }

    /**
     * Makes up to three attempts with the same client and returns the body of the first 200
     * response. BasicResponseHandler throws HttpResponseException, an IOException, for status 300
     * or above, so those failures land in the IOException catch and are retried. After the last
     * attempt the connection manager is shut down and the last IOException is rethrown.
     */
    public String runHttpRequest(HttpPost httpPost) throws IOException {
        HttpParams params = new BasicHttpParams();
        // Connect and read timeouts are 30 seconds each, so three attempts can take a few minutes
        // before failing.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpClient httpClient = new DefaultHttpClient(params);
        IOException ex = null;
        for ( int i = 0; i < 3; ++i ) {
            try {
                // Each attempt uses a clone so that aborting a failed attempt leaves the original
                // request usable for the next one.
                HttpPost requestCopy = (HttpPost)httpPost.clone();
                HttpResponse response = httpClient.execute(requestCopy);
                int statusCode = response.getStatusLine().getStatusCode();
                BasicResponseHandler responseHandler = new BasicResponseHandler();
                String responseString = responseHandler.handleResponse(response);
                if(statusCode == HttpStatus.SC_OK) {
                    // Shutting down releases the client's connections before the body is returned.
                    httpClient.getConnectionManager().shutdown();
                    return responseString;
                } else {
                    Log.d("error requeest", "statusCode: "+statusCode+", responseString: "+responseString);
                    requestCopy.abort();
                }
            } catch (IOException e) {
                ex = e;
                Log.d("error request", ex.toString());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        httpClient.getConnectionManager().shutdown();
        throw ex;
    }

    /**
     * Name, phone, address and photo are required; email is not checked and may be sent empty.
     */
    public void enviarDatos ( View view ) {
        if ( nombreEditText.getText().toString().equals("") || telefonoEditText.getText().toString().equals("")
                || direccionEditText.getText().toString().equals("") || fotoBase64.equals("") ) {
            AlertDialog.Builder alert = new AlertDialog.Builder(EnviarAnalisis.this);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                alert = new AlertDialog.Builder(EnviarAnalisis.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
            }
            alert.setTitle("Validación")
                .setMessage("Debes completar todos los campos para enviar la solicitud.")
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
            return;
        }
        // The progress overlay stays visible until onPostExecute hides it.
        this.sendProgressLayout.setVisibility(View.VISIBLE);
        // The argument becomes the endpoint path, giving ctx.serverUrl + "/upload_analisis".
        new SendAnalisisTask().execute("upload_analisis");
    }


    //ASYNCTASK UPLOADING THE ANALYSIS REQUEST AND SHOWING THE RESULT
    private class SendAnalisisTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Only the first argument is used, as the function name for getData.
         */
        protected String doInBackground(String... urls) {
            String functionName = urls[0];
            String responseText = getData(functionName);
            publishProgress(0);
            return responseText;
        }
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        /**
         * Runs on the UI thread. The request counts as successful only when the body is exactly
         * "sip". Any other text, and a null result after a network failure, shows the connection
         * error dialog.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            sendProgressLayout.setVisibility(View.GONE);
            if ( result != null && result.equals("sip")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(EnviarAnalisis.this);
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    alert = new AlertDialog.Builder(EnviarAnalisis.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
                }
                alert.setTitle("Enviado")
                        .setMessage("Tu pedido ha sido enviado exitosamente.\n\nEn breve nos comunicaremos contigo.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes this screen once the user confirms the request was sent.
                                goBack(null);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(EnviarAnalisis.this);
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    alert = new AlertDialog.Builder(EnviarAnalisis.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
                }
                alert.setTitle("No se pudo enviar")
                        .setMessage("Verifique su conexión a internet.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }
    }



    //SEND PRODUCT / SHARE PRODUCT
    public void shareProduct(View view) {
        // The layout must already be measured; a zero width or height makes Bitmap.createBitmap
        // throw.
        View productoLayoutView = this.findViewById(R.id.productoLayout);
        LinearLayout pLayout = (LinearLayout)findViewById(R.id.productoLayout);
        Bitmap bitmap = getBitmapFromView(productoLayoutView, pLayout.getHeight(), pLayout.getWidth());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);

        String title = "Titulo";
        // Saves the image into the shared media store and returns its content URI as a string, or
        // null if the insert fails; the share intent then points at that URI.
        String path = android.provider.MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, title, null);
        if (path == null) {
            return;
        }
        Log.d("SHARE", path);
        Uri uri = Uri.parse(path);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "Lab Clinico");
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, "Compartir con:"));
    }
    /**
     * Draws the view into a new ARGB bitmap of the given size. When the view has no background,
     * white is painted first, because transparent pixels would turn black once the image is saved
     * as JPEG.
     */
    public Bitmap getBitmapFromView(View view, int totalHeight, int totalWidth) {
        Bitmap returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }
    /**
     * maxImageSize is in dp and becomes the target height in pixels, and the width keeps the
     * aspect ratio. For example 100 dp at density 2 gives height 200, and a 1000x500 image becomes
     * 400x200.
     */
    public static Bitmap scaleDownBitmap(Bitmap realImage, int maxImageSize, Context activity) {
        // Target height in pixels, width keeps the aspect ratio
        int height = (int)(maxImageSize * activity.getResources().getDisplayMetrics().density);
        int width = (int)((double)(realImage.getWidth() * height) / realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, true);

        return newBitmap;
    }
}
