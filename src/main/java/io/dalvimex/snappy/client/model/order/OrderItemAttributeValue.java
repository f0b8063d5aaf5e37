/*
 * Holds one chosen attribute value of an ordered item, made of a code, a display name and a price,
 * and moves it between Android components through a Parcel. Fields are written and read in the
 * fixed order code, name, price, so writeToParcel and the Parcel constructor must change together.
 * Equality looks only at the code, so two values with the same code but different names or prices
 * compare equal.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;

public class OrderItemAttributeValue implements Parcelable {
    /**
     * Android finds this by the CREATOR name and rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Creator<OrderItemAttributeValue> CREATOR = new Creator<OrderItemAttributeValue>() {
        @Override
        public OrderItemAttributeValue createFromParcel(Parcel in) {
            return new OrderItemAttributeValue(in);
        }

        @Override
        public OrderItemAttributeValue[] newArray(int size) {
            return new OrderItemAttributeValue[size];
        }
    };
    private String code = "";
    private String name = "";
    private double price = 0.0;

    public OrderItemAttributeValue() { }

    protected OrderItemAttributeValue(Parcel in) {
        code = in.readString();
        name = in.readString();
        price = in.readDouble();
    }

    /**
     * The menu value's code becomes the code and its value field becomes the name; price keeps its
     * default of 0.0.
     */
    public OrderItemAttributeValue(MenuAttributeValue copyDataFrom) {
        this.code = copyDataFrom.code;
        this.name = copyDataFrom.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeDouble(price);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        // A null code is stored as an empty string, so the setters never leave a null behind.
        this.code = code != null ? code : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OrderItemAttributeValue) {
            OrderItemAttributeValue other = (OrderItemAttributeValue) obj;
            // TextUtils.equals also treats two null codes as equal.
            return TextUtils.equals(code, other.code);
        }
        else {
            return false;
        }
    }
}
