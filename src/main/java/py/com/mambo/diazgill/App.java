/*
 * Stores the running application in a static field during onCreate, so get() returns it from then
 * on and null before that.
 */
package py.com.mambo.diazgill;

import android.app.Application;

public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App get() {
        return instance;
    }
}
