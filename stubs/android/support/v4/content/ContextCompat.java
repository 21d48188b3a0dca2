// Stand-in for the support library's ContextCompat: the permission check, on the framework Context
// (below API 23 permissions are granted at install, so the check passes).
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Always granted below API 23, unlike the library.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.checkSelfPermission(permission) : PackageManager.PERMISSION_GRANTED;
    }
}
