/*
 * Calls SnappyRESTClient.getStore for store 9026 through the app's real request path and checks
 * the store that comes back. The success and error callbacks fill two atomic references. The test
 * polls them, idling the main looper so callbacks posted there can run, until one is set or 30
 * seconds pass.
 */
package io.dalvimex.snappy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.standin.BackendServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own store call reaches the stand-in backend through loopj, TLS and the hosts file. */
@RunWith(RobolectricTestRunner.class)
public class SnappyRESTClientStoreTest {

    @Test
    public void getStoreReturnsTheSeededStore() throws InterruptedException {
        // The backend must be running before the request goes out.
        BackendServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<StoreREST> store = new AtomicReference<>();
        AtomicReference<ErrorREST> error = new AtomicReference<>();

        SnappyRESTClient.getStore(context, true, "9026", store::set, error::set);

        long deadline = System.currentTimeMillis() + 30_000;
        // Each round idles the main looper, then sleeps 20 ms so the network thread can answer;
        // without the idle, callbacks posted to Robolectric's paused looper would never run.
        while (store.get() == null && error.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On failure the message shows the status code and error text; it is built only when an
        // error is set, so a null error is never dereferenced.
        assertNull(error.get() == null ? null : error.get().statusCode + " " + error.get().getMessage(), error.get());
        assertNotNull("no reply within 30 s", store.get());
        assertEquals("9026", store.get().getStoreId());
        assertEquals("GoPlace Kitchen King West", store.get().getName());
        // The seeded store also carries a shared menu whose code is main.
        assertEquals("main", store.get().getSharedMenu().code);
    }
}
