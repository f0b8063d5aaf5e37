/*
 * Rewards tab that lists the signed-in user's store reward cards. onRefresh first checks
 * SnappySingleton for a user; with none it shows the login prompt, otherwise it requests reward
 * profiles for the white-label group and hands the result to updateRewards. updateRewards shows a
 * single full card for one result, a snapping horizontal list for several, and a "no store" label
 * for none or a 404. Selections from either the single card or a list row go to onCoupon,
 * onPunchCard or showCardDetails, which open the matching detail screen. A refresh runs on resume,
 * on tab selection, on a swipe and after the login screen returns.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.RewardsOptionREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.ui.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemRewardsFragment extends SystemBaseTabFragment implements SwipeRefreshLayout.OnRefreshListener {

    public SystemRewardsFragment() {
        super(true);
    }

    //
    // View Components
    //


    private SwipeRefreshLayout refreshLayout;

    /**
     * Shown in place of the rewards content while no user is signed in; onRefresh toggles it
     * against refreshLayout.
     */
    private View loginView;
    private TextView noStoreLabel;
    private RecyclerView storeCardContainer;

    /**
     * Container for singleCardView; it is the view whose visibility changes, since the card sits
     * inside it.
     */
    private View singleCardViewSV;
    private RewardsContainerView singleCardView;

    private RewardsItemAdapter itemAdapter;

    /**
     * Makes each fling stop with one card aligned, giving the list page-by-page behaviour.
     */
    private final SnapHelper snapHelper = new PagerSnapHelper();

    public static SystemRewardsFragment newInstance() {
        return new SystemRewardsFragment();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_system_rewards, container, false);

        refreshLayout = view.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);

        noStoreLabel = view.findViewById(R.id.rewards_no_store_label);

        storeCardContainer = view.findViewById(R.id.rewards_store_cards_container);

        singleCardViewSV = view.findViewById(R.id.single_card_view_sv);
        singleCardView = view.findViewById(R.id.single_card_view);
        // These callbacks route to the same handlers as the list rows, so one card and many cards
        // behave alike; redeem-option taps are ignored in both.
        singleCardView.setListener(new RewardsContainerView.RewardsContainerViewListener() {
            @Override
            public void onCouponSelected(@Nullable StoreCouponREST item) {
                onCoupon(item);
            }

            @Override
            public void onPunchcardSelected(@Nullable StorePunchCardREST item) {
                onPunchCard(item);
            }

            @Override
            public void onRewardsCardSelected(@NonNull CustomerStoreRewardsREST item) {
                showCardDetails(item);
            }

            @Override
            public void onRedeemOptionSelected(@Nullable RewardsOptionREST option) {

            }
        });

        // Set the adapter for all cards
        itemAdapter = new RewardsItemAdapter();
        storeCardContainer.setAdapter(itemAdapter);

        // Logged out view
        loginView = view.findViewById(R.id.rewards_logged_out);
        CircularImageView imageView = loginView.findViewById(R.id.imageView);
        // SRC_IN replaces the icon's colours with the primary colour while keeping its shape.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.new_primary_color), PorterDuff.Mode.SRC_IN);
        imageView.setColorFilter(colorFilter);

        TextView subTitle = loginView.findViewById(R.id.account_login_title);
        subTitle.setText(R.string.rewards_login_prompt);
        subTitle.setVisibility(View.VISIBLE);

        // Request code 2 identifies the login result
        Button loginBtn = loginView.findViewById(R.id.account_login);
        // The result comes back through onActivityResult, which refreshes whenever this request
        // code returns.
        loginBtn.setOnClickListener(v -> startActivityForResult(new Intent(requireContext(), SpeedLoginActivity.class), AppConstants.INTENT_REQUEST_CODE_LOGIN));

        // Snap scroll
        snapHelper.attachToRecyclerView(storeCardContainer);

        // Set item decoration
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.small_padding), 0);
        storeCardContainer.addItemDecoration(spaceItemDecoration);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guards against running before doViewCreate has set up the views that onRefresh touches.
        if (isViewInitialized) {
            // refresh rewards directly on view resumed
            onRefresh(true);
        }
    }

    @Override
    public void onSelected() {
        if (isViewInitialized) {
            onRefresh(true);
        }
    }

    @Override
    public void onRefresh() {
        // A swipe already shows the SwipeRefreshLayout spinner, so the extra loading overlay is
        // skipped.
        onRefresh(true, false);
    }

    @Override
    public void onRefresh(boolean forceRefresh) {
        // Programmatic refreshes show the loading overlay because no swipe spinner is visible.
        onRefresh(forceRefresh, true);
    }

    private void processNotLoggedIn() {

        refreshLayout.setVisibility(View.GONE);

        loginView.setVisibility(View.VISIBLE);
    }

    /**
     * forceRefresh is accepted but not read here; only showLoading changes the behaviour.
     */
    private void onRefresh(boolean forceRefresh, boolean showLoading) {
        //
        // Phase 1. Check whether the user is present
        //

        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            // Stops a swipe spinner that may still be running, since no request will come back to
            // stop it.
            refreshLayout.setRefreshing(false);

            processNotLoggedIn();

            return;
        }

        loginView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);

        //
        // Phase 2. Start the REST request
        //

        if (showLoading) {
            showLoading();
        }

        String groupId = Utils.getWhiteLabelGroupId(requireContext());
        // The callbacks touch the fragment's views directly; only the toast path checks that the
        // fragment still has a context.
        SnappyRESTClient.getCustomerRewardsProfileForAllStores(getContext(), groupId, new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
            @Override
            public void onSuccess(@Nullable CustomerStoreRewardsREST[] rests, @Nullable Header[] headers, int i) {
                //
                // Hide loaders
                //

                refreshLayout.setRefreshing(false);
                hideLoading();

                // Update rewards cards
                updateRewards(rests);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                // Hide loaders
                refreshLayout.setRefreshing(false);
                hideLoading();

                // A 404 means no rewards profiles and shows the empty label. Other errors only
                // show a toast, leaving the cards from the last load on screen.
                if (error.statusCode == 404) {
                    updateRewards(null);
                } else if (getContext() != null) {
                    UIUtils.showToastError(getContext(), error, R.string.error_get_rewards);
                }
            }
        });
    }

    /**
     * Example: one profile shows the single card and hides the list; three fill the adapter and
     * hide the single card; null or an empty array hides both and shows the label.
     */
    private void updateRewards(@Nullable CustomerStoreRewardsREST[] rewards) {
        if (rewards != null && rewards.length > 0) {
            noStoreLabel.setVisibility(View.GONE);

            if (rewards.length == 1) {
                // Only one, just set data to the single card
                storeCardContainer.setVisibility(View.GONE);

                singleCardViewSV.setVisibility(View.VISIBLE);

                singleCardView.setData(rewards[0]);
                singleCardView.showRewardsCard(true);
            } else {
                // Show list
                storeCardContainer.setVisibility(View.VISIBLE);

                itemAdapter.setData(rewards);

                singleCardViewSV.setVisibility(View.GONE);
            }
        } else {
            // No rewards data
            storeCardContainer.setVisibility(View.GONE);
            singleCardViewSV.setVisibility(View.GONE);
            noStoreLabel.setVisibility(View.VISIBLE);
            // Clearing the adapter means stale cards cannot reappear when the list is next shown.
            itemAdapter.setData(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Refreshes on any result code, so a cancelled login simply shows the login prompt again.
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_LOGIN) {
            // Refresh rewards
            onRefresh(true);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The card is sent as a parcelable extra under the detail screen's own key, which that screen
     * reads back in onCreate.
     */
    private void showCardDetails(@NonNull CustomerStoreRewardsREST item) {
        Intent intent = new Intent(getContext(), RewardsStoreCardDetailActivity.class);
        intent.putExtra(RewardsStoreCardDetailActivity.INTENT_REWARDS_ITEM, item);

        startActivity(intent);
    }

    private void onCoupon(@Nullable StoreCouponREST coupon) {
        // Does nothing when the fragment is detached or the tap carried no coupon.
        if (coupon == null || getActivity() == null) {
            return;
        }

        UserREST user = SnappySingleton.getUser();
        // The coupon screen needs the user id, so a user without one is also ignored.
        if (user == null || user.getId() == null) {
            return;
        }

        Intent intent = CouponDetailsActivity.getCreateIntent(getActivity(), coupon, user.getId(), false);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void onPunchCard(@Nullable StorePunchCardREST punchCard) {
        if (punchCard == null || getActivity() == null) {
            return;
        }

        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            return;
        }

        // The punch card and the user id go to the QR screen under the keys item and customerId.
        Intent intent = new Intent(getContext(), RewardsQRActivity.class);
        intent.putExtra("item", punchCard);
        intent.putExtra("customerId", user.getId());

        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }


    @Override
    @Nullable
    public View getActionBarView() {
        return null;
    }

    private class RewardsItemAdapter extends RecyclerView.Adapter<RewardsViewHolder> {

        /**
         * Holds its own copy of the items, so later changes to the array passed in do not affect
         * the list.
         */
        private List<CustomerStoreRewardsREST> mData = new ArrayList<>();

        RewardsItemAdapter() {
        }

        /**
         * Replaces all items and redraws the whole list; null leaves it empty.
         */
        public void setData(@Nullable CustomerStoreRewardsREST[] data) {
            mData.clear();

            if (data != null) {
                Collections.addAll(mData, data);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RewardsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.view_rewards_preview, parent, false);

            return new RewardsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RewardsViewHolder holder, int position) {
            CustomerStoreRewardsREST item = mData.get(position);
            holder.setItem(item);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Each row is its own listener and forwards taps to the fragment's shared handlers.
     */
    private class RewardsViewHolder extends RecyclerView.ViewHolder implements RewardsContainerView.RewardsContainerViewListener {
        CustomerStoreRewardsREST item;

        @NonNull
        RewardsContainerView containerView;

        RewardsViewHolder(@NonNull View itemView) {
            super(itemView);

            containerView = itemView.findViewById(R.id.rewards_container_view);
            containerView.setListener(this);
            // Set once here because rows are reused; setItem only swaps the data.
            containerView.showRewardsCard(true);
        }

        void setItem(CustomerStoreRewardsREST item) {
            this.item = item;

            containerView.setData(item);
        }

        @Override
        public void onCouponSelected(@Nullable StoreCouponREST item) {
            onCoupon(item);
        }

        @Override
        public void onPunchcardSelected(@Nullable StorePunchCardREST item) {
            onPunchCard(item);
        }

        @Override
        public void onRewardsCardSelected(@NonNull CustomerStoreRewardsREST item) {
            showCardDetails(item);
        }

        @Override
        public void onRedeemOptionSelected(@Nullable RewardsOptionREST option) {

        }
    }
}
