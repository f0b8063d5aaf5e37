/*
 * Exercises the tab screen reached from a store's cart. openTabs walks from the store home through
 * the menu selection, the store menu and the cart, then gives the menu a RESULT_OK with a storeId;
 * the menu opens the tabs, and the tabs open that store's home. The tests switch tabs with the
 * bottom navigation, load the home tab's lineups, reservations, recent order and paged news,
 * search stores by query, place, filters and current location, scan store and table codes, and
 * open news items. Data added through SnappyRESTClient or backend.lineUp shows only after a
 * refresh or reload, so each step waits with until.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.ShareTest;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.view.OrderHistoryTitledView;
import io.dalvimex.snappy.client.main.view.ReservationListView;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

public class SystemTabTest extends AppTest {

    /**
     * Store home, its menu, the cart; the cart comes back with the store picked after payment
     * ("storeId"), and the menu opens the tabs, which open that store's home.
     */
    private SystemTabActivity openTabs(String pickedStoreId) {
        return openTabs(pickedStoreId, true);
    }

    private SystemTabActivity openTabs(String pickedStoreId, boolean signedIn) {
        // With signedIn false, the store home opens without a sign-in, which the news-share test
        // needs so that it can sign in later.
        StoreHomeActivity home = signedIn ? launchSignedIn() : launchToStoreHome();
        until("the store home to load", () -> !home.isBlockLoading());
        click(home.findViewById(R.id.store_home_menu_button));
        MenuSelectionActivity selection = next(MenuSelectionActivity.class);
        ListView list = selection.findViewById(R.id.menu_list);
        // Waits for both menu rows, then opens the first.
        until("the menus", () -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        StoreMenuActivity menu = next(StoreMenuActivity.class);
        click(menu.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_store_menu_cart_icon));
        // The cart start is only read as an intent; the cart activity never runs, and its result
        // is handed straight to the menu.
        Intent cart = shadowOf(app).getNextStartedActivity();
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        // The store search tab asks for the location; the user has allowed it before.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The storeId extra names the store the cart result picks, and receiving this result is
        // what makes the menu open the tab activity.
        shadowOf(menu).receiveResult(cart, Activity.RESULT_OK, new Intent().putExtra("storeId", pickedStoreId));
        return next(SystemTabActivity.class);
    }

    @Test
    public void cartStoreOpensTabsThatSwitch() {
        SystemTabActivity tabs = openTabs("9027");
        // The tabs open the picked store's home on top, so the test takes that activity and checks
        // its storeId before looking at the tabs.
        StoreHomeActivity store = next(StoreHomeActivity.class);
        assertEquals("9027", store.getIntent().getStringExtra("storeId"));
        BottomNavigationView navigation = tabs.findViewById(R.id.system_tab_navigation);
        ViewPager pager = tabs.findViewById(R.id.system_tab_view_pager);
        int[] items = {R.id.navigation_system_search, R.id.navigation_system_rewards, R.id.navigation_system_account, R.id.navigation_system_home};
        // Expected pager index for each navigation item, in the same order: search 1, rewards 2,
        // account 3, home 0. The loop ends back on the home page.
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            settle();
            assertEquals(pages[i], pager.getCurrentItem());
        }

        // A lineup update is shown on a channel of its own.
        Bundle data = new Bundle();
        data.putString("message", "Your table is ready");
        // The tabs receive this local broadcast and turn the bundle's message into the content
        // text of notification 6, whose channel must exist.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("LINEUP_Update_Event").putExtra("data", data));
        settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(6);
        assertEquals("Your table is ready", shadowOf(shown).getContentText().toString());
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void homeShowsLineupsReservationsOrderAndNewsPageAfterPage() throws Exception {
        SystemTabActivity tabs = openTabs("9027");
        SystemHomeFragment homeTab = tab(tabs, SystemHomeFragment.class);
        View view = homeTab.getView();
        LineupListView lineups = view.findViewById(R.id.system_home_lineup_list);
        ReservationListView reservations = view.findViewById(R.id.system_home_reservation_list);
        OrderHistoryTitledView recentOrder = view.findViewById(R.id.system_home_order_history_titled_view);
        RecyclerView news = view.findViewById(R.id.system_home_news_list);
        // Ten items make the first news page. The lineup and reservation lists stay hidden while
        // the user has neither.
        until("the recent order and the first news page", () -> recentOrder.getData() != null && news.getAdapter().getItemCount() >= 10);
        assertEquals(View.GONE, lineups.getVisibility());
        assertEquals(View.GONE, reservations.getVisibility());

        NestedScrollView scroll = view.findViewById(R.id.system_home_scrollview);
        // Scrolling the outer NestedScrollView to the bottom of the news list loads the next page,
        // which brings the count to 12.
        scroll.scrollTo(0, news.getBottom());
        until("the second news page", () -> news.getAdapter().getItemCount() == 12);

        // Alex lines up at 9027 and books a table at 9026 (elsewhere in the app), then pulls to refresh.
        backend.lineUp("9027", "Walk-in", 2);
        LineupREST lineup = new LineupREST();
        lineup.customerName = "Alex";
        lineup.telephone = "4165550101";
        lineup.numberOfGuests = 2;
        SnappyRESTClient.addToLine(tabs, lineup, "9027", r -> { }, e -> { });
        ReservationREST reservation = new ReservationREST();
        reservation.customerName = "Alex";
        reservation.telephone = "4165550101";
        reservation.numberOfGuests = 2;
        // The reservation is for 19:00 the next day in the store's zone, with a numeric offset and
        // no colon, such as T19:00:00-0400.
        reservation.reservedTime = ZonedDateTime.now(ZoneId.of("America/Toronto")).plusDays(1).withHour(19).truncatedTo(ChronoUnit.HOURS)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"));
        // Both callbacks are empty; settle runs the two requests before the refresh, so the reload
        // sees them.
        SnappyRESTClient.addReservation(tabs, reservation, "9026", r -> { }, e -> { });
        settle();
        SwipeRefreshLayout refresh = view.findViewById(R.id.system_home_refresh);
        // The same reflective call of the refresh listener that a swipe would trigger, as in the
        // store home tests.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        until("the lineup and the reservation", () -> lineups.getVisibility() == View.VISIBLE && reservations.getVisibility() == View.VISIBLE);
        // The refresh indicator must be cleared once the reload has finished.
        assertFalse(refresh.isRefreshing());
        ViewGroup cards = lineups.findViewById(R.id.lineup_listview);
        assertEquals(1, cards.getChildCount());
        TextView position = cards.getChildAt(0).findViewById(R.id.lineup_card_position);
        assertEquals("1", position.getText().toString());
        int padding = tabs.getResources().getDimensionPixelSize(R.dimen.padding);
        // The lone lineup card's top margin must equal R.dimen.padding.
        assertEquals(padding, ((ViewGroup.MarginLayoutParams) cards.getChildAt(0).getLayoutParams()).topMargin);
    }

    @Test
    public void findAStoreByQueryPlaceFiltersOrCurrentLocation() throws Exception {
        // This walk-in is the one party that the store's card later reports as waiting.
        backend.lineUp("9027", "Walk-in", 2);
        SystemTabActivity tabs = openTabs("9026");
        next(StoreHomeActivity.class);
        ((BottomNavigationView) tabs.findViewById(R.id.system_tab_navigation)).setSelectedItemId(R.id.navigation_system_search);
        settle();
        View view = tab(tabs, SystemSearchFragment.class).getView();
        RecyclerView list = view.findViewById(R.id.system_search_list);
        // Also waits for position 0 to be bound, so the card's views can be read.
        until("both stores", () -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);

        // A query picked from the backend's hints, around a place picked from the Places list.
        click(view.findViewById(R.id.action_bar_search_field));
        SystemStoreSearchActivity search = next(SystemStoreSearchActivity.class);
        AutoCompleteTextView place = search.findViewById(R.id.search_location);
        place.setText("Spadina", false);
        // The platform filters on a worker thread (the adapter blocks on Places there);
        // Robolectric filters on the calling thread, so the test calls it from one.
        Filter filter = ((Filterable) place.getAdapter()).getFilter();
        // join returns once the filtering call has run on the other thread; until then waits for
        // the results it posts.
        Thread filtering = new Thread(() -> filter.filter("Spadina"));
        filtering.start();
        filtering.join();
        until("the place predictions", () -> place.getAdapter().getCount() == 2);
        // Picks the second place prediction, at position 1, by calling the item listener directly.
        place.getOnItemClickListener().onItemClick(null, null, 1, 1);
        ((EditText) search.findViewById(R.id.search_box)).setText("midtown");
        ListView hints = search.findViewById(R.id.search_list);
        until("the hints", () -> hints.getAdapter().getCount() == 1);
        // The single hint for the query is clicked, and the search then returns its result to the
        // tabs.
        hints.performItemClick(null, 0, 0);
        returnResult(tabs, search);
        // storeCard holds only when exactly one store is listed and its bound card shows this name
        // and distance.
        until("the Midtown store", () -> storeCard(list, "GoPlace Express Midtown", "7 km"));
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1 party waiting", ((TextView) card.findViewById(R.id.store_card_seat)).getText().toString());

        // A delivery filter leaves nothing; dropping its chip brings the store back.
        click(view.findViewById(R.id.action_bar_filter));
        StoreSearchFilterActivity filters = next(StoreSearchFilterActivity.class);
        ListView rows = filters.findViewById(R.id.search_filter_list);
        ((CompoundButton) rows.getChildAt(3).findViewById(R.id.filter_switch)).setChecked(true);
        click(filters.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_search_filter_search));
        returnResult(tabs, filters);
        until("no results", () -> view.findViewById(R.id.system_search_no_results).getVisibility() == View.VISIBLE);
        ViewGroup chips = view.findViewById(R.id.filter_bar_filter_container);
        assertEquals("Delivery", ((TextView) chips.getChildAt(0).findViewById(R.id.filter_button_title)).getText().toString());
        // Closing the chip drops the filter and runs the search again, which brings the store
        // back.
        click(chips.getChildAt(0).findViewById(R.id.filter_button_close));
        until("the Midtown store again", () -> storeCard(list, "GoPlace Express Midtown", "7 km"));

        // The query is kept in the history; the current location replaces the place.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.7000);
        here.setLongitude(-79.3985);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        click(view.findViewById(R.id.action_bar_search_field));
        search = next(SystemStoreSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_box)).setText("");
        settle();
        ListView history = search.findViewById(R.id.search_list);
        assertEquals("GoPlace Express Midtown", history.getAdapter().getItem(0));
        ((AutoCompleteTextView) search.findViewById(R.id.search_location)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        history.performItemClick(null, 0, 0);
        returnResult(tabs, search);
        until("the distance from here", () -> storeCard(list, "GoPlace Express Midtown", "0.8 km"));
        click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.store_card_container));
        // Tapping the card opens the home of the store it lists.
        assertEquals("9027", next(StoreHomeActivity.class).getIntent().getStringExtra("storeId"));
    }

    @Test
    public void scanAStoreOrTableCode() {
        SystemTabActivity tabs = openTabs("9026");
        next(StoreHomeActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(tab(tabs, SystemHomeFragment.class).getView().findViewById(R.id.home_scan_qrcode));
        ScanStoreQRCodeActivity scan = next(ScanStoreQRCodeActivity.class);
        // A code whose path does not match the store-code form is refused: the error text shows
        // and the scanner stays open.
        scan.handleResult(new Result("https://service-host.example/owa/snappy/al/OTHER/x/9027/2", null, null, BarcodeFormat.QR_CODE));
        assertEquals(scan.getString(R.string.error_store_qrcode), ((TextView) scan.findViewById(R.id.scan_error)).getText().toString());
        assertFalse(scan.isFinishing());
        // A store code with store and table parts opens that store's home and sets table 2 on the
        // shared order.
        scan.handleResult(new Result("https://service-host.example/al/gp/scan/9027/2", null, null, BarcodeFormat.QR_CODE));
        returnResult(tabs, scan);
        StoreHomeActivity store = next(StoreHomeActivity.class);
        assertEquals("9027", store.getIntent().getStringExtra("storeId"));
        assertEquals(2, SnappySingleton.getOrder().getTableNo());

        // The store opens on its menu; from the menu's cart, a table code of this store sets the table.
        StoreMenuActivity menu = next(StoreMenuActivity.class);
        click(menu.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_store_menu_cart_icon));
        ShoppingCartActivity cart = next(ShoppingCartActivity.class);
        TextView table = cart.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_cart_table);
        click(table);
        scan = next(ScanStoreQRCodeActivity.class);
        // A table code for a store other than the one in the order is not accepted, and the
        // scanner stays open.
        scan.handleResult(new Result("https://service-host.example/al/gp/scan/9026/12", null, null, BarcodeFormat.QR_CODE));
        assertFalse(scan.isFinishing());
        // A code under a different path prefix for the order's store is accepted: table 12 is set
        // on the order and shown in the cart's action bar.
        scan.handleResult(new Result("https://service-host.example/app/scan/9027/12", null, null, BarcodeFormat.QR_CODE));
        returnResult(cart, scan);
        assertEquals(12, SnappySingleton.getOrder().getTableNo());
        assertEquals(cart.getString(R.string.table, "12"), table.getText().toString());
    }

    @Test
    public void aDishNewsOpensItsStoreAndANewsShareWaitsForSignIn() {
        // Opened signed out, so that sharing a news item has to wait for a sign-in.
        SystemTabActivity tabs = openTabs("9026", false);
        next(StoreHomeActivity.class);
        RecyclerView news = tab(tabs, SystemHomeFragment.class).getView().findViewById(R.id.system_home_news_list);
        // Waits until position 4 is bound, which ensures positions 1 and 4 both have views.
        until("the news", () -> news.findViewHolderForAdapterPosition(4) != null);
        View salmonBowl = news.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("New: Salmon Bowl", ((TextView) salmonBowl.findViewById(R.id.news_card_title)).getText().toString());
        click(salmonBowl.findViewById(R.id.news_container));
        assertEquals("9026", next(StoreHomeActivity.class).getIntent().getStringExtra("storeId"));

        click(news.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.news_container));
        // Tapping news item 4 asks for a sign-in first; once signed in by mobile, the share sheet
        // opens, and "more" starts a chooser whose EXTRA_INTENT holds the send intent.
        signInByMobile(tabs, "4165550101");
        click(ShareTest.sheet(tabs).getView().findViewById(R.id.more));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the referral body, then a newline and the user's referral link.
        assertEquals(tabs.getString(R.string.referred_body) + "\nhttps://service-host.example/al/gp/refer/ALEX1001", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Polled by until, so it returns false rather than failing while results load or when the
     * count is not exactly one.
     */
    private static boolean storeCard(RecyclerView list, String name, String distance) {
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        return list.getAdapter().getItemCount() == 1 && first != null
                && name.equals(((TextView) first.itemView.findViewById(R.id.store_card_name)).getText().toString())
                && distance.equals(((TextView) first.itemView.findViewById(R.id.store_card_distance)).getText().toString());
    }

    /**
     * Returns the first attached fragment of the given type; if none is attached, it throws an
     * AssertionError naming the type, which fails the test.
     */
    static <T> T tab(SystemTabActivity tabs, Class<T> type) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
