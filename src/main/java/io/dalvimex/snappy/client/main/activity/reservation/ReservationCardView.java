/*
 * Shows one reservation as a tappable card. Each constructor runs init, which inflates the card
 * layout into this view, gives it the theme's selectable background and caches the child views.
 * setReservation then fills those views from a ReservationREST. The reserved time arrives as an
 * ISO 8601 string and is split into a date label and a time label, each formatted separately.
 */
package io.dalvimex.snappy.client.main.activity.reservation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import org.joda.time.LocalDateTime;

/**
 * A card view with basic information of a reservation.
 */
public class ReservationCardView extends ConstraintLayout {

    /**
     * These child views are cached by init. They are package-private and stay null until init has
     * run inside a constructor.
     */
    TextView storeName;
    TextView partySize;
    TextView reservationDate;
    TextView reservationTime;
    ImageView storeImage;

    public ReservationCardView(Context context) {
        super(context);
        init();
    }

    public ReservationCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReservationCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_new_reservation_card, this);
        TypedValue outValue = new TypedValue();
        // Resolving the theme attribute with resolveRefs set to true yields a drawable resource
        // id, so the whole card shows the platform's touch feedback when pressed.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setBackgroundResource(outValue.resourceId);

        storeName = findViewById(R.id.store_name);
        partySize = findViewById(R.id.party_size);
        reservationDate = findViewById(R.id.reservation_date);
        reservationTime = findViewById(R.id.reservation_time);
        storeImage = findViewById(R.id.store_image);
    }


    /**
     * Populates the view using the information from a reservation in REST form.
     *
     * @param reservationREST The REST representation of a reservation.
     */
    public void setReservation(@NonNull ReservationREST reservationREST) {
        storeName.setText(reservationREST.storeName);
        // An empty or null logo URL skips loading, so the image view keeps whatever it already
        // shows.
        if (!TextUtils.isEmpty(reservationREST.storeLogoUrl)) {
            ImageLoader.loadImage(getContext(), storeImage, reservationREST.storeLogoUrl, R.drawable.titled_view_background);
        }
        // numberOfGuests is an int, so it is turned into text first; passing the int straight to
        // setText would be read as a string resource id.
        partySize.setText(Integer.toString(reservationREST.numberOfGuests));
        // Any failure while parsing or formatting the reserved time clears both labels instead of
        // leaving earlier text in place.
        try {
            LocalDateTime localDateTime = Utils.convertISO8601StringToLocalDateTime(reservationREST.reservedTime);
            reservationDate.setText(Utils.dateToString(getContext(), localDateTime.toLocalDate(), false));
            reservationTime.setText(Utils.timeToString(getContext(), localDateTime.toLocalTime()));
        } catch (Exception e) {
            reservationDate.setText(null);
            reservationTime.setText(null);
        }
    }
}
