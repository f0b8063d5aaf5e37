/*
 * Screen showing the signed-in customer's rewards for the current store taken from
 * SnappySingleton. It has three states: a login prompt, an error label, and a RewardsContainerView
 * with the rewards card, punch cards, coupons and redeem options. Each refresh (on resume, on
 * swipe-to-refresh, and after returning from login) starts two requests: reward options go to
 * updateOptions, and the customer profile goes to updateRewards. A failed profile request keeps
 * any earlier data on screen. Taps inside the container open the coupon, punch card QR, or card
 * detail screens, each with a slide transition.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.RewardsOptionREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

import java.util.List;

public class RewardsActivity extends SnappyActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Last profile that loaded successfully; updateRewards keeps it shown when a later request
     * fails.
     */
    @Nullable CustomerStoreRewardsREST currentItem = null;

    private View loginView;
    private TextView errorLabel;
    private RewardsContainerView successContainer;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        refreshLayout = findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            UIUtils.setActionBarStyles(this, ab);
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(R.layout.action_bar_rewards_activity);
            View v = ab.getCustomView();
            v.findViewById(R.id.action_bar_back).setOnClickListener(view -> onFinish());
            v.findViewById(R.id.rewards_history).setOnClickListener(view -> onHistory());
        }

        loginView = findViewById(R.id.rewards_logged_out);
        ((CircularImageView)loginView.findViewById(R.id.imageView)).setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.new_primary_color), PorterDuff.Mode.SRC_IN));

        errorLabel = findViewById(R.id.rewards_no_store_label);
        successContainer = findViewById(R.id.rewards_container_view);

        TextView title = loginView.findViewById(R.id.account_login_title);
        title.setText(R.string.rewards_login_prompt);
        title.setVisibility(View.VISIBLE);
        ((Button)loginView.findViewById(R.id.account_login)).setOnClickListener(v -> startActivityForResult(new Intent(RewardsActivity.this, SpeedLoginActivity.class), AppConstants.INTENT_REQUEST_CODE_LOGIN));

        successContainer.setListener(new RewardsContainerView.RewardsContainerViewListener()
        {
            @Override
            public void onCouponSelected(@Nullable StoreCouponREST coupon)
            {
                RewardsActivity.this.onCouponSelected(coupon);
            }

            @Override
            public void onPunchcardSelected(@Nullable StorePunchCardREST punchcard)
            {
                RewardsActivity.this.onPunchCard(punchcard);
            }

            @Override
            public void onRewardsCardSelected(@NonNull CustomerStoreRewardsREST rewards)
            {
                Intent intent = new Intent(RewardsActivity.this, RewardsStoreCardDetailActivity.class);
                intent.putExtra("rewardsItem", rewards);
                startActivity(intent);
            }

            @Override
            public void onRedeemOptionSelected(@Nullable RewardsOptionREST reward)
            {

            }
        });

        // Only the store set-up happens here; the user-dependent loading waits for onRefresh.
        StoreREST store = SnappySingleton.getStore();
        if (store != null)
        {
            if (store.getFeatures().hasAnyTypeOfRewards())
            {
                successContainer.setStore(store);
            }
            else
            {
                errorLabel.setVisibility(View.VISIBLE);
                errorLabel.setText(R.string.rewards_store_not_support);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // isInitialized comes from SnappyActivity and gates the refresh; resumed refreshes show
        // the loading overlay.
        if (isInitialized) onRefresh(true);
    }

    private void processNotLoggedIn()
    {
        refreshLayout.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
    }

    /**
     * Swipe-to-refresh passes false because the SwipeRefreshLayout already shows its own spinner.
     */
    @Override
    public void onRefresh()
    {
        onRefresh(false);
    }

    /**
     * reloading is true for the resume and post-login refreshes, which show the full loading
     * overlay; the swipe path relies on the swipe spinner instead.
     */
    private void onRefresh(boolean reloading)
    {
        // With no user signed in, the rewards content is hidden and the login prompt is shown; no
        // request is made.
        if (SnappySingleton.getUser() == null)
        {
            processNotLoggedIn();
            return;
        }

        loginView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);

        final StoreREST store = SnappySingleton.getStore();
        if (store != null && store.getFeatures().hasAnyTypeOfRewards())
        {
            // Requested at the same time as the profile; the two results can arrive in either
            // order because they update separate parts of the container.
            StoreREST.getRewardOptions(this, store, store.getStoreId(), this::updateOptions);

            if (reloading) showLoading();

            SnappyRESTClient.getCustomerRewardsProfileForStore(this, store.getStoreId(), new SnappyRequestCallback<CustomerStoreRewardsREST>()
            {
                @Override
                public void onSuccess(@Nullable CustomerStoreRewardsREST item, @Nullable Header[] headers, int statusCode)
                {
                    // The response can arrive after the activity has closed; it is then ignored so
                    // no views are touched.
                    if(!UIUtils.isActivityStillValid(RewardsActivity.this)) return;

                    refreshLayout.setRefreshing(false);
                    hideLoading();
                    updateRewards(item);
                }

                @Override
                public void onError(@NonNull ErrorREST error)
                {
                    if(!UIUtils.isActivityStillValid(RewardsActivity.this)) return;

                    refreshLayout.setRefreshing(false);
                    hideLoading();
                    // null is how updateRewards learns that loading failed.
                    updateRewards(null);
                }
            });
        }
        else
        {
            // With no store, or a store without rewards, there is nothing to load, so only the
            // swipe spinner is stopped.
            refreshLayout.setRefreshing(false);
        }
    }

    private void updateRewards(@Nullable CustomerStoreRewardsREST item)
    {
        // refresh the member flag on the shared user object
        UserREST user = SnappySingleton.getUser();
        StoreREST store = SnappySingleton.getStore();
        if (user != null && store != null && item != null) user.setMemberAt(store.getStoreId(), item.isMember);

        // On failure with earlier data, the old content stays visible and the error label is left
        // unchanged.
        if (item == null)
        {
            // if we couldn't update, but there is no stale data to display
            if (currentItem == null)
            {
                errorLabel.setVisibility(View.VISIBLE);
                errorLabel.setText(R.string.error_get_rewards);
            }
        }
        else
        {
            errorLabel.setVisibility(View.GONE);
            successContainer.setVisibility(View.VISIBLE);
            currentItem = item;
            successContainer.setData(item);
        }
    }

    private void updateOptions(@Nullable List<StoreRewardOption> options)
    {
        successContainer.setRedeemOptions(options);
    }

    private void onHistory()
    {
        StoreREST store = SnappySingleton.getStore();
        if (store == null) return;

        Intent intent = new Intent(this, RewardsHistoryActivity.class);
        intent.putExtra("storeId", store.getStoreId());
        intent.putExtra("storeName", store.getName());
        intent.putExtra("storeImage", store.getRewardsImage());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Any result from the login screen triggers a full refresh; onRefresh then shows either the
     * rewards or the login prompt again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_LOGIN)
        {
            //just refresh
            onRefresh(true);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing unless there is a coupon and a signed-in user with a non-null id.
     */
    public void onCouponSelected(@Nullable StoreCouponREST coupon)
    {
        if (coupon == null) return;

        UserREST user = SnappySingleton.getUser();
        if (user == null || user.getId() == null) return;

        Intent intent = CouponDetailsActivity.getCreateIntent(this, coupon, user.getId(), false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void onPunchCard(@Nullable StorePunchCardREST card)
    {
        if (card == null) return;
        UserREST user = SnappySingleton.getUser();
        if (user == null) return;
        Intent intent = new Intent(this, RewardsQRActivity.class);
        intent.putExtra("item", card);
        intent.putExtra("customerId", user.getId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * The system back button and the action bar back button both go through onFinish, so both use
     * the same reverse slide animation.
     */
    @Override
    public void onBackPressed()
    {
        onFinish();
    }

    private void onFinish()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
