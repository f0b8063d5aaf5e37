/*
 * Checks that the application Robolectric builds from the manifest is a ClientApplication and has
 * set up each SDK it uses: Facebook, Firebase, the WeChat API handle, Joda time zones and Google
 * Places.
 */
package io.dalvimex.snappy.client.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.facebook.FacebookSdk;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.FirebaseApp;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientApplicationTest {

    @Test
    public void startsFromTheManifestWithEverySdkInitialised() {
        // The cast fails at once if the manifest names any other application class.
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(FirebaseApp.getInstance());
        assertNotNull(app.getWXApi());
        assertNotNull(DateTimeZone.forID("America/Toronto"));
        assertNotNull(Places.createClient(app));
    }
}
