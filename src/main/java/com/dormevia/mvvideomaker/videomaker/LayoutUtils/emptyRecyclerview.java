/*
 * Keeps an optional empty view in step with its adapter: shown while the adapter reports no items,
 * hidden otherwise.
 */
package com.dormevia.mvvideomaker.videomaker.LayoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view while the adapter has no items.
 */
public class emptyRecyclerview extends RecyclerView {
    private View emptyView;
    /**
     * Rechecks on full changes, inserts and removals, the notices that can change the item count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public emptyRecyclerview(Context context) {
        super(context);
    }

    public emptyRecyclerview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public emptyRecyclerview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void checkIfEmpty() {
        // Does nothing until both an empty view and an adapter are set.
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            // The observer leaves the old adapter so its later changes no longer toggle this
            // view's empty view.
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Registering fires no callback, so the state is checked at once for the new adapter.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }
}
