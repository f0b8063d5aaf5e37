/*
 * Holds one CouponView row and links the row's selection listener to the adapter's callback, so
 * binding only has to push new data into the view.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;

/**
 * ViewHolder for a CouponView.  Displays a list of coupons.
 */
public class CouponVH extends RecyclerView.ViewHolder {
    @NonNull private AsyncTaskCallback<StoreCouponREST> callback;
    private CouponView view;

    CouponVH(@NonNull CouponView itemView, @NonNull AsyncTaskCallback<StoreCouponREST> callback) {
        super(itemView);
        this.callback = callback;
        this.view = itemView;
        // Rows here are bound only through the StoreCouponREST form of CouponView.setData, so the
        // Object the view reports is cast back to that type.
        this.view.setListener((data) -> callback.onCallback(((StoreCouponREST) data)));
    }

    public void setData(@NonNull StoreCouponREST data) {
        view.setData(data);
    }
}
