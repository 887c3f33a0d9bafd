package py.com.mambo.diazgill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends LabTest {

    @Test
    public void mensajeRecibidoMuestraUnaNotificacionQueAbreElInicio() {
        Bundle datos = new Bundle();
        datos.putString("message", "Sus resultados ya están disponibles");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(datos));
        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notificacion = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lab Clinico", notificacion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sus resultados ya están disponibles", notificacion.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tokenNuevoSeRegistraEnElServidor() throws Exception {
        FirebaseInstantIDService servicio = Robolectric.buildService(FirebaseInstantIDService.class).create().get();
        servicio.onNewToken("token-abc-123");
        assertTrue(server.tokens.contains("token-abc-123 android"));

        servidorCaido();
        servicio.onNewToken("token-sin-servidor");
        assertFalse(server.tokens.contains("token-sin-servidor android"));
    }
}
