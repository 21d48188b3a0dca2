// Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment whose a() hook
// is where a subclass adds its preferences.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public void a() {
    }
}
