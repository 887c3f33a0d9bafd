/*
 * Turns each incoming push data message into a system notification. The "message" entry of the
 * data map becomes the notification text, and tapping the notification opens MainActivity. On
 * Android 8 and later the "lab_clinico" channel is created before posting, and the builder uses
 * the same channel id.
 */
package py.com.mambo.diazgill;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> map = remoteMessage.getData();
        String messageText = map.get("message");
        // If the payload has no "message" key, messageText is null and the notification shows only
        // its title.
        showNotification(messageText);
    }

    private void showNotification(String messageText) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A fixed id means each new notification replaces the previous one instead of adding
        // another.
        int notificationId = 0;

        int sdkVersion = Build.VERSION.SDK_INT;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "lab_clinico")
                .setAutoCancel(true)
                .setContentTitle("Lab Clinico")
                .setContentText(messageText)
                .setSmallIcon(R.drawable.icono)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // desde Android 8 una notificacion sin canal no se muestra
        if (sdkVersion >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a duplicate, so doing it on
            // every message is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel("lab_clinico", "Lab Clinico", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
