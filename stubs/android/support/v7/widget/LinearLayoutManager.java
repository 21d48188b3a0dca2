// Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView stand-in's list
// and reports its first fully visible row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {
    private ListView list;

    public LinearLayoutManager(Context context) {
    }

    void attach(ListView list) {
        this.list = list;
    }

    public void scrollToPosition(int position) {
        // Ignored until attached; the library keeps it for the next layout.
        if (list != null)
            list.setSelection(position);
    }

    /** -1 (NO_POSITION) when no row is fully visible. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null)
            return RecyclerView.NO_POSITION;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight())
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
