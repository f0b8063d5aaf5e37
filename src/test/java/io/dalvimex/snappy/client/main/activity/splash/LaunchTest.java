package io.dalvimex.snappy.client.main.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensStoreHome() {
        StoreHomeActivity home = launchSignedIn();
        until("store name", () -> ((TextView) home.findViewById(R.id.home_store_name)).getText().length() > 0);
        assertEquals("GoPlace Kitchen King West", ((TextView) home.findViewById(R.id.home_store_name)).getText().toString());
        assertNotNull(SnappySingleton.getUser());
    }
}
