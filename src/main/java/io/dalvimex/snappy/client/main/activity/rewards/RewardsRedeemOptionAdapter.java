/*
 * Feeds StoreRewardOption entries to a RecyclerView, inflating one option row for each item and
 * letting RewardsRedeemOptionVH fill it. setData copies the given entries into the adapter's own
 * list, so later changes to the caller's list show only after another setData call. Passing null
 * empties the list.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;

import java.util.ArrayList;
import java.util.List;

public class RewardsRedeemOptionAdapter extends RecyclerView.Adapter<RewardsRedeemOptionVH> {

    private List<StoreRewardOption> mData;
    /**
     * Used to inflate rows and handed to each holder for string lookup and image loading.
     */
    private final Context mContext;

    public RewardsRedeemOptionAdapter(@NonNull Context context) {
        this.mData = new ArrayList<>();
        this.mContext = context;
    }

    public void setData(@Nullable List<StoreRewardOption> data) {
        mData.clear();
        if (data != null)
            mData.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public RewardsRedeemOptionVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.view_rewards_option_item, parent, false);
        return new RewardsRedeemOptionVH(view);
    }

    @Override
    public void onBindViewHolder(RewardsRedeemOptionVH holder, int position) {
        StoreRewardOption item = mData.get(position);
        holder.setItem(mContext, item);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
