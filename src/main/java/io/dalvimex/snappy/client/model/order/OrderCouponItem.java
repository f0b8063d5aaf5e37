/*
 * Holds a store coupon chosen for an order: display fields copied from a StoreCouponREST, an
 * eligibility result, and an optional OrderItem the coupon is tied to. The Parcel constructor and
 * writeToParcel move the same eight fields in the same order. getQuantity works out how many times
 * the coupon applies from that item's children.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;

public class OrderCouponItem implements Parcelable {

    public String code; // Discount code

    public String uuid;

    public StoreEligibilityResult ruleResult;

    public String storeName;

    public String name;

    public String description;

    public String imageUrl;

    @Nullable
    public OrderItem orderItem;

    /**
     * Copies only the uuid and the display fields, so ruleResult and orderItem stay null after
     * this constructor.
     */
    public OrderCouponItem(@NonNull final StoreCouponREST inCoupon) {

        super();

        this.code = inCoupon.code;

        this.uuid = inCoupon.uuid;

        this.storeName = inCoupon.storeName;

        this.name = inCoupon.name;

        this.description = inCoupon.description;

        this.imageUrl = inCoupon.imageUrl;
    }

    public OrderCouponItem(){
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Swapping any two reads
     * without changing the writes would put strings into the wrong fields.
     */
    protected OrderCouponItem(Parcel in) {

        this.code = in.readString();

        this.storeName = in.readString();

        this.name = in.readString();

        this.description = in.readString();

        this.imageUrl = in.readString();

        this.uuid = in.readString();

        this.ruleResult = in.readParcelable(StoreEligibilityResult.class.getClassLoader());

        this.orderItem = in.readParcelable(OrderItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<OrderCouponItem> CREATOR = new Parcelable.Creator<OrderCouponItem>() {

        @Override
        public OrderCouponItem createFromParcel(Parcel source) {

            return new OrderCouponItem(source);
        }

        @Override
        public OrderCouponItem[] newArray(int size) {

            return new OrderCouponItem[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.code);

        dest.writeString(this.storeName);

        dest.writeString(this.name);

        dest.writeString(this.description);

        dest.writeString(this.imageUrl);

        dest.writeString(this.uuid);

        // Either parcelable may be null, because writeParcelable records a null marker. The
        // constructor's readParcelable then gives back null.
        dest.writeParcelable(this.ruleResult, flags);

        dest.writeParcelable(this.orderItem, flags);
    }

    /**
     * The number of times the coupon can be applied.
     * If there is an OrderItem with children, this is the number of its children,
     * otherwise the coupon can be applied one time.
     *
     * @return the number of times the coupon can be applied
     */
    public int getQuantity(){

        // getChildItemList is @NonNull in the interface, so only orderItem itself needs a null
        // check. For example, an orderItem with four children gives 4.
        return (null != this.orderItem && !this.orderItem.getChildItemList().isEmpty())
                    ? this.orderItem.getChildItemList().size()
                    : 1;
    }

}
