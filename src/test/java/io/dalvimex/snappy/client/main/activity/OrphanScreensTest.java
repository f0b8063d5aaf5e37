/*
 * Launches two screens directly with intents once the store home has loaded, and checks what each
 * screen shows and how it ends. The splash greets the signed-in member by name with the store's
 * name and must close after 3 seconds of main-looper time. The table picker lists six tables, and
 * picking one returns its id, which is not its label.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

/**
 * Screens that nothing in the app opens, started as the OS would once the store has loaded.
 */
public class OrphanScreensTest extends AppTest {

    @Test
    public void homeSplashWelcomesTheMemberThenCloses() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        // Launched only after the store home has finished loading, since the greeting names both
        // the member and the store.
        HomeSplashActivity splash = launch(HomeSplashActivity.class, new Intent(app, HomeSplashActivity.class));
        assertEquals(splash.getString(R.string.welcome_splash_message, "Alex Martin", "GoPlace Kitchen King West"),
                ((TextView) splash.findViewById(R.id.home_splash_line1)).getText().toString());
        assertFalse(splash.isFinishing());
        // Idling advances the main looper's clock by 3000 ms and runs the tasks due in that time,
        // so the splash must not have closed before this point and must have closed after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tableSelectReturnsTheTablePicked() {
        // Launched without signing in, since picking a table needs only a loaded store.
        StoreHomeActivity home = launchToStoreHome();
        until("the store home to load", () -> !home.isBlockLoading());
        TableSelectActivity select = launch(TableSelectActivity.class, new Intent(app, TableSelectActivity.class));
        ViewGroup tables = select.findViewById(R.id.table_select_container);
        assertEquals(6, tables.getChildCount());
        // The fifth entry, labelled P1.
        TextView patio = (TextView) tables.getChildAt(4);
        assertEquals(select.getString(R.string.table, "P1"), patio.getText().toString());
        click(patio);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The returned id is "20", which differs from the label P1.
        assertEquals("20", shadowOf(select).getResultIntent().getStringExtra("tableId"));
    }
}
