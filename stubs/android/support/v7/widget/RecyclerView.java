// Stand-in for the support library's android.support.v7.widget.RecyclerView, written from its callers:
// a vertical LinearLayout that holds one row per adapter position. Setting the adapter or
// notifyDataSetChanged() removes all rows, then creates and binds a ViewHolder for every position.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Passes view type 0 to every onCreateViewHolder call and keeps no holders for reuse, whereas the
 * library asks the adapter's getItemViewType and recycles holders; the layout manager is only
 * called after the LinearLayout has placed the rows.
 */
public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Rows are measured by the LinearLayout, so the hint is not needed. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    void populate() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null) {
            layoutManager.onLayoutChildren();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        void onLayoutChildren() {
        }
    }
}
