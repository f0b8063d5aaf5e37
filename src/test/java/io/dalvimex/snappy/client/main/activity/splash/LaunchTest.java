/*
 * Starts the app through its launcher entry and checks where the launch ends. With a stored token,
 * the user is signed in, the white-label group and the store's shared menu are loaded, and store
 * 9026's home shows its name, address, hours, open status and every ordering and service control.
 * A token the backend refuses is cleared, and the home still opens for a guest. A minimum version
 * of 1.5.10 holds the launch at the upgrade dialog, with no store loaded and no next screen. A
 * failed store request finishes the splash with an error toast.
 */
package io.dalvimex.snappy.client.main.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.PreferenceUtils;

/** The launcher's flow: update check, stored-token sign-in, white-label group, store 9026's home. */
public class LaunchTest extends AppTest {

    /**
     * Reads a TextView's text by id from the store home, the same way RewardsScreens.text does.
     */
    private static String text(StoreHomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherSignsInWithTheStoredTokenAndOpensStoreHome() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());

        assertEquals("u1001", SnappySingleton.getUser().getId());
        assertNotNull(SnappySingleton.getInstance().whiteLabelGroup);
        StoreREST store = SnappySingleton.getStore();
        assertTrue(store.getSharedMenu().isLoaded());
        assertEquals("GoPlace Kitchen King West", text(home, R.id.home_store_name));
        assertEquals("620 King St W, Toronto, ON M5V 1M6", text(home, R.id.home_store_address));
        // The expected hours come from the loaded store's getOpenHours, so the check follows the
        // store data rather than a fixed string.
        assertEquals(store.getOpenHours(home), text(home, R.id.home_store_open_time));
        assertEquals(home.getString(R.string.store_open), text(home, R.id.home_store_status));
        // Each control must be VISIBLE. Its resource entry name is the assertion message, so a
        // failure names the hidden view.
        for (int button : new int[]{R.id.store_home_bottom_bar, R.id.store_home_dining_mode, R.id.store_home_reservation_button,
                R.id.store_home_rewards_button, R.id.store_home_service_container, R.id.store_home_lineup_container}) {
            assertEquals(home.getResources().getResourceEntryName(button), View.VISIBLE, home.findViewById(button).getVisibility());
        }
    }

    @Test
    public void aTokenTheBackendRefusesIsForgotten() {
        // The token is saved before launch so the app tries it. Afterwards both the user and the
        // saved token must be null, while a home activity is still returned.
        PreferenceUtils.setAuthToken(app, "tk-no-longer-valid");
        StoreHomeActivity home = launchToStoreHome();
        assertNull(SnappySingleton.getUser());
        assertNull(PreferenceUtils.getAuthToken(app));
        assertNotNull(home);
    }

    @Test
    public void aForcedUpgradeStopsAtItsDialog() {
        backend.setMinimumVersion("1.5.10");
        // A MAIN intent with the LAUNCHER category starts the splash as the home screen would.
        SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        until("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Repeated settles give the launch more chances to run queued work. A launch that went on
        // past the dialog would then show up as a started activity or a loaded store in the checks
        // below.
        for (int i = 0; i < 5; i++) {
            settle();
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.new_version_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(SnappySingleton.getStore());

        // The logo shows on the splash's background.
        ViewGroup logoAndStatus = (ViewGroup) splash.findViewById(R.id.splash_status_label).getParent();
        Bitmap logo = ((BitmapDrawable) ((ImageView) logoAndStatus.getChildAt(0)).getDrawable()).getBitmap();
        int background = ((ColorDrawable) splash.findViewById(R.id.snappy_view_root).getBackground()).getColor();
        // calculateContrast returns a ratio from 1 to 21; black on white gives 21. The centre
        // pixel of the logo must reach at least 3 against the root's solid background colour.
        assertTrue(ColorUtils.calculateContrast(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), background) >= 3);
    }

    @Test
    public void aStoreThatFailsToLoadClosesTheSplash() {
        backend.failNext("GET", "/v1/rt/store/9026");
        SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The method reference is polled until the splash reports it is finishing.
        until("the splash to close", splash::isFinishing);
        assertEquals(splash.getString(R.string.error_loading_store), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
