// Stand-in for the support library's MenuItemCompat (obfuscated member names): b starts the
// refresh item's spinner (an indeterminate ProgressBar as its action view), a stops it.
package android.support.v4.view;

import android.view.MenuItem;
import com.tordenor.kitkatsukhmansong.R;

public class MenuItemCompat {
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
