/*
 * Summarizes one past order for a history list: order and store ids, store name and images, an
 * amount, and an ISO 8601 date string. The two-argument constructor builds an entry from an order
 * and its store, with a zero amount and the current time. getOrderDayMonth and getOrderYear parse
 * that date together into a label: today or yesterday with no year, or otherwise a month-day text
 * plus a year.
 */
package io.dalvimex.snappy.client.model.order;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OrderHistoryREST {
    /**
     * Prints a short month name and a two-digit day, such as Mar 05. The month name follows the
     * formatter's default locale.
     */
    public static final DateTimeFormatter DAY_MONTH_FORMATTER = DateTimeFormat.forPattern("MMM dd");
    public static final DateTimeFormatter YEAR_FORMATTER = DateTimeFormat.forPattern("yyyy");

    public String orderId;
    private String storeName;
    public String storeImage;
    public String storeIcon;
    private double orderAmount;
    private String orderDateStr;
    public OrderREST.ORDER_STATUS orderStatus;
    public String storeId;

    public OrderHistoryREST(OrderREST orderTrackerREST, StoreREST storeREST) {
        this.orderStatus = orderTrackerREST.getOrderStatus();
        this.orderId = orderTrackerREST.getOrderId();
        this.storeName = storeREST.getName();
        this.storeImage = storeREST.getStoreImage();
        this.storeIcon = storeREST.getStoreIcon();
        this.orderAmount = 0.00;
        // The date is the moment of construction, not a value taken from the order. A newly built
        // entry therefore reads as today until the calendar day changes.
        this.orderDateStr = Utils.convertDateTimeToISO8601String(DateTime.now());
        this.storeId = orderTrackerREST.getStoreId();
    }

    public OrderHistoryREST() {
    }

    public String getStoreName() {
        return storeName;
    }

    @Nullable
    public String getStoreImage() {
        return storeImage;
    }

    @Nullable
    public String getStoreIcon() {
        return storeIcon;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    @NonNull
    public String getOrderDayMonth(final Context context) {

        if (null == orderDateStr) {
            return "";
        }

        try {

            LocalDate orderDateTime = Utils.convertISO8601StringToLocalDateTime(orderDateStr).toLocalDate();

            // daysBetween(today, orderDate) is negative for past dates. An order from yesterday
            // gives -1, while one from a week ago gives -7 and falls through to the formatter.
            int daysDiff = Days.daysBetween(new LocalDate(), orderDateTime).getDays();
            String dateString;
            if (daysDiff == 0) {
                dateString = context.getString(R.string.today);
            } else if (daysDiff == -1) {
                dateString = context.getString(R.string.yesterday);
            } else {
                dateString = DAY_MONTH_FORMATTER.print(orderDateTime);
            }

            return dateString;
        } catch (IllegalArgumentException illegalArg) {
            return "";
        }
    }

    @Nullable
    public String getOrderYear(final Context context) {

        if (null == orderDateStr) {
            return "";
        }

        try {

            LocalDate orderDateTime = Utils.convertISO8601StringToLocalDateTime(orderDateStr).toLocalDate();

            int daysDiff = Days.daysBetween(new LocalDate(), orderDateTime).getDays();
            String year = null;
            // Today and yesterday get null, so no year is shown next to the relative label. A null
            // date string or a failed parse gives an empty string instead of null.
            if (daysDiff == 0) {
                year = null;
            } else if (daysDiff == -1) {
                year = null;
            } else {
                year = YEAR_FORMATTER.print(orderDateTime);
            }

            return year;
        } catch (IllegalArgumentException illegalArg) {
            return "";
        }
    }
}
