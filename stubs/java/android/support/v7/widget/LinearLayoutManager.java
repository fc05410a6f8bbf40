// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls the
// stand-in RecyclerView's vertical list to a row and finds its first wholly visible row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls at the list's next layout with rows, once they have their places. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayoutDone() {
        int count = recyclerView.rows.getChildCount();
        if (pendingPosition >= 0 && pendingPosition < count) {
            recyclerView.scrollTo(0, recyclerView.rows.getChildAt(pendingPosition).getTop());
        }
        if (count > 0) {
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getHeight() > 0 && row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
