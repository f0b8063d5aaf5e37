/*
 * Card view that summarizes a customer's rewards at one store: header and logo images, tier, store
 * name, points, a member balance, and a spending progress bar toward the next tier. The layout is
 * inflated once in init, which all three constructors call. setRewards fills every field from a
 * CustomerStoreRewardsREST. Prices are formatted with Locale.CANADA. The generic rounded logo used
 * when no logo URL exists is built once and kept in a static field shared by all instances.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.RoundedRectCornerImageView;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

public class RewardsCardView extends CardView
{
    ImageView headerImage;
    RoundedRectCornerImageView logoImage;

    TextView tier;
    TextView storeName;
    TextView tierProgressLabel;
    ProgressBar tierProgress;
    TextView pointsBalance;
    TextView memberBalance;

    View pointsContainer;
    View balanceContainer;
    View divider;

    public RewardsCardView(Context context)
    {
        super(context);
        init(context);
    }

    public RewardsCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RewardsCardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The card corner radius comes from the same dimension that getRoundedGenericIcon uses for the
     * fallback logo's corners.
     */
    private void init(Context context)
    {
        inflate(context, R.layout.view_rewards_card, this);

        setRadius(context.getResources().getDimension(R.dimen.rewards_card_radius));

        headerImage = findViewById(R.id.rewards_header_image);
        logoImage = findViewById(R.id.rewards_store_logo);
        tier = findViewById(R.id.rewards_tier);
        storeName = findViewById(R.id.rewards_store_name);
        tierProgressLabel = findViewById(R.id.rewards_progress_label);
        tierProgress = findViewById(R.id.rewards_progress);
        pointsBalance = findViewById(R.id.rewards_points_balance);
        pointsContainer = findViewById(R.id.rewards_points_container);
        balanceContainer = findViewById(R.id.rewards_membership_balance_container);
        memberBalance = findViewById(R.id.rewards_membership_balance);
        divider = findViewById(R.id.rewards_divider);

        tierProgress.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.rewards_progress));
    }

    @SuppressLint("SetTextI18n")
    public void setRewards(CustomerStoreRewardsREST card)
    {
        if (TextUtils.isEmpty(card.rewardsLogoUrl))
        {
            logoImage.setImageDrawable(getRoundedGenericIcon(getContext()));
        }
        else
        {
            ImageLoader.loadImage(getContext(), logoImage, card.rewardsLogoUrl, R.drawable.s_icon);
        }
        // In a white-labelled app the default header is always used and the logo is hidden,
        // whatever URLs the card has.
        if (Utils.isWhiteLabeledApp(getContext()))
        {
            headerImage.setImageResource(R.drawable.rewards_card_bg);
            logoImage.setVisibility(View.GONE);
        }
        else if (TextUtils.isEmpty(card.rewardsCardUrl))
        {
            headerImage.setImageResource(R.drawable.rewards_card_bg);
            logoImage.setVisibility(View.VISIBLE);
        }
        else
        {
            ImageLoader.loadImage(getContext(), headerImage, card.rewardsCardUrl, R.drawable.rewards_card_bg);
            logoImage.setVisibility(View.GONE);
        }

        tier.setText(card.tierString);
        storeName.setText(card.storeName);
        pointsBalance.setText(Integer.toString(card.points));

        // Balance, tier and divider are shown only for members; otherwise all three are hidden.
        if (card.isMember)
        {
            balanceContainer.setVisibility(View.VISIBLE);
            memberBalance.setText(UIUtils.getPriceString(card.balance, Locale.CANADA));
            tier.setVisibility(View.VISIBLE);
            tier.setText(card.tierString);
            divider.setVisibility(View.VISIBLE);
        }
        else
        {
            balanceContainer.setVisibility(View.GONE);
            tier.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // A value of 0 means the top tier has been reached, so the bar is drawn full, 100 out of
        // 100, with the maximum-level label.
        if (card.spendToNextLevel == 0)
        {
            tierProgressLabel.setVisibility(View.VISIBLE);
            tierProgress.setVisibility(View.VISIBLE);

            tierProgress.setMax(100);
            // The animated setProgress overload exists only from API level N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                tierProgress.setProgress(100, true);
            }
            else
            {
                tierProgress.setProgress(100);
            }
            tierProgressLabel.setText(R.string.rewards_maximum_level);
        }
        else if (card.spendToNextLevel > 0)
        {
            tierProgressLabel.setVisibility(View.VISIBLE);
            tierProgress.setVisibility(View.VISIBLE);

            // Amounts are multiplied by 100 so that cents survive the int conversion. Example:
            // totalSpending 37.50 with a next-level total of 100.00 gives progress 3750 out of a
            // max of 10000, a 37.5% bar.
            tierProgress.setMax((int) (card.getToNextLevelTotal() * 100));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                tierProgress.setProgress((int) (card.totalSpending * 100), true);
            }
            else
            {
                tierProgress.setProgress((int) (card.totalSpending * 100));
            }
            tierProgressLabel.setText(getContext().getString(R.string.rewards_progress_label, UIUtils.getPriceString(card.totalSpending, Locale.CANADA), UIUtils.getPriceString(card.getToNextLevelTotal(), Locale.CANADA)));
        }
        else
        {
            tierProgressLabel.setVisibility(View.GONE);
            tierProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Built on the first call and reused from then on, so it keeps the resources of the first
     * context that asked for it.
     */
    @Nullable
    private static Drawable roundedIcon = null;

    /**
     * Decodes the generic icon and rounds its corners by the card radius, so the fallback logo
     * matches the card's shape.
     */
    public static Drawable getRoundedGenericIcon(Context context)
    {
        if (roundedIcon == null)
        {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.s_icon);
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), icon);
            rounded.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.rewards_card_radius));
            roundedIcon = rounded;
        }
        return roundedIcon;
    }
}
