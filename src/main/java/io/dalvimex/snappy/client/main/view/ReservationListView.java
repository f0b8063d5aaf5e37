/*
 * Lists reservation cards in a vertical container and reports taps on a card to a listener. The
 * view starts hidden and becomes visible only when setReservations receives at least one
 * reservation; each call replaces all existing cards. getView builds each card from its layout,
 * filling in the logo, store name, party size and a formatted date and time. The card also carries
 * its reservation as a tag so the click handler can recover it.
 */
package io.dalvimex.snappy.client.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ReservationListView extends LinearLayout {

  /**
   * Holds the card views; emptied at the start of every setReservations call.
   */
  LinearLayout listView;

  /**
   * Read when a click happens, so a listener set after the cards are built still receives clicks.
   */
  @Nullable
  OnCardClickedListener cardClickListener;

  public ReservationListView(Context context) {
    super(context);
    init(context);
  }

  public ReservationListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ReservationListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    inflate(context, R.layout.view_reservation_listview, this);
    setOrientation(LinearLayout.VERTICAL);
    final int basePadding = getResources().getDimensionPixelSize(R.dimen.padding);
    setPadding(basePadding, basePadding, basePadding, basePadding);

    listView = findViewById(R.id.reservation_listview);

    // Hidden until reservations arrive, so an empty list takes no space.
    setVisibility(GONE);
  }

  public void setReservations(@Nullable ReservationREST[] _reservations) {
    listView.removeAllViews();

    // A null array and an empty array both hide the whole view, after the old cards have already
    // been removed.
    if (_reservations == null || _reservations.length == 0) {
      setVisibility(GONE);
      return;
    }

    setVisibility(VISIBLE);

    for (final ReservationREST r : _reservations) {
      final View view = getView(r);
      view.setTag(r);

      // Register a click listener for that view
      final View cardContainer = view.findViewById(R.id.reservation_card_container);
      // The click handler reads the reservation back from the clicked view's tag, not from the
      // loop variable.
      cardContainer.setTag(r);
      cardContainer.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (cardClickListener != null) {
            cardClickListener.onCardClicked((ReservationREST) v.getTag());
          }
        }
      });

      LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      // Cards get zero margins, so they sit directly against one another inside this view's
      // padding.
      params.setMargins(0, 0, 0, 0);
      listView.addView(view, params);
    }
  }

  public void setOnCardClickedListener(OnCardClickedListener listener) {
    this.cardClickListener = listener;
  }

  @SuppressLint("SimpleDateFormat")
  @NonNull
  private View getView(@NonNull final ReservationREST _rest) {
    // Inflated against listView with attachToRoot false, so the layout parameters resolve for a
    // LinearLayout while the caller still adds the view itself.
    final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_reservation_card, listView, false);

    final ImageView icon = view.findViewById(R.id.reservation_card_icon);
    if (!TextUtils.isEmpty(_rest.storeLogoUrl)) {
      ImageLoader.loadImage(getContext(), icon, _rest.storeLogoUrl, R.drawable.restaurant_40);
    } else {
      icon.setImageResource(R.drawable.restaurant_40);
    }

    final TextView storeName = view.findViewById(R.id.reservation_card_store_label);
    storeName.setText(_rest.storeName);

    final TextView partySizeSectionView = view.findViewById(R.id.reservation_card_party_size);
    // numberOfGuests fills the format argument of the party-size string.
    partySizeSectionView.setText(getContext().getString(R.string.reservation_card_party_size, _rest.numberOfGuests));

    final TextView reservationDatetimeView = view.findViewById(R.id.reservation_card_date);

    // If the ISO 8601 conversion throws IllegalArgumentException, the error is logged and the raw
    // reserved-time string is shown instead.
    try {
      final LocalDateTime dateTime = Utils.convertISO8601StringToLocalDateTime(_rest.reservedTime);

      // The date and the time are formatted separately from the same parsed value, then combined
      // through a string resource.
      final LocalDate localDate = new LocalDate(dateTime);
      final String dateStr = Utils.dateToString(getContext(), localDate, false);
      final String timeStr = Utils.timeToString(getContext(), new LocalTime(dateTime));

      reservationDatetimeView.setText(getContext().getString(R.string.reservation_date_summary, dateStr, timeStr));
    } catch (IllegalArgumentException e) {
      Log.e(ReservationListView.class.getSimpleName(), "Unable to parse reservation time", e);
      reservationDatetimeView.setText(_rest.reservedTime);
    }

    return view;
  }

  public interface OnCardClickedListener {
    void onCardClicked(@NonNull ReservationREST rest);
  }
}
