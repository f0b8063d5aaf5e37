/*
 * Backs a RecyclerView of coupons. setData replaces the held list with a sorted copy and refreshes
 * every row. Each row is a full-width CouponView wrapped in a CouponVH that receives the shared
 * callback, so a tap on any row reports its coupon through that one callback.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for a CouponView.  Displays a list of coupons in a store.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponVH> {
    /**
     * The adapter's own list is filled from setData's argument, so later changes to the caller's
     * list don't alter what is displayed.
     */
    private List<StoreCouponREST> options = new ArrayList<>();
    private Context context;
    @NonNull private AsyncTaskCallback<StoreCouponREST> callback;

    public CouponAdapter(Context context, @NonNull AsyncTaskCallback<StoreCouponREST> callback) {
        this.context = context;
        this.callback = callback;
    }

    @NonNull
    @Override
    public CouponVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are built in code from the adapter's context rather than inflated from the parent;
        // the layout params make each row span the list's width and size to its content.
        CouponView view = new CouponView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CouponVH(view, callback);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponVH holder, int position) {
        holder.setData(options.get(position));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public void setData(@Nullable List<StoreCouponREST> data) {
        options.clear();
        if (data!=null) {
            options.addAll(data);
        }
        // Sorting relies on StoreCouponREST's natural ordering. Null data leaves an empty list,
        // which still triggers a refresh.
        Collections.sort(options);
        // A full refresh with no per-item animations, because any part of the list may have
        // changed.
        notifyDataSetChanged();
    }
}
