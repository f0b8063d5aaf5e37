/*
 * Points at one store menu by code, url and sequence, and caches the menu fetched for it together
 * with its language and store id. loadMenu fetches afresh when nothing is cached, when forced, or
 * when the store's language differs from the cached one. Otherwise it asks the server through
 * checkChanged whether the cached copy is stale. doActualLoad does the fetch and updates the
 * cache, language and loaded flag. The lookup methods delegate to the cached menu and return null
 * until a menu is present. Instances sort by ascending sequence.
 */
package io.dalvimex.snappy.client.model.store;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

public class MenuReference implements Comparable<MenuReference>{

    public String code;
    public String url;
    public int sequence;

    /**
     * The transient fields are runtime state filled in by loading and are kept out of
     * serialization.
     */
    @Nullable
    public transient String languageCode;

    @Nullable
    private transient StoreMenuREST loadedMenu;

    /**
     * False before any fetch and while a fetch is running; it becomes true when a fetch ends,
     * whether it succeeds or fails.
     */
    private transient boolean loaded = false;

    public transient String storeId;

    /**
     * Sends the cached menu's last update date and the storeId saved by the last loadMenu. The
     * callback gets the server's answer, or false when no menu is cached or the request fails.
     */
    public void checkChanged(@NonNull final Context context, @NonNull final AsyncTaskCallback<Boolean> callback) {
        if (loadedMenu == null) {
            callback.onCallback(false);
        } else {
            SnappyRESTClient.checkMenuExpired(context, url, loadedMenu.getLastUpdateDate(), storeId, new AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onCallback(Boolean param) {
                        callback.onCallback(param);
                    }
                }, new AsyncTaskCallback<ErrorREST>() {
                    @Override
                    public void onCallback(ErrorREST errorREST) {
                        callback.onCallback(false);
                    }
                });

        }

    }

    public void loadMenu(@NonNull final Context context, @NonNull final String storeId, @Nullable final AsyncTaskCallback<StoreMenuREST> callback, boolean forceLoad) {
        this.storeId = storeId;
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, storeId, true);
        // Falls back to the device's default language when the store gives none, so a concrete
        // language is always sent with the fetch and compared with the cached one.
        final String finalLanguageCode = languageCode == null ? Locale.getDefault().getLanguage() : languageCode;
        if (loadedMenu == null || forceLoad) {
            doActualLoad(context, storeId, finalLanguageCode, callback);
        } else {
            // A different language makes the cached menu unusable, so it is fetched again without
            // asking whether it is stale.
            if (!Utils.isEqual(finalLanguageCode, this.languageCode)) {
                doActualLoad(context, storeId, finalLanguageCode, callback);
            } else {
                checkChanged(context, new AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onCallback(Boolean newVersion) {
                        // Only a true answer triggers a new fetch; false, including a failed
                        // staleness check, hands back the cached menu.
                        if (newVersion == Boolean.TRUE) {
                            doActualLoad(context, storeId, finalLanguageCode, callback);
                        } else {
                            if (callback != null) {
                                callback.onCallback(loadedMenu);
                            }
                        }
                    }
                });
            }
        }


    };

    private void doActualLoad(@NonNull Context context, @NonNull String storeId, @Nullable final String languageCode, @Nullable final AsyncTaskCallback<StoreMenuREST> callback) {
        // Cleared before the request so that isLoaded reads false while the request runs.
        loaded = false;
        SnappyRESTClient.getStoreMenu(context, storeId, url, languageCode, new AsyncTaskCallback<StoreMenuREST>() {
            @Override
            public void onCallback(StoreMenuREST param) {
                loaded = true;

                // The language is recorded only on success, so a failed fetch keeps the previous
                // language and menu for the next loadMenu to compare against.
                MenuReference.this.languageCode = languageCode;

                loadedMenu = param;
                // postLoad runs on the new menu before the callback passes it on.
                loadedMenu.postLoad();
                if (callback != null) {
                    callback.onCallback(param);
                }
            }
        }, new AsyncTaskCallback<ErrorREST>() {
            @Override
            public void onCallback(ErrorREST errorREST) {
                // On error the flag still becomes true and the callback gets null, while any
                // earlier loadedMenu stays cached.
                loaded = true;
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        });
    };

    public boolean isLoaded() {
        return loaded;
    }

    @Nullable
    public MenuItem getItemByCode(@NonNull String dishCode) {
        MenuItem result = null;
        if (loadedMenu != null) {
            result = loadedMenu.getItemByCode(dishCode);
        }
        return result;
    }

    @Nullable
    public Integer getGroupIndexByCode(@NonNull String groupCode) {
        // Returns null while no menu is cached; otherwise it returns whatever the menu's own
        // lookup gives.
        Integer result = null;
        if (loadedMenu != null) {
            result = loadedMenu.getGroupByCode(groupCode);
        }
        return result;
    }

    @Nullable
    public StoreMenuREST getLoadedMenu() {
        return loadedMenu;
    }

    @Nullable
    public StoreMenuGroup getGroupByIndex(int index) {
        StoreMenuGroup group = null;
        if (loadedMenu != null) {
            group = loadedMenu.getGroupByIndex(index);
        }
        return group;
    }

    @Override
    public int compareTo(@NonNull MenuReference o) {
        // Subtracting gives ascending order: sequences 2 and 5 give -3, so the first sorts
        // earlier.
        return this.sequence - o.sequence;
    }
}
