/*
 * Lets the signed-in user edit first name, last name, telephone, email and profile picture, and
 * saves them to the server. The form is filled from the user held by SnappySingleton. Pressing
 * Done sends an edited clone through SnappyRESTClient.createOrUpdateUser, stores the returned
 * user, and uploads a new picture only if one was chosen. A picture reaches the shared uploadImage
 * field from the camera or the gallery, and each source first asks for a runtime permission; a
 * grant then re-runs the same action. When the server flags the telephone as unverified,
 * MobileValidationActivity is started, and this screen closes with RESULT_OK only after that
 * screen succeeds.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.MobileValidationActivity;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.io.IOException;

public class EditUserProfileActivity extends SnappyActivity
{
    private static final String TAG = "EditUserProfileActivity";
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult route on these values, so each must stay distinct within its own
     * callback.
     */
    private static final int REQUEST_CODE_PHOTO_CAMERA = 8;
    private static final int REQUEST_CODE_PHOTO_GALLERY = 9;
    private static final int PERMISSION_REQUEST_CODE_PHOTO_CAMERA = 36;
    private static final int REQUEST_CODE_MOBILE_VALIDATION = 38;
    private static final int PERMISSION_REQUEST_CODE_PHOTO_GALLERY = 52;
    SnappyActionBarController actionBarController;
    EditText firstName;
    EditText lastName;
    EditText mobile;
    EditText email;
    ImageView profileImage;
    /**
     * Picture picked since the screen opened, set in onActivityResult. It stays null if nothing
     * was picked, and only a non-null value adds the upload step after the save.
     */
    Bitmap uploadImage;

    public EditUserProfileActivity()
    {
        super(true);
    }

    /*
     * UI Event Handlers
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_profile);

        actionBarController = new SnappyActionBarController(this);
        actionBarController.setCancelVisibility(View.VISIBLE);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.account_edit_profile_title);
        // Cancel leaves without any server call, and the caller sees RESULT_CANCELED.
        actionBarController.setCancelClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        //Save the edited profile
        actionBarController.setDoneClickListener(v -> {
            // Edits go onto the result of clone() rather than onto the object returned by
            // getCurrentUser. The stored user is replaced only by the server's reply, through
            // setUser.
            UserREST userREST = getCurrentUser().clone();
            userREST.setFirstName(firstName.getText().toString());
            userREST.setLastName(lastName.getText().toString());
            // The field shows the number as formatted by PhoneNumberFormattingTextWatcher, so it
            // is unformatted before sending. The same unformatted value is later passed to mobile
            // validation.
            String newMobile = Utils.getUnformattedPhoneNumber(mobile.getText().toString());
            userREST.setTelephone(newMobile);
            userREST.setEmail(email.getText().toString());

            //Save firstname/lastname/telephone/email
            showLoading();
            SnappyRESTClient.createOrUpdateUser(this, userREST, (userRes, headers, status) ->
            {
                if (userRes != null) {
                    SnappySingleton.getInstance().setUser(this, userRes);

                    // The server signals that the new number needs verification through a header
                    // named TelephoneNotVerified whose value is true, with both compared ignoring
                    // case. Null headers leave the flag false.
                    boolean telephoneNotVerified = false;
                    if (headers != null) {
                        for (Header header : headers) {
                            if ("TelephoneNotVerified".equalsIgnoreCase(header.getName()) &&
                                    "true".equalsIgnoreCase(header.getValue())) {
                                telephoneNotVerified = true;
                                break;
                            }
                        }
                    }

                    // Fields are saved first and the picture second. The upload is given the user
                    // returned by the save, so it works on the updated record.
                    if (uploadImage != null) {
                        uploadProfileImage(uploadImage, telephoneNotVerified, newMobile, userRes);
                    } else {
                        hideLoading();
                        onUpdateResult(telephoneNotVerified, newMobile, userRes);
                    }

                } else {
                    // A reply without a user is treated as a failure, with no server error to pass
                    // to the toast.
                    hideLoading();
                    UIUtils.showToastError(this, null, R.string.error_update_user);
                }
            }, err -> {
                hideLoading();
                UIUtils.showToastError(this, err, R.string.error_update_user);
            });
        });

        //Select new profile pic
        profileImage = findViewById(R.id.account_profile_image);
        profileImage.setOnClickListener(v -> {

            /*
             * Show dialog with 3 options:
             * - From library
             * - Take photo
             * - Cancel
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(EditUserProfileActivity.this);
            builder.setTitle(getString(R.string.change_photo));

            final ArrayAdapter<String> options = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            options.add(getString(R.string.from_library));
            options.add(getString(R.string.take_photo));
            options.add(getString(R.string.cancel));

            // Position 0 is the gallery and 1 is the camera. Any other position, which here is the
            // Cancel row, only closes the dialog, so this order must match the adds above.
            builder.setAdapter(options, (dialog, position) -> {
                switch (position) {
                    case 0:
                        // - Check permission
                        if (ContextCompat.checkSelfPermission(EditUserProfileActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            // When permission is missing, nothing opens now;
                            // onRequestPermissionsResult opens the picker later, and only if the
                            // user grants it. The camera branch works the same way.
                            ActivityCompat.requestPermissions(EditUserProfileActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_CODE_PHOTO_GALLERY);
                        } else {
                            // - Select existing photo
                            selectImage();
                        }
                        break;
                    case 1:
                        // - Check permission
                        if (ContextCompat.checkSelfPermission(EditUserProfileActivity.this, Manifest.permission.CAMERA) !=
                                PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(EditUserProfileActivity.this, new String[]{Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CODE_PHOTO_CAMERA);
                        } else {
                            // - Capture new photo
                            captureCamera();
                        }
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            });
            builder.show();
        });

        firstName = findViewById(R.id.account_profile_first_name);
        lastName = findViewById(R.id.account_profile_last_name);
        mobile = findViewById(R.id.account_profile_mobile);
        email = findViewById(R.id.account_profile_email);

        UserREST user = getCurrentUser();
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        // The watcher is attached before setText so that the stored number is formatted as it is
        // shown.
        mobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mobile.setText(user.getTelephone());
        email.setText(user.getEmail());

        //Show profile image
        String profileImageUrl = user.getProfilePic();
        // With an empty URL nothing is loaded and the view keeps what the layout gives it.
        // Otherwise the camera drawable is passed to the loader along with the URL.
        if(!profileImageUrl.isEmpty()) {
            ImageLoader.loadImage(this, profileImage, user.getProfilePic(),
                    R.drawable.account_camera);
        }
    }

    /**
     * Does nothing when no installed app handles image capture. The picture comes back to
     * onActivityResult as a Bitmap under the data extra.
     */
    private void captureCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
        }
    }

    /**
     * Opens a chooser for any image type. The content URI of the picked image is read back in
     * onActivityResult.
     */
    private void selectImage()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                REQUEST_CODE_PHOTO_GALLERY);
    }

    /**
     * Last step after a successful save, and after the upload if there was one. With an unverified
     * telephone it passes the unformatted number and the saved user to MobileValidationActivity
     * and waits for its result; otherwise it ends with RESULT_OK.
     */
    private void onUpdateResult(boolean telephoneNotVerified, @NonNull String newMobile, @NonNull UserREST userRes)
    {
        if (telephoneNotVerified) {
            Intent intent = new Intent(this, MobileValidationActivity.class);
            intent.putExtra("mobile", newMobile);
            intent.putExtra("user", userRes);
            startActivityForResult(intent, REQUEST_CODE_MOBILE_VALIDATION);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /*
     * Logic
     */

    private UserREST getCurrentUser()
    {
        return SnappySingleton.getUser();
    }

    /**
     * Called only after the profile save has succeeded, with the loading indicator still showing.
     * On success the returned user replaces the stored one, and the flow goes on to onUpdateResult
     * with the telephone flag from the save. On error a toast is shown and the screen stays open,
     * although the fields are already saved. A reply without a user only hides the indicator.
     */
    private void uploadProfileImage(@NonNull Bitmap image, boolean telephoneNotVerified,
                                    @NonNull String newMobile, @NonNull UserREST updatedUser)
    {
        SnappyRESTClient.uploadProfileImage(this, updatedUser, image, userRes -> {
            hideLoading();
            if (userRes != null) {
                SnappySingleton.getInstance().setUser(this, userRes);
                onUpdateResult(telephoneNotVerified, newMobile, userRes);
            }
        }, err -> {
            hideLoading();
            UIUtils.showToastError(this, err, R.string.cannot_upload_image);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // A grant re-runs the action the user first chose. A denial, or an empty result array such
        // as when the request is interrupted, does nothing. Other request codes go to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_PHOTO_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureCamera();
                }
                break;
            case PERMISSION_REQUEST_CODE_PHOTO_GALLERY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_CODE_PHOTO_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The camera result is read from the data extra of the returned extras. When
                    // there are no extras, any earlier choice is kept.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        uploadImage = (Bitmap) extras.get("data");
                        profileImage.setImageBitmap(uploadImage);
                    }
                }
                break;

            case REQUEST_CODE_PHOTO_GALLERY:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    try {
                        // The image is decoded from the returned URI. If reading fails, only a log
                        // line is written and any earlier picture stays selected.
                        uploadImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        profileImage.setImageBitmap(uploadImage);
                    } catch (IOException e) {
                        Log.e(TAG, "Can not load image from gallery.");
                    }
                }
                break;

            case REQUEST_CODE_MOBILE_VALIDATION:
                // Only a successful validation closes this screen. After any other result the user
                // stays here, with the profile already saved.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
