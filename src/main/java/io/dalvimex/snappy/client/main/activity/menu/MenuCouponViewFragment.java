/*
 * Tab that shows the coupons the current user holds for the current store. onCreate takes the
 * store from SnappySingleton, doViewCreate finds the views and sets isViewInitialized, and
 * onRefresh then shows either a login prompt or the coupon list, depending on whether a user is
 * present. onResume and a return from the login screen both refresh. A tapped coupon opens its
 * details screen. Share methods, the action bar view, selectItem and onSelected return null or do
 * nothing here.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponDetailsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponListView;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;

public class MenuCouponViewFragment extends SystemBaseTabFragment implements MenuGroupFragment, CouponListView.CouponListViewListener {

    private StoreREST store;

    /**
     * Login prompt shown when no user is present; onRefresh shows exactly one of this and
     * loggedInView.
     */
    private View notLoggedInView;

    private View loggedInView;

    /**
     * Receives the coupon list on each successful request and reports taps back through
     * onCouponSelected.
     */
    private CouponListView couponListView;
    private View noCouponView;

    /**
     * Set at the end of doViewCreate; onResume checks it so a refresh never runs before the views
     * have been found.
     */
    private boolean isViewInitialized = false;

    /**
     * Both this constructor and createInstance pass true for the action bar flag to the base
     * class.
     */
    public MenuCouponViewFragment() {
        this(true);
    }

    protected MenuCouponViewFragment(boolean hasActionBar) {
        super(hasActionBar);
    }

    public static MenuCouponViewFragment createInstance() {
        return new MenuCouponViewFragment(true);
    }

    @Override
    @Nullable
    public View getActionBarView() {
        return null;
    }

    @Override
    @NonNull
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void selectItem(@NonNull String itemCode) {

    }

    @Override
    public void onSelected() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; onRefresh later uses store.getStoreId() for the coupon request, so a
        // store must be in the singleton by the time a logged-in refresh runs.
        this.store = SnappySingleton.getStore();
    }

    @Override
    public View doViewCreate(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_menu_coupon, container, false);

        // CONTAINERS
        notLoggedInView = rootView.findViewById(R.id.not_logged_container);

        this.couponListView = rootView.findViewById(R.id.coupon_list_view);
        // Registers this fragment so coupon taps arrive in onCouponSelected.
        this.couponListView.setListener(this);
        loggedInView = rootView.findViewById(R.id.coupon_list_sv);


        this.noCouponView = rootView.findViewById(R.id.no_results);

        // Request code 2: login screen
        Button loginButton = rootView.findViewById(R.id.login_button);
        // The login screen is started for a result with the login request code, so
        // onActivityResult can refresh once it returns.
        loginButton.setOnClickListener(v ->
                startActivityForResult(new Intent(getContext(), SpeedLoginActivity.class), AppConstants.INTENT_REQUEST_CODE_LOGIN)
        );

        isViewInitialized = true;
        return rootView;
    }

    private void processNotLoggedIn() {
        loggedInView.setVisibility(View.GONE);
        notLoggedInView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onRefresh(boolean forceUpdate) {
        final Context context = getContext();
        // Without a context the fragment is not attached, and the request below needs one, so
        // nothing is done.
        if (context == null) {
            return;
        }

        UserREST user = SnappySingleton.getUser();
        // A null user means nobody is logged in: only the login prompt shows and no request is
        // made.
        if (user == null) {
            processNotLoggedIn();
        } else {
            loggedInView.setVisibility(View.VISIBLE);
            notLoggedInView.setVisibility(View.GONE);

            // The loading state is shown before the request. Both paths hide it, after the detach
            // check.
            showLoading();

            SnappyRESTClient.getCouponsForUser(context, store.getStoreId(), new SnappyRequestCallback<StoreCouponREST[]>() {
                @Override
                public void onSuccess(@Nullable StoreCouponREST[] result, @Nullable Header[] headers, int statusCode) {

                    // The response can arrive after the fragment is detached; returning then keeps
                    // the callback away from views that are no longer shown.
                    if (isDetached) {
                        return;
                    }

                    hideLoading();

                    // A null result and an empty one both show the no-results view. The list still
                    // receives an ArrayList rather than null, so a null result gives it an empty
                    // list.
                    if ((result == null) || (result.length == 0)) {
                        noCouponView.setVisibility(View.VISIBLE);

                    } else {
                        noCouponView.setVisibility(View.GONE);
                    }

                    ArrayList<StoreCouponREST> coupons = new ArrayList<>();
                    if (result != null) {
                        Collections.addAll(coupons, result);
                    }

                    couponListView.setData(coupons);
                }

                @Override
                public void onError(@NonNull ErrorREST error) {
                    if (isDetached) {
                        return;
                    }

                    hideLoading();
                    // Reached only after the detach check, so requireContext runs while the
                    // fragment is still attached.
                    UIUtils.showToastError(requireContext(), error, R.string.error_get_rewards);
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume once the views exist, so a user who logs in or out elsewhere
        // sees the matching state on return.
        if (isViewInitialized) {
            onRefresh(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes after the login screen whatever the result code. A cancelled login therefore
        // also reruns onRefresh, which shows the prompt again while no user is set.
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_LOGIN) {
            onRefresh(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public String getShareTitle() {
        return null;
    }

    @Nullable
    @Override
    public String getShareImageUrl() {
        return null;
    }

    @Nullable
    @Override
    public String getShareUrl(String type) {
        return null;
    }

    @Override
    public void onCouponSelected(@Nullable StoreCouponREST coupon) {

        // Does nothing for a null coupon, a missing user or user id, or a missing activity,
        // because the details screen needs the user id and the activity to start it.
        if (coupon == null) {
            return;
        }

        UserREST user = SnappySingleton.getUser();
        if (user == null || user.getId() == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = CouponDetailsActivity.getCreateIntent(activity, coupon, user.getId(), true);
        // Started from the activity, so the details result goes to the activity and not to this
        // fragment's onActivityResult.
        activity.startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_COUPON_DETAILS);

        activity.overridePendingTransition(
                R.anim.slide_in_from_right
                , R.anim.slide_out_to_left);
    }
}
