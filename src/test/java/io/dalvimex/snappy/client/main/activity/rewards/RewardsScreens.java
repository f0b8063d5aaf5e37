package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

/** Steps of the rewards tests: the rewards screen, screens started as the OS starts them, list texts, QR codes. */
public final class RewardsScreens {
    private RewardsScreens() {
    }

    /** The signed-in member taps the store home's rewards button. */
    static RewardsActivity openRewards(AppTest test) {
        StoreHomeActivity home = test.launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        AppTest.click(home.findViewById(R.id.store_home_rewards_button));
        RewardsActivity rewards = next(RewardsActivity.class);
        until("the rewards", () -> rewards.currentItem != null);
        return rewards;
    }

    /** The member opens the store home's menu button and picks the store's main menu. */
    static ActivityController<StoreMenuActivity> openMainMenu(AppTest test) {
        StoreHomeActivity home = test.launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        AppTest.click(home.findViewById(R.id.store_home_menu_button));
        MenuSelectionActivity selection = test.next(MenuSelectionActivity.class);
        ListView menus = selection.findViewById(R.id.menu_list);
        until("the menus", () -> menus.getChildCount() == 2);
        menus.performItemClick(menus.getChildAt(0), 0, 0);
        Application app = RuntimeEnvironment.getApplication();
        until("the menu to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(StoreMenuActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static void until(String what, java.util.function.BooleanSupplier condition) {
        AppTest.until(what, condition);
    }

    /**
     * As AppTest.next, but the activity gets its intent back from a Parcel, as the OS hands an
     * intent from one activity to the next.
     */
    static <T extends Activity> T next(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        until("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(type.getClassLoader());
        return AppTest.launch(type, delivered);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of one view in each row of a list. */
    static List<String> column(Activity activity, int listId, int id) {
        ViewGroup list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    /** The text of the QR code the view shows, read as a scanner reads it; null while it shows none. */
    public static String qrText(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            // A crisp code on a plain ground: read as such, since zxing's finder sometimes misreads
            // a perfect render.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            throw new AssertionError("not a readable QR code", e);
        }
    }
}
