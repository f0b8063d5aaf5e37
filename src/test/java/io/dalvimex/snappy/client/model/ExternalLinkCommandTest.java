/*
 * Checks how ExternalLinkCommand turns a link, or a DeeplinkCommand from the server, into a
 * DEEPLINK_TYPE and the fields that type needs. Each test builds commands through parse and
 * asserts the type and fields it expects. The last test also writes a command to a Parcel and
 * reads it back through CREATOR to show that the fields survive the round trip.
 */
package io.dalvimex.snappy.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dalvimex.snappy.client.model.DeeplinkCommand.DEEPLINK_TYPE;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkCommandTest {

    /**
     * Goes through Uri.parse, so the path segments and query parameters the constructor reads come
     * from Android's own Uri parsing, which Robolectric supplies in a JVM test.
     */
    private static ExternalLinkCommand parse(String link) {
        return new ExternalLinkCommand(Uri.parse(link));
    }

    @Test
    public void parsesEveryLinkForm() {
        // Store id 9026 appears in every form, and the segments after it decide the type: none
        // gives STORE, one gives LINEUP, two give DISH. The lineup link has no al segment, so both
        // path shapes are expected to parse.
        ExternalLinkCommand store = parse("https://service-host.example/al/gp/share/9026");
        assertEquals(DEEPLINK_TYPE.STORE, store.type);
        assertEquals("9026", store.storeId);

        ExternalLinkCommand lineup = parse("https://service-host.example/gp/share/9026/L42");
        assertEquals(DEEPLINK_TYPE.LINEUP, lineup.type);
        assertEquals("L42", lineup.lineupCode);

        ExternalLinkCommand dish = parse("https://service-host.example/al/gp/share/9026/main/soup");
        assertEquals(DEEPLINK_TYPE.DISH, dish.type);
        assertEquals("main", dish.menuCode);
        assertEquals("soup", dish.itemCode);

        // For a referral the promo code is a path segment and the store id comes from the s query
        // parameter.
        ExternalLinkCommand refer = parse("https://service-host.example/al/gp/refer/PROMO7?s=9026");
        assertEquals(DEEPLINK_TYPE.REFER, refer.type);
        assertEquals("PROMO7", refer.promoCode);
        assertEquals("9026", refer.storeId);

        ExternalLinkCommand scan = parse("https://service-host.example/al/gp/scan/9026/12/x");
        assertEquals(DEEPLINK_TYPE.SCAN, scan.type);
        assertEquals(12, scan.tableId);

        // A password-reset link carries only the hash, so storeId stays null.
        ExternalLinkCommand reset = parse("https://service-host.example/pw?hash=abc");
        assertEquals(DEEPLINK_TYPE.PASSWORD_RESET, reset.type);
        assertEquals("abc", reset.loginHash);
        assertNull(reset.storeId);
    }

    @Test
    public void unknownFormsStayUnknown() {
        // Too many segments after share, or a scan link without its table segment, gives UNKNOWN.
        assertEquals(DEEPLINK_TYPE.UNKNOWN, parse("https://service-host.example/al/gp/share/1/2/3/4").type);
        assertEquals(DEEPLINK_TYPE.UNKNOWN, parse("https://service-host.example/al/gp/scan/9026").type);
        // A table segment that is not a number leaves tableId at -1.
        assertEquals(-1, parse("https://service-host.example/al/gp/scan/9026/x/y").tableId);
    }

    @Test
    public void serverCommandPrefersItsLinkAndSurvivesAParcel() {
        DeeplinkCommand command = new DeeplinkCommand();
        command.linkUrl = "https://service-host.example/al/gp/share/9026/L42";
        // The server's type STORE disagrees with the link, and the expected LINEUP shows that the
        // link wins.
        command.type = DEEPLINK_TYPE.STORE;
        ExternalLinkCommand fromServer = new ExternalLinkCommand(command);
        assertEquals(DEEPLINK_TYPE.LINEUP, fromServer.type);

        Parcel parcel = Parcel.obtain();
        fromServer.writeToParcel(parcel, 0);
        // Writing left the position at the end of the data, so it must be rewound before reading.
        parcel.setDataPosition(0);
        ExternalLinkCommand copy = (ExternalLinkCommand) ExternalLinkCommand.CREATOR.createFromParcel(parcel);
        assertEquals(DEEPLINK_TYPE.LINEUP, copy.type);
        assertEquals("L42", copy.lineupCode);
        assertEquals("9026", copy.storeId);
    }
}
