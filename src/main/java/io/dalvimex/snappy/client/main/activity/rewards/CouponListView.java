/*
 * Shows a vertical list of coupons and stays hidden until it has something to show. init wires up
 * a CouponAdapter whose row callback forwards taps to the listener set later. setData drops
 * coupons whose shouldShow is false, hides the whole view when none remain, and hands the rest to
 * the adapter for sorting and display.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.util.ui.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a vertical list of coupons.
 */
public class CouponListView extends ConstraintLayout {
    private CouponAdapter couponAdapter;
    private CouponListViewListener listener;

    public CouponListView(Context context) {
        super(context);
        init(context);
    }

    public CouponListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CouponListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_coupon_list_view, this);
        RecyclerView recyclerView = findViewById(R.id.coupon_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The lambda reads the listener field at tap time, so setListener may be called before or
        // after data is set; while the listener is null, taps are ignored.
        couponAdapter = new CouponAdapter(context, (data) -> {
            if (listener != null) {
                listener.onCouponSelected(data);
            }
        });
        recyclerView.setAdapter(couponAdapter);
        // Spacing between rows comes from the small padding dimension.
        recyclerView.addItemDecoration(new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.small_padding), 1));
        // The view starts hidden so an empty list takes no space before the first setData.
        setVisibility(GONE);
    }

    public void setData(@Nullable List<StoreCouponREST> data) {
        // Filtering into a new list leaves the caller's list untouched. Example: three coupons,
        // one with shouldShow false, make the view visible with two rows.
        List<StoreCouponREST> coupons = new ArrayList<>();
        if (data != null) {
            for (StoreCouponREST coupon : data) {
                if (coupon.shouldShow()) {
                    coupons.add(coupon);
                }
            }
        }
        // Null data, or data where every coupon is filtered out, hides the view but still clears
        // the adapter.
        if (coupons.isEmpty()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }

        couponAdapter.setData(coupons);
    }

    public void setListener(@Nullable CouponListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Receives a tapped coupon; the adapter passes on whatever the row reported.
     */
    public interface CouponListViewListener {
        void onCouponSelected(@Nullable StoreCouponREST coupon);
    }
}
