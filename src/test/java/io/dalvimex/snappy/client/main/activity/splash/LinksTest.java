/*
 * Opens the splash with VIEW intents for paths under /al/gp on the service host, and open asserts
 * each link ends at store 9026's home. Share links to the store or a dish open it. A scan link
 * puts table 12 on the order, and a refer link saves its code in preferences. A share link
 * carrying a lineup code from the backend leaves exactly that lineup for the user, while an
 * unknown code shows a toast naming it.
 */
package io.dalvimex.snappy.client.main.activity.splash;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;

/** The app opened from a link, as the OS opens it: each link ends at store 9026's home. */
public class LinksTest extends AppTest {

    /**
     * Each call launches a fresh splash and takes the store home it starts next, then checks that
     * the current store is 9026 whatever the link held.
     */
    private StoreHomeActivity open(String path) {
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example" + path)));
        StoreHomeActivity home = next(StoreHomeActivity.class);
        assertEquals("9026", SnappySingleton.getStore().getStoreId());
        return home;
    }

    @Test
    public void storeAndDishLinksOpenTheStore() {
        open("/al/gp/share/9026");
        open("/al/gp/share/9026/main/M200");
    }

    @Test
    public void aTableScanLinkSeatsTheOrderAtItsTable() {
        // The path carries store 9026 and then 12, and the assertion reads table 12 back from the
        // current order.
        open("/al/gp/scan/9026/12/x");
        assertEquals(12, SnappySingleton.getOrder().getTableNo());
    }

    @Test
    public void aReferralLinkKeepsItsCode() {
        open("/al/gp/refer/ALEX1001?s=9026");
        assertEquals("ALEX1001", PreferenceUtils.getReferCode(app));
    }

    @Test
    public void aLineupLinkJoinsThatPartyAsAGuest() {
        String code = backend.lineUp("9026", "Sam", 2);
        open("/al/gp/share/9026/" + code);

        // The callback stores its result in the AtomicReference so until can poll it. Errors are
        // dropped, so a failing request shows up as the wait timing out.
        AtomicReference<LineupResultREST[]> mine = new AtomicReference<>();
        SnappyRESTClient.getLineupForUser(app, "9026", mine::set, error -> { });
        until("my lineups", () -> mine.get() != null);
        assertEquals(1, mine.get().length);
        assertEquals(code, mine.get()[0].code);

        // An unknown code still lands on store 9026, since open asserts that, and the toast names
        // the code it could not find.
        open("/al/gp/share/9026/L-NO-SUCH-CODE");
        assertEquals("No party is in line with the code L-NO-SUCH-CODE", ShadowToast.getTextOfLatestToast());
    }
}
