package py.com.mambo.diazgill;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (mvn -q test -Dtest=Launcher): does the phone's part and no more. Starts the stub lab
 * server, points the app's server, database folder and proxy settings at this machine, grants the
 * permissions Splash asks for, starts the app as Android does (App, then Splash), opens the
 * activity Splash starts, waits for its refresh and version check, and prints the home screen,
 * whose picture goes to target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    /** Points the app's server, database folder and proxy settings at this machine. */
    static void apuntarAEsteEquipo(LabServer server) {
        Ctx.serverUrl = server.url();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        DBHandler.DB_PATH = App.get().getDatabasePath("db.sqlite").getParent() + "/";
        new File(DBHandler.DB_PATH).mkdirs();
    }

    @Test
    public void start() throws Exception {
        LabServer server = new LabServer();
        apuntarAEsteEquipo(server);
        shadowOf(App.get()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Robolectric.buildActivity(Splash.class).setup();
        Intent siguiente = null;
        for (int i = 0; i < 300 && siguiente == null; i++) {
            idle();
            siguiente = shadowOf(App.get()).getNextStartedActivity();
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
        for (int i = 0; i < 150 && home.latestVersion == null; i++) {
            idle();
        }
        idle();

        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        ViewGroup pantalla = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < pantalla.getChildCount(); i++) {
            if (pantalla.getChildAt(i) instanceof Button) {
                System.out.println("[" + ((Button) pantalla.getChildAt(i)).getText() + "]");
            }
        }
        System.out.println("Análisis en el catálogo: " + home.ctx.queryList("select * from productos").size());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("Diálogo: " + shadowOf(dialogo).getTitle());
        }

        View decor = home.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(imagen));
        try (FileOutputStream out = new FileOutputStream("target/inicio.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Imagen: target/inicio.png");
        server.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }
}
