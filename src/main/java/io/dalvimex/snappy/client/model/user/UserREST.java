/*
 * Holds a customer's profile on the client and passes it between Android components as a
 * Parcelable. Setters turn null into an empty string, and setAccessToken also stores the token
 * through PreferenceUtils. copy, the Parcel constructor and writeToParcel each handle the same
 * fourteen values, so a new field must be added to all three, in the same position in both Parcel
 * methods. isMemberAt answers store membership from an in-memory map and, on a miss, asks the
 * server asynchronously, filling the map through setMemberAt.
 */
package io.dalvimex.snappy.client.model.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class UserREST implements Parcelable {

    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String telephone = "";
    private String password = "";
    private String accessToken = "";
    private String paymentGatewayProfileId = "";
    private String id = "";
    private String profilePic = "";
    private String promoCode = "";
    private String storeId = "";
    private int referCounter = 0;
    private String qrCodePic = "";

    /**
     * In-memory cache of the user's membership per store id.
     * Not written to the parcel.
     */
    @NonNull
    private transient Map<String, Boolean> membershipMap = new HashMap<>();

    /**
     * Unlike the other strings, myCode has no initializer, so the no-argument constructor leaves
     * it null.
     */
    public String myCode;

    public UserREST() {}

    @Override
    public UserREST clone() {
        // Builds the copy through copy() rather than Object.clone, and copy() does not touch
        // membershipMap, so the clone starts with an empty membership cache.
        UserREST r = new UserREST();
        r.copy(this);
        return r;
    }

    /**
     * Overwrites each of the fourteen parceled values with the source's; String references are
     * shared, which is harmless because Strings are immutable, and this object's membershipMap
     * keeps its current entries.
     */
    public void copy(UserREST source) {
        firstName = source.firstName;
        lastName = source.lastName;
        email = source.email;
        telephone = source.telephone;
        password = source.password;
        accessToken = source.accessToken;
        paymentGatewayProfileId = source.paymentGatewayProfileId;
        id = source.id;
        profilePic = source.profilePic;
        promoCode = source.promoCode;
        storeId = source.storeId;
        referCounter = source.referCounter;
        qrCodePic = source.qrCodePic;
        myCode = source.myCode;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Null becomes an empty string, so getNameString can call isEmpty on the field directly; the
     * other setters below follow the same rule.
     */
    public void setFirstName(@Nullable String firstName) {
        if (firstName == null) firstName = "";

        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(@Nullable String lastName) {
        if (lastName == null) lastName = "";

        this.lastName = lastName;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public void setEmail(@Nullable String email) {
        if (email == null) email = "";

        this.email = email;
    }

    @Nullable
    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(@Nullable String telephone) {
        if (telephone == null) telephone = "";

        this.telephone = telephone;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public void setPassword(@Nullable String password) {
        if (password == null) password = "";

        this.password = password;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(Context context, @Nullable String accessToken) {
        // The field gets "" for a null argument, but the argument goes to
        // PreferenceUtils.setAuthToken as received, so a null token reaches it unchanged.
        this.accessToken = accessToken == null ? "" : accessToken;

        // Persist the token to local storage when the property is changed
        PreferenceUtils.setAuthToken(context, accessToken);
    }

    public String getPaymentGatewayProfileId() {
        return paymentGatewayProfileId;
    }

    public void setPaymentGatewayProfileId(@Nullable String paymentGatewayProfileId) {
        if (paymentGatewayProfileId == null) paymentGatewayProfileId = "";

        this.paymentGatewayProfileId = paymentGatewayProfileId;
    }

    /**
     * No setter for id appears here; it is filled by copy or by the Parcel constructor.
     */
    public String getId() {
        return id;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        if (profilePic == null) profilePic = "";

        this.profilePic = profilePic;
    }

    @Nullable
    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(@Nullable String promoCode) {
        if (promoCode == null) promoCode = "";

        this.promoCode = promoCode;
    }

    @Nullable
    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(@Nullable String storeId) {
        if (storeId == null) storeId = "";

        this.storeId = storeId;
    }

    /**
     * Get the name of the user in form of a string
     * @return String presentation of the user name
     *         OR null if the user has not yet set name
     */
    @Nullable
    public String getNameString() {
        // Worked cases: ("Ana", "") gives "Ana", ("", "Li") gives "Li", ("Ana", "Li") gives "Ana
        // Li", and ("", "") gives null. This first test calls isEmpty directly, so it relies on
        // both fields being non-null.
        if (firstName.isEmpty() && lastName.isEmpty()) {
            return null;
        } else if (TextUtils.isEmpty(firstName)) {
            return lastName;
        } else if (TextUtils.isEmpty(lastName)) {
            return firstName;
        } else {
            return firstName + " " + lastName;
        }
    }

    public int getReferCounter() {
        return referCounter;
    }

    @NonNull
    public String getQRCodePicUrl() {
        return qrCodePic;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only the id, through Utils.isEqual; names, tokens and every other
        // field are ignored.
        return obj instanceof UserREST && Utils.isEqual(((UserREST) obj).getId(), getId());
    }

    /**
     * Returns the cached answer if there is one. On a miss it starts a server request and returns
     * false at once without waiting; the callback stores the result, so a later call for the same
     * store gets the server's answer. Example: the first call for store "s1" returns false; if the
     * response has isMember true, the next call returns true.
     */
    public boolean isMemberAt(@NonNull final Context context, @NonNull final String storeId) {
        /* Find cached value from memory */
        if (membershipMap.containsKey(storeId)) {
            // Values come only from setMemberAt's primitive boolean, so the unboxing here gets a
            // non-null Boolean.
            return membershipMap.get(storeId);
        }
        /* Query the server for the value */
        SnappyRESTClient.getCustomerRewardsProfileForStore(context, storeId, new SnappyRequestCallback<CustomerStoreRewardsREST>() {
            @Override
            public void onSuccess(@Nullable CustomerStoreRewardsREST response, @Nullable Header[] headers, int statusCode) {
                // A null response is recorded as not a member, so later calls for this store stop
                // querying the server.
                if (response == null) {
                    setMemberAt(storeId, false);
                } else {
                    setMemberAt(storeId, response.isMember);
                }
            }

            // Nothing is cached on error, so the next isMemberAt call for this store sends a new
            // request.
            @Override
            public void onError(@NonNull ErrorREST error) {
                // Do nothing
            }
        });

        return false;
    }

    public void setMemberAt(String storeId, boolean value) {
        membershipMap.put(storeId, value);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; any mismatch shifts every later
     * value into the wrong field. membershipMap still gets an empty map from its field
     * initializer, which runs before this body.
     */
    public UserREST(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.telephone = in.readString();
        this.password = in.readString();
        this.accessToken = in.readString();
        this.paymentGatewayProfileId = in.readString();
        this.id = in.readString();
        this.profilePic = in.readString();
        this.promoCode = in.readString();
        this.storeId = in.readString();
        this.referCounter = in.readInt();
        this.qrCodePic = in.readString();
        this.myCode = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild UserREST objects from a Parcel and to
     * allocate arrays of them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public UserREST createFromParcel(Parcel in) {
            return new UserREST(in);
        }

        @Override
        public UserREST[] newArray(int size) {
            return new UserREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // membershipMap is not written, so a copy received from a Parcel starts with no cached
        // memberships and queries the server again.
        out.writeString(this.firstName);
        out.writeString(this.lastName);
        out.writeString(this.email);
        out.writeString(this.telephone);
        out.writeString(this.password);
        out.writeString(this.accessToken);
        out.writeString(this.paymentGatewayProfileId);
        out.writeString(this.id);
        out.writeString(this.profilePic);
        out.writeString(this.promoCode);
        out.writeString(this.storeId);
        out.writeInt(this.referCounter);
        out.writeString(this.qrCodePic);
        out.writeString(this.myCode);
    }
}
