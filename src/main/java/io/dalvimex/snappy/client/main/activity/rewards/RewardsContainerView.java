/*
 * Builds a rewards panel from four vertically stacked sections: a store rewards card, a list of
 * redeemable options, a coupon list and a punch-card list. init inflates the layout and wires the
 * lists. setData fills the card, coupons and punch cards from one rewards record. setRedeemOptions
 * drives the options list, and setStore or showRewardsCard decide whether the card is shown. Taps
 * on the card, a coupon or a punch card are passed to the single optional
 * RewardsContainerViewListener, and each one is dropped while no listener is set.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.RewardsOptionREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.List;

public class RewardsContainerView extends LinearLayout implements CouponListView.CouponListViewListener {

    /**
     * Tapping it reports rewardsItem, but only when both a listener and a record are present.
     */
    private RewardsCardView storeCard;

    /**
     * The record last given to setData, read by the card's click handler; it is null before any
     * data arrives and after setData(null).
     */
    @Nullable
    private CustomerStoreRewardsREST rewardsItem;

    /**
     * Wraps the options list and is shown or hidden only by setRedeemOptions.
     */
    private View optionsContainer;
    private CouponListView couponContainer;

    private PunchCardAdapter punchardAdapter;
    private RewardsRedeemOptionAdapter itemAdapter;

    private View punchCardContainer;

    public RewardsContainerView(Context context) {
        super(context);
        init(context);
    }

    public RewardsContainerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RewardsContainerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors come here, so the children exist whichever constructor the layout
     * inflater uses. The layout is inflated into this view itself, so the findViewById calls below
     * search its own children.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_rewards_container, this);
        setOrientation(VERTICAL);

        storeCard = findViewById(R.id.rewards_store_card);
        // rewardsItem is read at click time, so the handler always follows the latest setData.
        storeCard.setOnClickListener(v -> {
            if (listener != null && rewardsItem != null)
                listener.onRewardsCardSelected(rewardsItem);
        });
        // The card stays hidden until setStore or showRewardsCard shows it; setData never changes
        // its visibility.
        storeCard.setVisibility(GONE);

        optionsContainer = findViewById(R.id.rewards_redeemable_options_container);
        //list
        RecyclerView itemsView = findViewById(R.id.rewards_redeemable_options_view);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        itemsView.setLayoutManager(llm);
        itemAdapter = new RewardsRedeemOptionAdapter(context);
        itemsView.setAdapter(itemAdapter);

        //Hide option list while data isn't set.
        optionsContainer.setVisibility(GONE);

        // Setup Coupon list
        couponContainer = findViewById(R.id.rewards_coupon_container);
        // This view listens to the coupon list, and onCouponSelected passes each selection
        // outward.
        couponContainer.setListener(this);

        //Punchcards
        punchCardContainer = findViewById(R.id.rewards_punch_card_container);

        RecyclerView punchCardView = findViewById(R.id.rewards_punch_card_view); //recycler view
        LinearLayoutManager llm2 = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        punchCardView.setLayoutManager(llm2);
        // Punch-card taps go to onPunchCard, which passes them to the outer listener.
        punchardAdapter = new PunchCardAdapter(context, this::onPunchCard);
        punchCardView.setAdapter(punchardAdapter);

        punchCardContainer.setVisibility(GONE);
    }

    @Override
    public void onCouponSelected(@Nullable StoreCouponREST coupon) {
        if (listener != null) {
            listener.onCouponSelected(coupon);
        }
    }


    /**
     * Passes the value through unchanged, null included, and drops it when no listener is set.
     */
    public void onPunchCard(@Nullable StorePunchCardREST punchcard) {
        if (listener != null) {
            listener.onPunchcardSelected(punchcard);
        }
    }

    public interface RewardsContainerViewListener {
        void onRewardsCardSelected(@NonNull CustomerStoreRewardsREST rewardsItem);

        void onRedeemOptionSelected(@Nullable RewardsOptionREST item);

        void onPunchcardSelected(@Nullable StorePunchCardREST punchcard);

        void onCouponSelected(@Nullable StoreCouponREST coupon);
    }

    @Nullable
    private RewardsContainerViewListener listener;

    public void setListener(@Nullable RewardsContainerViewListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the record for card clicks, then refreshes the card, coupons and punch cards. A null
     * record clears the coupons and hides the punch cards; the options section is left untouched.
     * A record whose punchCards list is empty hides that section instead of showing an empty list.
     */
    public void setData(@Nullable CustomerStoreRewardsREST data) {
        this.rewardsItem = data;

        storeCard.setRewards(data);

        if (data == null) {
            couponContainer.setData(null);
            punchCardContainer.setVisibility(GONE);
        } else {
            couponContainer.setData(data.coupons);

            if (data.punchCards == null || data.punchCards.isEmpty())
                punchCardContainer.setVisibility(GONE);
            else {
                punchCardContainer.setVisibility(VISIBLE);
                punchardAdapter.setData(data.punchCards);
            }
        }
    }

    /**
     * Sets the card's visibility directly; setStore also sets it, so whichever of the two is
     * called last decides.
     */
    public void showRewardsCard(boolean bool) {
        this.storeCard.setVisibility(bool ? VISIBLE : GONE);
    }

    /**
     * Shows the card when the store supports guest rewards or membership, for example membership
     * alone, and hides it only when neither flag is set.
     */
    public void setStore(@NonNull StoreREST store) {
        if (store.getFeatures().guestRewardsSupported || store.getFeatures().membershipSupported)
            this.storeCard.setVisibility(VISIBLE);
        else this.storeCard.setVisibility(GONE);
    }

    /**
     * A null or empty list hides the section without calling the adapter, so the adapter keeps its
     * previous list until the next non-empty call.
     */
    public void setRedeemOptions(@Nullable List<StoreRewardOption> itemList) {
        if (itemList == null || itemList.isEmpty())
            optionsContainer.setVisibility(GONE);
        else {
            optionsContainer.setVisibility(VISIBLE);
            itemAdapter.setData(itemList);
        }
    }
}
