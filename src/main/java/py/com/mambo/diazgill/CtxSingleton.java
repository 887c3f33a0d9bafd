/*
 * Keeps one Ctx, built eagerly when the class loads from App's application context, so every
 * caller shares it.
 */
package py.com.mambo.diazgill;

import android.content.Context;

public class CtxSingleton {
    public Ctx ctx;

    private static final CtxSingleton ourInstance = new CtxSingleton();

    public static CtxSingleton getInstance() {
        return ourInstance;
    }

    private CtxSingleton() {
        Context appContext = App.get().getApplicationContext();
        ctx = new Ctx(appContext);
    }
}
