/*
 * Runs the screen that creates a new reservation, or edits or cancels an existing one, for a
 * single store. onCreate reads an optional reservation and a required store id from the intent and
 * binds the views. It then fetches the store asynchronously, and its callback calls doDataInit,
 * which fills the party-size, date and time wheels, prefills the form and asks the server for free
 * time slots. Wheel scrolling updates partySize, reservationDate and reservationTime, and closing
 * the wheel panel queries the slots again; the result fills a toggle selector through
 * AvailableTimesAdapter. Submitting validates, confirms, then sends a create or update using the
 * chosen slot and the tag chip ids.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import cz.msebera.android.httpclient.Header;

import io.blackbox_vision.wheelview.LoopScrollListener;
import io.blackbox_vision.wheelview.view.WheelView;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.SnappyToggleButtonSelector;
import io.dalvimex.snappy.client.main.view.TagListView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.GuestTag;
import io.dalvimex.snappy.client.model.reservation.CPReservationUpdateRequest;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.client.model.reservation.ReservationTimeSlotsREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.Callback;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

public class ReservationActivity extends SnappyActivity {
    /**
     * Inclusive upper bound of the party-size wheel, whose labels run from minimumPartySize up to
     * this value.
     */
    private static final int MAX_PEOPLE = 20;
    /**
     * Step of the time wheel in hours (a quarter hour): each wheel index times this value is the
     * hour passed to Utils.doubleToTime, so the wheel holds 96 entries, 0 through 23.75.
     */
    private static final double TIME_INTERVAL = 0.25;

    public static final String INTENT_RESERVATION_KEY = "reservation";
    public static final String INTENT_STORE_ID_KEY = "storeId";

    /**
     * Null means a new reservation is being made; non-null switches the screen to edit mode, which
     * decides delete-button visibility, the bottom button text, and whether doReservation updates
     * or creates.
     */
    @Nullable
    private ReservationREST reservation;

    /**
     * Label lists for the three wheels; they are only ever appended to, so populateWheelData must
     * run once per activity or the labels would repeat.
     */
    List<String> partySizeData;
    List<String> dateData;
    List<String> timeData;

    /**
     * One shared listener for all three wheels; each scroll recomputes every selection from the
     * current wheel positions, not only the wheel that moved.
     */
    private LoopScrollListener loopScrollListener = position -> onWheelDataChanged();
    private String storeId;

    /**
     * Current selection shown in the summary and sent to the slot query; reservationDate is set by
     * populateWheelData and reservationTime by initTimeWheel, so both are non-null once doDataInit
     * has run.
     */
    LocalDate reservationDate;
    LocalTime reservationTime;
    int partySize = 2;
    /**
     * Offset between party-size wheel index and party size: size = index + minimumPartySize, e.g.
     * minimum 2 and index 3 gives 5 guests.
     */
    int minimumPartySize = 1;

    /**
     * First entry of the date wheel (the day populateWheelData ran); a date's wheel index is its
     * day count from this date.
     */
    LocalDate minimumReservationDate;

    List<View> timeViews;

    // Views

    TextView messages;
    EditText name, mobile, additionalRequests;
    WheelView partySizeWheel, dateWheel, timeWheel;
    SnappyToggleButtonSelector<Double> availableTimeScroll;
    AvailableTimesAdapter availableTimesAdapter;
    TextView summary;
    Button doneButton, reservationButtonBar;
    View wheelContainer;
    View fieldContainer;
    View tagContainer;
    Chip addTag;
    Chip editTag;
    ChipGroup tagGroup;

    /**
     * True only while the message view shows the server error with the one code that enables
     * calling the store; onMessageTap does nothing when false.
     */
    boolean messageTapToCall = false;

    /**
     * Stays null until the store fetch completes, and also if that fetch delivers null; tag
     * features and tap-to-call check it.
     */
    @Nullable
    StoreREST store = null;
    /**
     * Cache of the store's guest tags, holding only those flagged oneTimeTag; null until
     * loadGuestTags succeeds, so later requests refetch after a failure.
     */
    @Nullable
    List<GuestTag> guestTags;

    public ReservationActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);

        reservation = getIntent().getParcelableExtra(INTENT_RESERVATION_KEY);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_reservation);

            View v = actionBar.getCustomView();
            v.findViewById(R.id.action_bar_exit).setOnClickListener(view -> finish());

            View delete = v.findViewById(R.id.action_bar_delete);
            // Delete is offered only when an existing reservation is being edited.
            if (reservation == null) {
                delete.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
            }

            delete.setOnClickListener(view -> {
                // Second guard inside the click handler, so a click can never pass a null
                // reservation to doDeleteReservation.
                if(reservation == null) {
                    return;
                }

                new AlertDialog.Builder(ReservationActivity.this)
                        .setTitle(R.string.reservation_cancel_title)
                        .setMessage(R.string.reservation_cancel_body)
                        .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            doDeleteReservation(reservation);
                        })
                        .show();
            });
        }

        // The store id is required for every REST call here, so a missing extra ends the activity
        // with an exception instead of failing later.
        storeId = getIntent().getStringExtra(INTENT_STORE_ID_KEY);
        if (storeId == null)
            throw new RuntimeException("Reservation activity needs storeId to be set");

        timeViews = new ArrayList<>();
        timeData = new ArrayList<>();
        dateData = new ArrayList<>();
        partySizeData = new ArrayList<>();

        this.summary = findViewById(R.id.reservation_summary_info);
        this.doneButton = findViewById(R.id.reservation_done_button);
        // Hiding the wheel panel also refreshes the slot list, because setWheelVisible(false)
        // calls updateAvailableTimes.
        this.doneButton.setOnClickListener(v -> setWheelVisible(false));

        this.wheelContainer = findViewById(R.id.reservation_wheel_container);
        this.partySizeWheel = findViewById(R.id.reservation_party_size_wheel);
        this.dateWheel = findViewById(R.id.reservation_date_wheel);
        this.timeWheel = findViewById(R.id.reservation_time_wheel);
        this.availableTimeScroll = findViewById(R.id.reservation_times_scroll);

        this.fieldContainer = findViewById(R.id.reservation_field_container);
        this.messages = findViewById(R.id.reservation_message_view);
        this.name = findViewById(R.id.reservation_name);
        this.mobile = findViewById(R.id.reservation_mobile);
        this.additionalRequests = findViewById(R.id.reservation_additional_request);

        this.reservationButtonBar = findViewById(R.id.reservation_bottom_bar);

        // Tapping the date summary toggles the wheel panel; a visibility other than GONE counts as
        // open and closes it.
        this.findViewById(R.id.reservation_date_container).setOnClickListener(v -> {
            if(wheelContainer.getVisibility() == View.GONE) {
                setWheelVisible(true);
            } else {
                setWheelVisible(false);
            }
        });

        this.availableTimesAdapter = new AvailableTimesAdapter(this);
        this.availableTimeScroll.setAdapter(availableTimesAdapter);

        // Same bottom button for both modes; only its label differs, and onReservationClicked
        // picks the matching confirm text.
        this.reservationButtonBar.setText(reservation == null ? R.string.reservation_make : R.string.reservation_update);
        this.reservationButtonBar.setOnClickListener(v -> onReservationClicked());

        this.partySizeWheel.setLoopListener(this.loopScrollListener);
        this.dateWheel.setLoopListener(this.loopScrollListener);
        this.timeWheel.setLoopListener(this.loopScrollListener);

        this.messages.setOnClickListener(v -> onMessageTap());

        // Tapping the scrolling form closes an open wheel panel; setWheelVisible ignores the call
        // if it is already closed.
        findViewById(R.id.reservation_scroll).setOnClickListener(v -> {
            setWheelVisible(false);
        });

        this.tagContainer = findViewById(R.id.tags);
        this.tagGroup = findViewById(R.id.tags_group);
        this.addTag = findViewById(R.id.add_tag);
        this.editTag = findViewById(R.id.edit_tag);

        // Loading stays visible until the store callback; doDataInit runs even when the store is
        // null and then falls back to default wheel limits.
        this.showLoading();
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
            this.hideLoading();

            this.store = store;

            if(store != null) {
               // Shows the tag section only when the store allows tags; getTagList also returns
               // null in the other case, so no tags are sent.
               if(store.settings.cpSettings.allowTags) {
                   this.tagContainer.setVisibility(View.VISIBLE);
               } else {
                   this.tagContainer.setVisibility(View.GONE);
               }

               // Add and edit chips open the same dialog; only one of them sits in the chip group
               // at a time, chosen by doUpdateTags.
               this.addTag.setOnClickListener(_view -> onEditTag());
               this.editTag.setOnClickListener(_view -> onEditTag());

               if(store.settings.cpSettings.hideReservationExtraRequest) {
                   additionalRequests.setVisibility(View.GONE);
               }
            }

            doDataInit(store);
        });
    }

    /**
     * Fetches the store's guest tags, keeps only one-time tags, caches them in guestTags and
     * passes the filtered list to the callback. On error it only hides the loading indicator: the
     * callback is never called and the cache stays null, so the next attempt fetches again.
     */
    private void loadGuestTags(@NonNull Callback<List<GuestTag>> callback) {
        showLoading();
        SnappyRESTClient.getGuestTags(this, storeId, new SnappyRequestCallback<GuestTag[]>() {
            @Override
            public void onSuccess(@Nullable GuestTag[] _guestTags, @Nullable Header[] headers, int statusCode) {
                // The response can arrive after the activity is destroyed; returning early avoids
                // touching its views and dialogs.
                if(isDestroyed())
                    return;

                hideLoading();

                List<GuestTag> list = new ArrayList<>();
                if(_guestTags != null) {
                    for(GuestTag guestTag : _guestTags) {
                        if(guestTag.oneTimeTag) {
                            list.add(guestTag);
                        }
                    }
                }

                guestTags = list;
                callback.onCallback(list);
            }

            @Override
            public void onError(@NonNull ErrorREST errorREST) {
                if(isDestroyed())
                    return;

                hideLoading();
            }
        });
    }

    /**
     * Uses the cached tags when present, otherwise loads them first and opens the dialog from the
     * load callback.
     */
    private void onEditTag() {
        List<GuestTag> list = guestTags;
        if(list == null) {
            loadGuestTags(this::showTagDialog);
        } else {
            showTagDialog(list);
        }
    }

    @Nullable
    private GuestTag findTagById(@NonNull String id) {
        List<GuestTag> tags = guestTags;
        if(tags == null) {
            return null;
        }

        for(GuestTag guestTag : tags) {
            if(id.equals(guestTag.tagCode))
                return guestTag;
        }

        return null;
    }

    /**
     * Rebuilds the chip group from a list of tag codes. With no cache it draws once straight away
     * (no code matches yet, so only the add or edit chip shows), then loads the tags and redraws
     * with real chips.
     */
    private void updateTags(@Nullable List<String> list) {
        this.tagGroup.removeAllViews();

        if(this.guestTags == null) {
            doUpdateTags(list);
            loadGuestTags(tags -> {
               this.tagGroup.removeAllViews();
               doUpdateTags(list);
            });
        } else {
            doUpdateTags(list);
        }
    }

    /**
     * Adds one chip per code that resolves to a cached tag and stores the code as the chip's view
     * tag for getTagList; unknown codes are silently dropped. The trailing add or edit chip
     * depends on the input list, not on how many chips resolved, e.g. ["X"] with X unknown shows
     * only the edit chip.
     */
    private void doUpdateTags(@Nullable List<String> list) {
        if(list != null) {
            for(String id : list) {
                GuestTag tag = findTagById(id);
                if(tag == null)
                    continue;

                Chip view = new Chip(this);
                // Falls back to the tag code when the tag has no display name.
                view.setText(tag.tagName == null ? tag.tagCode : tag.tagName);
                view.setTag(id);

                tagGroup.addView(view);
            }
        }

        if(list == null || list.isEmpty()) {
            this.tagGroup.addView(addTag);
            this.addTag.setVisibility(View.VISIBLE);
        } else {
            this.tagGroup.addView(editTag);
            this.editTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a selection dialog pre-checked with the codes currently shown as chips (getTagList),
     * and on OK replaces the chips with the selection returned by TagListView.
     */
    private void showTagDialog(List<GuestTag> list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TagListView tagListView = new TagListView(this);

        tagListView.setData(list, getTagList());

        builder.setTitle(R.string.tag_title);
        builder.setView(tagListView);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            updateTags(tagListView.getSelectedTags());
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
        // Sizes the dialog to 90% of the display height after show(), e.g. 2000 px tall gives 1800
        // px, with width wrapping the content.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) ((getResources().getDisplayMetrics().heightPixels) * 0.9));
    }

    /**
     * Fills the wheels, then either restores the edited reservation or prefills contact fields,
     * and ends by refreshing the summary and querying slots. populateWheelData must come first,
     * because it sets minimumReservationDate and the default reservationTime that the later init
     * calls and queries rely on.
     */
    private void doDataInit(@Nullable StoreREST store) {
        this.populateWheelData(store);

        if(this.reservation != null) {
            this.initPartySize(this.reservation.numberOfGuests);

            // A missing or unparsable stored time leaves the default date and time from
            // populateWheelData; a parse failure is only logged.
            if(!TextUtils.isEmpty(this.reservation.reservedTime)) {
                try {
                    LocalDateTime localDateTime = Utils.convertISO8601StringToLocalDateTime(this.reservation.reservedTime);
                    this.initReservationTime(new LocalTime(localDateTime));
                    this.initReservationDate(new LocalDate(localDateTime));
                } catch (Exception e) {
                    Log.e(ReservationActivity.class.getSimpleName(), "Error parsing reservation date", e);
                }
            }

            this.name.setText(this.reservation.customerName);
            this.mobile.setText(this.reservation.telephone);
            this.additionalRequests.setText(this.reservation.cpAdditionalRequest);
            // Restores the reservation's tags as chips, loading the tag cache first if needed.
            this.updateTags(this.reservation.tagList);
        } else {
            UserREST user = SnappySingleton.getUser();
            String maybeCustomerName = PreferenceUtils.getCustomerName(this);
            // Name comes from the signed-in user when that name is non-empty, otherwise from the
            // saved preference.
            String name = (user == null || TextUtils.isEmpty(user.getNameString())) ? maybeCustomerName : user.getNameString();
            this.name.setText(name);

            String maybeTelephone = PreferenceUtils.getTelephone(this);
            // Unlike the name, the user's telephone is used whenever a user exists, even if empty;
            // the preference is read only when nobody is signed in.
            String mobile = user == null ? maybeTelephone : user.getTelephone();
            this.mobile.setText(mobile);

            updateTags(null);
        }
        this.updateSummary();
        this.updateAvailableTimes();
    }

    /**
     * Opens or closes the wheel panel and returns at once if it is already in the requested state.
     * Opening hides the form and bottom button and shows Done; closing reverses that and queries
     * slots again. Done uses INVISIBLE so its layout space is kept.
     */
    private void setWheelVisible(boolean visible) {
        if((this.wheelContainer.getVisibility() == View.VISIBLE && visible) ||
                (this.wheelContainer.getVisibility() == View.GONE && !visible)) {
            return;
        }

        this.doneButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        this.reservationButtonBar.setVisibility(visible ? View.GONE : View.VISIBLE);

        if(visible) {
            UIUtils.expand(this.wheelContainer);
            this.fieldContainer.setVisibility(View.GONE);
        } else {
            UIUtils.collapse(this.wheelContainer);
            this.fieldContainer.setVisibility(View.VISIBLE);
            updateAvailableTimes();
        }
    }

    /**
     * Stores the size and turns it into a wheel index, clamped at 0, e.g. minimum 2 and size 5
     * gives index 3.
     */
    private void initPartySize(int maybePartySize) {
        this.partySize = maybePartySize;
        int position = Math.max(0, maybePartySize - minimumPartySize);
        partySizeWheel.setInitPosition(position);
    }

    /**
     * Wheel index is minutes since midnight divided by 15 and rounded up, e.g. 9:10 is 550
     * minutes, 36.67, index 37 (9:15). reservationTime keeps the unrounded value until the wheel
     * is scrolled.
     */
    private void initReservationTime(@NonNull LocalTime maybeTime) {
        int mins = Minutes.minutesBetween(new LocalTime(0, 0), maybeTime).getMinutes();
        double n = (mins < 0) ? 0 : mins;
        int position = (int) Math.ceil(n / 15.0);
        this.reservationTime = maybeTime;
        timeWheel.setInitPosition(position);
    }

    /**
     * Index is the day count from minimumReservationDate, clamped at 0, so a past date shows on
     * the first entry while reservationDate keeps the given date.
     */
    private void initReservationDate(LocalDate maybeDate) {
        int days = Days.daysBetween(minimumReservationDate, maybeDate).getDays();
        int position = Math.max(0, days);

        dateWheel.setInitPosition(position);
        this.reservationDate = maybeDate;
    }

    private void onWheelDataChanged() {
        // Inverse of initPartySize: index 0 is the store's minimum party size.
        this.partySize = partySizeWheel.getSelectedItem() + minimumPartySize;

        // Date is Days.daysBetween(startDate, selectedDate), so new date must be calculated
        // via startDate.plusDays(selectedItem)
        int selected = dateWheel.getSelectedItem();
        this.reservationDate = minimumReservationDate.plusDays(selected);
        // Index times a quarter hour, e.g. index 38 is 9.5 hours passed to Utils.doubleToTime.
        this.reservationTime = Utils.doubleToTime(timeWheel.getSelectedItem() * TIME_INTERVAL);

        this.updateSummary();
    }

    private void updateSummary() {
        String date = Utils.dateToString(this, this.reservationDate, true);
        String time = Utils.timeToString(this, this.reservationTime);
        // Summary uses the wheel selection, not the chosen slot, which doReservation sends.
        this.summary.setText(getString(R.string.reservation_date_selection, this.partySize, date, time));
    }

    /**
     * Asks the server for free slots around the selected date and time for the current party size.
     * When editing it passes the reservation's uuId, null when creating, and the store id. Success
     * feeds updateAvailableTimeSlots; failure hides the slot list and shows an error message.
     */
    private void updateAvailableTimes() {
        DateTime dateTime = this.reservationDate.toDateTime(this.reservationTime);
        this.showLoading();
        SnappyRESTClient.getAvailableReservations(this,
                Utils.convertDateTimeToISO8601String(dateTime),
                this.partySize,
                reservation == null ? null : reservation.uuId,
                storeId,
                (ReservationTimeSlotsREST reservationTimeSlots) -> {
                    hideLoading();
                    // Null response, null list and empty list are all treated as no availability.
                    if( // Available times are null or empty
                            reservationTimeSlots == null ||
                            reservationTimeSlots.availableSlots == null ||
                            reservationTimeSlots.availableSlots.size() == 0) {
                        updateAvailableTimeSlots(null);
                        return;
                    }

                    // Shown before filtering; updateAvailableTimeSlots may collapse it again if no
                    // slot remains for today.
                    availableTimeScroll.setVisibility(View.VISIBLE);

                    List<Double> availableTimes = reservationTimeSlots.availableSlots;
                    updateAvailableTimeSlots(availableTimes);
                }, (ErrorREST errorREST) -> {
                    hideLoading();
                    messages.setVisibility(View.VISIBLE);
                    availableTimeScroll.setVisibility(View.GONE);

                    // Without an error code the generic text is shown, styled as a plain
                    // non-clickable error.
                    if (errorREST == null || errorREST.errorCode == null) {
                        messageTapToCall = false;
                        messages.setText(R.string.error_get_reservation_times);
                        this.messages.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
                        this.messages.setPaintFlags(this.messages.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    } else {
                        messages.setText(errorREST.getMessage());
                        // Only this exact code makes the message tappable; any other coded error
                        // shows the server text as a plain error.
                        messageTapToCall = "WT_ERR_0019".equals(errorREST.errorCode);

                        // Change message colour if tap to call is enabled (clickable).
                        if(messageTapToCall) {
                            this.messages.setPaintFlags(this.messages.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            this.messages.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeTertiary));
                        } else {
                            this.messages.setPaintFlags(this.messages.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                            this.messages.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
                        }
                    }
                });
    }

    /**
     * Slots are hour values on the same scale as Utils.timeToDouble. Null or empty input shows the
     * unavailable message. Otherwise it selects the first slot at or after the chosen time, else
     * the last, e.g. slots [18.0, 18.5, 19.0] with 18.25 chosen select index 1, and with 20.0
     * chosen select index 2.
     */
    private void updateAvailableTimeSlots(@Nullable List<Double> slots) {
        if(slots == null || slots.isEmpty()) {
            UIUtils.collapse(availableTimeScroll);
            messages.setText(R.string.reservation_date_unavailable);
            messages.setVisibility(View.VISIBLE);

            this.messageTapToCall = false;
            this.messages.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
            this.messages.setPaintFlags(this.messages.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

            return;
        }

        // For today only, slots earlier than the current time are dropped; if none remain it
        // recurses with null to show the unavailable message.
        if(LocalDate.now().equals(reservationDate)) {
            double now = Utils.timeToDouble(new LocalTime());
            List<Double> times = new ArrayList<>();
            for(double d : slots) {
                if(d < now)
                    continue;

                times.add(d);
            }

            slots = times;
            if(slots.isEmpty()) {
                updateAvailableTimeSlots(null);
                return;
            }
        }

        // Update available times list
        availableTimesAdapter.setTimes(slots);
        // reservationTime is the wheel selection (or the restored time), used here only to pick
        // which slot starts selected.
        double time = Utils.timeToDouble(this.reservationTime);
        int position = -1;
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) < time)
                continue;

            position = i;
            break;
        }

        // If selected time > all available times, select the last available time.
        if(position == -1) {
            position = slots.size() - 1;
        }

        availableTimeScroll.setSelectedPosition(position);
        // A successful slot list replaces any earlier error or unavailable message.
        messages.setVisibility(View.GONE);
        UIUtils.expand(availableTimeScroll);
    }

    /**
     * Sets today as the first date, builds one date label per day of the store's booking window
     * (none when the store is null or the window is zero or less), then builds the party and time
     * wheels with the store's limits or defaults 1 and 0.
     */
    @SuppressLint("SimpleDateFormat")
    private void populateWheelData(@Nullable StoreREST store) {
        this.minimumReservationDate = new LocalDate();
        // Default selection is the first date, today.
        this.reservationDate = minimumReservationDate;

        if(store != null) {
            for (int i = 0; i < store.settings.reservationSettings.reservationRestrictionInDays; i++) {
                LocalDate date = minimumReservationDate.plusDays(i);
                dateData.add(Utils.dateToString(this, date, true));
            }
        }

        this.dateWheel.setItems(this.dateData);
        this.dateWheel.setInitPosition(0);
        if(store != null) {
            initPartyWheel(store.getPartySettings().getMinimumReservationPartySize());
            initTimeWheel(store.getPartySettings().getMinimumMinutesAheadForReservation());
        } else {
            initPartyWheel(1);
            initTimeWheel(0);
        }
    }

    /**
     * Builds the 96 quarter-hour labels and, when no time is chosen yet, picks the first quarter
     * hour strictly after now plus minimumMinutesAhead, e.g. now 14:05 with 30 minutes gives
     * cutoff 14:35 and selects 14:45.
     */
    private void initTimeWheel(int minimumMinutesAhead) {
        LocalTime endOfDay;
        LocalTime today = new LocalTime();
        double now = Utils.timeToDouble(today);
        double travelTime = (minimumMinutesAhead / 60.0);
        // A cutoff at or past midnight would wrap plusMinutes into the early hours, so the cutoff
        // becomes 23:45, which no quarter hour is after, and the time falls back to midnight.
        if(now + travelTime >= 24) {
            endOfDay = Utils.doubleToTime(23 + (1 - TIME_INTERVAL));
        } else {
            endOfDay = today.plusMinutes(minimumMinutesAhead);
        }

        for (double i = 0; i < 24; i += TIME_INTERVAL) {
            LocalTime time = Utils.doubleToTime(i);

            // Only the first match counts; reservationTime is non-null afterwards, so later
            // iterations skip this.
            if (this.reservationTime == null && time.isAfter(endOfDay)) {
                this.reservationTime = time;
            }

            timeData.add(Utils.timeToString(this, time));
        }

        if (this.reservationTime == null) {
            this.reservationTime = new LocalTime(0, 0);
        }

        // The wheel always spans the whole day; the cutoff only chooses the default selection.
        this.timeWheel.setItems(this.timeData);
        this.initReservationTime(this.reservationTime);
    }

    /**
     * Labels run from the minimum to MAX_PEOPLE with a singular label for one person; default
     * selection is at least 2, e.g. minimum 1 selects index 1 (2 people) and minimum 4 selects
     * index 0 (4 people).
     */
    private void initPartyWheel(int minimumPartySize) {
        this.minimumPartySize = minimumPartySize;
        for (int i = minimumPartySize; i <= MAX_PEOPLE; i++) {
            if (i == 1)
                partySizeData.add(getString(R.string.one_person));
            else
                partySizeData.add(getString(R.string.number_of_people, i));
        }
        this.partySizeWheel.setItems(partySizeData);
        this.initPartySize(Math.max(minimumPartySize, 2));
    }

    private void onReservationClicked() {
        // Nothing is sent unless validation passes, and then only after the user confirms.
        if(validate()) {
            boolean editing = reservation != null;
            new AlertDialog.Builder(this)
                    .setTitle(editing ? R.string.reservation_update_title : R.string.reservation_create_title)
                    .setMessage(editing ? R.string.reservation_update_body : R.string.reservation_create_body)
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        this.doReservation();
                    })
                    .show();
        }
    }

    @Nullable
    private List<String> getTagList() {
        if(this.store == null || !this.store.settings.cpSettings.allowTags)
            return null;

        List<String> tags = new ArrayList<>();

        for(int i = 0; i < tagGroup.getChildCount(); ++i) {
            View view = tagGroup.getChildAt(i);
            if(!(view instanceof Chip) || view == addTag || view == editTag)
                continue;

            String id = view.getTag() instanceof String ? (String) view.getTag() : null;
            if(id == null)
                continue;

            tags.add(id);
        }

        return tags.isEmpty() ? null : tags;
    }

    /**
     * Sends the reservation using the selected date and the chosen slot, not the time wheel.
     * validate already requires a slot, so the 0 fallback for a missing slot is not expected to be
     * used.
     */
    private void doReservation() {
        showLoading();

        int partySize = this.partySize;
        LocalDate date = this.reservationDate;
        Double t = this.availableTimeScroll.getSelectedData();
        LocalTime time = Utils.doubleToTime(t == null ? 0 : t);
        DateTime dateTime = date.toDateTime(time);
        String stringDate = Utils.convertDateTimeToISO8601String(dateTime);

        // Update sends a CPReservationUpdateRequest keyed by the existing uuId; create builds a
        // new ReservationREST. Each closes with RESULT_OK on success and shows an error toast on
        // failure.
        if(this.reservation != null) {
            // Updating
            SnappyRESTClient.updateReservation(this,
                    new CPReservationUpdateRequest(
                            reservation.uuId,
                            mobile.getText().toString(),
                            name.getText().toString(),
                            partySize,
                            stringDate,
                            additionalRequests.getText().toString(),
                            getTagList()),
                    this.storeId,
                    _v -> {
                        hideLoading();

                        setResult(Activity.RESULT_OK);
                        finish();
                    }, reservationCreateError -> {
                        hideLoading();
                        UIUtils.showToastError(this,
                                reservationCreateError,
                                R.string.error_update_reservation);
                    });
        } else {
            // Creating
            ReservationREST updated = new ReservationREST();
            updated.storeId = storeId;
            updated.telephone = mobile.getText().toString();
            updated.customerName = name.getText().toString();
            updated.cpAdditionalRequest = additionalRequests.getText().toString();
            updated.numberOfGuests = partySize;
            updated.reservedTime = stringDate;
            updated.tagList = getTagList();
            SnappyRESTClient.addReservation(this, updated, this.storeId, (ReservationREST result) -> {
                hideLoading();
                // A successful call with a null body counts as a failure: the screen stays open
                // with an error toast.
                if (result != null) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else
                    Toast.makeText(this, R.string.error_create_reservation, Toast.LENGTH_SHORT).show();
            }, errorREST -> {
                hideLoading();
                UIUtils.showToastError(this, errorREST, R.string.error_create_reservation);
            });
        }
    }

    /**
     * Runs every check before returning, so all errors show at once; focus ends on the last
     * failing field because the name check follows the mobile check. Mobile needs at least 10
     * characters and nothing else, name must be non-empty, and a time slot must be selected.
     */
    private boolean validate() {
        boolean errors = false;

        String name = this.name.getText().toString();
        String mobile = this.mobile.getText().toString();
        if (mobile.length() < 10) {
            this.mobile.setError(getString(R.string.error_customer_mobile));
            this.mobile.requestFocus();
            errors = true;
        }

        if (TextUtils.isEmpty(name)) {
            this.name.setError(getString(R.string.error_customer_name));
            this.name.requestFocus();
            errors = true;
        } else {
            this.name.setError(null);
        }

        Double time = availableTimeScroll.getSelectedData();
        if (time == null) {
            Toast.makeText(this, R.string.error_no_time_selected, Toast.LENGTH_SHORT).show();
            errors = true;
        }

        return !errors;
    }

    private void doDeleteReservation(@NonNull ReservationREST reservation) {
        // Without a server uuId there is nothing to cancel, so the call is skipped.
        if(reservation.uuId == null)
            return;

        // Success closes the screen with RESULT_OK so the caller can refresh; failure shows a
        // toast and the screen stays.
        SnappyRESTClient.cancelReservation(this, reservation.uuId, this.storeId, new SnappyRequestCallback<String>() {
            @Override
            public void onSuccess(@Nullable String s, @Nullable Header[] headers, int statusCode) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onError(@NonNull ErrorREST errorREST) {
                UIUtils.showToastError(ReservationActivity.this, errorREST, R.string.error_cancel_reservation);
            }
        });
    }

    /**
     * Active only after the tap-to-call error and only if the store has a phone number; it asks
     * the user before calling.
     */
    private void onMessageTap() {
        if(!messageTapToCall)
            return;

        // Check if store is valid and has a phone number.
        final StoreREST store = this.store;
        if(store == null || TextUtils.isEmpty(store.getPhoneNumber()))
            return;

        // Show call store dialog.
        new AlertDialog.Builder(ReservationActivity.this)
                .setTitle(R.string.call_store_title)
                .setMessage(getString(R.string.call_store_body, this.store.getPhoneNumber()))
                .setCancelable(true)
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, which) -> doCall(this.store.getPhoneNumber()))
                .show();
    }

    private void doCall(@NonNull String number) {
        // Without the call permission it only requests it; onRequestPermissionsResult calls this
        // method again once granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    AppConstants.PERMISSIONS_REQUEST_CALL_STORE);
        } else if(!TextUtils.isEmpty(number)) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                return;

            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Retries the call only for this request code and only when the first result is granted,
        // reading the number from the store again.
        if( requestCode == AppConstants.PERMISSIONS_REQUEST_CALL_STORE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (store != null) {
                doCall(store.getPhoneNumber());
            }
        }
    }

    /**
     * ArrayAdapter of slot hour values shown as time cards in the toggle selector, and the
     * selector's hook for restyling selected and unselected cards.
     */
    private class AvailableTimesAdapter extends ArrayAdapter<Double> implements SnappyToggleButtonSelector.SnappyToggleButtonSelectorAdapter {
        AvailableTimesAdapter(@NonNull Context context) {
            // getView inflates its own card layout, so the resource ids given to ArrayAdapter are
            // not used.
            super(context, -1, -1, new ArrayList<>());
        }

        void setTimes(List<Double> times) {
            // Notifying is turned off so clear() and addAll() do not each refresh the list; one
            // notifyDataSetChanged covers the whole replacement.
            setNotifyOnChange(false);
            clear();
            addAll(times);
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Double time = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Recycled views are reused as they are; only the text is rewritten, and a null item
            // shows as midnight.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.reservation_time_item_card, parent, false);
            }

            TextView view = convertView.findViewById(R.id.reservation_time_item_card_text);
            view.setText(Utils.timeToString(getContext(), time == null ? 0 : time));

            return convertView;
        }

        @Override
        public void onViewSelected(View view, boolean selected) {
            // Only CardView items are restyled: the selected card gets the primary colour with
            // white text, others white with black text.
            if(!(view instanceof CardView))
                return;

            CardView cardView = ((CardView) view);
            cardView.setCardBackgroundColor(selected ? ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemePrimary)
                    : ContextCompat.getColor(getContext(), R.color.white));

            TextView textView = view.findViewById(R.id.reservation_time_item_card_text);
            textView.setTextColor(selected ? ContextCompat.getColor(getContext(), R.color.white)
                    : ContextCompat.getColor(getContext(), R.color.black));
        }
    }
}
