package py.com.mambo.diazgill;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Points the app at this host's database folder and at the stub lab server (the version page
 * through the proxy settings), and gives each test a fresh Ctx.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LabTest {
    static LabServer server;
    Ctx ctx;

    @Before
    public void setUpLab() throws Exception {
        if (server == null) {
            server = new LabServer();
        }
        Launcher.apuntarAEsteEquipo(server);
        ctx = CtxSingleton.getInstance().ctx = new Ctx(App.get());
    }

    /** The button of the screen that shows that text. */
    static View boton(Activity pantalla, String texto) {
        for (View vista : pantalla.getWindow().getDecorView().getTouchables()) {
            if (vista instanceof TextView && ((TextView) vista).getText().toString().equals(texto)) {
                return vista;
            }
        }
        throw new AssertionError("sin botón " + texto);
    }

    /** Installs an app of the host's that answers the intent (camera, store). */
    static void instalarApp(Intent intent, String paquete) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = paquete;
        info.activityInfo.name = paquete + ".Main";
        shadowOf(App.get().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Points the app at a loopback port where no server listens. */
    static void servidorCaido() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Ctx.serverUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Runs the main looper in short steps until the condition holds or ten seconds pass. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condición no cumplida a tiempo");
    }
}
