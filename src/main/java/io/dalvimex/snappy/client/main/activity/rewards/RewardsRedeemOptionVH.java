/*
 * Holds the icon, name and cost views of one option row and fills them from a StoreRewardOption.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.util.ImageLoader;

class RewardsRedeemOptionVH extends RecyclerView.ViewHolder {
    RewardsRedeemOptionVH(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.rewards_option_item_icon);
        storeName = itemView.findViewById(R.id.rewards_option_item_name);
        points = itemView.findViewById(R.id.rewards_option_item_cost);
    }

    private ImageView icon;
    private TextView storeName;
    private TextView points;


    void setItem(Context context, StoreRewardOption item) {
        // An item with no image URL shows no_image_available; the same drawable is passed to
        // ImageLoader for a URL that is given.
        if (!TextUtils.isEmpty(item.imageURL)) {
            ImageLoader.loadImage(context, icon, item.imageURL, R.drawable.no_image_available);
        } else
            icon.setImageResource(R.drawable.no_image_available);

        // The cost is redeemPoints formatted through the rewards_x_points string.
        points.setText(context.getString(R.string.rewards_x_points, item.redeemPoints));
        storeName.setText(item.rewardName);
    }
}
