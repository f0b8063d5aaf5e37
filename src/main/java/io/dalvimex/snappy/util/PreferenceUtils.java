/*
 * Keeps the app's small persisted settings (auth token, user, contact and party details, share
 * targets, per-store language, order ids, delivery info and several search histories) in one
 * private SharedPreferences file. Each public getter or setter reads or writes one key, mostly
 * through getPref/setPref and getIntPref/setIntPref. Search histories are stored either as
 * comma-joined strings or as Gson JSON lists, with the newest entry first. Writes use apply(), so
 * the in-memory value changes at once and the disk write happens later. Removing a key and storing
 * null, an empty string or a 0 int all read back the same way.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceUtils {

    private static final String PARTY_SIZE = "PARTY_SIZE";
    private static final String NAME = "NAME";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String ORDER_ID = "OrderId_";
    private static final String MENU_SEARCH_HISTORY = "MENU_SEARCH_HISTORY";
    private static final String STORE_SEARCH_HISTORY = "STORE_SEARCH_HISTORY";
    private static final String SEARCH_ADDRESS_HISTORY = "SEARCH_ADDRESS_HISTORY";
    private static final String SAVED_SEARCH_ADDRESS = "SAVED_SEARCH_ADDRESS";

    private static final String USER_ID = "USERID";
    /**
     * Name of the one preference file that every method here opens, always in MODE_PRIVATE.
     */
    private final static String SNAPPY_SHARED_PREFERENCE = "SNAPPY_CP_SHARED_PREFERENCE";
    private final static String SHARE_STORE_ID = "SHARE_STORE_ID";
    private final static String SHARE_LINEUP= "SHARE_LINEUP";
    private final static String SHARE_MENU_GROUP = "SHARE_MENU_GROUP";
    private final static String SHARE_MENU_ITEM = "SHARE_MENU_ITEM";
    private final static String SHARE_DEEP_LINK = "SHARE_DEEP_LINK";
    private final static String SHARED_PREFERENCE_AUTH_TOKEN = "SnappyAuthToken";
    private final static String DELIVERY_INFO = "DELIVERY_INFO";
    private final static String LOGIN_MOBILE = "LOGIN_MOBILE";
    private final static String REFER_CODE = "REFER_CODE";

    private final static String LANGUAGE_KEY = "LANGUAGE_";

    private static final String LINE_UP_PREFIX = "LINE_UP_";

    /**
     * Returns the comma-separated history as a new mutable list, or the shared immutable
     * Collections.emptyList() when nothing (or an empty string) is stored, so callers must not add
     * to the result on that path.
     */
    @NonNull
    public static List<String> getMenuSearchHistory(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String menuSearchStringList = sp.getString(MENU_SEARCH_HISTORY, null);
        if (!TextUtils.isEmpty(menuSearchStringList)) {
            List<String> list = new ArrayList<>();
            Collections.addAll(list, menuSearchStringList.split(","));
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Moves query to the front of the menu history when successfully is true, or only drops it
     * when false. For example, stored "pizza,tacos" with query "tacos" becomes "tacos,pizza" if
     * true and "pizza" if false. Entries are comma-separated, so a query containing a comma reads
     * back as several entries.
     */
    public static void updateMenuSearchHistory(Context context, String query, boolean successfully) {
        SharedPreferences sp = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String menuSearchStringList = sp.getString(MENU_SEARCH_HISTORY, null);
        List<String> list = new ArrayList<>();
        if (menuSearchStringList != null) {
            Collections.addAll(list, menuSearchStringList.split(","));
            // List.remove(Object) drops only the first equal entry; the history never holds a
            // query twice as long as it is only written through these update methods.
            list.remove(query);
        }
        if (successfully) {
            list.add(0, query);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(MENU_SEARCH_HISTORY, TextUtils.join(",", list));
        editor.apply();
    }

    /**
     * Same move-to-front or drop logic as updateMenuSearchHistory, but for the store history key.
     */
    public static void updateStoreSearchHistory(Context context, String storeSearchString, boolean uniqueString) {
        SharedPreferences sp = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String storeSearchStringList = sp.getString(STORE_SEARCH_HISTORY, null);
        List<String> list = new ArrayList<>();
        if (storeSearchStringList != null) {
            Collections.addAll(list, storeSearchStringList.split(","));
            list.remove(storeSearchString);
        }
        if (uniqueString) {
            list.add(0, storeSearchString);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(STORE_SEARCH_HISTORY, TextUtils.join(",", list));
        editor.apply();
    }

    /**
     * Like getMenuSearchHistory, returns a fresh mutable list or the immutable empty list.
     */
    public static List<String> getStoreSearchHistory(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String storeSearchStringList = sp.getString(STORE_SEARCH_HISTORY, null);
        if (!TextUtils.isEmpty(storeSearchStringList)) {
            List<String> list = new ArrayList<>();
            Collections.addAll(list, storeSearchStringList.split(","));
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Parses the stored JSON array of AddressInfo; both a missing or empty value and malformed
     * JSON yield an empty list instead of an exception.
     */
    public static List<AddressInfo> getAddressSearchHistory(Context context) {
        String addressListJson = getPref(context, SEARCH_ADDRESS_HISTORY);
        List<AddressInfo> result;
        if (!TextUtils.isEmpty(addressListJson)) {
            try {
                result = new Gson().fromJson(addressListJson, new TypeToken<ArrayList<AddressInfo>>() {}.getType());
            } catch (JsonSyntaxException e) {
                result = Collections.emptyList();
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Removes any entry equal to addressInfo and, when uniqueString is true, reinserts it first.
     * Equality comes from addressInfo.equals, so a new entry with a placeId replaces an older one
     * with the same placeId even if the names differ. If the stored JSON is malformed, the list
     * starts empty and the stored history is overwritten with just this entry, or with an empty
     * array.
     */
    public static void updateAddressSearchHistory(@NonNull Context context, @NonNull AddressInfo addressInfo, boolean uniqueString) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String addressListJson = sharedPreferences.getString(SEARCH_ADDRESS_HISTORY, null);
        ArrayList<AddressInfo> addressList = new ArrayList<>();
        if (addressListJson != null) {
            try {
                addressList = new Gson().fromJson(addressListJson, new TypeToken<ArrayList<AddressInfo>>() {}.getType());
            } catch (JsonSyntaxException ignore) {
            }
        }
        addressList.remove(addressInfo);
        if (uniqueString) {
            addressList.add(0, addressInfo);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SEARCH_ADDRESS_HISTORY, new Gson().toJson(addressList));
        editor.apply();
    }

    /**
     * A null address reaches setPref as null, which removes the key, so getSavedSearchAddress then
     * returns null.
     */
    public static void saveSearchAddress(@NonNull Context context, @Nullable AddressInfo addressInfo) {
        if (addressInfo == null) {
            setPref(context, SAVED_SEARCH_ADDRESS, null);
        } else {
            setPref(context, SAVED_SEARCH_ADDRESS, new Gson().toJson(addressInfo));
        }
    }

    /**
     * Returns null both when nothing is saved and when the stored JSON does not parse.
     */
    @Nullable
    public static AddressInfo getSavedSearchAddress(@NonNull Context context) {

        String json = getPref(context, SAVED_SEARCH_ADDRESS);
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                return new Gson().fromJson(json, AddressInfo.class);
            } catch (JsonSyntaxException ignore) {
                return null;
            }
        }
    }

    /**
     * Address entry kept in the search history and saved-address keys. It is serialised by Gson
     * through its public final fields.
     */
    public static class AddressInfo {

        @NonNull
        public final String name;

        @Nullable
        public final String placeId;

        public AddressInfo(@NonNull String name, @Nullable String placeId) {
            this.name = name;
            this.placeId = placeId;
        }

        /**
         * Matches on placeId when this object has one, and falls back to name only when its own
         * placeId is null. The receiver decides which field is compared, so the list removal in
         * updateAddressSearchHistory follows the argument's placeId.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AddressInfo)) {
                return false;
            }
            if (this.placeId != null) {
                return this.placeId.equals(((AddressInfo) o).placeId);
            } else {
                return this.name.equals(((AddressInfo) o).name);
            }
        }

        /**
         * The bare name is returned, so adapters that call toString() show just the address name.
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Each order id lives under its own key built from join, e.g. join "42" gives key
     * "OrderId_42".
     */
    public static String getOrderId(Context context, String join) {
        return getPref(context, ORDER_ID + join);
    }


    public static void setOrderId(Context context, String join, String orderId) {
        setPref(context, ORDER_ID + join, orderId);
    }

    public static String getAuthToken(Context context) {
        return getPref(context, SHARED_PREFERENCE_AUTH_TOKEN);
    }

    public static void setAuthToken(Context context, String authToken) {
        setPref(context, SHARED_PREFERENCE_AUTH_TOKEN, authToken);
    }

    public static String getTelephone(Context context) {
        return getPref(context, PHONE_NUMBER);
    }

    public static void setTelephone(Context context, String telephone) {
        setPref(context, PHONE_NUMBER, telephone);
    }

    public static String getCustomerName(Context context) {
        return getPref(context, NAME);
    }

    public static void setCustomerName(Context context, String name) {
        setPref(context, NAME, name);
    }

    public static int getPartySize(Context context) {
        return getIntPref(context, PARTY_SIZE);
    }

    public static void setPartySize(Context context, int partySize) {
        setIntPref(context, PARTY_SIZE, partySize);
    }

    public static String getShareStoreId(Context context) {
        return getPref(context, SHARE_STORE_ID);
    }

    public static void setShareStoreId(Context context, String authToken) {
        setPref(context, SHARE_STORE_ID, authToken);
    }

    public static String getShareLineup(Context context) {
        return getPref(context, SHARE_LINEUP);
    }

    public static void setShareLineup(Context context, String authToken) {
        setPref(context, SHARE_LINEUP, authToken);
    }

    public static String getShareMenuGroup(Context context) {
        return getPref(context, SHARE_MENU_GROUP);
    }

    public static void setShareMenuGroup(Context context, String authToken) {
        setPref(context, SHARE_MENU_GROUP, authToken);
    }

    public static String getShareMenuItem(Context context) {
        return getPref(context, SHARE_MENU_ITEM);
    }

    public static void setShareMenuItem(Context context, String authToken) {
        setPref(context, SHARE_MENU_ITEM, authToken);
    }

    /**
     * True until disableDeepLink has stored its marker; clearing the app's preferences makes it
     * true again.
     */
    public static boolean isFirstOpen(Context context) {
        return getPref(context, SHARE_DEEP_LINK) == null;
    }

    public static void disableDeepLink(Context context) {
        setPref(context, SHARE_DEEP_LINK, "disable");
    }

    /**
     * Every string getter funnels through here, and a missing key reads as null.
     */
    private static String getPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * A missing key reads as 0, matching setIntPref, which removes the key when 0 is stored.
     */
    private static int getIntPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    /**
     * Null or empty values delete the key rather than storing "", so getPref never returns an
     * empty string written by this class.
     */
    private static void setPref(@NonNull Context context, @NonNull String key, @Nullable String value) {
        SharedPreferences pref = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(value != null && !value.isEmpty()) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();

    }

    /**
     * 0 is treated as "unset" and removes the key, so getPartySize cannot tell a stored 0 from a
     * never-set value.
     */
    private static void setIntPref(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(value == 0) {
            editor.remove(key);
        } else {
            editor.putInt(key, value);
        }
        editor.apply();
    }

    /**
     * Language choice is stored per store under "LANGUAGE_" + storeId; passing a null or empty
     * localeIdentifier to the setter clears it.
     */
    @Nullable public static String getLanguageForStore(@NonNull Context context, @NonNull String storeId) { return getPref(context, LANGUAGE_KEY + storeId); }
    public static void setLanguageForStore(@NonNull Context context, @NonNull String storeId, String localeIdentifier) { setPref(context, LANGUAGE_KEY + storeId ,  localeIdentifier); }

    public static void setUserId(@NonNull Context context, @NonNull String userId) {
        setPref(context, USER_ID, userId);
    }

    @Nullable
    public static String getUserId(@NonNull Context context) {
        return getPref(context, USER_ID);
    }

    /**
     * The whole object is stored as one JSON string, so any later change to DeliveryInfo must be
     * saved again with this method.
     */
    public static void setDeliveryInfo(Context context, DeliveryInfo deliveryInfo) {
        setPref(context, DELIVERY_INFO, new Gson().toJson(deliveryInfo));
    }

    /**
     * Unlike the address readers, this does not catch JsonSyntaxException, so a malformed stored
     * value propagates to the caller.
     */
    @Nullable
    public static DeliveryInfo getDeliveryInfo(Context context) {
        String deliveryInfoJs = getPref(context, DELIVERY_INFO);
        if (deliveryInfoJs != null) {
            return new Gson().fromJson(deliveryInfoJs, DeliveryInfo.class);
        }
        return null;
    }

    public static String getLoginMobile(@NonNull Context context) {
        return getPref(context, LOGIN_MOBILE);
    }

    public static void setLoginMobile(@NonNull Context context, @NonNull String loginMobile) {
        setPref(context, LOGIN_MOBILE, loginMobile);
    }

    public static void setReferCode(@NonNull Context context, @Nullable String referralCode) {
        setPref(context, REFER_CODE, referralCode);
    }

    @Nullable
    public static String getReferCode(@NonNull Context context) {
        return getPref(context, REFER_CODE);
    }

    /**
     * Plain Gson-mapped holder for delivery details. The maps start empty for newly constructed
     * objects.
     */
    public static class DeliveryInfo {

        public Map<String, String> deliverySelectionMap = new HashMap<>();
        public Map<String, String> deliveryNotes = new HashMap<>();
        public String address1;
        public String address2;
        public String city;
        public String postalCode;
    }
}
