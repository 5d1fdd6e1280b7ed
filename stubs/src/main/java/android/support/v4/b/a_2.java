// Bridge, not the library: ActivityCompat under the short name the first commit calls.
package android.support.v4.b;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class a_2 {
    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
