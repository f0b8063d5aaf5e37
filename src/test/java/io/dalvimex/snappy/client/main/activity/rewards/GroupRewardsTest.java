/*
 * Opens the rewards tab of the tab screen and checks one page per store of the group, with each
 * store's name and its points or coupons. It also follows the path from a store's card to that
 * store's rewards history. openGroupRewards and storePage are static so that CouponTest can use
 * them.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static io.dalvimex.snappy.client.main.activity.rewards.RewardsScreens.text;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;

public class GroupRewardsTest extends AppTest {

    /**
     * The member opens 9026's menu and cart; the cart comes back with store 9026 picked, so the
     * menu opens the tabs (which open that store's home); then the rewards tab. Location is
     * allowed, so the search tab asks for nothing.
     */
    static SystemTabActivity openGroupRewards(AppTest test) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StoreMenuActivity menu = RewardsScreens.openMainMenu(test).get();
        click(menu.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_store_menu_cart_icon));
        // The cart is never run: its start intent is taken from the application, and a result
        // carrying storeId 9026 is handed straight to the menu.
        Intent cart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        shadowOf(menu).receiveResult(cart, Activity.RESULT_OK, new Intent().putExtra("storeId", "9026"));
        SystemTabActivity tabs = test.next(SystemTabActivity.class);
        test.next(StoreHomeActivity.class);
        ((BottomNavigationView) tabs.findViewById(R.id.system_tab_navigation)).setSelectedItemId(R.id.navigation_system_rewards);
        RecyclerView cards = tabs.findViewById(R.id.rewards_store_cards_container);
        // The rewards cards load after the tab is selected, so callers only get the screen once at
        // least one card is in place.
        until("the group's rewards cards", () -> cards.getChildCount() > 0);
        return tabs;
    }

    /** The page of the sideways list that holds the given store's rewards. */
    static View storePage(SystemTabActivity tabs, int position) {
        RecyclerView cards = tabs.findViewById(R.id.rewards_store_cards_container);
        // Scrolls and then settles so that the page at that position is laid out;
        // findViewByPosition gives null for a position with no view.
        cards.scrollToPosition(position);
        settle();
        return cards.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void rewardsOfEveryStoreInTheGroup() {
        SystemTabActivity tabs = openGroupRewards(this);
        RecyclerView cards = tabs.findViewById(R.id.rewards_store_cards_container);
        // The group has two stores, with one page each.
        assertEquals(2, cards.getAdapter().getItemCount());
        View kingWest = storePage(tabs, 0);
        assertEquals("GoPlace Kitchen King West", text(kingWest, R.id.rewards_store_name));
        // Page 0 is checked for its points balance and page 1 for its coupon.
        assertEquals("328", text(kingWest, R.id.rewards_points_balance));
        View midtown = storePage(tabs, 1);
        assertEquals("GoPlace Express Midtown", text(midtown, R.id.rewards_store_name));
        assertEquals("$3 off at Midtown", text(midtown, R.id.coupon_name));

        // Tapping the card opens its detail. The detail's rewards history button then opens the
        // history for that store, which is passed as the storeId extra.
        click(midtown.findViewById(R.id.rewards_store_card));
        RewardsStoreCardDetailActivity detail = RewardsScreens.next(RewardsStoreCardDetailActivity.class);
        click(detail.findViewById(R.id.rewards_history));
        RewardsHistoryActivity history = RewardsScreens.next(RewardsHistoryActivity.class);
        assertEquals("9027", history.getIntent().getStringExtra("storeId"));
        assertEquals("GoPlace Express Midtown", text(history, R.id.header_title));
    }
}
