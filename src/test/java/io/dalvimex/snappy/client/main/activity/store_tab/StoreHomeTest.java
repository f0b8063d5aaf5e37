/*
 * Checks a signed-in store home after it loads. Pulling to refresh shows the live line counts; the
 * location and call buttons hand off to the OS through a VIEW geo intent and an ACTION_CALL
 * intent; the user icon opens the profile; and the distance appears once a location fix exists.
 * loaded waits for the home's loading block to clear, so each test starts from shown data, and
 * pullToRefresh calls the same listener a swipe would.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;

/** Store 9026's home: live line info, the OS hand-offs and the way to the account. */
public class StoreHomeTest extends AppTest {

    private StoreHomeActivity loaded() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        return home;
    }

    /** What the user's pull on the list does. */
    private static void pullToRefresh(StoreHomeActivity home) throws Exception {
        SwipeRefreshLayout refresh = home.findViewById(R.id.store_home_refresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection. setRefreshing(true) first puts the view in the state a real pull leaves, and
        // settle runs the reload that the listener starts.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
    }

    @Test
    public void pullToRefreshReloadsTheLine() throws Exception {
        StoreHomeActivity home = loaded();
        View lineSize = home.findViewById(R.id.line_size_container);
        // The line counts stay hidden while the store's line is empty.
        assertEquals(View.GONE, lineSize.getVisibility());

        // Two parties, of 2 and 4 guests, join this store's line. After the refresh the three
        // counters read 1, 1 and 0, so each party falls in a different size group and the third
        // group is empty.
        backend.lineUp("9026", "Sam", 2);
        backend.lineUp("9026", "Kim", 4);
        pullToRefresh(home);

        until("the line to show", () -> lineSize.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) home.findViewById(R.id.lineup_size1)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.lineup_size2)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.lineup_size3)).getText().toString());
    }

    @Test
    public void mapAndCallGoToTheOs() {
        StoreHomeActivity home = loaded();
        click(home.findViewById(R.id.home_store_location_section));
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());

        // With CALL_PHONE granted, the call button shows a confirmation dialog, and its positive
        // button starts ACTION_CALL with the store's number as a tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(home.findViewById(R.id.store_home_call));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4165550126", call.getDataString());
    }

    @Test
    public void theUserIconOpensTheAccount() {
        StoreHomeActivity home = loaded();
        click(home.findViewById(R.id.store_home_user_icon));
        next(UserProfileActivity.class);
    }

    @Test
    public void theDistanceShowsOnceALocationIsKnown() throws Exception {
        StoreHomeActivity home = loaded();
        TextView distance = home.findViewById(R.id.home_store_distance);
        // The distance stays hidden until the home knows a location.
        assertEquals(View.GONE, distance.getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.6426);
        here.setLongitude(-79.3871);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and a fix is simulated before the refresh, so the reload
        // finds a location and shows the distance in km.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        pullToRefresh(home);

        assertEquals(View.VISIBLE, distance.getVisibility());
        assertTrue(distance.getText().toString().endsWith(home.getString(R.string.km)));
    }
}
