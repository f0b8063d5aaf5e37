/*
 * Collects a star rating, free-text feedback and an optional emailed bill after an order, then
 * closes and hands the caller an optional store id. onCreate reads the order id and offline-pay
 * flag from the launching intent and fills the email box from the current user. When a user is
 * present, it fetches post-payment info and builds a list of nearby stores, with distances
 * measured from the device location. Tapping the done section or a nearby store runs onDone, which
 * sends the bill first when chosen and then the rating. The rating callback then closes the
 * activity through backToMain.
 */
package io.dalvimex.snappy.client.main.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.reward.RecommendedStore;
import io.dalvimex.snappy.client.model.shoppingcart.RatingREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feedback activity
 * <p>
 * Activity to capture user's feedback on an order from the system
 */
public class FeedbackActivity extends SnappyActivity {

    /**
     * Extra key for the order being rated; the value is passed to the bill, rating and
     * post-payment requests.
     */
    public static final String INTENT_ORDER_ID = "orderId";
    /**
     * Result extra key for the id of a store picked from the nearby list; it is null when the done
     * section closed the activity.
     */
    public static final String INTENT_STORE_ID = "storeId";
    /**
     * Extra key for the offline-pay flag. When it is true, the bill section is hidden and onDone
     * never sends the bill.
     */
    public static final String INTENT_IS_OFFLINE_PAY = "offline_pay";

    private LinearLayout couponContainer;
    private TextView storeNearbyLabel;
    private LinearLayout storeNearbyContainer;
    private EditText email;
    private EditText feedback;
    private RatingBar rating;
    private TextView sendBtn;
    private TextView notSendBtn;
    private LinearLayout doneSection;

    private Location myLocation;

    private String orderId;
    /**
     * Set only through toggleSendEmail. onCreate selects "yes", so this is true once the screen is
     * built.
     */
    private boolean sendEmail = false;

    /**
     * Read from the intent and defaults to false when the extra is absent.
     */
    boolean isOfflinePay = false;

    public FeedbackActivity() {
        super(true);
    }

    /**
     * Records the choice and swaps colours, so the chosen button takes the action-bar colours and
     * the other shows black on white.
     */
    private void toggleSendEmail(boolean send) {
        if (send) {
            sendEmail = true;
            sendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_background));
            sendBtn.setTextColor(ContextCompat.getColor(this, R.color.action_bar_foreground));
            notSendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            notSendBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            sendEmail = false;
            notSendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_background));
            notSendBtn.setTextColor(ContextCompat.getColor(this, R.color.action_bar_foreground));
            sendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            sendBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Intent intent = getIntent();
        orderId = intent.getStringExtra(INTENT_ORDER_ID);
        isOfflinePay = intent.getBooleanExtra(INTENT_IS_OFFLINE_PAY, false);

        UserREST user = SnappySingleton.getUser();

        // Init custom layout for acton bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_general);
            UIUtils.setActionBarStyles(this, actionBar, false);

            // Set the title
            final TextView title = actionBar.getCustomView().findViewById(R.id.action_bar_title);
            title.setText(getString(R.string.thank_you));
        }

        couponContainer = findViewById(R.id.feedback_coupon_container);
        storeNearbyLabel = findViewById(R.id.feedback_store_nearby_label);
        storeNearbyContainer = findViewById(R.id.feedback_store_nearby_container);
        sendBtn = findViewById(R.id.feedback_email_yes);
        sendBtn.setOnClickListener(v -> toggleSendEmail(true));
        notSendBtn = findViewById(R.id.feedback_email_no);
        notSendBtn.setOnClickListener(v -> toggleSendEmail(false));
        // Must run after both buttons are found, because it styles both; sending the bill is the
        // default choice.
        toggleSendEmail(true);

        email = findViewById(R.id.feedback_email);
        rating = findViewById(R.id.feedback_rating_bar);
        rating.setOnRatingBarChangeListener((ratingBarView, rating, fromUser) -> {
            // prevent 0 rating
            if (fromUser && rating < 1) {
                // Only user touches are clamped, so a bar that is never touched keeps its initial
                // value. sendRating treats a value of zero as no rating.
                ratingBarView.setRating(1);
            }
        });
        feedback = findViewById(R.id.feedback_content);

        View send = findViewById(R.id.feedback_send_bill_container);
        // Hiding the bill section here matches onDone, which skips the bill whenever isOfflinePay
        // is true.
        send.setVisibility(isOfflinePay ? (View.GONE) : (View.VISIBLE));

        if (user != null) {
            email.setText(user.getEmail());
        }

        doneSection = findViewById(R.id.feedback_done);
        // backToMain ignores the boolean passed to the callback, so the screen closes with no
        // store id even when the rating upload fails.
        doneSection.setOnClickListener((v) -> onDone((b) -> backToMain(null)));

        if (user != null) {
            // The location is read once, before the request, and reused for every store distance;
            // a null location hides all distances.
            myLocation = SnappySingleton.getInstance().getGPSTracker(getApplicationContext()).getLocation();
            // Retrieve post payment info to list the stores nearby
            showLoading();
            // The request pairs the order id with the store held by SnappySingleton. On error only
            // the spinner is hidden, and every section stays as laid out.
            SnappyRESTClient.getPostPaymentInfo(this, orderId, SnappySingleton.getStore().getStoreId(), postPaymentInfoREST -> {
                hideLoading();

                // A null response hides the coupon section, the nearby list and its label.
                if (postPaymentInfoREST == null) {
                    couponContainer.setVisibility(View.GONE);
                    storeNearbyContainer.setVisibility(View.GONE);
                    storeNearbyLabel.setVisibility(View.GONE);
                    return;
                }

                if (!Utils.isEmpty(postPaymentInfoREST.getStoreList())) {
                    storeNearbyContainer.setVisibility(View.VISIBLE);
                    storeNearbyLabel.setVisibility(View.VISIBLE);
                    List<RecommendedStore> nearbyStores = postPaymentInfoREST.getStoreList();
                    for (RecommendedStore store : nearbyStores) {
                        // The row is inflated without attaching it, filled in, and then added at
                        // the end of the loop.
                        View v = getLayoutInflater().inflate(R.layout.store_nearby, storeNearbyContainer, false);
                        View storeClickable = v.findViewById(R.id.store_nearby_container);
                        // The tag carries the store id, so the click handler can read it back from
                        // the clicked view.
                        storeClickable.setTag(store.getStoreId());
                        ImageView logo = v.findViewById(R.id.store_nearby_image);
                        TextView name = v.findViewById(R.id.store_nearby_name);
                        TextView distance = v.findViewById(R.id.store_nearby_distance);
                        TextView address = v.findViewById(R.id.store_nearby_address);
                        RatingBar rating = v.findViewById(R.id.store_nearby_ratingBar);
                        if (store.getStoreImgUrl() != null) {
                            // Only called when a URL exists; restaurant_40 is passed as the
                            // fallback drawable.
                            ImageLoader.loadImage(this, logo, store.getStoreImgUrl(), R.drawable.restaurant_40);
                        }

                        name.setText(store.getStoreName());
                        if (myLocation == null || store.getGpsCoordinate() == null) {
                            distance.setVisibility(View.GONE);
                        } else {
                            // The provider string is not used; only latitude and longitude feed
                            // distanceTo.
                            Location nearbyStoreLoc = new Location("");
                            nearbyStoreLoc.setLatitude(store.getGpsCoordinate().getLatitude());
                            nearbyStoreLoc.setLongitude(store.getGpsCoordinate().getLongitude());
                            DecimalFormat df = new DecimalFormat("#.#");
                            df.setRoundingMode(RoundingMode.CEILING);
                            // distanceTo returns metres, divided here into kilometres. With
                            // CEILING and "#.#", 1234 m becomes "1.3" and 2000 m becomes "2", each
                            // followed by the km string.
                            distance.setText(df.format((myLocation.distanceTo(nearbyStoreLoc)) / 1000.0f) + getString(R.string.km));
                        }
                        address.setText(store.getAddress());
                        rating.setRating((float) store.getUserRating());

                        storeNearbyContainer.addView(v);

                        // A store tap runs the same onDone flow, then returns that store's id to
                        // the caller.
                        storeClickable.setOnClickListener((storeView) -> onDone((b) -> backToMain((String) storeView.getTag())));
                    }
                } else {
                    // Reached when the list is null or empty.
                    storeNearbyContainer.setVisibility(View.GONE);
                    storeNearbyLabel.setVisibility(View.GONE);
                }

            }, error -> hideLoading());

        } else {
            // Without a user, no post-payment request is made; only the coupon section is hidden.
            couponContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the done section so repeated taps don't start the requests again. Only a failed
     * bill send makes it clickable again.
     */
    private void onDone(@NonNull AsyncTaskCallback<Boolean> callback) {
        doneSection.setClickable(false);
        // The bill is sent only for online payment when "yes" is selected; every other case goes
        // straight to the rating.
        if (!isOfflinePay && sendEmail) {
            sendEmailBill(callback);
        } else {
            sendRating(callback);
        }
    }

    /**
     * Sends the email box text as the "emailAddress" parameter. On success it chains into
     * sendRating, which hides the spinner and calls the callback. On failure it shows a dialog:
     * Continue still sends the rating, while Cancel or an outside touch leaves the user on the
     * screen.
     */
    private void sendEmailBill(@NonNull AsyncTaskCallback<Boolean> callback) {
        String emailStr = email.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("emailAddress", emailStr);

        // This runs asynchronously
        showLoading();
        SnappyRESTClient.sendEmailBill(this, orderId, params, (result) -> sendRating(callback), (errorREST -> {
            hideLoading();
            String sendBillErrorMsg = getString(R.string.error_send_bill_body);
            // The server message is used only when the error has an error code; otherwise the
            // generic bill-error text is shown.
            if (errorREST != null && errorREST.errorCode != null) {
                sendBillErrorMsg = errorREST.getMessage();
            }
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_send_bill_title)
                    .setMessage(sendBillErrorMsg)
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                    .setPositiveButton(R.string.continue_string, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        sendRating(callback);
                    }).create();

            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            // Re-enabled so the user can change the email or choice and tap done again.
            doneSection.setClickable(true);
        }));
    }

    /**
     * When the bar reads 0 or less and the text is empty, it makes no request and reports true.
     * Otherwise it posts both values and reports true on success and false on error. For example,
     * 0 stars with the text "late" is still sent.
     */
    private void sendRating(@NonNull AsyncTaskCallback<Boolean> callback) {
        double ratingStars = rating.getRating();
        String feedbackStr = feedback.getText().toString();
        // Skip this part if no rating or feedback is provided
        if (ratingStars <= 0 && TextUtils.isEmpty(feedbackStr)) {
            hideLoading();
            callback.onCallback(true);
            return;
        }

        RatingREST ratingREST = new RatingREST(ratingStars, feedbackStr);
        SnappyRESTClient.sendRating(this, orderId, ratingREST, (result) -> {
            hideLoading();
            callback.onCallback(true);
        }, (errorREST) -> {
            hideLoading();
            callback.onCallback(false);
        });
    }

    /**
     * Returns RESULT_OK with the store id extra, which is null for the done section, and slides
     * the screen out to the top.
     */
    private void backToMain(@Nullable String storeId) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_STORE_ID, storeId);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }

    /**
     * Back returns RESULT_OK without data, so there is no store id, and sends neither the rating
     * nor the bill.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }
}
