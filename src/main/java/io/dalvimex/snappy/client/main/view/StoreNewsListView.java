/*
 * RecyclerView of store news cards that loads pages from SnappyRESTClient.getStoreNews. onRefresh
 * resets all paging state, loads the first page and replaces the adapter data. onLoadMore is
 * driven by the EndlessRecyclerPaginate attached in setNestedScrollView; it fetches the next range
 * and appends only news whose uuId has not been seen. numLoaded, totalItemCount and pageOffset
 * together set the next request range and, through hasLoadedAllItems, when paging stops. The view
 * stays hidden until a refresh reports at least one item.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.paginate.Paginate;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.ui.endless_paginate.EndlessRecyclerPaginate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreNewsListView extends RecyclerView implements Paginate.Callbacks{
    /**
     * Number of items requested in each page.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * The total reported on refresh, or the loaded count once a page brings nothing new.
     */
    private int totalItemCount = 0;
    private boolean loading = false;
    private int numLoaded = 0;
    /**
     * Shift added to request positions when the reported total drifts from the known total.
     */
    private int pageOffset = 0;
    NewsAdapter newsAdapter;
    @NonNull
    Map<String, StoreNewsREST> loadedNews = new HashMap<>();

    public StoreNewsListView(Context context) {
        super(context);
        init(context);
    }

    public StoreNewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StoreNewsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        int padding = getResources().getDimensionPixelSize(R.dimen.padding);

        setLayoutManager(new LinearLayoutManager(context, VERTICAL, false));
        setPadding(padding, padding, padding, padding);

        // Hidden until onRefresh reports at least one item.
        setVisibility(GONE);

        newsAdapter = new NewsAdapter(context);
        super.setAdapter(newsAdapter);
    }

    public void setNestedScrollView(@NonNull NestedScrollView nestedScrollView) {
        // Paging starts only after this call; the builder registers this view as the Paginate
        // callbacks.
        new EndlessRecyclerPaginate.Builder(this, this, nestedScrollView)
                .addLoadingListItem(true)
                .build();
    }

    @Override
    public void onLoadMore() {
        loading = true;
        // Requests the next range of positions. Example: numLoaded 10 and pageOffset 0 ask for 11
        // through 20; with pageOffset 2 they ask for 13 through 22.
        SnappyRESTClient.getStoreNews(getContext(), numLoaded + pageOffset + 1, PAGE_SIZE + numLoaded + pageOffset, "", Utils.getWhiteLabelGroupId(getContext()), (storeNewsRESTs, headers, statusCode) -> {
            if(storeNewsRESTs != null) {
                List<StoreNewsREST> filtered = new ArrayList<>(storeNewsRESTs.length);
                for(StoreNewsREST newsREST : storeNewsRESTs) {
                    // Items seen before are skipped, so a shifted range does not add a card twice.
                    if(!loadedNews.containsKey(newsREST.uuId)) {
                        loadedNews.put(newsREST.uuId, newsREST);
                        filtered.add(newsREST);
                    }
                }

                numLoaded += filtered.size();
                newsAdapter.addData(filtered.toArray(new StoreNewsREST[0]));

                // A page with nothing new ends paging by making hasLoadedAllItems return true.
                if(filtered.size()==0){
                    totalItemCount = numLoaded;
                }
            }

            loading = false;

            int reportedTotal = SnappyRESTClient.getHeaderIntValue(headers, "Response-Size", -1);
            // Example: totalItemCount 30 and a reported total of 32 set pageOffset to 2, moving
            // later requests two positions on. A missing header (-1) leaves it unchanged.
            if(reportedTotal >= 0 && reportedTotal!=totalItemCount+pageOffset){
                pageOffset = reportedTotal-totalItemCount;
            }

        }, error -> {
            // Clearing the flag lets the paginator try again later.
            loading = false;
            UIUtils.showToastError(getContext(), error, R.string.error_get_store_news);
        });
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Also true before the first refresh, since both counters start at 0.
        return numLoaded >= totalItemCount;
    }

    public boolean needsRefresh(int activityYPos) {
        // With nothing known yet a refresh is always needed; otherwise the result depends on
        // whether activityYPos is at or above this view's top.
        if(totalItemCount == 0)
            return true;
        else {
            return activityYPos <= getTop();
        }
    }

    public void onRefresh(boolean activityForeground) {
        if(activityForeground) {
            // State is reset before the request and again in its callback, so the counters reflect
            // only this response even if a load-more reply arrives in between.
            loadedNews.clear();
            numLoaded = 0;
            totalItemCount = 0;
            pageOffset = 0;

            SnappyRESTClient.getStoreNews(getContext(), 1, PAGE_SIZE, "", Utils.getWhiteLabelGroupId(getContext()), (newsRESTs, responseHeaders, statusCode) -> {
                loadedNews.clear();
                numLoaded = 0;
                totalItemCount = 0;
                pageOffset = 0;

                final int reportedTotal = SnappyRESTClient.getHeaderIntValue(responseHeaders, "Response-Size", -1);
                // Uses the Response-Size header when present, else the number of items returned; a
                // missing header with 7 items gives 7.
                totalItemCount = reportedTotal < 0 ? (newsRESTs == null ? 0 : newsRESTs.length) : reportedTotal;

                if(totalItemCount <= 0)
                    setVisibility(GONE);
                else
                    setVisibility(VISIBLE);

                if(newsRESTs != null) {
                    for(StoreNewsREST newsREST : newsRESTs) {
                        loadedNews.put(newsREST.uuId, newsREST);
                    }

                    numLoaded += newsRESTs.length;
                }

                // Replaces the whole list; null empties it.
                newsAdapter.setData(newsRESTs);
            }, error -> UIUtils.showToastError(getContext(), error, R.string.error_get_store_news));
        }
    }

    public void setOnCardClickedListener(OnCardClickedListener cardClickedListener) {
        // Stored on the adapter and read at click time, so it also applies to cards bound earlier.
        newsAdapter.cardClickListener = cardClickedListener;
    }

    public interface OnCardClickedListener {
        void onCardClicked(@NonNull StoreNewsREST news);
    }

    private static class NewsViewHolder extends RecyclerView.ViewHolder {
        View cardContainer;
        ImageView icon, shareIcon;
        TextView title, content;

        NewsViewHolder(@NonNull final View itemView){
            super(itemView);
            shareIcon = itemView.findViewById(R.id.share_icon);
            icon = itemView.findViewById(R.id.news_card_image);
            title = itemView.findViewById(R.id.news_card_title);
            content = itemView.findViewById(R.id.news_card_content);
            cardContainer = itemView.findViewById(R.id.news_container);
        }
    }


    private static class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder>{
        private final Context mContext;

        private List<StoreNewsREST> mData = new ArrayList<>();
        OnCardClickedListener cardClickListener;

        NewsAdapter(@NonNull Context context){
            mContext = context;
        }

        void setData(@Nullable StoreNewsREST []data){
            mData.clear();
            if(data!=null) {
                Collections.addAll(mData, data);
            }

            notifyDataSetChanged();
        }

        void addData(@Nullable StoreNewsREST []data){
            // A null or empty page skips the change notification.
            if(data!=null && data.length > 0) {
                Collections.addAll(mData, data);

                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View vw = LayoutInflater.from(mContext).inflate(R.layout.view_news_card, parent, false);
            return new NewsViewHolder(vw);
        }

        @Override
        public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
            StoreNewsREST news = mData.get(position);

            // Cards without an image URL hide the icon, so a recycled holder does not keep an
            // earlier image showing.
            if(!TextUtils.isEmpty(news.imgUrl)) {
                ImageLoader.loadImage(mContext, holder.icon, news.imgUrl, 0);
                holder.icon.setVisibility(VISIBLE);
            } else {
                holder.icon.setVisibility(GONE);
            }
            holder.title.setText(news.title);
            holder.content.setText(news.content);
            // Set on every bind and captures this position's news, so a recycled holder opens the
            // news it now shows.
            holder.cardContainer.setOnClickListener(view -> {
                if(cardClickListener != null) {
                    cardClickListener.onCardClicked(news);
                }
            });
            // The share icon appears only for SHARE news.
            if (news.type == StoreNewsREST.NEWS_ACTION_TYPE.SHARE)
                holder.shareIcon.setVisibility(VISIBLE);
            else
                holder.shareIcon.setVisibility(GONE);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}
