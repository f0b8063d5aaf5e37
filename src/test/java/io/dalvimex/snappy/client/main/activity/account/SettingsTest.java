/*
 * Drives the account settings screen from a signed-in store home. It checks that each of the four
 * status rows (Bluetooth, internet, notifications, location) shows a dot and a button that match
 * the device state the test sets up. Tapping a red row's button must start the matching system
 * screen. A connectivity broadcast sent while the screen is open must flip the internet row in
 * place. assertState holds the rule that all four rows share.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;

public class SettingsTest extends AppTest {

    @Test
    public void showsEachStateAndOpensTheSystemSettings() {
        // Bluetooth and notifications are switched off so that their rows are expected red.
        // Internet is not touched here, yet it is expected to read as on below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Only coarse location is granted, and the location row is still expected to read as on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(launchSignedIn().findViewById(R.id.store_home_user_icon));
        UserProfileActivity account = next(UserProfileActivity.class);
        click(account.findViewById(R.id.settings_container));
        SettingsActivity settings = next(SettingsActivity.class);

        assertState(settings, R.id.settings_bluetooth_indicator, R.id.settings_bluetooth_btn, false);
        assertState(settings, R.id.settings_internet_indicator, R.id.settings_internet_btn, true);
        assertState(settings, R.id.settings_notification_indicator, R.id.settings_notification_btn, false);
        assertState(settings, R.id.settings_location_indicator, R.id.settings_location_btn, true);
        click(settings.findViewById(R.id.settings_bluetooth_btn));
        // The Bluetooth button asks the system to turn the adapter on instead of opening a
        // settings page.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        click(settings.findViewById(R.id.settings_notification_btn));
        // The notification button opens this app's own details page, addressed by a package: data
        // URI built from its package name.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // The connection drops while the screen is open.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is cleared before the broadcast, so that when settle() lets the
        // receiver run, a fresh check of the network also finds none.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        settle();
        assertState(settings, R.id.settings_internet_indicator, R.id.settings_internet_btn, false);
        click(settings.findViewById(R.id.settings_internet_btn));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * When on is true, the dot must be the green drawable and the fix-it button INVISIBLE. When
     * false, the dot must be red and the button VISIBLE. The dot is matched by the resource id it
     * was created from, so only that exact drawable resource passes.
     */
    private static void assertState(SettingsActivity settings, int indicator, int button, boolean on) {
        ImageView dot = settings.findViewById(indicator);
        assertEquals(on ? R.drawable.greendot : R.drawable.reddot, shadowOf(dot.getDrawable()).getCreatedFromResId());
        assertEquals(on ? View.INVISIBLE : View.VISIBLE, settings.findViewById(button).getVisibility());
    }
}
