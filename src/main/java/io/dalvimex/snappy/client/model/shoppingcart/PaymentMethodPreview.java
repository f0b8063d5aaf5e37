/*
 * Describes a payment option for display and for passing between Android components in a Parcel. A
 * card entry keeps its id, brand, last four digits and expiry. A snappy-brand entry comes from the
 * two factory methods and reuses last4 to hold a balance text. getDisplayString chooses the output
 * format by brand. The parcel constructor must read the fields in the same order that
 * writeToParcel writes them.
 */
package io.dalvimex.snappy.client.model.shoppingcart;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.util.UIUtils;

public class PaymentMethodPreview implements Parcelable {
    public static final String SNAPPY_BRAND = "snappy";

    @Nullable
    private String paymentMethodId;

    @NonNull
    private String brand;

    /**
     * Store last 4 digits of credit card number.
     * Even for snappy card, this field is used to store the total credit.
     */
    @Nullable
    private String last4;

    @Nullable
    private String expired;

    private PaymentMethodPreview(@NonNull String brand) {
        this.brand = brand;
    }


    /**
     * Reads the four strings in the order writeToParcel writes them; changing either order without
     * the other puts values into the wrong fields after a round trip.
     */
    private PaymentMethodPreview(Parcel parcel) {
        this.paymentMethodId =  parcel.readString();
        this.brand = parcel.readString();
        this.last4 = parcel.readString();
        this.expired = parcel.readString();
    }

    public static final Parcelable.Creator<PaymentMethodPreview> CREATOR
            = new Parcelable.Creator<PaymentMethodPreview>() {

        @Override
        public PaymentMethodPreview createFromParcel(Parcel in) {
            return new PaymentMethodPreview(in);
        }

        @Override
        public PaymentMethodPreview[] newArray(int size) {
            return new PaymentMethodPreview[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentMethodId);
        dest.writeString(brand);
        dest.writeString(last4);
        dest.writeString(expired);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Nullable
    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    @NonNull
    public String getBrand() {
        return brand;
    }

    @Nullable
    public String getLast4() {
        return last4;
    }

    public String getExpired() {
        return expired;
    }


//    ==================================== Helper methods

    public static PaymentMethodPreview createSnappyBrand(double remainBalance, String currencyCode) {
        PaymentMethodPreview p = new PaymentMethodPreview(SNAPPY_BRAND);
        // Formats the balance with the currency and stores the text in last4, so getDisplayString
        // returns it without the card mask.
        p.last4 = UIUtils.getPriceString(remainBalance, currencyCode);
        return p;
    }

    public static PaymentMethodPreview createSnappyBrand(String balanceDisplay) {
        PaymentMethodPreview p = new PaymentMethodPreview(SNAPPY_BRAND);
        p.last4 = balanceDisplay;
        return p;
    }


    /**
     * Calls equals on the constant, so a null brand read from a parcel gives false instead of
     * throwing.
     */
    public boolean isSnappyBrand() {
        return SNAPPY_BRAND.equals(getBrand());
    }

    public String getDisplayString() {
        if (isSnappyBrand()) {
            return last4;
        } else {
            // For a card whose last4 is "4242", this returns "**** **** **** 4242".
            return "**** **** **** " + last4;
        }
    }

}
