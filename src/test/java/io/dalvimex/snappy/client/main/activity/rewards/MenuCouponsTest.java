/*
 * Checks the coupon tab of the store's main menu. Coupons load into it, and a tapped coupon starts
 * the details screen for a result. A reload that fails after pause and resume shows the service
 * error and leaves no spinner showing. The page still loads after the activity is recreated.
 * openMenu reaches the menu through RewardsScreens.openMainMenu and waits for its tabs. couponPage
 * looks the coupon fragment up again on each call, because recreation builds a new activity with
 * new fragments.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.menu.MenuCouponViewFragment;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;

public class MenuCouponsTest extends AppTest {

    /** The signed-in member opens the store's main menu; its first tab lists the member's coupons. */
    private ActivityController<StoreMenuActivity> openMenu() {
        ActivityController<StoreMenuActivity> menu = RewardsScreens.openMainMenu(this);
        TabLayout tabs = menu.get().findViewById(R.id.menu_group_tabs);
        // Tabs are added once the menu data arrives, so the count is awaited before tab 0 is read;
        // more than one tab shows the menu groups have loaded as well as the coupons.
        until("the menu's tabs", () -> tabs.getTabCount() > 1);
        assertEquals("Coupons", String.valueOf(tabs.getTabAt(0).getText()));
        return menu;
    }

    /**
     * Returns the view of the first MenuCouponViewFragment attached to the support fragment
     * manager. If none is attached, the test fails with an AssertionError.
     */
    private static View couponPage(StoreMenuActivity menu) {
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuCouponViewFragment) return f.getView();
        }
        throw new AssertionError("no coupon page");
    }

    @Test
    public void menuCouponOpensItsDetails() {
        StoreMenuActivity menu = openMenu().get();
        RecyclerView coupons = couponPage(menu).findViewById(R.id.coupon_rv);
        // getChildCount counts only the item views laid out in the RecyclerView, so three means
        // all three coupons are on screen.
        until("the coupons", () -> coupons.getChildCount() == 3);
        click(coupons.getChildAt(0));
        // The shadow records activities started for a result, and this takes the next one; request
        // code 55 shows the coupon was opened with startActivityForResult rather than
        // startActivity.
        assertEquals(55, shadowOf(menu).getNextStartedActivityForResult().requestCode);
        CouponDetailsActivity details = RewardsScreens.next(CouponDetailsActivity.class);
        // The extra's default is false, so true here proves the menu put the flag on the intent.
        assertTrue(details.getIntent().getBooleanExtra("fromMenu", false));
        assertEquals("$5 off your order", RewardsScreens.text(details, R.id.coupon_name));
    }

    /** The member comes back to the menu while the coupon service is down. */
    @Test
    public void failedCouponReloadClearsTheSpinner() {
        ActivityController<StoreMenuActivity> menu = openMenu();
        RecyclerView coupons = couponPage(menu.get()).findViewById(R.id.coupon_rv);
        until("the coupons", () -> coupons.getChildCount() == 3);
        // This is set after the first load succeeds and before pause and resume, so only the
        // reload meets the failure.
        backend.failNext("GET", "/v1/cp/coupon");
        // pause().resume() runs onPause and onResume on the same activity instance; nothing is
        // recreated.
        menu.pause().resume();
        // The menu's resume may reload the page twice; the spinner goes once both have answered.
        until("the error and no spinner", () -> "Service unavailable".equals(ShadowToast.getTextOfLatestToast())
                && !spinning(couponPage(menu.get())));
    }

    @Test
    public void couponPageSurvivesRecreation() {
        ActivityController<StoreMenuActivity> menu = openMenu();
        // After recreate, menu.get() returns the new instance, so the lookups below use it and not
        // the old activity.
        menu.recreate();
        settle();
        RecyclerView coupons = couponPage(menu.get()).findViewById(R.id.coupon_rv);
        until("the coupons", () -> coupons.getChildCount() == 3);
    }

    /**
     * Walks the view tree depth first and returns true as soon as a shown ProgressBar is found.
     * isShown also requires every ancestor to be visible and attached, so a bar inside a hidden
     * container does not count. The loop condition tests instanceof on each pass, so a leaf view
     * skips the loop and yields false.
     */
    private static boolean spinning(View view) {
        if (view instanceof ProgressBar && view.isShown()) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
