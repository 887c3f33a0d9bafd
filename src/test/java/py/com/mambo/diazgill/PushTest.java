/*
 * Exercises the app's push messaging service under Robolectric by calling its callbacks directly,
 * with no real messaging backend involved. The helper resolves the app's single service for the
 * messaging event intent, then builds and creates it. One test delivers a data message and checks
 * the notification that gets posted. The other registers tokens and compares them against the stub
 * server's token list, both before and after servidorCaido().
 */
package py.com.mambo.diazgill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class PushTest extends LabTest {

    /** The one service of the app's that the host hands the messaging events to. */
    static FirebaseMessagingService servicioDeMensajes() throws Exception {
        // Limiting the intent to the app's own package means only services this app declares count
        // toward the lookup.
        Intent evento = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(App.get().getPackageName());
        List<ResolveInfo> servicios = App.get().getPackageManager().queryIntentServices(evento, 0);
        // The test fails when no service handles the event, and also when several do.
        assertEquals(1, servicios.size());
        // Loading the class by the name in the manifest avoids hard-coding it, and asSubclass
        // throws if that class is not a FirebaseMessagingService.
        Class<?> clase = Class.forName(servicios.get(0).serviceInfo.name);
        return Robolectric.buildService(clase.asSubclass(FirebaseMessagingService.class)).create().get();
    }

    @Test
    public void mensajeRecibidoMuestraUnaNotificacionQueAbreElInicio() throws Exception {
        Bundle datos = new Bundle();
        datos.putString("message", "Sus resultados ya están disponibles");
        // The text arrives as the "message" entry of the data bundle, not as a notification
        // payload.
        servicioDeMensajes().onMessageReceived(new RemoteMessage(datos));
        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws when nothing was posted.
        Notification notificacion = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(notificacion.getChannelId()));
        assertEquals("Lab Clinico", notificacion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sus resultados ya están disponibles", notificacion.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tokenNuevoSeRegistraEnElServidor() throws Exception {
        FirebaseMessagingService servicio = servicioDeMensajes();
        servicio.onNewToken("token-abc-123");
        // The server stores each entry as "token platform", so this also checks that the platform
        // was sent as android.
        assertTrue(server.tokens.contains("token-abc-123 android"));

        servidorCaido();
        servicio.onNewToken("token-sin-servidor");
        // After servidorCaido() the token must not be recorded.
        assertFalse(server.tokens.contains("token-sin-servidor android"));
    }
}
