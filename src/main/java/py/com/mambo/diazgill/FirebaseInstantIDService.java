/*
 * Sends each newly issued push token to the server's save_token endpoint as form fields token and
 * platform=android, using Basic authentication. The client is synchronous; a failed call or a
 * non-success status is retried at once by recursion, up to five more times.
 */
package py.com.mambo.diazgill;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Extends the app's own messaging service, so incoming messages are shown by the inherited
 * onMessageReceived.
 */
public class FirebaseInstantIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        registerToken(s, 0);
    }

    private void registerToken(String token, int retryCounter ) {
        Log.d("TOKEN", token);
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder().add("token", token).add("platform", "android").build();
        String credentials = "info@company.example" + ":" + "YOUR_PASSWORD";
        credentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        Request request = new Request.Builder()
                .url(Ctx.serverUrl + "/push_notifications/save_token")
                .addHeader("Authorization", credentials)
                .addHeader("Content-Type", "application/json")
                .method("POST", formBody).build();
        try {
            Response response = client.newCall(request).execute();
            // A non-2xx status is turned into an IOException so that it follows the same retry
            // path as a network failure.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            Log.d("HTTP RESPONSE", response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
            // retryCounter starts at 0, so there are at most six attempts in total, with no delay
            // between them.
            if ( retryCounter < 5 ) {
                retryCounter++;
                System.out.println("Retry " + retryCounter);
                registerToken(token, retryCounter);
            }
        }
    }
}
