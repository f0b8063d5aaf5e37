/*
 * Holds a charge or discount attached to a catalog object. It carries a numeric value or an
 * isFormula flag with a valueFormulaTable, a tax model code, a DayTime, three display or
 * membership flags, and the kinds of charge and discount. It travels through an Android Parcel
 * field by field, with each boolean packed into a single byte. CatalogItemRelation reads its price
 * through getPrice.
 */
package io.dalvimex.snappy.client.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CatalogObjectCharge implements Parcelable {
    public String[] discountTarget;
    public double value;
    public boolean isFormula;	//Indicates if value is numeric or formula
    public List<String> valueFormulaTable;
    public String taxModelCode;
    public DayTime validDayTime;
    public boolean display, forMembership, promotional;
    public ITEMCHARGE_TYPE type;
    public ITEMCHARGE_DISCOUNTTYPE discountType;

    /**
     * Like the other parcelable enums here, it is stored by ordinal and decoded by indexing
     * values(), so the constant order is part of the parcel format.
     */
    public enum ITEMCHARGE_TYPE  implements Parcelable {
        CHA, DST //Charge, Discount
        ;
        public static final Creator<ITEMCHARGE_TYPE> CREATOR = new Creator<ITEMCHARGE_TYPE>() {
            @Override
            public ITEMCHARGE_TYPE createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public ITEMCHARGE_TYPE[] newArray(int size) {
                return new ITEMCHARGE_TYPE[size];
            }
        };
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.ordinal());
        }
    }


    /**
     * Parcelled by ordinal as well, so OT must stay first and PCT second for earlier parcels to
     * decode the same way.
     */
    public enum ITEMCHARGE_DISCOUNTTYPE  implements Parcelable {
        OT, PCT //Overall, Percentage
        ;
        public static final Creator<ITEMCHARGE_DISCOUNTTYPE> CREATOR = new Creator<ITEMCHARGE_DISCOUNTTYPE>() {
            @Override
            public ITEMCHARGE_DISCOUNTTYPE createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public ITEMCHARGE_DISCOUNTTYPE[] newArray(int size) {
                return new ITEMCHARGE_DISCOUNTTYPE[size];
            }
        };
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.ordinal());
        }
    }


    public double getPrice() {

        if(this.type==ITEMCHARGE_TYPE.CHA){
            return value;
        }
        else if(this.type==ITEMCHARGE_TYPE.DST){
            if (this.discountType==ITEMCHARGE_DISCOUNTTYPE.PCT) {
                return value;
            }
            else{
                return value;
            }
        }
        return value;

    }



    public static final Parcelable.Creator<CatalogObjectCharge> CREATOR = new Parcelable.Creator<CatalogObjectCharge>() {
        public CatalogObjectCharge createFromParcel(Parcel in) { return new CatalogObjectCharge(in); }
        public CatalogObjectCharge[] newArray(int size) { return new CatalogObjectCharge[size]; }
    };

    // Parcelling part
    protected CatalogObjectCharge(Parcel in) {
        // Reads mirror writeToParcel exactly; the booleans come as four consecutive bytes between
        // taxModelCode and valueFormulaTable, so reordering either side breaks every later field.
        this.discountTarget = in.createStringArray();
        this.value = in.readDouble();
        this.taxModelCode = in.readString();
        // Each boolean was written as 1 or 0, and any nonzero byte reads back as true.
        this.display = in.readByte() != 0;
        this.forMembership = in.readByte() != 0;
        this.promotional = in.readByte() != 0;
        this.isFormula = in.readByte() != 0;
        this.valueFormulaTable = in.createStringArrayList();
        // These three come through readParcelable, which returns null when null was written, so an
        // unset DayTime, type or discountType survives a round trip as null.
        this.validDayTime = in.readParcelable(DayTime.class.getClassLoader());
        this.type = in.readParcelable(ITEMCHARGE_TYPE.class.getClassLoader());
        this.discountType = in.readParcelable(ITEMCHARGE_DISCOUNTTYPE.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringArray(this.discountTarget);
        parcel.writeDouble(this.value);
        parcel.writeString(this.taxModelCode);
        parcel.writeByte((byte) (this.display ? 1 : 0));
        parcel.writeByte((byte) (this.forMembership ? 1 : 0));
        parcel.writeByte((byte) (this.promotional ? 1 : 0));
        parcel.writeByte((byte) (this.isFormula ? 1 : 0));
        parcel.writeStringList(this.valueFormulaTable);
        parcel.writeParcelable(this.validDayTime, i);
        parcel.writeParcelable(this.type, i);
        parcel.writeParcelable(this.discountType, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
