// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager, written from its
// callers: scrolls the RecyclerView stand-in to a row and finds the first row shown in full.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls to the row at the next layout, once the rows have their places. */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    void onLayoutChildren() {
        int count = recyclerView.getChildCount();
        if (pendingScrollPosition >= 0 && pendingScrollPosition < count) {
            int contentHeight = recyclerView.getChildAt(count - 1).getBottom();
            int maxScroll = Math.max(0, contentHeight - recyclerView.getHeight());
            recyclerView.scrollTo(0, Math.min(recyclerView.getChildAt(pendingScrollPosition).getTop(), maxScroll));
        }
        pendingScrollPosition = RecyclerView.NO_POSITION;
    }
}
