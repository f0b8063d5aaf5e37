/*
 * Runs at app start. It checks for a forced update, restores the login, fetches a first-open deep
 * link and loads the white-label store group, then opens the store home screen for store "9026".
 * The steps run as a chain of asynchronous callbacks: doPreAuthentication, doDeepLinkCheck,
 * doWhiteLabel, next and proceedToStore. Each step moves on whether its request succeeds or fails,
 * so only a forced upgrade stops the chain. A link from an ACTION_VIEW intent is kept in
 * externalLink and is used by next when the server returned no deep link command. Each path out of
 * next ends by finishing this activity.
 */
package io.dalvimex.snappy.client.main.activity.splash;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.beacon.SnappyBeaconService;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.ResetPasswordActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.DeeplinkCommand;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

/**
 * Entry point for Snappy app. Pre-authentication is done here, and then user is redirected accordingly
 */
public class SplashActivity extends SnappyActivity {

    TextView statusLabel;
    /**
     * Link from an ACTION_VIEW intent, set by handleIntent. It is null when the app was opened
     * without one.
     */
    @Nullable
    Uri externalLink;
    /**
     * Created on the main thread with the activity, so the delayed pre-authentication runs there
     * and can update views.
     */
    final Handler handler = new Handler();

    public SplashActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared before handleIntent so only the launching intent's link counts for this
        // instance.
        externalLink = null;
        handleIntent(getIntent());

        // Relaunched from the launcher while a task already exists and no link was passed: close this duplicate instance
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN) && externalLink == null) {
            
            finish();
            return;
        }

        // Beacon ranging runs for the whole app; it is started here, while the app is in the
        // foreground.
        startService(new Intent(this, SnappyBeaconService.class));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        UIUtils.setImmersiveMode(this);

        setContentView(R.layout.activity_splash);

        statusLabel = findViewById(R.id.splash_status_label);
        statusLabel.setText(R.string.loading);

        SnappyRESTClient.checkForUpdate(this, (restResponse) -> {
            // A forced upgrade shows a dialog that cannot be dismissed and never starts
            // pre-authentication, so the app stays on the splash screen.
            if (restResponse != null && restResponse.forceUpgrade) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.new_version_title));
                builder.setMessage(getString(R.string.new_version_body));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Opening the store URL can fail, for example when no app handles it. The
                        // error is only printed and the update label is still shown.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(restResponse.appUrl));
                        startActivity(goToMarket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    View label = findViewById(R.id.update_label);
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                });
                builder.show();
                statusLabel.setText(R.string.new_version_body);
            } else {
                // Both the no-upgrade path and the failed-check path wait 2000 ms on the splash
                // before pre-authentication.
                handler.postDelayed(() -> doPreAuthentication(), 2000);
            }
        }, (error) -> {
            handler.postDelayed(() -> doPreAuthentication(), 2000);
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A link delivered to an already running splash only updates externalLink. It takes effect
        // only if next has not run yet.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Only ACTION_VIEW intents with data count as a link. Any other intent leaves externalLink
        // as it was.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            externalLink = data;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void onActivityResult() {
    }

    private void doPreAuthentication() {
        statusLabel.setText(R.string.loading);
        String authToken = PreferenceUtils.getAuthToken(this);
        // A stored token is checked with the server. Success puts the user in the singleton.
        // Either way the chain goes on to the deep-link check, logged in or not.
        if (authToken != null) {
            SnappyRESTClient.loginWithAuthToken(this, authToken, (user) -> {
                SnappySingleton.getInstance().setUser(this, user);
                doDeepLinkCheck();
            }, (error) -> {
                // A 401 means the token is no longer accepted, so it is cleared and later launches
                // skip this request. Other errors keep the token.
                if (error != null && error.statusCode == 401) {
                    PreferenceUtils.setAuthToken(this, null);
                }
                doDeepLinkCheck();
            });
        } else {
            doDeepLinkCheck();
        }
    }

    private void doDeepLinkCheck() {
        // The deferred deep link is fetched only on first open. Success passes the command to
        // doWhiteLabel and failure passes null.
        if (PreferenceUtils.isFirstOpen(this)) {
            SnappyRESTClient.getDeepLinkCommand(this,
                    this::doWhiteLabel,
                    (error) -> doWhiteLabel(null));

            // Called right after the request is sent, without waiting for its answer.
            PreferenceUtils.disableDeepLink(this);
        } else {
            doWhiteLabel(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Don't allow going back
    }

    private void next(@Nullable DeeplinkCommand deeplinkCommand) {
        ExternalLinkCommand externalLinkCommand = null;

        // A deep link command from the server wins over a link from the launching intent. With
        // neither, externalLinkCommand stays null.
        if (deeplinkCommand != null) {
            externalLinkCommand = new ExternalLinkCommand(deeplinkCommand);
        } else if (externalLink != null) {
            externalLinkCommand = new ExternalLinkCommand(externalLink);
        }

        // If white labeled
        if (!TextUtils.isEmpty("9026")) {
            // Links whose storeId is "9026", and reset and referral links that name no store, get
            // handling by type; all others go straight to that store.
            if (externalLinkCommand != null && ("9026".equals(externalLinkCommand.storeId)
                    || externalLinkCommand.storeId == null
                    && (externalLinkCommand.type == DeeplinkCommand.DEEPLINK_TYPE.PASSWORD_RESET
                    || externalLinkCommand.type == DeeplinkCommand.DEEPLINK_TYPE.REFER))) {
                switch (externalLinkCommand.type) {
                case PASSWORD_RESET:
                    if (externalLinkCommand.loginHash != null) {
                        // With a user already logged in, or an expired hash, a toast tells why and
                        // the app goes on to the store.
                        if (SnappySingleton.getUser() != null) {
                            Toast.makeText(this, R.string.error_password_reset_user_logged, Toast.LENGTH_SHORT).show();
                            proceedToStore(-1);
                        } else {
                            // The hash logs the user in, and the reset screen receives that user
                            // as an extra. The splash then closes.
                            SnappyRESTClient.loginWithHash(this, externalLinkCommand.loginHash, (user) -> {
                                Intent intent = new Intent(SplashActivity.this, ResetPasswordActivity.class);
                                intent.putExtra("user", user);
                                startActivityForResult(intent, AppConstants.INTENT_REQUEST_RESET_PASSWORD);
                                finish();
                            }, (error) -> {
                                Toast.makeText(SplashActivity.this, getString(R.string.password_reset_expired), Toast.LENGTH_SHORT).show();
                                proceedToStore(-1);
                            });
                        }
                    } else {
                        proceedToStore(-1);
                    }
                    break;
                case DISH:
                    proceedToStore(-1);
                    break;
                case SCAN:
                    // A scanned table link carries its table id to proceedToStore, which sets it
                    // on the order. All other types pass -1, meaning no table.
                    proceedToStore(externalLinkCommand.tableId);
                    break;
                case REFER:
                    if (externalLinkCommand.promoCode != null) {
                        // The referral code is only saved to preferences here. The store opens as
                        // usual.
                        PreferenceUtils.setReferCode(this, externalLinkCommand.promoCode);
                    }
                    proceedToStore(-1);
                    break;
                case LINEUP:
                    if (externalLinkCommand.lineupCode != null) {
                        // On failure an error toast tells why and the app still goes to the store.
                        SnappyRESTClient.joinLineupAsGuest(this, externalLinkCommand.lineupCode, "9026", (result) -> {
                            proceedToStore(-1);
                        }, (error) -> {
                            UIUtils.showToastError(this, error, R.string.error_join_lineup);
                            proceedToStore(-1);
                        });
                    } else {
                        proceedToStore(-1);
                    }
                    break;
                case STORE:
                    proceedToStore(-1);
                    break;
                }
            } else {
                // When there is no link, or the link names another store, or it names none and is
                // neither a reset nor a referral link, the store opens with no table.
                proceedToStore(-1);
            }
        } else {
            Intent intent = new Intent(SplashActivity.this, SystemTabActivity.class);
            intent.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, externalLinkCommand);
            startActivity(intent);
            finish();
        }
    }

    private void doWhiteLabel(@Nullable DeeplinkCommand deeplinkCommand) {
        if (Utils.isWhiteLabeledApp(this)) {
            // The group is stored in the singleton before next runs. On error, whiteLabelGroup is
            // left untouched and the chain still continues.
            SnappyRESTClient.getStoreGroup(this, Utils.getWhiteLabelGroupId(this), new SnappyRequestCallback<StoreGroup>() {
                @Override
                public void onSuccess(@Nullable StoreGroup restResponse, @Nullable Header[] headers, int statusCode) {
                    SnappySingleton.getInstance().whiteLabelGroup = restResponse;
                    next(deeplinkCommand);
                }

                @Override
                public void onError(@NonNull ErrorREST error) {
                    next(deeplinkCommand);
                }
            });
        } else {
            next(deeplinkCommand);
        }
    }

    /**
     * A scannedTableId of -1 means no table. Any value of 0 or more is set as the order's table
     * number once the store and menus have loaded.
     */
    private void proceedToStore(int scannedTableId) {
        showLoading();
        Utils.loadStoreAndMenusAndChangeContext(this, "9026", (restResponse) -> {
            hideLoading();
            // The splash closes either way, since its back button does nothing; a failed store
            // load has shown its error toast.
            if (restResponse == Boolean.TRUE) {
                OrderREST order = SnappySingleton.getOrder();
                // The table is set only when the singleton holds an order after the load.
                if (order != null && scannedTableId >= 0) {
                    order.setTableNumberManually(scannedTableId);
                }
                Intent intent = new Intent(SplashActivity.this, StoreHomeActivity.class);
                intent.putExtra("storeId", "9026");
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
            SplashActivity.this.finish();
        });
    }
}
