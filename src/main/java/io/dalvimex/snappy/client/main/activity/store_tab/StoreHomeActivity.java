/*
 * Shows the home screen of one store, chosen by the store id in the launching intent. onCreate
 * wires the views and then starts an asynchronous store load. Once the store arrives, its feature
 * flags switch sections on or off and its menus are loaded. After the menus load, initView fills
 * the fixed store details and onRefresh fills live data: distance, open status, the user's lineup
 * and reservations, the service-call button and the cart badge. Actions that need a signed-in user
 * go through SpeedLoginActivity first and resume in onActivityResult under their own request code.
 * The nullable store field is shared state, and several handlers return early until it is set.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.internal.Utility;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappyContext;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;
import io.dalvimex.snappy.client.main.activity.lineup.LineupActivity;
import io.dalvimex.snappy.client.main.activity.lineup.LineupDetailActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryDetailActivity;
import io.dalvimex.snappy.client.main.activity.rewards.RewardsActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.main.view.OrderHistoryTitledView;
import io.dalvimex.snappy.client.main.view.ReservationListView;
import io.dalvimex.snappy.client.main.view.StoreDiningModeView;
import io.dalvimex.snappy.client.main.view.StoreNewsListView;
import io.dalvimex.snappy.client.main.view.TitledView;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.TableCategorySetting;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.GridSpacingItemDecoration;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TitledViewDelegate so that taps on orderHistoryTitledView, which registers this
 * activity as its delegate in onCreate, arrive in onViewAll and onContent.
 */
public class StoreHomeActivity extends SnappyActivity implements TitledView.TitledViewDelegate {
    /**
     * Required extra: onCreate throws when it is missing. The same value is also passed as
     * "storeId" to most child activities started here.
     */
    public static final String INTENT_STORE_ID_KEY = "storeId";
    /**
     * Holds a PENDING_ACTION parcelable. initView reads it after the store has loaded and runs the
     * matching action.
     */
    public static final String INTENT_PENDING_ACTION = "pendingAction";
    public static final String INTENT_PENDING_ACTION_DATA = "pendingActionData";
    /**
     * Registered in onResume and unregistered in onPause, so a service update broadcast only shows
     * a dialog while this screen is in the foreground. After the dialog it re-reads the service
     * state with true as the refresh flag, where onRefresh passes false.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onResume holds only this action; the null check still
            // guards an intent that has no action.
            if (intent.getAction() != null && intent.getAction().equals(
                    "Service_Update_Event")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StoreHomeActivity.this);
                builder.setMessage(R.string.call_for_service_notification_body)
                        .setTitle(R.string.call_for_service_notification_title);
                builder.setPositiveButton(getString(R.string.ok),
                        (dialogInterface, i) -> dialogInterface.dismiss());
                AlertDialog dialog = builder.create();
                // Lets a tap outside the dialog dismiss it, in addition to the OK button.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                updateServiceButton(true);
            }
        }
    };
    private ImageView storeImage;
    private View storeInfoSection;
    private TextView storeName;
    private RatingBar storeRating;
    private TextView ratingNumber;
    private View bottomBar;
    private StoreDiningModeView diningModeView;
    private NestedScrollView nestedScrollView;
    private LinearLayout storeLocationSection;
    private TextView storeAddress;
    private TextView storeDistance;
    private TextView storeOpenHour;
    private TextView storeStatus;
    private View lineupContainer;
    private TextView lineupLabel;
    private View lineupDetail;
    private TextView storePhone;
    private TextView callBtn;
    private Button rewardsButton;
    private Button feedbackButton;
    private Button reservationButton;
    private ReservationListView reservationListView;
    private OrderHistoryTitledView orderHistoryTitledView;
    private View serviceContainer;
    private View feedbackContainer;
    private Button serviceBtn;
    private StoreNewsListView newsListView;
    private View lineSizeContainer;
    /**
     * Set only when a call is blocked by the missing CALL_PHONE permission, so that
     * onRequestPermissionsResult can dial the same number after a grant.
     */
    @Nullable
    private String phoneNumber;
    /**
     * Null until the getStoreFromStoreId callback delivers the store, and it stays null if that
     * load fails. onShare, doShare, onMenu, onRefresh and updateLineupContainer return early while
     * it is null.
     */
    @Nullable
    StoreREST store;
    /**
     * First entry of the user's lineup list, stored by updateLineupContainer. The lineup detail
     * card does nothing on a click while this is null.
     */
    private LineupResultREST lineupREST;
    /**
     * Set once in onCreate from INTENT_STORE_ID_KEY. It is used for every REST call and child
     * intent, including the QR scan check for the store's own id.
     */
    protected String storeId;
    private SwipeRefreshLayout refresh;
    private TextView shoppingCartBadge;
    private RecyclerView socialMediaContainer;
    private SocialMediaAdapter socialMediaAdapter;
    /**
     * Becomes true only after the first full load (store, menus, initView). The onResume that
     * follows onCreate therefore skips onRefresh, and the first refresh comes from the menu-load
     * callback instead.
     */
    private boolean loadedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_home);
        // On Lollipop and newer the content draws under a translucent status bar. The toolbar's
        // top margin is raised by the status bar height so the bar does not cover it. On older
        // versions the sizes from the layout stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_dark_black));

            Toolbar toolbar = findViewById(R.id.tool_bar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_black));
            ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            toolbarParams.setMargins(toolbarParams.leftMargin, UIUtils.getStatusBarHeight(this),
                    toolbarParams.rightMargin, toolbarParams.bottomMargin);
            ViewGroup.LayoutParams params = findViewById(R.id.collapsing_tool_bar).getLayoutParams();
            // Sets the header height from the screen width; for example, a screen 1080 px wide
            // gives (int)(1080 * 0.618) = 667 px.
            params.height = (int) (UIUtils.getScreenSize(this).widthPixels * 0.618);
        }

        // The layout supplies its own toolbar, so the activity's action bar is hidden.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent intent = getIntent();
        String extraStoreId = intent.getStringExtra(INTENT_STORE_ID_KEY);
        // Fails fast: callers must always put INTENT_STORE_ID_KEY, because the rest of the screen
        // keys every request on storeId.
        if (extraStoreId == null) {
            throw new RuntimeException("Store Id cannot be null");
        }
        storeId = extraStoreId;

        View actionbarBack = findViewById(R.id.action_bar_store_home_back);
        actionbarBack.setVisibility(View.GONE);
        actionbarBack.setOnClickListener(view -> onBackPressed());

        ImageButton cartBtn = findViewById(R.id.store_home_shopping_cart_button);
        cartBtn.setOnClickListener(v -> onShoppingCart());
        shoppingCartBadge = findViewById(R.id.store_home_cart_badge);
        bottomBar = findViewById(R.id.store_home_bottom_bar);
        Button menuBtn = findViewById(R.id.store_home_menu_button);
        // The menu button has no item code, and onMenu chooses between a single menu and the menu
        // list based on the store's menus.
        menuBtn.setOnClickListener(v -> onMenu(null));
        findViewById(R.id.store_home_user_icon).setOnClickListener(v -> startActivity(new Intent(StoreHomeActivity.this, UserProfileActivity.class)));
        findViewById(R.id.store_home_share_icon).setOnClickListener(v -> onShare());

        refresh = findViewById(R.id.store_home_refresh);
        storeImage = findViewById(R.id.store_home_header_image);
        storeInfoSection = findViewById(R.id.home_store_info_section);
        storeName = findViewById(R.id.home_store_name);
        ratingNumber = findViewById(R.id.rating_number);
        storeRating = findViewById(R.id.home_store_ratingBar);
        storeLocationSection = findViewById(R.id.home_store_location_section);
        storeAddress = findViewById(R.id.home_store_address);
        storeDistance = findViewById(R.id.home_store_distance);
        storeOpenHour = findViewById(R.id.home_store_open_time);
        storeStatus = findViewById(R.id.home_store_status);
        storePhone = findViewById(R.id.home_store_phone);
        callBtn = findViewById(R.id.store_home_call);
        diningModeView = findViewById(R.id.store_home_dining_mode);
        reservationListView = findViewById(R.id.store_home_reservation_list);
        reservationButton = findViewById(R.id.store_home_reservation_button);
        rewardsButton = findViewById(R.id.store_home_rewards_button);
        feedbackButton = findViewById(R.id.store_home_feedback);
        orderHistoryTitledView = findViewById(R.id.store_home_order_history_titled_view);
        // The order history view needs the store id before it can load anything. With this
        // activity as its delegate, its taps are handled in onViewAll and onContent.
        orderHistoryTitledView.setStoreId(storeId);
        orderHistoryTitledView.setDelegate(this);
        serviceContainer = findViewById(R.id.store_home_service_container);
        serviceBtn = findViewById(R.id.store_home_service);
        serviceBtn.setOnClickListener(v -> onServiceRequest());
        feedbackContainer = findViewById(R.id.store_home_feedback_container);
        lineupContainer = findViewById(R.id.store_home_lineup_container);
        lineSizeContainer = findViewById(R.id.line_size_container);
        lineupLabel = findViewById(R.id.store_home_lineup_label);
        lineupDetail = findViewById(R.id.lineup_detail_container);
        socialMediaContainer = findViewById(R.id.social_media_container);
        socialMediaAdapter = new SocialMediaAdapter(this);
        socialMediaContainer.setAdapter(socialMediaAdapter);
        // The social media icons use a four-column grid; the spacing decoration is given the same
        // column count so its gaps match the layout manager.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        socialMediaContainer.setLayoutManager(gridLayoutManager);
        int spacing;
        spacing = getResources().getDimensionPixelOffset(R.dimen.largePadding);
        socialMediaContainer.addItemDecoration(new GridSpacingItemDecoration(4, spacing, true));
        // The detail card opens only when a lineup entry is held. The result returns under
        // INTENT_REQUEST_CODE_LINEUP_DETAIL, and RESULT_OK triggers onRefresh.
        lineupDetail.setOnClickListener(v -> {
            if (lineupREST != null) {
                Intent intent1 = new Intent(this, LineupDetailActivity.class);
                intent1.putExtra("lineupInfo", lineupREST);
                startActivityForResult(intent1, AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL);
            }
        });
        // A reservation card opens ReservationActivity with that reservation and its own storeId.
        // On return onActivityResult refreshes whatever the result code is.
        reservationListView.setOnCardClickedListener(reservation -> {
            Intent intent1 = new Intent(StoreHomeActivity.this, ReservationActivity.class);
            intent1.putExtra("reservation", reservation);
            intent1.putExtra("storeId", reservation.storeId);
            startActivityForResult(intent1, AppConstants.INTENT_REQUEST_CODE_RESERVATION_DETAIL);
        });

        lineSizeContainer.setOnClickListener(view -> onLineup());
        reservationButton.setOnClickListener(view -> onReservation());

        newsListView = findViewById(R.id.store_home_news_list);
        nestedScrollView = findViewById(R.id.store_home_scrollview);
        // The news list is shown only in white-labeled apps. Elsewhere it is hidden, and onRefresh
        // skips it because it checks the list's visibility.
        if (Utils.isWhiteLabeledApp(this)) {
            newsListView.setVisibility(View.VISIBLE);
            // The list gets the outer scroll view because onRefresh later asks it whether it needs
            // a refresh based on that view's scroll position.
            newsListView.setNestedScrollView(nestedScrollView);
            newsListView.setFocusable(false);
            newsListView.setOnCardClickedListener(news -> {
                if (news.type == StoreNewsREST.NEWS_ACTION_TYPE.SHARE) {
                    onShare();
                } else if (news.type == StoreNewsREST.NEWS_ACTION_TYPE.COUPON) {
                    onRewards();
                } else if (news.type == StoreNewsREST.NEWS_ACTION_TYPE.EXTERNAL_URL) {
                    // Opens an external link only when the action has a non-empty URL. Any
                    // exception from parsing or starting the viewer is swallowed, so a link that
                    // no app can open does nothing.
                    if (news.action != null && !TextUtils.isEmpty(news.action.actionUrl)) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.action.actionUrl)));
                        } catch (Exception ignore) {
                        }
                    }
                }
            });
        } else {
            newsListView.setVisibility(View.GONE);
        }

        refresh.setOnRefreshListener(this::onRefresh);

        // The loading indicator stays up until the store load fails or the menus have loaded;
        // hideLoading is called on both paths.
        showLoading();
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
            this.store = store;
            // On a failed load the store field stays null, so the bottom bar and the feature
            // sections keep their layout defaults and later refreshes return early.
            if (store == null) {
                hideLoading();
                Toast.makeText(this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
            } else {
                // The ordering bar needs both the ordering feature and at least one menu. For
                // example, with ordering on but an empty menu array the bar stays hidden.
                if (store.getFeatures().isOrderingSupported() &&
                        store.getMenus() != null && store.getMenus().length > 0) {
                    bottomBar.setVisibility(View.VISIBLE);
                    diningModeView.setListener(new StoreDiningModeView.DiningModeViewListener() {
                        @Override
                        public void onDineIn() {
                            OrderREST orderREST = SnappySingleton.getOrder();
                            if (orderREST != null && orderREST.getTableNo() >= 0) {
                                setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.DINE_IN);
                            } else {
                                setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.ORDER_AHEAD);
                            }
                        }

                        @Override
                        public void onDelivery() {
                            setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.DELIVERY);
                        }

                        @Override
                        public void onPickup() {
                            setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.PICKUP);
                        }
                    });
                    // The listener is attached before setStore so any mode the view reports is
                    // already routed to setOrderTypeAndMoveToMenuTab.
                    diningModeView.setStore(store);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }

                // Without reservation support, both the button and the list of existing
                // reservations are hidden.
                if (!store.getFeatures().isCpReservationSupported()) {
                    reservationButton.setVisibility(View.GONE);
                    reservationListView.setVisibility(View.GONE);
                } else {
                    reservationButton.setVisibility(View.VISIBLE);
                }

                feedbackContainer.setVisibility(store.getFeatures().storeFeedbackSupported ? View.VISIBLE : View.GONE);
                findViewById(R.id.store_home_feedback_divider).setVisibility(store.getFeatures().storeFeedbackSupported ? View.VISIBLE : View.GONE);

                if (!store.getFeatures().isCpLineupSupported()) {
                    lineupContainer.setVisibility(View.GONE);
                    findViewById(R.id.store_home_lineup_divider).setVisibility(View.GONE);
                } else {
                    lineupContainer.setVisibility(View.VISIBLE);
                    findViewById(R.id.store_home_lineup_divider).setVisibility(View.VISIBLE);
                    // Shows the store-level lineup state (closed, seating available or line sizes)
                    // before onRefresh knows whether the user is already in line.
                    updateLineupContainer(null, null);
                }

                // Assumes socialMediaLinks is never null; an empty list hides both the grid and
                // its divider.
                if (!store.socialMediaLinks.isEmpty()) {
                    socialMediaContainer.setVisibility(View.VISIBLE);
                    socialMediaAdapter.setData(store.socialMediaLinks);
                } else {
                    socialMediaContainer.setVisibility(View.GONE);
                }

                findViewById(R.id.store_home_social_media_divider).setVisibility(
                        store.socialMediaLinks.isEmpty() ? View.GONE : View.VISIBLE
                );

                serviceContainer.setVisibility(store.getFeatures().serviceRequestSupported ? View.VISIBLE : View.GONE);
                findViewById(R.id.store_home_service_divider).setVisibility(store.getFeatures().serviceRequestSupported ? View.VISIBLE : View.GONE);

                // The callback returns early when isInitialized is false, so a load that finishes
                // after the flag is cleared touches no views. Otherwise it fills the fixed fields,
                // marks the first load as done and runs the first refresh.
                store.loadMenus(this, aVoid -> {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();

                    initView(store);
                    loadedOnce = true;
                    onRefresh();
                }, false);
            }
        });
    }

    /**
     * When the white-label group grants sharing rewards, the share link carries the user's code,
     * so a signed-out user is sent to login first. RESULT_OK from that login calls doShare.
     */
    private void onShare() {
        if (store == null) {
            return;
        }
        StoreGroup storeGroup = SnappySingleton.getInstance().whiteLabelGroup;
        if (storeGroup != null && storeGroup.settings.rewardsSettings.cpSharingRewards) {
            UserREST currentUser = SnappySingleton.getUser();
            if (currentUser == null) {
                startActivityForResult(new Intent(this, SpeedLoginActivity.class), AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_REWARDS_SHARE);
            } else {
                doShare();
            }
        } else {
            doShare();
        }
    }

    /**
     * Builds the share link, title, description and image, then opens the sharing view. It checks
     * the user again because onActivityResult also calls it directly after login.
     */
    private void doShare() {
        if (store == null) {
            return;
        }
        String shareUrl;
        String sharingDescription;
        String sharingTitle;
        StoreGroup storeGroup = SnappySingleton.getInstance().whiteLabelGroup;
        if (storeGroup != null && storeGroup.settings.rewardsSettings.cpSharingRewards) {
            UserREST currentUser = SnappySingleton.getUser();
            if (currentUser == null) {
                return;
            }
            // With a user code "ab12" and store id "s9", the rewards link is REFER_ROOT +
            // "/ab12/?s=s9". The plain link below would be SHARE_URL + "/s9".
            shareUrl = AppConstants.REFER_ROOT + "/" + currentUser.myCode + "/?s=" + store.getStoreId();
            // The group's own message and title replace the resource strings only when they are
            // non-empty.
            sharingDescription = !TextUtils.isEmpty(storeGroup.settings.rewardsSettings.sharingMessage) ?
                    storeGroup.settings.rewardsSettings.sharingMessage :
                    getString(R.string.share_restaurant_description_with_rewards);
            sharingTitle = !TextUtils.isEmpty(storeGroup.settings.rewardsSettings.sharingTitle) ?
                    storeGroup.settings.rewardsSettings.sharingTitle :
                    getString(R.string.share_restaurant_title, store.getName());
        } else {
            shareUrl = AppConstants.SHARE_URL + "/" + storeId;
            sharingDescription = getString(R.string.share_restaurant_description);
            sharingTitle = getString(R.string.share_restaurant_title, store.getName());
        }
        // The store logo is the default image. It is replaced, along with the QR overlay settings,
        // only on the rewards path when the group's sharingImage is non-empty.
        String imageUrl = store.getLogoUrl();
        SharingView.ShareObject shareObject = new SharingView.ShareObject(
                shareUrl, sharingTitle, sharingDescription, imageUrl);
        if (storeGroup != null && storeGroup.settings.rewardsSettings.cpSharingRewards &&
                !Utility.isNullOrEmpty(storeGroup.settings.rewardsSettings.sharingImage)) {
            shareObject.imageUrl = storeGroup.settings.rewardsSettings.sharingImage;
            shareObject.overlayForWeChat = storeGroup.settings.rewardsSettings.overlayQRForWeChat;
            shareObject.overlayQRPercent = storeGroup.settings.rewardsSettings.overlayQRPercent;
            shareObject.overlayXPercent = storeGroup.settings.rewardsSettings.overlayXPercent;
            shareObject.overlayYPercent = storeGroup.settings.rewardsSettings.overlayYPercent;
        }
        SharingView.showSharingView(StoreHomeActivity.this, shareObject);
    }

    @SuppressLint("SetTextI18n")
    private void updateLineupContainer(@Nullable LineupResultREST[] lineupList, @Nullable String message) {
        // The message path needs no store, so error text from the lineup request shows even before
        // the other checks.
        if (message != null) {
            lineupLabel.setText(message);
            lineupLabel.setVisibility(View.VISIBLE);
            lineupDetail.setVisibility(View.GONE);
            lineSizeContainer.setVisibility(View.GONE);
        } else {
            if (store == null) {
                return;
            }
            if (!store.getFeatures().isCpLineupSupported()) {
                return;
            }
            LineupResultREST lineupObj = null;
            if (lineupList != null && lineupList.length != 0) {
                lineupLabel.setVisibility(View.GONE);
                lineSizeContainer.setVisibility(View.GONE);
                lineupDetail.setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.lineup_card_store_label)).setText(store.getName());
                // Only the first entry is shown. It is kept in lineupREST so the detail card can
                // pass it to LineupDetailActivity.
                this.lineupREST = lineupObj = lineupList[0];
                ((TextView) findViewById(R.id.lineup_card_code)).setText(lineupObj.code);
                TextView positionView = findViewById(R.id.lineup_card_position);
                // The position counts the user, so the number shown is the parties ahead. For
                // example, position 4 shows "3", and position 1 shows the first-in-line text.
                if (lineupObj.position == 1) {
                    positionView.setText(R.string.first_in_line);
                } else {
                    positionView.setText(Integer.toString(lineupObj.position - 1));
                }
            } else {
                // A closed store skips the server request and shows the closed text directly.
                if (store.isOpen()) {
                    // Requests the store's live line data on every such call, so each refresh for
                    // a signed-out user, or for a user with no lineup, makes one request.
                    SnappyRESTClient.getStoreDynamicInfo(this, store.getStoreId(), storeDynamicInfoREST -> {
                        // A missing response or a line size of 0 or less counts as seating
                        // available.
                        if (storeDynamicInfoREST == null || storeDynamicInfoREST.lineSize <= 0) {
                            lineupLabel.setText(R.string.seating_available);
                            lineupLabel.setVisibility(View.VISIBLE);
                            lineSizeContainer.setVisibility(View.GONE);
                            lineupDetail.setVisibility(View.GONE);
                        } else {
                            // When canLineup is false, the label shows the store's lineupDistance
                            // in the not-in-vicinity message instead of the counts.
                            if (store.canLineup()) {
                                lineSizeContainer.setVisibility(View.VISIBLE);
                                lineupLabel.setVisibility(View.GONE);
                                lineupDetail.setVisibility(View.GONE);

                                // Without table categories, the first slot shows the total number
                                // of parties ahead.
                                if (store.getTableCategorySetting() == null) {
                                    TextView lineupSizeLabel = findViewById(R.id.lineup_size1_label);
                                    TextView lineupSize = findViewById(R.id.lineup_size1);
                                    lineupSizeLabel.setText(R.string.parties_ahead);
                                    lineupSize.setText(Integer.toString(storeDynamicInfoREST.lineSize));
                                } else {
                                    // At most three table categories are shown
                                    for (int i = 0; i < store.getTableCategorySetting().length && i < 3; ++i) {
                                        TableCategorySetting tableCategorySetting = store.getTableCategorySetting()[i];
                                        // Counts are looked up by category code, and a code
                                        // missing from tableLineup shows "0". For example,
                                        // categories A, B, C, D with counts {A: 2} fill three
                                        // slots with 2, 0, 0, and D is not shown.
                                        Integer lineupByTypeInt = storeDynamicInfoREST.tableLineup.get(tableCategorySetting.code);
                                        String lineupByType = lineupByTypeInt == null ? "0" : lineupByTypeInt.toString();
                                        if (i == 0) {
                                            TextView lineupSizeLabel = findViewById(R.id.lineup_size1_label);
                                            TextView lineupSize = findViewById(R.id.lineup_size1);
                                            lineupSizeLabel.setText(tableCategorySetting.getDisplayString());
                                            lineupSize.setText(lineupByType);
                                        } else if (i == 1) {
                                            TextView lineupSizeLabel = findViewById(R.id.lineup_size2_label);
                                            TextView lineupSize = findViewById(R.id.lineup_size2);
                                            lineupSizeLabel.setText(tableCategorySetting.getDisplayString());
                                            lineupSize.setText(lineupByType);
                                        } else {
                                            TextView lineupSizeLabel = findViewById(R.id.lineup_size3_label);
                                            TextView lineupSize = findViewById(R.id.lineup_size3);
                                            lineupSizeLabel.setText(tableCategorySetting.getDisplayString());
                                            lineupSize.setText(lineupByType);
                                        }
                                    }
                                }
                            } else {
                                lineupLabel.setText(getString(R.string.not_in_vicinity, store.getPartySettings().lineupDistance));
                                lineupLabel.setVisibility(View.VISIBLE);
                                lineSizeContainer.setVisibility(View.GONE);
                                lineupDetail.setVisibility(View.GONE);
                            }
                        }
                    }, errorREST -> {
                        // A failed request replaces the line view with the server error text.
                        lineupLabel.setText(R.string.error_contacting_server);
                        lineupLabel.setVisibility(View.VISIBLE);
                        lineSizeContainer.setVisibility(View.GONE);
                        lineupDetail.setVisibility(View.GONE);
                    });
                } else {
                    lineupLabel.setText(getResources().getString(R.string.store_closed));
                    lineupLabel.setVisibility(View.VISIBLE);
                    lineSizeContainer.setVisibility(View.GONE);
                    lineupDetail.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Service_Update_Event");
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                intentFilter);
        if (isInitialized && loadedOnce) {
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Calling for service needs a signed-in user. The login result arrives under
     * INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE and then calls doCallForService.
     */
    private void onServiceRequest() {
        if (SnappySingleton.getUser() == null) {
            startActivityForResult(
                    new Intent(this, SpeedLoginActivity.class),
                    AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE
            );
        } else {
            doCallForService();
        }
    }

    /**
     * Toggles the service request. It returns silently without a SnappyContext or an order. It
     * then asks for the current status: with no active request it asks the user to confirm, and
     * with an active request it cancels it.
     */
    private void doCallForService() {
        SnappyContext context = SnappySingleton.getSnappyContext();
        if (context == null) {
            return;
        }
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }
        context.checkServiceStatus(this, false, isActive -> {
            // Anything other than Boolean.TRUE, including null, counts as no active request.
            if (isActive != Boolean.TRUE) {
                // Without a table, the user is asked to scan the table QR code; the scan result in
                // onActivityResult sets the table and places the call.
                if (order.getTableNo() < 0) {
                    UIUtils.showConfirmation(this, getString(R.string.call_for_service_title),
                            getString(R.string.error_call_for_service_no_table),
                            getString(R.string.scan),
                            (dialog, which) -> {
                                dialog.dismiss();
                                startActivityForResult(new Intent(this, ScanStoreQRCodeActivity.class), AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
                            },
                            getString(R.string.cancel),
                            (dialog, which) -> dialog.dismiss());
                } else {
                    UIUtils.showConfirmation(this, getString(R.string.call_for_service_title),
                            getString(R.string.call_for_service_message),
                            getString(R.string.yes),
                            (dialog, which) -> {
                                dialog.dismiss();
                                doActualServiceCall();
                            },
                            getString(R.string.cancel),
                            (dialog, which) -> dialog.dismiss());
                }
            } else {
                // The button is disabled while the cancel request runs, which blocks repeated
                // taps. Both the success and error callbacks enable it again.
                serviceBtn.setEnabled(false);
                context.cancelService(this, aBoolean -> {
                    serviceBtn.setEnabled(true);
                    Toast.makeText(this, R.string.cancel_call_for_service_success, Toast.LENGTH_SHORT).show();
                    updateServiceButton(false);
                }, errorREST -> {
                    serviceBtn.setEnabled(true);
                    UIUtils.showToastError(this, errorREST, R.string.error_call_for_service);
                });
            }
        });
    }

    /**
     * Reached from the confirmation dialog and from a table scan. It re-checks the context, the
     * order and a table number of 0 or more, and returns silently when any is missing.
     */
    private void doActualServiceCall() {
        SnappyContext context = SnappySingleton.getSnappyContext();
        if (context == null) {
            return;
        }
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }
        int tableNo = order.getTableNo();
        if (tableNo < 0) {
            return;
        }
        serviceBtn.setEnabled(false);
        context.callForService(this, tableNo, aBoolean -> {
            serviceBtn.setEnabled(true);
            Toast.makeText(this, R.string.call_for_service_success, Toast.LENGTH_SHORT).show();
            // After a successful call the button state is read again, so its text can switch to
            // the cancel form.
            updateServiceButton(false);
        }, errorREST -> {
            serviceBtn.setEnabled(true);
            UIUtils.showToastError(this, errorREST, R.string.error_call_for_service);
        });
    }

    /**
     * Sets the button text from the current service status. The boolean parameter hides the
     * refresh field inside this method and is passed unchanged to checkServiceStatus.
     */
    protected void updateServiceButton(boolean refresh) {
        if (!isInitialized) {
            return;
        }
        SnappyContext context = SnappySingleton.getSnappyContext();
        if (context == null) {
            return;
        }
        context.checkServiceStatus(this, refresh, isActive -> {
            if (isActive == Boolean.TRUE) {
                serviceBtn.setText(R.string.cancel_call_for_service);
            } else {
                serviceBtn.setText(R.string.call_for_service_button);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppConstants.PERMISSIONS_REQUEST_CALL_STORE:
                // Only CALL_PHONE is requested under this code, so index 0 holds its result. A
                // denial leaves the saved number unused and does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCallStore(phoneNumber);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The cart's result comes back under INTENT_REQUEST_CODE_SHOPPING_CART. There,
     * RESULT_CLOSE_CART with showMenu true opens the menu.
     */
    private void onShoppingCart() {
        ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
    }

    /**
     * ACTION_CALL dials without a further prompt, so CALL_PHONE is needed. Without it, the number
     * is saved and the permission is requested, and the grant calls this method again. With the
     * permission held, an empty number does nothing.
     */
    public void onCallStore(String phoneNumber) {
        // Check for permission to make phone calls
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            this.phoneNumber = phoneNumber;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    AppConstants.PERMISSIONS_REQUEST_CALL_STORE);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the startActivityForResult calls in this class: 17 lineup, 18 lineup
        // detail, 22 table scan, 23 new reservation, 24 reservation card, 31/33/39/54 login before
        // reservation, lineup, service call and share, 35 cart, 47/48 order detail and order
        // history, 50 feedback.
        switch (requestCode) {
            case AppConstants.INTENT_REQUEST_CODE_LINEUP:
                if (resultCode == Activity.RESULT_OK) {
                    // A false lineupNeeded extra means the party can be seated without joining the
                    // line. With RESULT_OK the screen refreshes either way.
                    if (data != null && !data.getBooleanExtra("lineupNeeded", false)) {
                        Toast.makeText(this, R.string.seating_available_for_size, Toast.LENGTH_SHORT).show();
                    }
                    onRefresh();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_STORE_FEEDBACK:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, R.string.feedback_thankyou, Toast.LENGTH_LONG).show();
                }
                // This case alone, apart from the default, also passes the result on to the
                // superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case AppConstants.INTENT_REQUEST_CODE_RESERVATION:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, R.string.create_reservation_success, Toast.LENGTH_SHORT).show();
                    onRefresh();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_RESERVATION_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, R.string.update_reservation_success, Toast.LENGTH_SHORT).show();
                }
                // Refreshes whatever the result code is, so the reservation list matches the
                // server after any return from the reservation screen.
                onRefresh();
                break;
            case AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    onRefresh();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_MENU_SEARCH:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String menuItemCode = data.getStringExtra("menuItemCode");
                    if (menuItemCode != null) {
                        onMenu(menuItemCode);
                    }
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION:
                if (resultCode == Activity.RESULT_OK) {
                    // A configured item is added to the shared order held by SnappySingleton;
                    // nothing is added when there is no order.
                    OrderItem orderItem = data.getParcelableExtra("orderItem");
                    OrderREST orderREST = SnappySingleton.getOrder();
                    if (orderREST != null && orderItem != null) {
                        orderREST.addOrderItem(orderItem);
                    }
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Nothing to do on a normal return from the cart
                } else if (resultCode == ShoppingCartBaseActivity.RESULT_CLOSE_CART && data != null) {
                    if (data.getBooleanExtra("showMenu", false)) {
                        onMenu(null);
                    }
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_LIST:
                // A RESULT_OK from order history updates the badge and then opens the cart.
                if (resultCode == Activity.RESULT_OK) {
                    updateShoppingCartBadge();
                    onShoppingCart();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    updateShoppingCartBadge();
                    onShoppingCart();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM:
                if (resultCode == Activity.RESULT_OK) {
                    updateShoppingCartBadge();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // As in StoreMenuActivity: a scan of "storeId/tableNo" of this store sets the
                    // table and places the call at once.
                    String[] tokens = data.getStringExtra("qrCodeUrl").split("/");
                    Integer tableNo = null;
                    if (tokens.length == 2 && tokens[0].equals(storeId)) {
                        try {
                            tableNo = Integer.valueOf(tokens[1]);
                        } catch (NumberFormatException ignored) {
                            // Not a table number: the error toast below
                        }
                    }
                    if (tableNo != null) {
                        OrderREST order = SnappySingleton.getOrder();
                        if (order != null) {
                            order.setTableNumberManually(tableNo);
                        }
                        // When no order exists the table cannot be set, and doActualServiceCall
                        // then returns without calling.
                        doActualServiceCall();
                    } else {
                        Toast.makeText(this, tokens.length == 2 && !tokens[0].equals(storeId) ?
                                R.string.error_wrong_store_qrcode : R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // Each login request code resumes the action that asked for the login. A
                    // cancelled login does nothing.
                    doCallForService();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_LINEUP:
                if (resultCode == Activity.RESULT_OK) {
                    doLineup();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_RESERVATION:
                if (resultCode == Activity.RESULT_OK) {
                    doReservation();
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_REWARDS_SHARE:
                if (resultCode == Activity.RESULT_OK) {
                    doShare();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * With exactly one menu it opens StoreMenuActivity on that menu's code. With more than one it
     * opens MenuSelectionActivity. With no menus, or no store yet, nothing happens.
     */
    private void onMenu(@Nullable String menuItemCode) {
        if (store != null) {
            MenuReference[] menuReferences = store.getMenus();
            if (menuReferences != null && menuReferences.length == 1) {
                Intent intent = new Intent(this, StoreMenuActivity.class);
                intent.putExtra("storeId", storeId);
                intent.putExtra("menuId", menuReferences[0].code);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            } else if (menuReferences != null && menuReferences.length > 1) {
                Intent intent = new Intent(this, MenuSelectionActivity.class);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }
    }

    /**
     * Joining the line needs a signed-in user. The login result calls doLineup under
     * INTENT_REQUEST_CODE_LOGIN_FOR_LINEUP.
     */
    private void onLineup() {
        if (SnappySingleton.getUser() == null) {
            startActivityForResult(
                    new Intent(this, SpeedLoginActivity.class),
                    AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_LINEUP
            );
        } else {
            doLineup();
        }
    }

    /**
     * The lineup screen's RESULT_OK leads to a refresh in onActivityResult, along with a toast
     * when no line is needed.
     */
    private void doLineup() {
        Intent intent = new Intent(this, LineupActivity.class);
        intent.putExtra("storeId", storeId);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_LINEUP);
    }

    /**
     * Booking needs a signed-in user. The login result calls doReservation under
     * INTENT_REQUEST_CODE_LOGIN_FOR_RESERVATION.
     */
    private void onReservation() {
        if (SnappySingleton.getUser() == null) {
            startActivityForResult(
                    new Intent(this, SpeedLoginActivity.class),
                    AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_RESERVATION
            );
        } else {
            doReservation();
        }
    }

    /**
     * A RESULT_OK from this screen shows the success toast and refreshes the reservation list.
     */
    private void doReservation() {
        Intent intent = new Intent(this, ReservationActivity.class);
        intent.putExtra("storeId", storeId);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_RESERVATION);
    }

    /**
     * Refuses the change once a dine-in order has an order id, and shows an error instead.
     * Otherwise it sets the type on the shared order, if one exists, and opens the menu. Without
     * an order it only opens the menu.
     */
    final void setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE orderType) {
        OrderREST orderREST = SnappySingleton.getOrder();
        if (orderREST != null) {
            if (!TextUtils.isEmpty(orderREST.getOrderId()) &&
                    orderREST.getOrderType() == OrderREST.ORDER_TYPE.DINE_IN) {
                Toast.makeText(this, R.string.error_change_order_type, Toast.LENGTH_SHORT).show();
                return;
            }
            orderREST.setOrderType(orderType);
        }
        onMenu(null);
    }

    /**
     * Returns until the store has loaded. It always stops the swipe spinner and hides the loading
     * indicator first. For a signed-in user it starts the lineup and reservation requests, each
     * with its own loading indicator, and their callbacks return early when isInitialized is
     * false.
     */
    public void onRefresh() {
        if (this.store == null) {
            return;
        }
        refresh.setRefreshing(false);
        hideLoading();
        PreferenceUtils.AddressInfo lastSearchedAddress = PreferenceUtils.getSavedSearchAddress(this);
        Location location = SnappySingleton.getInstance().getGPSTracker(this).getLocation();
        // The distance comes from live GPS only when no search address has been saved. Otherwise
        // the distance row is hidden.
        if (lastSearchedAddress == null && location != null) {
            String distanceText = this.store.getDistance(this, location);
            storeDistance.setText(distanceText);
            storeDistance.setVisibility(View.VISIBLE);
        } else {
            storeDistance.setVisibility(View.GONE);
        }
        if (this.store.isOpen()) {
            storeStatus.setText(R.string.store_open);
            storeStatus.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_green_corner));
        } else {
            storeStatus.setText(R.string.store_closed);
            storeStatus.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_primary_color_corner));
        }

        diningModeView.updateView();

        if (SnappySingleton.getUser() != null) {
            if (this.store.getFeatures().isCpLineupSupported()) {
                showLoading();
                SnappyRESTClient.getLineupForUser(this, storeId, lineupResultREST -> {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    updateLineupContainer(lineupResultREST, null);
                }, errorREST -> {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    updateLineupContainer(null, getString(R.string.error_get_lineup));
                });
            }

            if (this.store.getFeatures().isCpReservationSupported()) {
                showLoading();
                SnappyRESTClient.getReservationForUser(this, storeId, reservationREST -> {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    reservationListView.setReservations(reservationREST);
                }, errorREST -> {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    UIUtils.showToastError(this, errorREST, R.string.error_get_reservations);
                });
            }
        } else {
            // A signed-out user has no lineup or reservations, so the line view falls back to
            // store state and the reservation list is cleared.
            updateLineupContainer(null, null);
            reservationListView.setReservations(null);
        }
        orderHistoryTitledView.refreshView();
        // The service status is read only for stores that support service requests, which are also
        // the only stores whose button is visible.
        if (this.store.getFeatures().serviceRequestSupported) {
            updateServiceButton(false);
        }
        updateShoppingCartBadge();

        if (newsListView.getVisibility() == View.VISIBLE) {
            // The list decides from the current scroll offset whether a full reload is needed.
            newsListView.onRefresh(newsListView.needsRefresh(nestedScrollView.getScrollY()));
        }
    }

    @SuppressLint("SetTextI18n")
    private void initView(@NonNull StoreREST store) {
        String storeImageUrl = store.getStoreImage();
        if (storeImageUrl != null) {
            ImageLoader.loadImage(this, storeImage, storeImageUrl, R.drawable.rewards_card_bg);
        }
        storeName.setText(store.getName());
        // White-labeled apps hide the rating bar.
        if (Utils.isWhiteLabeledApp(this)) {
            // Hide the rating in white-labeled apps
            storeRating.setVisibility(View.GONE);
        } else {
            storeRating.setVisibility(View.VISIBLE);
            storeRating.setRating(store.getUserRating());
        }
        ratingNumber.setText(Float.toString(store.getUserRating()));
        storeAddress.setText(store.getAddress());
        // The map opens only when the store has GPS coordinates.
        storeLocationSection.setOnClickListener(v -> {
            if (store.getGPSCoordinate() != null) {
                UIUtils.showMap(this, store.getGPSCoordinate(), store.getAddress());
            }
        });
        storeOpenHour.setText(store.getOpenHours(this));

        storePhone.setText(store.getPhoneNumber());
        // The call button first asks for confirmation, then goes through onCallStore, which
        // handles the CALL_PHONE permission.
        callBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.call_store_title)
                .setMessage(getString(R.string.call_store_body, store.getPhoneNumber()))
                .setCancelable(true)
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, id) -> onCallStore(store.getPhoneNumber()))
                .show());
        storeInfoSection.setVisibility(View.VISIBLE);
        if (store.getFeatures().isCpReservationSupported()) {
            reservationButton.setVisibility(View.VISIBLE);
        } else {
            reservationButton.setVisibility(View.GONE);
        }

        // The rewards button shows when the store has any kind of reward.
        rewardsButton.setVisibility(store.getFeatures().hasAnyTypeOfRewards() ? View.VISIBLE : View.GONE);
        rewardsButton.setOnClickListener(v -> onRewards());
        feedbackButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, StoreFeedbackActivity.class);
            intent.putExtra("storeId", store.getStoreId());
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_STORE_FEEDBACK);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });

        // Actions that need a user, such as lineup and reservation, still go through their own
        // login step.
        PENDING_ACTION pendingAction = getIntent().getParcelableExtra(INTENT_PENDING_ACTION);
        if (pendingAction != null) {
            switch (pendingAction) {
                case OPEN_SHOPPING_CART:
                    onShoppingCart();
                    break;
                case OPEN_LINEUP:
                    onLineup();
                    break;
                case OPEN_REWARDS:
                    onRewards();
                    break;
                case SET_PICKUP:
                    setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.PICKUP);
                    break;
                case SET_DELIVERY:
                    setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.DELIVERY);
                    break;
                case OPEN_MENU:
                    onMenu(null);
                    break;
                case OPEN_RESERVATION:
                    onReservation();
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateShoppingCartBadge() {
        OrderREST orderREST = SnappySingleton.getOrder();
        if (orderREST == null) {
            return;
        }

        int itemCount = orderREST.getItemCount();
        if (itemCount == 0) {
            shoppingCartBadge.setVisibility(View.GONE);
        } else {
            if (shoppingCartBadge.getVisibility() == View.GONE) {
                shoppingCartBadge.setVisibility(View.VISIBLE);
            }
            String t = shoppingCartBadge.getText().toString();
            int current = 0;
            if (!TextUtils.isEmpty(t)) {
                try {
                    current = Integer.parseInt(t);
                } catch (NumberFormatException ignore) {
                }
            }
            shoppingCartBadge.setText(Integer.toString(itemCount));
            if (current != itemCount) {
                UIUtils.bounceView(shoppingCartBadge, null);
            }
        }
    }

    @Override
    public void onViewAll(@NonNull TitledView view) {
        if (view == orderHistoryTitledView) {
            Intent intent = new Intent(this, OrderHistoryActivity.class);
            intent.putExtra("storeId", storeId);
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_LIST);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    @Override
    public void onContent(@NonNull TitledView view) {
        if (view == orderHistoryTitledView) {
            OrderHistoryREST orderHistoryREST = orderHistoryTitledView.getData();
            if (orderHistoryREST != null) {
                if (orderHistoryREST.orderStatus == OrderREST.ORDER_STATUS.UNPAID) {
                    onShoppingCart();
                } else {
                    Intent intent = new Intent(this, OrderHistoryDetailActivity.class);
                    intent.putExtra("orderId", orderHistoryREST.orderId);
                    intent.putExtra("storeImage", orderHistoryREST.storeImage);
                    startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        }
    }

    /**
     * Empty URLs are ignored. Exceptions from parsing or launching are swallowed, so a link with
     * no handler does nothing.
     */
    private void onSocialMediaLink(StoreREST.SocialMediaLink link) {
        if (!TextUtils.isEmpty(link.url)) {
            try {
                Uri urlUri = Uri.parse(link.url);
                startActivity(new Intent(Intent.ACTION_VIEW, urlUri));
            } catch (Exception ignore) {
            }
        }
    }

    private void onRewards() {
        startActivity(new Intent(this, RewardsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Holds the bound link in a field that the click listener reads when the tap happens, so a
     * recycled holder always opens the link it currently shows.
     */
    private class SocialMediaVH extends RecyclerView.ViewHolder {
        ImageView view;
        StoreREST.SocialMediaLink data;

        SocialMediaVH(@NonNull ImageView view) {
            super(view);
            this.view = view;
            this.view.setOnClickListener(v -> {
                onSocialMediaLink(data);
            });
        }

        private void setData(StoreREST.SocialMediaLink data) {
            this.data = data;
            // Picks the logo drawable by link type; the click behavior comes from the url alone.
            switch (this.data.type) {
                case FACEBOOK:
                    view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this, R.drawable.facebook_logo));
                    break;
                case GOOGLE:
                    view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this, R.drawable.google_logo));
                    break;
                case TWITTER:
                    view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this, R.drawable.twitter_logo));
                    break;
                case YOUTUBE:
                    view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this, R.drawable.youtube_logo));
                    break;
                case INSTAGRAM:
                    view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this, R.drawable.instagram_logo));
                    break;
            }
        }
    }

    /**
     * Keeps its own list: setData clears it, copies the given links and redraws everything, so
     * later changes to the store's list are not seen until setData is called again.
     */
    private class SocialMediaAdapter extends RecyclerView.Adapter<SocialMediaVH> {
        @NonNull
        Context context;
        List<StoreREST.SocialMediaLink> links = new ArrayList<>();

        SocialMediaAdapter(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public SocialMediaVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each item is a bare ImageView created in code rather than inflated from a layout.
            ImageView imageView = new ImageView(StoreHomeActivity.this);
            return new SocialMediaVH(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull SocialMediaVH holder, int position) {
            holder.setData(links.get(position));
        }

        public void setData(List<StoreREST.SocialMediaLink> links) {
            this.links.clear();
            this.links.addAll(links);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return links.size();
        }
    }

    /**
     * Crosses the intent as its ordinal alone, so the writer and the reader must share this exact
     * order of constants. Reordering them changes the action a parceled value maps to.
     */
    public enum PENDING_ACTION implements Parcelable {
        OPEN_SHOPPING_CART,
        OPEN_RESERVATION,
        OPEN_LINEUP,
        SET_PICKUP,
        SET_DELIVERY,
        OPEN_REWARDS,
        ADD_COUPON_TO_CART,
        OPEN_MENU;

        public static final Creator<PENDING_ACTION> CREATOR = new Creator<PENDING_ACTION>() {
            @Override
            public PENDING_ACTION createFromParcel(Parcel in) {
                // Looks the action up by the ordinal written in writeToParcel; an ordinal outside
                // the array throws.
                return PENDING_ACTION.values()[in.readInt()];
            }

            @Override
            public PENDING_ACTION[] newArray(int size) {
                return new PENDING_ACTION[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }
}
