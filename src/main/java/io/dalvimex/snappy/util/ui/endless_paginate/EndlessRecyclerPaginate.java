package io.dalvimex.snappy.util.ui.endless_paginate;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemCreator;

/**
 * Endless paging for a RecyclerView that does not scroll itself because it sits inside a
 * NestedScrollView (which lays out every row). It asks for the next page when the scroll view
 * shows the end of the list, or is within one screen of it, and the callbacks are neither loading
 * nor done. The same check runs after every layout, so a first page too short to fill the screen
 * loads the next one without any scrolling.
 */
public class EndlessRecyclerPaginate extends Paginate {

    @NonNull private final RecyclerView recyclerView;
    @NonNull private final Callbacks callbacks;
    @NonNull private final NestedScrollView nestedScrollView;
    /**
     * Null unless a loading row was asked for.
     */
    private final LoadingRowAdapter loadingRowAdapter;

    private final NestedScrollView.OnScrollChangeListener scrollListener =
            (v, scrollX, scrollY, oldScrollX, oldScrollY) -> checkEndOffset();
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkEndOffset;

    @SuppressWarnings("unchecked")
    private EndlessRecyclerPaginate(@NonNull RecyclerView recyclerView, @NonNull Callbacks callbacks,
                                    @NonNull NestedScrollView nestedScrollView, boolean addLoadingListItem) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        this.nestedScrollView = nestedScrollView;

        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        if (addLoadingListItem && adapter != null) {
            loadingRowAdapter = new LoadingRowAdapter(adapter);
            recyclerView.setAdapter(loadingRowAdapter);
        } else {
            loadingRowAdapter = null;
        }

        nestedScrollView.setOnScrollChangeListener(scrollListener);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        checkEndOffset();
    }

    /**
     * Shows or hides the loading row (when there is one).
     */
    @Override
    public void setHasMoreDataToLoad(boolean hasMoreDataToLoad) {
        if (loadingRowAdapter != null) {
            loadingRowAdapter.setLoadingRowShown(hasMoreDataToLoad);
        }
    }

    /**
     * Stops paging and puts the original adapter back.
     */
    @Override
    public void unbind() {
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (loadingRowAdapter != null) {
            loadingRowAdapter.unbind();
            recyclerView.setAdapter(loadingRowAdapter.wrapped);
        }
    }

    private void checkEndOffset() {
        if (callbacks.hasLoadedAllItems()) {
            setHasMoreDataToLoad(false);
            return;
        }
        setHasMoreDataToLoad(true);
        if (callbacks.isLoading()) {
            return;
        }

        int[] listLocation = new int[2];
        int[] scrollLocation = new int[2];
        recyclerView.getLocationInWindow(listLocation);
        nestedScrollView.getLocationInWindow(scrollLocation);
        // Pixels of the list below the scroll view's visible bottom edge.
        int listBottom = listLocation[1] + recyclerView.getHeight();
        int visibleBottom = scrollLocation[1] + nestedScrollView.getHeight();
        if (listBottom - visibleBottom <= nestedScrollView.getHeight()) {
            callbacks.onLoadMore();
        }
    }

    public static class Builder {
        @NonNull private final RecyclerView recyclerView;
        @NonNull private final Callbacks callbacks;
        @NonNull private final NestedScrollView nestedScrollView;
        private boolean addLoadingListItem = true;

        public Builder(@NonNull RecyclerView recyclerView, @NonNull Callbacks callbacks,
                       @NonNull NestedScrollView nestedScrollView) {
            this.recyclerView = recyclerView;
            this.callbacks = callbacks;
            this.nestedScrollView = nestedScrollView;
        }

        /**
         * Whether a loading row is shown at the end of the list while more items may come. The
         * list's adapter must be set before build() for the row to be added.
         */
        public Builder addLoadingListItem(boolean addLoadingListItem) {
            this.addLoadingListItem = addLoadingListItem;
            return this;
        }

        public EndlessRecyclerPaginate build() {
            return new EndlessRecyclerPaginate(recyclerView, callbacks, nestedScrollView, addLoadingListItem);
        }
    }

    /**
     * Wraps the list's adapter and adds one loading row after its items while shown.
     */
    private static class LoadingRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int ITEM_VIEW_TYPE_LOADING = Integer.MAX_VALUE - 50;

        @NonNull final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;
        private boolean loadingRowShown = false;

        /**
         * Passes the wrapped adapter's changes on. Its positions are the same here, since the
         * loading row comes after them.
         */
        private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        };

        LoadingRowAdapter(@NonNull RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped) {
            this.wrapped = wrapped;
            wrapped.registerAdapterDataObserver(observer);
        }

        void unbind() {
            wrapped.unregisterAdapterDataObserver(observer);
        }

        void setLoadingRowShown(boolean shown) {
            if (loadingRowShown == shown) {
                return;
            }
            loadingRowShown = shown;
            if (shown) {
                notifyItemInserted(wrapped.getItemCount());
            } else {
                notifyItemRemoved(wrapped.getItemCount());
            }
        }

        private boolean isLoadingRow(int position) {
            return loadingRowShown && position == wrapped.getItemCount();
        }

        @Override
        public int getItemCount() {
            return wrapped.getItemCount() + (loadingRowShown ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return isLoadingRow(position) ? ITEM_VIEW_TYPE_LOADING : wrapped.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return isLoadingRow(position) ? RecyclerView.NO_ID : wrapped.getItemId(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == ITEM_VIEW_TYPE_LOADING) {
                return LoadingListItemCreator.DEFAULT.onCreateViewHolder(parent, viewType);
            }
            return wrapped.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (isLoadingRow(position)) {
                LoadingListItemCreator.DEFAULT.onBindViewHolder(holder, position);
            } else {
                wrapped.onBindViewHolder(holder, position);
            }
        }
    }
}
