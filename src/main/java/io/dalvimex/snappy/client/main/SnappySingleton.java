/*
 * Process-wide state for the app: a cache of stores by id, the signed-in user, the push token, the
 * current SnappyContext (store plus order), the selected coupon and white-label group, and lazily
 * made GPS and beacon helpers. setStore and setUser are the only methods that replace the context,
 * and most static getters read through it and return null until a store has been set. Store
 * lookups go through the cache, which holds a placeholder while a request is in flight.
 */
package io.dalvimex.snappy.client.main;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.login.LoginManager;

import io.dalvimex.snappy.beacon.SnappyBeaconManager;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreLanguage;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.GPSTracker;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Snappy singleton
 */
public class SnappySingleton {
    /**
     * A random id generated once per singleton, so it changes with each new process.
     */
    public String cache_key = UUID.randomUUID().toString();

    private HashMap<String, StoreREST> storeMap = new HashMap<>();
    private String gcmToken;
    private static SnappySingleton gInstance;
    private UserREST user = null;

    /**
     * Created on first call; ClientApplication's constructor makes that call at process start.
     */
    public static SnappySingleton getInstance() {
        if (gInstance == null) {
            gInstance = new SnappySingleton();
        }
        return gInstance;
    }

    public static SnappyBeaconManager getBeaconManager() {
        return SnappySingleton.getInstance().beaconManager;
    }

    private SnappyContext snappyContext;
    private GPSTracker gpsTracker;
    private SnappyBeaconManager beaconManager = new SnappyBeaconManager();

    public String getGcmToken() {
        return gcmToken;
    }

    /**
     * Contexts built later pick the token up through getGcmToken, so only the order already
     * current needs updating here.
     */
    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
        if (getOrder() != null) {
            getOrder().setDeviceToken(gcmToken);
        }
    }

    private SnappySingleton() {
    }

    @Nullable
    public StoreCouponREST currentCoupon;

    @Nullable
    public StoreGroup whiteLabelGroup;


    public void getStoreFromStoreId(final Context context, boolean refresh, final String storeId,
                                    final AsyncTaskCallback<StoreREST> callback) {
        // A cached entry is returned as is, whatever refresh says; refresh only reaches the server
        // on a cache miss.
        StoreREST currentStore = storeMap.get(storeId);
        if (currentStore != null) {
            // A placeholder means a request for this id is still in flight, so a second caller
            // gets null at once instead of starting a second request.
            if (currentStore.isPlaceHolder()) {
                //fail
                callback.onCallback(null);
            } else {
                //success
                callback.onCallback(currentStore);
            }
        } else {
            // The placeholder is stored before the request so callers arriving while it is pending
            // see it; on error it is removed so a later call can retry, and on success it is
            // replaced by the real store.
            storeMap.put(storeId, StoreREST.createPlaceHolder(storeId));
            SnappyRESTClient.getStore(context, refresh, storeId,
                    (successStore) -> {
                        storeMap.put(storeId, successStore);
                        callback.onCallback(successStore);
                    }, err -> {
                        storeMap.remove(storeId);
                        callback.onCallback(null);
                    });

        }
    }

    public boolean hasStoreInCache(String storeId) {
        // Also true while a placeholder is pending.
        return storeMap.containsKey(storeId);
    }

    public void addStoreToMap(@NonNull StoreREST store) {
        storeMap.put(store.getStoreId(), store);
    }

    public void setStore(@NonNull final Context context, @NonNull final StoreREST store,
                         @Nullable final AsyncTaskCallback<Boolean> callback) {
        // Selecting the current store again keeps its order and coupon and only adjusts the
        // expiry.
        if (snappyContext != null && Utils.isEqual(snappyContext.getStore(), store)) {
            snappyContext.clearExpireTime(context);
            if (callback != null) {
                callback.onCallback(true);
            }
            return;
        }
        // A new store starts from an empty order (currentOrder is null) and drops the coupon; the
        // callback is invoked by the SnappyContext constructor, possibly before this assignment
        // completes.
        snappyContext = new SnappyContext(context, store, getUser(), getGcmToken(), null, callback);
        currentCoupon = null;
    }

    @Nullable
    public static SnappyContext getSnappyContext() {
        return getInstance().snappyContext;
    }

    @Nullable
    public static UserREST getUser() {
        return getInstance().user;
    }

    public void setUser(@NonNull final Context context, @Nullable UserREST user) {
        // When the users differ, a previous non-null user is logged out of Facebook and the
        // context is rebuilt; when isEqual reports them equal, only the reference and the saved
        // auth token are refreshed and the context is kept.
        if (!Utils.isEqual(user, this.user)) {
            if (this.user != null) {
                LoginManager.getInstance().logOut();
            }
        } else {
            this.user = user;
            if (user != null) {
                PreferenceUtils.setAuthToken(context, user.getAccessToken());
            }
            return;
        }
        this.user = user;
        if (user == null) {
            PreferenceUtils.setAuthToken(context, null);
        } else if (user.getAccessToken() != null && !user.getAccessToken().isEmpty()) {
            PreferenceUtils.setAuthToken(context, user.getAccessToken());
        }
        if (snappyContext != null) {
            // Passing the old order carries its cart over to the new user's context, since the
            // store is the same.
            snappyContext = new SnappyContext(context, snappyContext.getStore(), user, getGcmToken(), snappyContext.getOrder(), null);
        }
    }

    @Nullable
    public static StoreREST getStore() {
        if (getInstance().snappyContext != null) {
            return getInstance().snappyContext.getStore();
        } else {
            return null;
        }
    }

    @NonNull
    public GPSTracker getGPSTracker(Context activity) {
        if (gpsTracker == null) {
            // Built once with the first context passed in; later arguments are ignored.
            gpsTracker = new GPSTracker(activity);
        }

        return gpsTracker;
    }

    @Nullable
    public static MenuReference getSharedMenu() {
        if (getInstance().snappyContext != null) {
            return getInstance().snappyContext.getStore().getSharedMenu();
        } else {
            return null;
        }
    }

    @Nullable
    public static OrderREST getOrder() {
        if (getInstance().snappyContext != null) {
            return getInstance().snappyContext.getOrder();
        } else {
            return null;
        }
    }

    @Nullable
    public static String getLanguageCodeForStore(Context context, @NonNull String storeId, boolean returnDefaultIfNonSet) {
        // Order of choice: saved preference first. For the current store only, the device language
        // is used if the store offers it, otherwise the store default when returnDefaultIfNonSet
        // is true. Null when the store lists
        // no languages or storeId is not the current store.
        String currentLanguage = PreferenceUtils.getLanguageForStore(context, storeId);
        if (currentLanguage != null) {
            return currentLanguage;
        }
        if (getStore() != null && storeId.equals(getStore().getStoreId())) {
            String localeLanguage = Locale.getDefault().getLanguage();
            StoreREST store = getStore();
            if (store.getLanguages() == null || store.getLanguages().length <= 0) {
                return null;
            }

            for (StoreLanguage language : store.getLanguages()) {
                // Matching ignores case but returns the device's code: a store language FR with
                // device language fr yields fr.
                if (language.code != null && language.code.equalsIgnoreCase(localeLanguage)) {
                    return localeLanguage;
                }
            }

            return returnDefaultIfNonSet ? store.getDefaultLanguageCode(true) : null;
        }
        return null;
    }

    public static void setLanguageCodeForStore(Context context, @NonNull String storeId,
                                               @Nullable String languageCode) {
        PreferenceUtils.setLanguageForStore(context, storeId, languageCode);
    }

}
