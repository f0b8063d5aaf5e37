/*
 * Detail screen for one lineup entry passed in as a parcelable. It shows the code, parties ahead,
 * wait time, party name and size, extra requests and store address, and lets the user share the
 * entry or leave the line. The store is looked up asynchronously, once to fill the address and map
 * link, and again each time share is tapped. Leaving asks for confirmation and then calls the
 * server. The exit button and a successful leave both finish with RESULT_OK.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

public class LineupDetailActivity extends SnappyActivity {
    /**
     * Required extra: onCreate dereferences the lineup info without a null check.
     */
    public static final String INTENT_LINEUP_INFO = "lineupInfo";
    /**
     * Optional boolean extra, default false. True picks the just-created action bar and shows a
     * success toast.
     */
    public static final String INTENT_JUST_CREATED = "lineupJustCreated";

    /**
     * Set once in onCreate; updateView, getLineupCode, share and onLeave read it.
     */
    LineupResultREST lineupInfo;

    CircularImageView profile;
    TextView code;
    TextView position;
    TextView positionLabel;
    TextView waitTime;
    TextView waitTimeLabel;
    TextView nameParty;
    TextView address;
    ImageView locationBtn;
    TextView shareBtn;
    TextView extraRequests;

    public LineupDetailActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lineupInfo = getIntent().getParcelableExtra(INTENT_LINEUP_INFO);
        boolean justCreated = getIntent().getBooleanExtra(INTENT_JUST_CREATED, false);

        setContentView(R.layout.activity_lineup_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Remove navigation arrow and title from ActionBar
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            if (justCreated) {
                actionBar.setCustomView(R.layout.action_bar_lineup_detail_just_created);
            } else {
                actionBar.setCustomView(R.layout.action_bar_lineup_detail_normal);
            }
            UIUtils.setActionBarStyles(this, actionBar, false);
        }

        ImageView exitButton = findViewById(R.id.action_bar_exit);
        exitButton.setOnClickListener(v -> {
            // Dismiss this screen
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
        });
        TextView deleteButton = findViewById(R.id.action_bar_delete);
        deleteButton.setOnClickListener(v -> onLeave());

        // Member pic
        profile = findViewById(R.id.lineup_profile_image);

        code = findViewById(R.id.lineup_code);
        position = findViewById(R.id.lineup_position);
        positionLabel = findViewById(R.id.lineup_position_label);
        waitTime = findViewById(R.id.lineup_wait_time);
        waitTimeLabel = findViewById(R.id.lineup_wait_time_label);
        nameParty = findViewById(R.id.lineup_name_party);
        address = findViewById(R.id.lineup_address);

        // Fill address if possible
        if (lineupInfo.storeId != null) {
            SnappySingleton.getInstance().getStoreFromStoreId(this, true, lineupInfo.storeId, store -> {
                if (store == null) {
                    return;
                }

                address.setText(store.getAddress());
                // locationBtn is assigned further down, but this handler reads it only when
                // tapped, after onCreate has set it.
                findViewById(R.id.lineup_address_line).setOnClickListener(v -> {
                    if (store.getGPSCoordinate() != null) {
                        UIUtils.bounceView(locationBtn, v1 -> UIUtils.showMap(LineupDetailActivity.this, store.getGPSCoordinate(), store.getAddress()));
                    }
                });
            });
        }

        UserREST user = SnappySingleton.getUser();
        if (user != null) {
            // We are under the assumption that if a user is signed in, it has all main attributes
            if (!user.getProfilePic().isEmpty()) {
                ImageLoader.loadImage(LineupDetailActivity.this, profile, user.getProfilePic(), R.drawable.user_blank);
            }
        }

        locationBtn = findViewById(R.id.lineup_location);
        shareBtn = findViewById(R.id.lineup_share);
        UIUtils.setBounceClick(shareBtn, v -> {
            SnappySingleton.getInstance().getStoreFromStoreId(LineupDetailActivity.this, true, lineupInfo.storeId, store1 -> {
                if (store1 != null) {
                    // The share link joins SHARE_URL, store id and code with slashes; for example,
                    // store "s1" and code "A7" give SHARE_URL/s1/A7.
                    String url = AppConstants.SHARE_URL + "/" + lineupInfo.storeId + "/" + lineupInfo.code;
                    String title = getString(R.string.share_lineup_title, lineupInfo.storeName);
                    String description = getString(R.string.share_lineup_description, lineupInfo.storeName, store1.getAddress());
                    SharingView.showSharingView(LineupDetailActivity.this, new SharingView.ShareObject(url, title, description, store1.getLogoUrl()));
                } else {
                    Toast.makeText(LineupDetailActivity.this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
                }
            });
        });

        locationBtn = findViewById(R.id.lineup_location);
        extraRequests = findViewById(R.id.lineup_extra_requests);

        // Runs after every view field is looked up, because updateView writes to all of them.
        updateView(lineupInfo);

        if (justCreated) {
            Toast.makeText(LineupDetailActivity.this, R.string.lineup_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Valid only after onCreate has read the intent.
     */
    public String getLineupCode() {
        return lineupInfo.code;
    }

    @SuppressLint("SetTextI18n")
    public void updateView(LineupResultREST info) {
        code.setText(info.code);

        // Position 1 hides the count and wait time. Otherwise the count is position minus one, so
        // position 3 shows 2 parties ahead, along with the formatted wait.
        if (info.position == 1) {
            position.setVisibility(View.GONE);
            positionLabel.setText(R.string.first_in_line);
            waitTime.setVisibility(View.GONE);
            waitTimeLabel.setVisibility(View.GONE);
        } else {
            position.setVisibility(View.VISIBLE);
            position.setText(Integer.toString(info.position - 1));
            positionLabel.setText(R.string.parties_ahead);
            waitTime.setVisibility(View.VISIBLE);
            waitTimeLabel.setVisibility(View.VISIBLE);
            waitTime.setText(String.format(getResources().getString(R.string.time_in_min), info.waitTime));
        }

        // A null or empty request hides the field.
        if (!TextUtils.isEmpty(info.cpAdditionalRequest)) {
            extraRequests.setText(info.cpAdditionalRequest);
            extraRequests.setVisibility(View.VISIBLE);
        } else {
            extraRequests.setVisibility(View.GONE);
        }

        // With a name, the line reads as the name, a dash and the party-of text; without one, only
        // the party-of text shows.
        if (info.name != null && !info.name.isEmpty()) {
            nameParty.setText(info.name + " - " + String.format(getResources().getString(R.string.party_of), info.size));
        } else {
            nameParty.setText(String.format(getResources().getString(R.string.party_of), info.size));
        }

    }

    private void onLeave() {
        // Without lineup info or a store id, the delete button does nothing.
        if (lineupInfo == null || lineupInfo.storeId == null) {
            return;
        }

        // The confirmation text depends on allowCancel, but in both cases Yes sends the removal
        // request and No only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(lineupInfo.allowCancel ? R.string.leave_line_primary : R.string.leave_line_non_primary)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    SnappyRESTClient.removeFromLine(this, lineupInfo.id, lineupInfo.storeId, new SnappyRequestCallback<String>() {
                        @Override
                        public void onSuccess(@Nullable String s, @Nullable Header[] headers, int statusCode) {
                            // This is the same result code as the exit button, so the caller
                            // cannot tell leaving from closing by the result code alone.
                            setResult(RESULT_OK);
                            finish();
                            LineupDetailActivity.this.overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
                        }

                        @Override
                        public void onError(@NonNull ErrorREST error) {
                            // On failure the screen stays open, so the user can try again.
                            UIUtils.showToastError(LineupDetailActivity.this, error, R.string.error_remove_lineup);
                        }
                    });
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
