package io.dalvimex.snappy;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

/**
 * The app's start (see README): the stand-in backend, then the app from its launcher (or from the
 * link given with -Dlink=...), as the OS would start it, up to the next screen. Each screen shown
 * is written to target/screens/. Not part of the default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws IOException {
        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        System.out.println("[start] " + intent);
        SplashActivity splash = launch(SplashActivity.class, intent);
        screen(splash, "1-splash");
        StoreHomeActivity home = next(StoreHomeActivity.class);
        until("the store home to load", () -> !home.isBlockLoading());
        screen(home, "2-store-home");
    }

    /** Views removed with a fade-out (the loading overlay) are gone by the time a person looks. */
    private static void clearDisappearing(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearDisappearing(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        clearDisappearing(root);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("[start] " + activity.getClass().getSimpleName() + " -> " + out);
    }
}
