/*
 * Binds one punch card to a list row: icon, name, description and an "x of y earned" line. A card
 * counts as redeemable when earned is at least redeemCount, which colours the rate line green,
 * otherwise red. When a callback is present, tapping a redeemable row passes the card to it, and
 * tapping any other row shows an error dialog.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;

public class PunchCardVH extends RecyclerView.ViewHolder
{
    @NonNull private Context context;
    @Nullable private AsyncTaskCallback<StorePunchCardREST> callback;

    private ImageView itemIcon;
    private TextView itemName;
    private TextView itemDescription;
    private TextView rate;
    private ImageView arrow;

    /**
     * Looks up the child views once, so that setData can rebind a recycled row without searching
     * the layout again.
     */
    PunchCardVH(@NonNull Context context, View itemView, @Nullable AsyncTaskCallback<StorePunchCardREST> callback)
    {
        super(itemView);

        this.context = context;
        this.callback = callback;

        itemIcon = itemView.findViewById(R.id.punch_card_icon);
        itemName = itemView.findViewById(R.id.punch_card_name);
        itemDescription = itemView.findViewById(R.id.punch_card_description);
        rate = itemView.findViewById(R.id.punch_card_rate);
        arrow = itemView.findViewById(R.id.reward_item_arrow);
    }

    public void setData(StorePunchCardREST card)
    {
        // The icon is cleared in the empty case so a recycled row doesn't keep the previous card's
        // image.
        if(!TextUtils.isEmpty(card.imageURL))
        {
            itemIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(context, itemIcon, card.imageURL, 0);
        }
        else
        {
            itemIcon.setVisibility(View.GONE);
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(card.name);
        itemDescription.setText(card.description);

        // The click listener reads the card from the tag rather than capturing it, so the row
        // always reports the card it currently shows.
        itemView.setTag(card);

        rate.setText(context.getString(R.string.rewards_punch_cards_x_of_y_earned, card.earned, card.redeemCount, card.unitPluralString));

        // Example: earned 10 with redeemCount 10 is redeemable; earned 7 with redeemCount 10 is
        // not.
        boolean redeemable = card.earned >= card.redeemCount;
        if (redeemable)
        {
            rate.setTextColor(ContextCompat.getColor(context, R.color.SnappyDefaultThemeGreen));
        }
        else
        {
            rate.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        // Without a callback no click listener is ever set on this holder, so the row does nothing
        // when tapped.
        if (callback == null)
        {
            arrow.setVisibility(View.GONE);
        }
        else
        {
            arrow.setVisibility(View.VISIBLE);

            if (redeemable)
            {
                arrow.setColorFilter(ContextCompat.getColor(context, R.color.tertiary_label_color));
                // Each bind replaces the previous listener, so a recycled row never keeps the
                // behaviour of its old card.
                itemView.setOnClickListener(v -> callback.onCallback((StorePunchCardREST) v.getTag()));
            }
            else
            {
                arrow.setColorFilter(ContextCompat.getColor(context, R.color.disabled_color));
                itemView.setOnClickListener((v) ->
                {
                    // Shows only a title and an OK button; tapping outside the dialog also closes
                    // it.
                    AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle(R.string.error_punch_card_use)
                        .setPositiveButton(R.string.ok, (dialog, which) ->  dialog.dismiss())
                        .create();
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                });
            }
        }
    }
}
