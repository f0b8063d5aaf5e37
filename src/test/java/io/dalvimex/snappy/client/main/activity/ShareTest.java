/*
 * Tests of the referral share sheet on a signed-in user's store home. The share icon adds a
 * ShareBottomSheetFragment, which the sheet helper finds. Each of its buttons is clicked to check
 * what it produces: a system chooser wrapping ACTION_SEND, an intent for the facebook button
 * carrying a params bundle, or a request recorded by the application's WeChat API. The second test
 * saves and restores the home's state to show that the fragment manager rebuilds the sheet.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class ShareTest extends AppTest {

    @Test
    public void shareTheStoreAsAReferral() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        // Every share carries this referral link; the sent text, link and page url are each
        // compared with it.
        String link = "https://service-host.example/al/gp/refer/ALEX1001/?s=9026";

        click(home.findViewById(R.id.store_home_share_icon));
        click(sheet(home).getView().findViewById(R.id.more));
        // The more button starts a chooser; the send intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("GoPlace rewards", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join GoPlace rewards with my code\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));

        // INTERNET is a normal permission, granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        click(sheet(home).getView().findViewById(R.id.facebook));
        Intent facebook = shadowOf(app).getNextStartedActivity();
        // The facebook intent keeps its arguments in a METHOD_ARGS bundle, and the link and quote
        // sit in that bundle's params.
        Bundle feed = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals(link, feed.getString("link"));
        assertEquals("GoPlace rewards\nJoin GoPlace rewards with my code", feed.getString("quote"));

        // WeChat is not installed here, so the sheet hides its buttons; a tap runs the same code.
        click(sheet(home).getView().findViewById(R.id.wechat));
        // The request is not recorded right after the click, so the test polls the API until it
        // holds one.
        until("the WeChat request", () -> wxApi().getLastSentReq() != null);
        SendMessageToWX.Req req = wxApi().getLastSentReq();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("GoPlace rewards", req.message.title);
        // A thumbnail must be attached; only its presence is checked, not its content.
        assertNotNull(req.message.thumbData);
    }

    @Test
    public void theShareSheetOutlivesItsScreenBeingRecreated() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        click(home.findViewById(R.id.store_home_share_icon));

        Bundle state = new Bundle();
        // Saving state and building a new activity from the same intent with setup(state) acts
        // like a recreation. The fragment manager restores the sheet from the bundle, and settle
        // lets the restore finish before the sheet is looked up.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
        StoreHomeActivity recreated = Robolectric.buildActivity(StoreHomeActivity.class, home.getIntent()).setup(state).get();
        settle();
        click(sheet(recreated).getView().findViewById(R.id.more));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("GoPlace rewards", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * The application's IWXAPI keeps the last request it was asked to send, which the test reads
     * back.
     */
    private com.tencent.mm.sdk.openapi.IWXAPI wxApi() {
        return ((ClientApplication) app).getWXApi();
    }

    /**
     * Returns the first ShareBottomSheetFragment attached to the activity. Fails the test with an
     * AssertionError if the sheet was never added or has been removed.
     */
    public static ShareBottomSheetFragment sheet(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShareBottomSheetFragment) return (ShareBottomSheetFragment) f;
        }
        throw new AssertionError("no share sheet");
    }
}
