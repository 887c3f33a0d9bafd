/*
 * Base activity that holds the shared Ctx, taken from CtxSingleton when initialize is called.
 */
package py.com.mambo.diazgill;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class MasterClass extends AppCompatActivity {

    Ctx ctx;

    public void initialize(Context context){
        ctx = CtxSingleton.getInstance().ctx;
    }
}
