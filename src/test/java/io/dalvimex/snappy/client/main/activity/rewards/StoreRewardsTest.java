/*
 * Checks the rewards screen for the signed-in member: the store card's points, tier, membership
 * balance and progress line, plus the rows of redeemable options, coupons and punch cards. It then
 * refreshes after counter orders. Three K800 orders raise the points from 328 to 336 and complete
 * the coffee card. Twelve M210 orders raise the tier to Gold, where the progress line switches to
 * the maximum-level string. A second test starts as a guest, who sees the logged-out panel instead
 * of the refresh view until signing in from it.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static io.dalvimex.snappy.client.main.activity.rewards.RewardsScreens.column;
import static io.dalvimex.snappy.client.main.activity.rewards.RewardsScreens.text;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.util.List;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class StoreRewardsTest extends AppTest {

    @Test
    public void storeRewardsRefreshOnPull() {
        RewardsActivity rewards = RewardsScreens.openRewards(this);
        View card = rewards.findViewById(R.id.rewards_store_card);
        assertEquals("328", text(card, R.id.rewards_points_balance));
        assertEquals("Silver", text(card, R.id.rewards_tier));
        assertEquals("$50.00", text(card, R.id.rewards_membership_balance));
        assertEquals("$283.75 of $500.00 spent for the next level", text(card, R.id.rewards_progress_label));
        // column reads only the rows laid out in each list, in order, so these lists compare
        // against what is on screen.
        assertEquals(List.of("Free coffee", "$10 off", "Chef's tasting menu"), column(rewards, R.id.rewards_redeemable_options_view, R.id.rewards_option_item_name));
        assertEquals("100 points", column(rewards, R.id.rewards_redeemable_options_view, R.id.rewards_option_item_cost).get(0));
        assertEquals(List.of("$5 off your order", "10% off for members", "Free appetizer"), column(rewards, R.id.coupon_rv, R.id.coupon_name));
        assertEquals(List.of("7 of 10 coffees earned"), column(rewards, R.id.rewards_punch_card_view, R.id.punch_card_rate));

        backend.counterOrder("u1001", "9026", "K800", 3);
        SwipeRefreshLayout pull = rewards.findViewById(R.id.refresh_view);
        // The spinner is turned on by hand and onRefresh is called directly, as a pull gesture
        // would do. The assertFalse below then shows the refresh itself clears the spinner.
        pull.setRefreshing(true);
        rewards.onRefresh();
        // Three K800 orders add 8 points (336 − 328), and the punch card line goes from 7 to 10 of
        // 10 coffees.
        until("the new points", () -> text(card, R.id.rewards_points_balance).equals("336"));
        assertEquals(List.of("10 of 10 coffees earned"), column(rewards, R.id.rewards_punch_card_view, R.id.punch_card_rate));
        assertFalse(pull.isRefreshing());

        // At the top tier the progress line says so.
        backend.counterOrder("u1001", "9026", "M210", 12);
        // The spinner is not set this time; only the card's tier and label are awaited.
        rewards.onRefresh();
        until("the top tier", () -> text(card, R.id.rewards_tier).equals("Gold"));
        // The expected text comes from the string resource, so the check follows whatever that
        // resource holds.
        assertEquals(rewards.getString(R.string.rewards_maximum_level), text(card, R.id.rewards_progress_label));
        // At the top tier the label stays visible and carries the maximum-level text instead of
        // being hidden.
        assertEquals(View.VISIBLE, card.findViewById(R.id.rewards_progress_label).getVisibility());
    }

    @Test
    public void guestSignsInToSeeRewards() {
        StoreHomeActivity home = launchToStoreHome();
        until("the store home to load", () -> !home.isBlockLoading());
        click(home.findViewById(R.id.store_home_rewards_button));
        RewardsActivity rewards = RewardsScreens.next(RewardsActivity.class);
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.rewards_logged_out).getVisibility());
        // While logged out the refresh view is GONE, so no pull refresh can start.
        assertEquals(View.GONE, rewards.findViewById(R.id.refresh_view).getVisibility());

        click(rewards.findViewById(R.id.account_login));
        signInByMobile(rewards, "4165550101");
        // currentItem is the same field openRewards waits on, set once the member's rewards have
        // loaded.
        until("the rewards", () -> rewards.currentItem != null);
        assertEquals(View.GONE, rewards.findViewById(R.id.rewards_logged_out).getVisibility());
        assertEquals("328", text(rewards, R.id.rewards_points_balance));
    }
}
