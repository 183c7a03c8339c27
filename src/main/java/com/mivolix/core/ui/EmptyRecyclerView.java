/*
 * A RecyclerView that switches between an empty placeholder and its list content as the adapter's
 * item count moves to and from zero, and can hide a header view while the list is scrolled.
 * setAdapter moves a single data observer from the old adapter to the new one, and that observer's
 * change, insert and remove callbacks all call updateEmptyState. updateEmptyState sets the
 * visibility of the empty view, the optional content view, the container and the list itself. The
 * scroll listener reads the header directly, and it is attached only by setUpHideableScrolling,
 * which stores the header first.
 */
package com.mivolix.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    private View contentView;

    private FrameLayout container;

    private LinearLayout header;

    private boolean headerShown = true;

    /**
     * Running sum of every dy seen by onScrolled, so it tracks the vertical distance in pixels
     * from the top of the list. It is also lowered by one header height at most once between
     * hides.
     */
    private int scrollOffset = 0;

    /**
     * Set once the header-height correction has been applied; hideHeader clears it so the
     * correction can happen again.
     */
    private boolean offsetAdjusted = false;

    /**
     * Kept as one instance so setAdapter can unregister the same object it registered.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new EmptyStateObserver();

    /* Hides the header after scrolling away from the top and shows it again near the top. */
    class HideOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Direction of the last onScrolled delta: true when dy was positive, meaning the content
         * moved down the list.
         */
        boolean scrollingDown;

        HideOnScrollListener() {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // At the bottom of the list, with the header showing and the offset past its height,
            // the header height is subtracted once. Example: header 120 px, offset 500 gives 380,
            // and offsetAdjusted blocks a second subtraction.
            if (!recyclerView.canScrollVertically(1) && EmptyRecyclerView.this.scrollOffset > EmptyRecyclerView.this.header.getHeight() && EmptyRecyclerView.this.headerShown && !EmptyRecyclerView.this.offsetAdjusted) {
                EmptyRecyclerView self = EmptyRecyclerView.this;
                self.scrollOffset = self.scrollOffset - EmptyRecyclerView.this.header.getHeight();
                EmptyRecyclerView.this.offsetAdjusted = true;
            }
            // 0 is the idle scroll state, so the header is only hidden or shown once scrolling
            // stops.
            if (newState == 0) {
                // After a downward scroll the header is hidden only when the offset is beyond its
                // height; otherwise the method returns.
                if (this.scrollingDown) {
                    if (EmptyRecyclerView.this.scrollOffset <= EmptyRecyclerView.this.header.getHeight()) {
                        return;
                    }
                } else if (!(((double) EmptyRecyclerView.this.header.getTranslationY()) < ((double) EmptyRecyclerView.this.header.getHeight()) * -0.6d) || EmptyRecyclerView.this.scrollOffset <= EmptyRecyclerView.this.header.getHeight()) {
                    if (EmptyRecyclerView.this.scrollOffset >= 0 && EmptyRecyclerView.this.scrollOffset < 25) {
                        EmptyRecyclerView.this.showHeader();
                    }
                    return;
                }
                EmptyRecyclerView.this.hideHeader();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            EmptyRecyclerView.this.scrollOffset += dy;
            this.scrollingDown = dy > 0;
        }
    }

    class EmptyStateObserver extends RecyclerView.AdapterDataObserver {
        EmptyStateObserver() {
        }

        @Override
        public void onChanged() {
            EmptyRecyclerView.this.updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            EmptyRecyclerView.this.updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            EmptyRecyclerView.this.updateEmptyState();
        }
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until both emptyView and an adapter exist. When getItemCount() is 0, emptyView becomes
     * visible and contentView, container and this list become gone (8). Otherwise it is the
     * reverse.
     */
    private void updateEmptyState() {
        RecyclerView.Adapter adapter = getAdapter();
        View view = this.emptyView;
        if (view != null && adapter != null) {
            int i = 0;
            boolean z = adapter.getItemCount() == 0;
            this.emptyView.setVisibility(z ? 0 : 8);
            View view2 = this.contentView;
            if (view2 != null) {
                view2.setVisibility(z ? 8 : 0);
            }
            this.container.setVisibility(z ? 8 : 0);
            if (z) {
                i = 8;
            }
            // The list hides itself when empty, so only the placeholder remains visible.
            setVisibility(i);
        }
    }

    private void hideHeader() {
        this.header.setVisibility(8);
        this.headerShown = false;
        // Resetting the flag lets the next visit to the bottom apply the offset correction again.
        this.offsetAdjusted = false;
    }

    private void showHeader() {
        this.header.setVisibility(0);
        this.headerShown = true;
    }

    public void setEmptyView(FrameLayout frameLayout, View view) {
        this.emptyView = view;
        this.container = frameLayout;
        // Clearing any earlier content view means only the container and the list are toggled with
        // the empty view.
        this.contentView = null;
        updateEmptyState();
    }

    public void setEmptyViews(FrameLayout frameLayout, View view, View view2) {
        this.container = frameLayout;
        this.emptyView = view;
        this.contentView = view2;
        updateEmptyState();
    }

    /**
     * The same observer goes to the old adapter's unregisterAdapterDataObserver before the swap and to the new adapter's
     * registerAdapterDataObserver after it. The empty state is then re-evaluated at once, including when the new adapter is
     * null.
     */
    @Override
    public void setAdapter(RecyclerView.Adapter newAdapter) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(this.dataObserver);
        }
        super.setAdapter(newAdapter);
        if (newAdapter != null) {
            newAdapter.registerAdapterDataObserver(this.dataObserver);
        }
        updateEmptyState();
    }

    public void setUpHideableScrolling(LinearLayout linearLayout) {
        this.header = linearLayout;
        addOnScrollListener(new HideOnScrollListener());
    }
}
