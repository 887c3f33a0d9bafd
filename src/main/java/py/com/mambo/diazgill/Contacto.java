/*
 * Runs the contact screen, whose buttons call the public methods here through their View argument.
 * The navigation handlers open the home or send-analysis screen as a fresh task. showMap picks a
 * site from the tapped view's tag and hands a geo: URI to any map app. shareProduct renders the
 * product layout to a bitmap, saves it to the media store and opens a share chooser for it.
 * getBitmapFromView does that rendering; scaleDownBitmap is a static helper that resizes a bitmap
 * to a height given in dp.
 */
package py.com.mambo.diazgill;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class Contacto extends AppCompatActivity{
    Ctx ctx;

    LinearLayout productoLayout;
    int columnColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacto);
        // Ensures the shared Ctx exists; the first call builds it together with its database
        // connection.
        ctx = CtxSingleton.getInstance().ctx;
    }

    public void goBack(View view){
        finish();
    }

    public void goHome(View view){
        Intent acti= new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so the target becomes the only
        // activity and Back does not return here.
        acti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(acti);
        finish();
    }

    public void goSendAnalisis(View view){
        Intent acti= new Intent(getApplicationContext(), EnviarAnalisis.class);
        acti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(acti);
        finish();
    }

    public void showMap(View view){
        String label = "Laboratorio Central";
        Float lat, lon;
        Log.d("TAG", view.getTag()+"");
        // The tag chooses the site. Tags "central", "san_cristobal", "campus_uni" and "codas_t"
        // have their own coordinates. Any other tag falls back to the central site with its
        // default label. A view with no tag throws here.
        if(view.getTag().toString().equals("central")){
            lat = Float.parseFloat("-25.2892222");
            lon = Float.parseFloat("-57.6231054");
        }
        else if(view.getTag().toString().equals("san_cristobal")){
            lat = Float.parseFloat("-25.2947500");
            lon = Float.parseFloat("-57.5732165");
            label = "Centro Médico San Cristobal";
        }
        else if(view.getTag().toString().equals("campus_uni")){
            lat = Float.parseFloat("-25.3214722");
            lon = Float.parseFloat("-57.5249943");
            label = "Campus Universitario";
        }
        else if(view.getTag().toString().equals("codas_t")){
            lat = Float.parseFloat("-25.2910556");
            lon = Float.parseFloat("-57.5884943");
            label = "Instituto Codas Thompson";
        }
        else{
            lat = Float.parseFloat("-25.2892222");
            lon = Float.parseFloat("-57.6231054");
        }

        // Locale.ENGLISH makes %f use a dot as the decimal separator whatever the device locale
        // is. A comma would split the coordinates wrongly. %f prints six decimals, so a Float such
        // as -25.2892222 is written rounded to six places.
        String url = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",lat,lon,lat,lon,label);
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void shareProduct(View view){
        LinearLayout productoLayout = (LinearLayout) findViewById(R.id.productoLayout);
        // The layout must already be laid out. With a width or height of 0, Bitmap.createBitmap
        // throws.
        Bitmap bm = getBitmapFromView(productoLayout, productoLayout.getHeight(), productoLayout.getWidth());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
        // insertImage returns null on failure: then there is nothing to share.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "Titulo", null);
        if (path == null) {
            return;
        }
        Log.d("SHARE", path);
        Uri uri = Uri.parse(path);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT,"Diaz Gill");
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent,"Compartir con:" ));
    }

    public Bitmap getBitmapFromView(View view, int height, int width) {
        // ARGB_8888 keeps full colour. The canvas draws straight into this bitmap.
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        // The background is painted before the view. With no background, white is filled in so the
        // image has an opaque backdrop.
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * The output height is dp times the screen density, and the width is scaled to keep the aspect
     * ratio. For example, 100 dp at density 2 gives a height of 200 px. A 400×200 bitmap then gets
     * a width of 200×400/200 = 400.
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap, int dp, final Context c) {
        Resources resources = c.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        int newWidth = (int) px;
        int currentWidth = bitmap.getWidth();
        int currentHeight = bitmap.getHeight();
        double factor = (double)(newWidth*currentWidth) / currentHeight;
        int newHeight = (int)px;
        return Bitmap.createScaledBitmap(bitmap, (int)factor, newHeight, true);
    }
}
