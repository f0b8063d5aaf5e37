/*
 * Represents one configurable attribute of an order item: a code, a display name and the chosen
 * values. Values can be checked for or removed by code. Equality compares code and values but not
 * name. The Parcel constructor reads the three fields in the order writeToParcel writes them.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class OrderItemAttribute implements Parcelable {

    @NonNull
    public String code = "";

    @NonNull
    public List<OrderItemAttributeValue> attrValueList = new ArrayList<>();

    @NonNull
    public String name = "";

    public OrderItemAttribute() {}

    public OrderItemAttribute(String code, String name) {
        this.code = (code == null) ? "" : code;
        this.name = (name == null) ? "" : name;
    }

    protected OrderItemAttribute(Parcel in) {
        code = in.readString();
        attrValueList = in.createTypedArrayList(OrderItemAttributeValue.CREATOR);
        name = in.readString();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.code);

        dest.writeTypedList(this.attrValueList);

        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<OrderItemAttribute> CREATOR = new Parcelable.Creator<OrderItemAttribute>() {

        @Override
        public OrderItemAttribute createFromParcel(Parcel source) {

            return new OrderItemAttribute(source);
        }

        @Override
        public OrderItemAttribute[] newArray(int size) {

            return new OrderItemAttribute[size];
        }
    };

    public boolean hasAttributeValueByCode(final String inCode) {

        for (OrderItemAttributeValue attrValue : attrValueList) {

            // inCode must not be null, because a null argument throws NullPointerException as soon
            // as the list has an entry.
            if (inCode.equals(attrValue.getCode())) {

                return true;
            }
        }

        return false;
    }

    public void removeAttributeByCode(final String inCode) {

        // Removes only the first value whose code matches, then returns right away, so the index
        // shift caused by remove never skips an element. Later duplicates stay in the list.
        for (int removeIndex = 0; removeIndex < attrValueList.size(); ++removeIndex) {

            if (inCode.equals(attrValueList.get(removeIndex).getCode())) {

                attrValueList.remove(removeIndex);

                return;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof OrderItemAttribute) {
            OrderItemAttribute other = (OrderItemAttribute) obj;

            // Values are compared by position through List.equals, so the same values in a
            // different order are not equal.
            return (TextUtils.equals(this.code, other.code) && this.attrValueList.equals(other.attrValueList));
        }
        return false;
    }

}
