/*
 * Tests the profile editor reached from the account screen. One test changes the name, e-mail,
 * mobile number and photo: the camera is faked through the package manager, and the new number is
 * confirmed with the code the test backend sent. Results are then passed back to the account
 * screen, which must show the new values. The other test checks that an invalid e-mail keeps the
 * editor open and leaves the stored user unchanged.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static io.dalvimex.snappy.client.main.activity.account.AccountHubTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.MobileValidationActivity;

public class EditProfileTest extends AppTest {

    /**
     * Set by openEditor so a test can pass the editor's result back to the account screen.
     */
    private UserProfileActivity account;

    /**
     * Goes from the store home through the account screen to the profile editor; each test calls
     * it first so that account is set.
     */
    private EditUserProfileActivity openEditor() {
        click(launchSignedIn().findViewById(R.id.store_home_user_icon));
        account = next(UserProfileActivity.class);
        click(account.findViewById(R.id.account_edit));
        return next(EditUserProfileActivity.class);
    }

    /**
     * Sets the field's text directly, as if it had been typed, with no focus or key events.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void changesNameEmailMobileAndPhoto() {
        EditUserProfileActivity edit = openEditor();
        type(edit, R.id.account_profile_first_name, "Alexandra");
        type(edit, R.id.account_profile_email, "alexandra@example.com");
        type(edit, R.id.account_profile_mobile, "416-555-0123");

        // "Take photo", and the camera app hands back its thumbnail.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A made-up camera activity with an ACTION_IMAGE_CAPTURE filter in the default category,
        // so the capture intent resolves to a handler.
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        click(edit.findViewById(R.id.account_profile_image));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The result holds the bitmap under the data extra, the key ACTION_IMAGE_CAPTURE uses for
        // a thumbnail.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // The new mobile number is confirmed with the code sent to it.
        click(edit.findViewById(R.id.snappy_action_bar_done));
        MobileValidationActivity validation = next(MobileValidationActivity.class);
        // The number was typed with dashes, but its code is looked up under the digits only.
        type(validation, R.id.mobile_validation_code, backend.lastCode("4165550123"));
        until("the number confirmed", validation::isFinishing);
        // Validation finishes, and its result lets the editor save and finish; the editor's result
        // then goes back to the account screen.
        returnResult(edit, validation);
        assertTrue(edit.isFinishing());
        returnResult(account, edit);

        assertEquals("Alexandra Martin", text(account, R.id.account_main_profile_line1));
        assertEquals("4165550123", text(account, R.id.account_main_profile_line2));
        assertEquals("alexandra@example.com", SnappySingleton.getUser().getEmail());
        ImageView picture = account.findViewById(R.id.account_main_profile_image);
        until("the uploaded photo", () -> picture.getDrawable() instanceof BitmapDrawable);
        int shown = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
        // The photo is compared by color with some tolerance rather than exactly: at pixel (0,0),
        // blue must be above 200 and red below 50.
        assertTrue(Integer.toHexString(shown), Color.blue(shown) > 200 && Color.red(shown) < 50);
    }

    @Test
    public void anErrorIsShownAndTheOldProfileStays() {
        EditUserProfileActivity edit = openEditor();
        type(edit, R.id.account_profile_first_name, "Alexandra");
        type(edit, R.id.account_profile_email, "not-an-address");
        click(edit.findViewById(R.id.snappy_action_bar_done));
        // An invalid e-mail shows a toast and keeps the editor open. Neither the typed first name
        // nor the e-mail reaches the stored user.
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Alex", SnappySingleton.getUser().getFirstName());
        assertEquals("alex.martin@example.com", SnappySingleton.getUser().getEmail());
    }
}
