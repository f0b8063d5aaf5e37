/*
 * Holds one store's data and derives display and loading behaviour from it: images, opening hours,
 * distance, menus, table labels and payment options. The opening-hours helpers share the Calendar
 * weekday numbering from getToday (1 = Sunday to 7 = Saturday), and StoreHour days are compared
 * against that numbering. Menu loading works over the shared menu plus the map of menus.
 * onPostLoad should run before loadMenus or loadAllMenus so the shared menu is the same instance
 * as its map entry and is not loaded twice. Nested settings classes carry per-store reservation,
 * delivery, order, rewards and display options.
 */
package io.dalvimex.snappy.client.model.store;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.Image;
import io.dalvimex.snappy.client.model.Images;
import io.dalvimex.snappy.client.model.Translation;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class StoreREST {
    /**
     * Sole identity of the store: equals and hashCode use only this field, so two instances with
     * the same id are equal whatever their other data.
     */
    @NonNull
    private String storeId;
    private String name;
    @Nullable
    public String groupId;
    private String phoneNumber;
    private Images images;
    private String address;
    private float userRating;
    private StoreGPSCoordinate gpsCoordinate;
    private String nearbyNotification;
    private StorePartySettings partySettings;
    @Nullable
    private StoreFeatures features;
    @Nullable
    private MenuReference sharedMenu;
    @Nullable
    private Map<String, MenuReference> menus;
    private TableCategorySetting[] tableCategorySetting;
    private TableSection[] sections;

    @NonNull
    public String locale = "en_CA";

    @NonNull
    public String getStoreId() {
        return storeId;
    }

    @Nullable
    public String getStoreImage() {
        // URL of the first MAIN image, or null when there are no images or the MAIN array is null
        // or empty; the two getters below do the same for LOGO and REWARD.
        return images!=null && images.MAIN!=null && images.MAIN.length>0?images.MAIN[0].url:null;
    }

    @Nullable
    public String getStoreIcon() {
        return images!=null && images.LOGO!=null && images.LOGO.length>0?images.LOGO[0].url:null;
    }

    @Nullable
    public String getRewardsImage() {
        return images!=null && images.REWARD!=null && images.REWARD.length>0?images.REWARD[0].url:null;
    }

    public float getUserRating() {
        return userRating;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }

    public StoreGPSCoordinate getGPSCoordinate() {
        return gpsCoordinate;
    }

    public TableCategorySetting[] getTableCategorySetting() {
        return tableCategorySetting;
    }

    public String getNearbyNotification() {
        return nearbyNotification;
    }

    public STORE_STATUS getStatus() {
        return status;
    }

    @NonNull
    public StoreFeatures getFeatures() {
        // Never returns null: a missing features object is replaced by the shared
        // StoreFeatures.EMPTY.
        return features==null?StoreFeatures.EMPTY:features;
    }

    @NonNull
    public StorePartySettings getPartySettings() {
        // Never returns null: a missing party settings object is replaced by
        // StorePartySettings.EMPTY.
        return partySettings==null?StorePartySettings.EMPTY:partySettings;
    }

    public enum STORE_STATUS {
        DEF,
        ACT
    }

    /**
     * Starts as ACT unless set otherwise.
     */
    private STORE_STATUS status = STORE_STATUS.ACT;
    private float costRating = 0;

    public float getCostRating() {
        return costRating;
    }

    public TableSection[] getSections() {
        return sections;
    }

    @NonNull
    private StoreHour[] hours = new StoreHour[0];

    public List<StoreCouponREST> coupons;

    @Nullable
    private StoreLanguage[] languages;


    @NonNull
    public StoreHour[] getHours() {
        return hours;
    }

    // for a placeholder only
    private transient boolean isPlaceHolder = false;

    @Override
    public boolean equals(Object o) {
        // Equality compares only storeId through Utils.isEqual, and hashCode below hashes the same
        // field, keeping the two consistent for sets and maps.
        return (o instanceof StoreREST && Utils.isEqual(((StoreREST)o).getStoreId(),this.getStoreId()));
    }

    @Override
    public int hashCode() {
        return storeId == null ? 0 : storeId.hashCode();
    }

    @Nullable
    public MenuReference getSharedMenu() {
        return sharedMenu;
    }

    @Nullable
    private transient MenuReference[] sortedMenus = null;

    @Nullable
    public MenuReference[] getMenus() {
        // Null when the store has no menu map. Otherwise the map values are copied into an array
        // and sorted by MenuReference's natural ordering once. Later calls return that same array,
        // so callers see a stable order and should not modify it.
        if (menus == null) {
            return null;
        } else if (sortedMenus != null) {
            return sortedMenus;
        } else {
            sortedMenus = menus.values().toArray(new MenuReference[0]);
            Arrays.sort(sortedMenus);
            return sortedMenus;
        }
    }

    private List<StoreRewardOption> rewardOptions = null;
    /**
     * Delivers reward options through cb, using the list cached on store when there is one, so the
     * request runs only once per store instance. store may be null: results are then fetched but
     * not cached. The request uses storeCode, not the store's id.
     */
    public static void getRewardOptions(Context context, @Nullable final StoreREST store, @NonNull String storeCode, final AsyncTaskCallback<List<StoreRewardOption>> cb) {
        if (store!=null && store.rewardOptions!=null) {
            cb.onCallback(store.rewardOptions);
            return;
        }

        SnappyRESTClient.getStoreRewardOptions(context,storeCode,new AsyncTaskCallback<StoreRewardOption[]>() {
            @Override
            public void onCallback(@Nullable StoreRewardOption[] value) {
                if(value!=null){
                    List<StoreRewardOption> options=new ArrayList<>();
                    Collections.addAll(options,value);
                    if(store!=null) {
                        store.rewardOptions = options;
                    }
                    cb.onCallback(options);
                }
            }
        }, error -> cb.onCallback(new ArrayList<StoreRewardOption>()));
    }
    public String getAddress() {
        return address;
    }

    public Images getImages() {
        return images;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public StoreGPSCoordinate getGpsCoordinate() {
        return gpsCoordinate;
    }

    @Nullable
    public StoreLanguage[] getLanguages() {
        return languages;
    }

    public int getToday() {
        // Reads the device calendar; DAY_OF_WEEK runs 1 = Sunday to 7 = Saturday, which is the
        // numbering every hours lookup below compares with StoreHour days.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    private String timeZone;
    public DateTimeZone getTimeZone() {
        // An empty or unknown zone id falls back to the device default zone; forID throws
        // IllegalArgumentException for an id it does not recognize, and that is caught here.
        if (TextUtils.isEmpty(timeZone)) {
            return DateTimeZone.getDefault();
        }

        DateTimeZone result;
        try {
            result = DateTimeZone.forID(timeZone);
        } catch (IllegalArgumentException e) {
            result = null;
        }
        if (result == null) {
            return DateTimeZone.getDefault();
        } else {
            return result;
        }
    }

    // returns a value in double of the hours and minutes in a day in a 24 hrs format
    private double getTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        double minute = (double) calendar.get(Calendar.MINUTE);
        // Turns minutes into a fraction of an hour, so 14:45 becomes 14 + 0.75 = 14.75, the form
        // isBeforeOpen compares with StoreHour.getOpen.
        minute = minute/60;

        return (double) hour + minute;
    }

    public boolean isOpen() {
        // Only today's entry decides: the first StoreHour for today's weekday is asked about the
        // current local time, and a day with no entry counts as closed.
        int today = getToday();
        LocalTime time = LocalTime.now();

        for (StoreHour hour: hours) {
            if (hour.getDay() == today) {
                return hour.isOpen(time);
            }
        }

        return false;
    }

    @Nullable
    public StoreHour getTomorrowHours(int day) {
        // Wraps Saturday (7) to Sunday (1); any other day moves forward by one, so 3 gives 4.
        int tomorrow = (day == 7)?1:day+1;

        for (StoreHour hour: hours) {
            if (hour.getDay() == tomorrow) {
                return hour;
            }
        }
        return null;
    }

    public boolean isBeforeOpen() {
        StoreHour todayHours = getTodayHour();
        if (todayHours == null) return false;
        double time = getTime();
        // True only when today has an entry and the current fractional hour is earlier than its
        // opening value.
        return (time < todayHours.getOpen());
    }

    @Nullable
    public StoreHour getTodayHour() {
        int today = getToday();
        for (StoreHour hour: hours) {
            if (hour.getDay() == today) {
                return hour;
            }
        }

        return null;
    }

    // tomorrow can be 7 days from today
    // @param today is day of week(1-7)
    @Nullable
    public StoreHour getNextDayHours(int today) {
        StoreHour tomorrowHour = getTomorrowHours(today);

        if (tomorrowHour != null) {
            return tomorrowHour;
        } else {
            // Moves one more day ahead and searches again until some day has hours; this needs at
            // least one entry in hours, which getOpenHours checks before calling.
            return getNextDayHours((today == 7)?1:today+1);
        }
    }

    @Nullable
    public StoreHour getHoursFor( LocalDate date ) {
        // Joda numbers days 1 = Monday to 7 = Sunday; StoreHour.day has getToday's Calendar
        // numbering, 1 = Sunday to 7 = Saturday.
        int dow = date.getDayOfWeek() % 7 + 1;
        // For example, Joda Monday 1 becomes 1 % 7 + 1 = 2, and Sunday 7 becomes 0 + 1 = 1.
        for (StoreHour hour: hours) {
            if (dow == hour.day) {
                return hour;
            }
        }
        return null;
    }

    public String getDistance(Context context, Location lastLoc) {
        // Without a GPS coordinate the target stays at latitude and longitude 0, and a distance is
        // still produced.
        Location location = new Location("");
        if (getGPSCoordinate() != null) {
            location.setLatitude(getGPSCoordinate().getLatitude());
            location.setLongitude(getGPSCoordinate().getLongitude());
        }

        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.CEILING);
        // distanceTo gives metres; dividing by 1000 gives km, and the "#.#" CEILING format rounds
        // up to one decimal, so 1234 m shows as 1.3 followed by the km string.
        return df.format(lastLoc.distanceTo(location)/1000).toString() + context.getString(R.string.km);
    }

    public String getOpenHours(Context context) {
        // Empty hours show the unknown string; this guard also keeps getNextDayHours below from
        // searching with no entries.
        if (Utils.isEmpty(getHours())) return context.getString(R.string.unknown);

        // Both open now and not yet open today show today's open and close times. After today's
        // closing, or on a day with no entry, the next day that has hours is shown instead.
        if (isOpen()) {
            StoreHour todayHour = getTodayHour();
            return context.getString(R.string.store_from_to, Utils.timeToString(context, todayHour.getOpen()), Utils.timeToString(context, todayHour.getClose()));
        } else if (isBeforeOpen()) {
            StoreHour todayHour = getTodayHour();
            return context.getString(R.string.store_from_to, Utils.timeToString(context, todayHour.getOpen()), Utils.timeToString(context, todayHour.getClose()));
        } else {
            StoreHour nextHour = getNextDayHours(getToday());
            // getWeekdays is indexed by Calendar weekday with slot 0 unused, so days[getDay()]
            // maps straight to a day name.
            String[] days = new DateFormatSymbols().getWeekdays();
            // The next entry counts as tomorrow when its day equals getToday() % 7 + 1; Saturday 7
            // gives 1, Sunday.
            String day;
            // if next hour's day is tomorrow
            if (nextHour.getDay() == getToday()%7+1) day = context.getString(R.string.tomorrow);
            else day = days[nextHour.getDay()];
            return context.getString(R.string.store_open_at, day, Utils.timeToString(context, nextHour.getOpen()));
        }
    };

    public void loadMenus(@NonNull Activity activity, @Nullable AsyncTaskCallback<StoreMenuREST> cb, boolean resetOrder) {
        // Only the shared menu reports to cb, and cb gets null at once when there is no shared
        // menu. The other menus load with no callback, and the identity check skips the shared
        // menu when it also sits in the map.
        if (sharedMenu!=null) {
            sharedMenu.loadMenu(activity, storeId,cb, resetOrder);
        } else {
            if (cb!=null) cb.onCallback(null);
        }
        if (getMenus()!=null && getMenus().length>0) {
            for (MenuReference r : getMenus()) {
                if (r == sharedMenu) continue;
                r.loadMenu(activity,storeId,null, resetOrder);
            }
        }
    }

    public void onPostLoad() {
        // Matches the shared menu by code against the map's menus and, when found, adopts that
        // instance, so the r == sharedMenu checks in the loaders skip it instead of loading the
        // same menu twice.
        if (sharedMenu == null) return;
        MenuReference found = null;
        if (getMenus()!=null) {
            for (MenuReference m : getMenus()) {
                if (TextUtils.equals(m.code,sharedMenu.code))
                {
                    found = m;
                    break;
                }
            }
        }
        if (found!=null) sharedMenu = found;
    }

    public boolean isAllMenusLoaded() {
        // True only when the shared menu, if any, and every menu in the map report loaded; with
        // neither present it is true.
        if (sharedMenu!=null && !sharedMenu.isLoaded()) return false;
        if (getMenus()!=null) {
            for (MenuReference r:getMenus()) {
                if (!r.isLoaded()) return false;
            }
        }
        return true;
    }

    /**
     * Callback of the pending loadAllMenus call, shared by every per-menu completion; a second
     * loadAllMenus call before completion replaces it.
     */
    private transient AsyncTaskCallback<Boolean> savedCallback = null;

    public void loadAllMenus(@NonNull Activity activity, @Nullable AsyncTaskCallback<Boolean> cb, boolean resetOrder) {
        // With no menus at all, cb gets false at once and nothing loads.
        if ((getMenus() == null || getMenus().length == 0) && sharedMenu == null) {
            if (cb != null) cb.onCallback(false);
            return;
        }
        savedCallback = cb;
        if (sharedMenu!=null) {
            sharedMenu.loadMenu(activity, storeId, new AsyncTaskCallback<StoreMenuREST>() {
                @Override
                public void onCallback(@Nullable StoreMenuREST value) {
                    // Every completion checks whether all menus are now loaded; the first to see
                    // this clears savedCallback before calling it, so cb receives true once.
                    if (isAllMenusLoaded() && savedCallback!=null) {
                        AsyncTaskCallback<Boolean> cb1 = savedCallback;
                        savedCallback = null;
                        cb1.onCallback(true);
                    }
                }
            }, resetOrder);
        }
        if (getMenus()!=null && getMenus().length>0) {
            for (MenuReference r : getMenus()) {
                if (r == sharedMenu) continue;
                r.loadMenu(activity, storeId, new AsyncTaskCallback<StoreMenuREST>() {
                    @Override
                    public void onCallback(@Nullable StoreMenuREST value) {
                        if (isAllMenusLoaded() && savedCallback!=null) {
                            AsyncTaskCallback<Boolean> cb1 = savedCallback;
                            savedCallback = null;
                            cb1.onCallback(true);
                        }
                    }
                }, resetOrder);
            }
        }
    }

    @Nullable
    public MenuItem getItemByCode( @NonNull String code ) {
        // Searches the shared menu first, then each map menu in sorted order, and returns the
        // first item whose code matches.
        if (sharedMenu!=null) {
            MenuItem i = sharedMenu.getItemByCode(code);
            if (i!=null) return i;
        }

        if (getMenus()!=null && getMenus().length > 0) {
            for (MenuReference r : getMenus()) {
                MenuItem i = r.getItemByCode(code);
                if (i != null) return i;
            }
        }
        return null;
    }

    @Nullable
    public MenuReference getMenuByCode( @NonNull String code ) {
        // Returns the menu containing an item with this code, not a menu whose own code matches;
        // getMenu below does that.
        if (sharedMenu!=null) {
            MenuItem i = sharedMenu.getItemByCode(code);
            if (i!=null) return sharedMenu;
        }

        if (getMenus()!=null && getMenus().length > 0) {
            for (MenuReference r : getMenus()) {
                MenuItem i = r.getItemByCode(code);
                if (i != null) return r;
            }
        }
        return null;
    }

    @Nullable
    public MenuReference getMenu( @NonNull String code ) {
        MenuReference[] allMenus = getMenus();
        if (allMenus == null || allMenus.length == 0) return null;
        for (MenuReference m:allMenus) {
            if (code.equals(m.code)) return m;
        }
        return null;
    }

    @Nullable
    public String getDefaultLanguageCode(boolean first) {
        // Prefers the first language flagged selected. With none selected, first chooses between
        // the first listed code and null. Null also when languages is null or empty.
        if (languages !=null && languages.length>0) {
            for (StoreLanguage l: languages)
            {
                if (l.selected) return l.code;
            }
            if (first) return languages[0].code;
        }
        return null;
    }

    @Nullable
    public String getLogoUrl() {
        if (images!=null && images.LOGO!=null && images.LOGO.length>0) {
            Image i = images.LOGO[0];
            if (i!=null) return i.url;
        }
        return null;
    }

    public String findTableDisplayId(String raw) {
        // With no sections the raw id comes back unchanged; otherwise raw must be non-null, since
        // it is compared with equals.
        if (sections == null) return raw;
        for (TableSection section : sections) {
            if (section.getTables() != null) {
                for (Table table : section.getTables()) {
                    if (raw.equals(table.tableNo)) {
                        if (table.displayTableNo == null || table.displayTableNo.isEmpty()) {
                            // if display table number is empty, default it to the original tableNo received from the QR code or barcode
                            return raw;
                        }
                        // First match wins: raw "12" with a table whose tableNo is "12" and
                        // displayTableNo is "A12" returns "A12"; no match returns raw.
                        return table.displayTableNo;
                    }
                }
            }
        }
        return raw;
    }

    public static StoreREST createPlaceHolder(String storeId) {
        // The placeholder carries only storeId. getFeatures and getPartySettings still return
        // their EMPTY defaults, and it equals the full store because only the id is compared.
        StoreREST store = new StoreREST();
        store.isPlaceHolder = true;
        store.storeId = storeId;
        return store;
    }

    public static class DeliverySettings {
        @NonNull
        public List<String> deliveryAddresses = new ArrayList<>();
    }

    public static class ReservationSettings {
        public int reservationRestrictionInDays = 30;
    }

    public static class OrderSettings {
        public boolean dineInSingleOrder = false;
        /**
         * Keys are "ALL", which applies to every order type, or an OrderREST.ORDER_TYPE name;
         * values list the accepted payment types.
         */
        public Map<String,List<PAYMENT_TYPE> > paymentSettings = new HashMap<>();

        public boolean onlinePaySupported(@Nullable OrderREST.ORDER_TYPE type) {
            List<PAYMENT_TYPE> l = paymentSettings.get("ALL");
            // True when ONLINE is listed under "ALL", or when type is given and ONLINE is listed
            // under its name. With ALL mapped to [OFFLINE] and the type mapped to [ONLINE], this
            // is true only for that type, while offlinePaySupported is true for any type, even
            // null.
            return (l!=null && l.contains(PAYMENT_TYPE.ONLINE)) || (type!=null && (l=paymentSettings.get(type.name()))!=null && l.contains(PAYMENT_TYPE.ONLINE));
        }

        public boolean offlinePaySupported(@Nullable OrderREST.ORDER_TYPE type) {
            List<PAYMENT_TYPE> l = paymentSettings.get("ALL");
            return (l!=null && l.contains(PAYMENT_TYPE.OFFLINE)) || (type!=null && (l=paymentSettings.get(type.name()))!=null && l.contains(PAYMENT_TYPE.OFFLINE));
        }

        public boolean inAppPaySupported(@Nullable OrderREST.ORDER_TYPE type) {
            List<PAYMENT_TYPE> l = paymentSettings.get("ALL");
            // In-app payment means any of ONLINE, APPLEPAY, WECHAT or GOOGLE; OFFLINE and
            // MEMBERSHIP do not count. The "ALL" entry is checked first, then the entry for the
            // given type.
            if (l!=null && (l.contains(PAYMENT_TYPE.ONLINE) || l.contains(PAYMENT_TYPE.APPLEPAY) || l.contains(PAYMENT_TYPE.WECHAT) || l.contains(PAYMENT_TYPE.GOOGLE))) return true;
            if (type==null) return false;
            l = paymentSettings.get(type.name());
            return l!=null && (l.contains(PAYMENT_TYPE.ONLINE) || l.contains(PAYMENT_TYPE.APPLEPAY) || l.contains(PAYMENT_TYPE.WECHAT) || l.contains(PAYMENT_TYPE.GOOGLE));
        }
    }

    public static class CPSettings {
        public boolean showCategoryNameInCart = false;
        public boolean hideReservationExtraRequest = false;
        public boolean showCouponInMenu = false;

        public boolean allowTags = false;
        public Translation tagTitle = null;
    }

    public static class RewardsSettings {
        public boolean cpSharingRewards = false;
        @Nullable
        public String sharingMessage = null;
        public String sharingTitle = null;
        public String sharedMessage = null;
        public String sharingImage = null;
        public boolean overlayQRForWeChat = false;
        public double overlayQRPercent = 0.5;
        public double overlayXPercent = -1.0;
        public double overlayYPercent = -1.0;
    }

    public static class StoreSettings {
        @NonNull
        public ReservationSettings reservationSettings = new ReservationSettings();
        @NonNull
        public DeliverySettings deliverySettings = new DeliverySettings();
        @Nullable
        public List<Tip> tips = null;
        @NonNull
        public CPSettings cpSettings = new CPSettings();
        @NonNull
        public OrderSettings orderSettings = new OrderSettings();
        @NonNull
        public RewardsSettings rewardsSettings = new RewardsSettings();
    }

    public enum PAYMENT_TYPE {
        OFFLINE,
        WECHAT,
        APPLEPAY,
        ONLINE,
        MEMBERSHIP,
        GOOGLE
    }

    @NonNull
    public StoreSettings settings = new StoreSettings();

    public enum SocialMediaLinkType {
        FACEBOOK,INSTAGRAM,GOOGLE,YOUTUBE,TWITTER
    }

    public static class SocialMediaLink {
        @NonNull
        public SocialMediaLinkType type = SocialMediaLinkType.FACEBOOK;
        @Nullable
        public String url;
    }

    @NonNull
    public List<SocialMediaLink> socialMediaLinks = new ArrayList<>();

    public boolean canLineup() {
        // Returns true for every store; no field is consulted.
        return true;
    }
}
