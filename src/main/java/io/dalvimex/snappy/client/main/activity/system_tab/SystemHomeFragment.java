/*
 * Drives the home tab: it builds the header, quick-filter buttons and the lists of lineups,
 * reservations, latest order and news, refreshes them from the server, and sends taps on to other
 * screens. Screens open with startActivityForResult using the request-code constants, and
 * onActivityResult switches on those codes to refresh, pass a search or filter to the hosting
 * activity, or open a store. Every launch of StoreHomeActivity goes through proceedToStore, which
 * loads the store before starting the screen. Sharing needs a logged-in user, and currentShareNews
 * carries a tapped news card across the login screen so the share can resume. The hosting context
 * must implement OnFragmentInteractionListener, which onAttach checks.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.internal.Utility;
import com.google.android.material.appbar.AppBarLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.activity.lineup.LineupDetailActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryDetailActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.ReservationActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.view.OrderHistoryTitledView;
import io.dalvimex.snappy.client.main.view.ReservationListView;
import io.dalvimex.snappy.client.main.view.StoreNewsListView;
import io.dalvimex.snappy.client.main.view.TitledView;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

/**
 * Home tab fragment. It is its own delegate for the order-history titled view and listens to the
 * app bar offset to fade the collapsed toolbar in and out.
 */
public class SystemHomeFragment extends SystemBaseTabFragment implements TitledView.TitledViewDelegate, AppBarLayout.OnOffsetChangedListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell apart the
     * screens that return results, so each must stay distinct from the others.
     */
    private static final int REQUEST_ACTIVITY_STORE_SEARCH = 20;
    private static final int REQUEST_ACTIVITY_SCAN_QRCODE = 22;
    private static final int REQUEST_ACTIVITY_STORE_HOME = 47;
    private static final int REQUEST_ACTIVITY_ORDER_HISTORY = 48;
    private static final int REQUEST_ACTIVITY_LINEUP = 18;
    private static final int REQUEST_ACTIVITY_RESERVATION = 24;

    private static final int REQUEST_ACTIVITY_REWARD_LOGIN = 54;

    /**
     * Callbacks the hosting activity must provide. They hand search text, a store filter or a
     * switch to the rewards tab back to the host instead of handling them here.
     */
    interface OnFragmentInteractionListener extends SystemBaseTabFragment.OnFragmentInteractionListener {
        void onSearchQuery(@Nullable String query);
        void onFilterQuery(@NonNull StoreSearchCriteria.StoreSearchFilter queryFilter);
        void onSwitchToRewards();
    }


    private LineupListView lineupListView;
    private ReservationListView reservationListView;
    private OrderHistoryTitledView orderHistoryTitledView;
    private StoreNewsListView newsListView;
    private NestedScrollView nestedScrollView;
    private SwipeRefreshLayout refreshLayout;

    private Toolbar toolBar;

    /**
     * Shared by the header search view and the search field, so both open the search screen and
     * report back under the same request code.
     */
    private View.OnClickListener actionBarSearchClick = view -> {

        Intent intent = new Intent(getContext(), SystemStoreSearchActivity.class);
        startActivityForResult(intent, REQUEST_ACTIVITY_STORE_SEARCH);
    };

    /**
     * Last state the toolbar was faded to. onOffsetChanged compares against it so that each fade
     * runs only once per crossing of the threshold. It starts false because doViewCreate begins
     * with the toolbar faded out.
     */
    private boolean mIsTheToolbarVisible = false;

    /**
     * Holds the last news card shared so its share can be built once the user has logged in.
     */
    @Nullable StoreNewsREST currentShareNews;

    public SystemHomeFragment() {
        super(true);
    }

    public static SystemHomeFragment newInstance() {
        return new SystemHomeFragment();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated detached from the container; the caller attaches it.
        View rootView = inflater.inflate(R.layout.fragment_system_home, container, false);

        toolBar = rootView.findViewById(R.id.tool_bar);
        // A zero-length fade-out hides the toolbar at once, which matches mIsTheToolbarVisible
        // being false.
        startAlphaAnimation(toolBar, 0, View.INVISIBLE);

        AppBarLayout appBarLayout = rootView.findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);

        View searchView = rootView.findViewById(R.id.system_home_header_search);
        searchView.setOnClickListener(actionBarSearchClick);
        View searchField = rootView.findViewById(R.id.action_bar_search_field);
        searchField.setOnClickListener(actionBarSearchClick);

        // Tells the host the fragment is ready; mListener was set in onAttach.
        if (mListener != null) {
            mListener.onFragmentCreated(this);
        }


        // White-labeled builds hide the search header. A null context also falls into the visible
        // branch.
        if (getContext() != null && Utils.isWhiteLabeledApp(getContext())) {
            searchView.setVisibility(View.GONE);
        } else {
            searchView.setVisibility(View.VISIBLE);
        }

        View shareBtn = rootView.findViewById(R.id.share_button);
        StoreGroup whiteLabel = SnappySingleton.getInstance().whiteLabelGroup;
         // The share button appears only when a white-label group exists and has cpSharingRewards
         // enabled. Clearing currentShareNews makes a share that resumes after login use the
         // white-label share instead of a stale news card.
         if (whiteLabel != null && whiteLabel.settings.rewardsSettings.cpSharingRewards) {
            if (shareBtn != null) {
                shareBtn.setVisibility(View.VISIBLE);
                shareBtn.setOnClickListener(v -> {
                    currentShareNews = null;
                    onShare(null);
                });
            }
        } else {
            if (shareBtn != null) {
                shareBtn.setVisibility(View.GONE);
            }
        }

        TextView title = rootView.findViewById(R.id.system_home_header_title);
        title.setText(getString(R.string.system_home_title, getString(R.string.app_name)));

        View scanQRBtn = rootView.findViewById(R.id.home_scan_qrcode);
        // Several buttons are null-checked because the inflated layout may not contain them; a
        // missing view just gets no listener.
        if (scanQRBtn != null) {
            scanQRBtn.setOnClickListener(view -> {

                Intent intent = new Intent(getContext(), ScanStoreQRCodeActivity.class);
                startActivityForResult(intent, REQUEST_ACTIVITY_SCAN_QRCODE);
            });
        }

        View reservationButton = rootView.findViewById(R.id.home_reservation);
        if (reservationButton != null) {
            reservationButton.setOnClickListener(view -> {
                // Each quick-filter button only forwards its filter to the host. The instanceof
                // check means nothing happens if the listener is not the home-tab interface.
                if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                    ((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_RESERVATION);
                }
            });
        }
        View deliveryBtn = rootView.findViewById(R.id.home_delivery);
        if (deliveryBtn != null) {
            deliveryBtn.setOnClickListener(view -> {
                if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                    ((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_DELIVERY);
                }
            });
        }
        View pickupBtn = rootView.findViewById(R.id.home_pickup);
        if (pickupBtn != null) {
            pickupBtn.setOnClickListener(view -> {
                if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                    ((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_TAKEOUT);
                }
            });
        }
        View orderAheadButton = rootView.findViewById(R.id.home_order_ahead);
        if (orderAheadButton != null) {
            orderAheadButton.setOnClickListener(view -> {
                if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                    ((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER_AHEAD);
                }
            });
        }
        View lineupButton = rootView.findViewById(R.id.home_lineup);
        if (lineupButton != null) {
            lineupButton.setOnClickListener(view -> {
                if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                    ((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_LINEUP);
                }
            });
        }
        View rewardsButton = rootView.findViewById(R.id.home_rewards);
        if (rewardsButton != null) {
            rewardsButton.setOnClickListener(view -> {
                if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                    ((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_REWARDS);
                }
            });
        }
        // Tapping a lineup card opens its detail screen. A RESULT_OK return triggers a refresh
        // without animation.
        lineupListView = rootView.findViewById(R.id.system_home_lineup_list);
        lineupListView.setOnCardClickedListener(lineup -> {
            Intent intent = new Intent(getContext(), LineupDetailActivity.class);
            intent.putExtra("lineupInfo", lineup);
            startActivityForResult(intent, REQUEST_ACTIVITY_LINEUP);
        });

        reservationListView = rootView.findViewById(R.id.system_home_reservation_list);
        // The reservation is passed together with its store id; the result handler refreshes the
        // lists whatever the result code.
        reservationListView.setOnCardClickedListener(reservation -> {
            Intent intent = new Intent(getContext(), ReservationActivity.class);
            intent.putExtra("reservation", reservation);
            intent.putExtra("storeId", reservation.storeId);
            startActivityForResult(intent, REQUEST_ACTIVITY_RESERVATION);

        });

        orderHistoryTitledView = rootView.findViewById(R.id.system_home_order_history_titled_view);
        orderHistoryTitledView.setDelegate(this);

        newsListView = rootView.findViewById(R.id.system_home_news_list);

        nestedScrollView = rootView.findViewById(R.id.system_home_scrollview);
        // The news list gets the scroll view so onRefresh can ask it, by scroll position, whether
        // to reload.
        newsListView.setNestedScrollView(nestedScrollView);
        newsListView.setFocusable(false);

        // A news card is handled by the first matching rule. SHARE starts a share, COUPON opens
        // store rewards or switches to the rewards tab, and otherwise the action URL is parsed for
        // a store id.
        newsListView.setOnCardClickedListener(news -> {

            if (news.type == StoreNewsREST.NEWS_ACTION_TYPE.SHARE) {
                // Kept so the share can be rebuilt after login, since newsToShareObject returns
                // null while no user is logged in.
                currentShareNews = news;
                onShare(newsToShareObject(news));
            } else if (news.type == StoreNewsREST.NEWS_ACTION_TYPE.COUPON) {
                // A coupon with a store id opens that store with its rewards shown. Without a
                // store id but with a group id, the host switches to rewards. If both are null,
                // nothing happens.
                if (news.storeId != null) {
                    proceedToStore(news.storeId, -1, StoreHomeActivity.PENDING_ACTION.OPEN_REWARDS);
                } else if (news.groupId != null) {
                    if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                        ((OnFragmentInteractionListener) mListener).onSwitchToRewards();
                    }
                }
            } else if (news.action != null && news.action.actionType != null && news.action.actionUrl != null) {
                // Example: an actionUrl of "x/y/z" splits into ["x","y","z"], and index 2 gives
                // "z" as the store id.
                String[] tokens = news.action.actionUrl.split("/");
                if (news.action.actionType == StoreNewsREST.NEWS_ACTION_TYPE.STORE_NEWS) {
                    // the store id is the third path segment
                    int startingIndex = 2;
                    // STORE_NEWS needs at least three segments; fewer means the tap is ignored.
                    if (tokens.length >= startingIndex + 1) {
                        String storeId = tokens[startingIndex];
                        proceedToStore(storeId, -1, null);
                    }
                } else if (news.action.actionType == StoreNewsREST.NEWS_ACTION_TYPE.DISH_NEWS) {
                    int startingIndex = 2;
                    // DISH_NEWS needs at least five segments, but only the store id at index 2 is
                    // used, and the store opens with no pending action.
                    if (tokens.length >= startingIndex + 3) {

                        String storeId = tokens[startingIndex];
                        proceedToStore(storeId, -1, null);
                    }
                }
            }
        });

        refreshLayout = rootView.findViewById(R.id.system_home_refresh);
        // A pull to refresh reloads everything with animation.
        refreshLayout.setOnRefreshListener(() -> onRefresh(true));

        return rootView;
    }

    /**
     * Without a logged-in user this opens the login screen, and the share resumes in the
     * REQUEST_ACTIVITY_REWARD_LOGIN result. With a user, the given object, which may be null, goes
     * straight to doShare.
     */
    private void onShare(@Nullable SharingView.ShareObject shareObject) {
        UserREST user = SnappySingleton.getUser();
        if (user == null) {

            Intent intent = new Intent(getContext(), SpeedLoginActivity.class);
            startActivityForResult(intent, REQUEST_ACTIVITY_REWARD_LOGIN);
        } else {

            doShare(shareObject);
        }
    }

    /**
     * Builds the referral share from the white-label group's reward settings. It returns null when
     * there is no group, no user or no context, and doShare then shows nothing.
     */
    private @Nullable
    SharingView.ShareObject getWhiteLabelShareObject() {
        StoreGroup whiteLabel = SnappySingleton.getInstance().whiteLabelGroup;
        if (whiteLabel == null) {
            return null;
        }
        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            return null;
        }
        Context context = getContext();
        if (context == null) {
            return null;
        }

        StoreGroup group = SnappySingleton.getInstance().whiteLabelGroup;

        // The link is REFER_ROOT plus the user's own code. An empty sharing message falls back to
        // a string resource, an empty title becomes "", and an empty image becomes null.
        String shareUrl = AppConstants.REFER_ROOT + "/" + user.myCode;
        String description = !TextUtils.isEmpty(group.settings.rewardsSettings.sharingMessage) ? group.settings.rewardsSettings.sharingMessage : context.getString(R.string.share_restaurant_description_with_rewards);
        String title = !TextUtils.isEmpty(group.settings.rewardsSettings.sharingTitle) ? group.settings.rewardsSettings.sharingTitle : "";
        String imageUrl = !TextUtils.isEmpty(group.settings.rewardsSettings.sharingImage) ? group.settings.rewardsSettings.sharingImage : null;
        
        SharingView.ShareObject shareObject = new SharingView.ShareObject(shareUrl, title, description, imageUrl);

        // The WeChat overlay flag and the QR size and position percentages are copied unchanged
        // from the group settings.
        shareObject.overlayForWeChat = group.settings.rewardsSettings.overlayQRForWeChat;
        shareObject.overlayQRPercent = group.settings.rewardsSettings.overlayQRPercent;
        shareObject.overlayXPercent = group.settings.rewardsSettings.overlayXPercent;
        shareObject.overlayYPercent = group.settings.rewardsSettings.overlayYPercent;

        return shareObject;
    }

    /**
     * Turns a news card into a referral share that uses the user's code. The action's title and
     * description are used when they are non-empty, and string resources otherwise. It returns
     * null when no user is logged in.
     */
    private @Nullable
    SharingView.ShareObject newsToShareObject(StoreNewsREST news) {
        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            return null;
        }
        String url = AppConstants.REFER_ROOT + "/" + user.myCode;
        String title = (news.action != null && !TextUtils.isEmpty(news.action.actionTitle)) ? news.action.actionTitle : getString(R.string.referred_title);
        String body = (news.action != null && !TextUtils.isEmpty(news.action.actionDescription)) ? news.action.actionDescription : getString(R.string.referred_body);
        String imageUrl = news.imgUrl;

        SharingView.ShareObject shareObject = new SharingView.ShareObject(url, title, body, imageUrl);

        StoreGroup whiteLabel = SnappySingleton.getInstance().whiteLabelGroup;
        // When white-label sharing rewards are on and a sharing image is set, that image replaces
        // the news image and the QR overlay settings are copied too. Otherwise the share keeps the
        // news image and default overlay fields.
        if (whiteLabel != null && whiteLabel.settings.rewardsSettings.cpSharingRewards && !Utility.isNullOrEmpty(whiteLabel.settings.rewardsSettings.sharingImage)) {
            shareObject.imageUrl = whiteLabel.settings.rewardsSettings.sharingImage;

            shareObject.overlayForWeChat = whiteLabel.settings.rewardsSettings.overlayQRForWeChat;
            shareObject.overlayQRPercent = whiteLabel.settings.rewardsSettings.overlayQRPercent;
            shareObject.overlayXPercent = whiteLabel.settings.rewardsSettings.overlayXPercent;
            shareObject.overlayYPercent = whiteLabel.settings.rewardsSettings.overlayYPercent;
        }

        return shareObject;
    }

    /**
     * A null object falls back to the white-label share. If that is also null, for example with no
     * white-label group, no sharing view appears.
     */
    private void doShare(@Nullable SharingView.ShareObject shareObject) {

        if (shareObject == null) {
            shareObject = getWhiteLabelShareObject();
        }

        if (shareObject != null) {
            SharingView.showSharingView(getActivity(), shareObject);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load after the view exists is animated; onResume later refreshes without
        // animation.
        onRefresh(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        // Every handled case returns early, except the login case, which breaks. Only that case
        // and unknown request codes reach super.onActivityResult.
        switch (requestCode) {

            case REQUEST_ACTIVITY_LINEUP:
                if (resultCode == Activity.RESULT_OK) {
                    onRefresh(false);
                }
                return;
            case REQUEST_ACTIVITY_STORE_SEARCH:
                // A successful search passes its query string, which may be null, to the host.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String searchQuery = data.getStringExtra("queryString");
                    if (mListener instanceof SystemHomeFragment.OnFragmentInteractionListener) {
                        ((SystemHomeFragment.OnFragmentInteractionListener) mListener).onSearchQuery(searchQuery);
                    }
                }
                return;
            case REQUEST_ACTIVITY_SCAN_QRCODE:
                // The scanned value is "store" or "store/table". For "12/7" the store is "12" and
                // table 7 is set on the order. For "12" no table is set and -1 is passed. For
                // "12/a" parsing fails and the error toast shows. Three or more segments use the
                // first as the store with no table. A value made only of slashes splits to zero
                // tokens and also shows the error.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String qrCodeStrStr = data.getStringExtra("qrCodeUrl");
                    String[] tokens = qrCodeStrStr.split("/");
                    boolean failure = true;
                    if (tokens.length >= 1) {
                        String storeIdStr = tokens[0];

                        if (tokens.length == 2) {
                            String tableNumberStr = tokens[1];
                            try {
                                int tableNumber = Integer.valueOf(tableNumberStr);
                                proceedToStore(storeIdStr, tableNumber, StoreHomeActivity.PENDING_ACTION.OPEN_MENU);
                                failure = false;
                            } catch (NumberFormatException ex) {

                            }
                        } else {
                            proceedToStore(storeIdStr, -1, StoreHomeActivity.PENDING_ACTION.OPEN_MENU);
                            failure = false;
                        }
                    }
                    if (failure) {
                        Toast.makeText(getContext(), R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case REQUEST_ACTIVITY_ORDER_HISTORY:
                // The order-history screen can ask to switch to a store, which opens with its
                // shopping cart shown.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String switchStoreId = data.getStringExtra("switchStoreId");
                    if (switchStoreId != null) {
                        proceedToStore(switchStoreId, -1, StoreHomeActivity.PENDING_ACTION.OPEN_SHOPPING_CART);
                    }

                }
                return;
            case REQUEST_ACTIVITY_RESERVATION:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getContext(), R.string.update_reservation_success, Toast.LENGTH_SHORT).show();
                }
                // Refreshes even on cancel, because the reservation screen may have changed data
                // before returning.
                onRefresh(false);
                return;
            case REQUEST_ACTIVITY_STORE_HOME:
                // Also receives results from the order detail screen, since onContent starts it
                // with this request code.
                if (resultCode == Activity.RESULT_OK && data != null) {

                    String switchStoreId = data.getStringExtra("switchStoreId");
                    if (switchStoreId != null) {
                        proceedToStore(switchStoreId, -1, StoreHomeActivity.PENDING_ACTION.OPEN_SHOPPING_CART);
                    }

                }
                return;
            case REQUEST_ACTIVITY_REWARD_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // Resumes the share that was interrupted by the login prompt. Without a news
                    // card it falls back to the white-label share in doShare.
                    doShare(currentShareNews == null ? null : newsToShareObject(currentShareNews));

                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement this fragment's interface; attaching to any other context throws
        // at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh before the view exists. onViewCreated does the first load, and later
        // resumes reload without animation.
        if (isViewInitialized) {
            onRefresh(false);
        }
    }

    /**
     * Loads the store and its menus, then opens the store home screen. A tableNumber of -1 means
     * no table, and a null pendingAction adds no extra. The loading indicator shows only while a
     * FragmentActivity is attached.
     */
    private void proceedToStore(@NonNull String storeId, int tableNumber, @Nullable StoreHomeActivity.PENDING_ACTION pendingAction) {

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        showLoading();
        Utils.loadStoreAndMenusAndChangeContext(activity, storeId, success -> {
            // The load is asynchronous, so the activity is checked again: if the fragment has been
            // detached, the callback returns before hideLoading or navigation.
            Activity activity2 = getActivity();
            if (activity2 == null) return;
            hideLoading();
            // Comparing with Boolean.TRUE treats null as failure. On failure the loader is hidden
            // and no screen opens.
            if (success == Boolean.TRUE) {
                OrderREST order = SnappySingleton.getOrder();
                // The table number is applied to the current order after the store context has
                // changed, so it lands on the new store's order.
                if (order != null && tableNumber != -1) {
                    order.setTableNumberManually(tableNumber);
                }
                Intent intent = new Intent(getContext(), StoreHomeActivity.class);
                intent.putExtra("storeId", storeId);
                if (pendingAction != null) {
                    intent.putExtra("pendingAction", (Parcelable) pendingAction);
                }
                startActivity(intent);
                activity2.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }

        });

    }

    @Override
    public void onRefresh(boolean animate) {
        Context context = getContext();
        // Does nothing until the view is built and attached, since it writes to views found in
        // doViewCreate.
        if (context == null || !isViewInitialized) return;

        UserREST user = SnappySingleton.getUser();
        if (user != null) {
            // Lineups and reservations are requested separately. Only the reservation callbacks
            // stop the refresh spinner, so the lineup request can still be pending when the
            // spinner stops. Each callback checks isViewInitialized again because it may run after
            // the view is gone.
            SnappyRESTClient.getLineupForUser(context, "", lineups -> {
                if (!isViewInitialized) return;

                lineupListView.setLineups(lineups);
            }, error -> {
                Context context2 = getContext();
                if (context2 == null || !isViewInitialized) return;

                UIUtils.showToastError(context2, error, R.string.error_get_lineup);
            });

            SnappyRESTClient.getReservationForUser(context, "", reservations -> {
                if (!isViewInitialized) return;

                refreshLayout.setRefreshing(false);
                reservationListView.setReservations(reservations);
            }, error -> {
                Context context2 = getContext();
                if (context2 == null || !isViewInitialized) return;
                refreshLayout.setRefreshing(false);
                UIUtils.showToastError(context2, error, R.string.error_get_reservations);
            });
        } else {
            // Without a user the lists are cleared with null and the spinner stops at once, since
            // no requests are made.
            lineupListView.setLineups(null);
            reservationListView.setReservations(null);
            refreshLayout.setRefreshing(false);
        }

        // Order history and news refresh whether or not a user is logged in.
        orderHistoryTitledView.refreshView();

        // The news list decides from the current scroll offset whether a reload is needed.
        boolean needsRefresh = newsListView.needsRefresh(nestedScrollView.getScrollY());
        newsListView.onRefresh(needsRefresh);
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public @Nullable
    View getActionBarView() {
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Implement TitledView.TitledViewDelegate
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onViewAll(@NonNull TitledView view) {
        Activity activity = getActivity();
        if (activity == null) return;

        // Only the order-history view has a view-all screen; other titled views are ignored. The
        // slide transition runs after the activity starts.
        if (view == orderHistoryTitledView) {
            Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
            startActivityForResult(intent, REQUEST_ACTIVITY_ORDER_HISTORY);

            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    @Override
    public void onSelected() {
        //nothing
    }

    @Override
    public void onContent(@NonNull TitledView view) {
        if (view == orderHistoryTitledView) {
            OrderHistoryREST orderHistoryREST = orderHistoryTitledView.getData();
            if (orderHistoryREST != null) {

                // An unpaid order reopens its store with the cart shown. Any other status opens
                // the order detail screen, whose store-switch result is handled under
                // REQUEST_ACTIVITY_STORE_HOME.
                if (orderHistoryREST.orderStatus == OrderREST.ORDER_STATUS.UNPAID) {

                    proceedToStore(orderHistoryREST.storeId, -1, StoreHomeActivity.PENDING_ACTION.OPEN_SHOPPING_CART);

                } else {
                    Intent intent = new Intent(getContext(), OrderHistoryDetailActivity.class);
                    intent.putExtra("orderId", orderHistoryREST.orderId);
                    intent.putExtra("storeImage", orderHistoryREST.storeImage);
                    startActivityForResult(intent, REQUEST_ACTIVITY_STORE_HOME);
                }
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The offset i is zero or negative as the bar collapses. With a range of 300, i = -280
        // gives about 0.93, which fades the toolbar in; i = -250 gives about 0.83, which fades it
        // out.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(i) / (float) maxScroll;
        if (percentage > 0.9) {
            if (!mIsTheToolbarVisible) {
                startAlphaAnimation(toolBar, 200, View.VISIBLE);
                mIsTheToolbarVisible = true;
            }
        } else {
            if (mIsTheToolbarVisible) {
                startAlphaAnimation(toolBar, 200, View.INVISIBLE);
                mIsTheToolbarVisible = false;
            }
        }
    }

    /**
     * The visibility argument only picks the fade direction and never calls setVisibility.
     * setFillAfter keeps the final alpha once the animation ends, so a faded-out view stays on
     * screen fully transparent.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }
}
