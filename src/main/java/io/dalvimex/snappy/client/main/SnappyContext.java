/*
 * Holds the session for one store: the store, the order being built there, an optional expiry time
 * and a cached call-for-service flag. The constructor builds a local order, optionally seeded from
 * a previous order at the same store, then loads the real order from the server, either by user or
 * by an order id saved for anonymous use. On each branch it calls loadedCallback once and
 * broadcasts Context_Loaded_Event. The service methods wrap SnappyRESTClient calls and keep
 * callForService in step with their outcome.
 */
package io.dalvimex.snappy.client.main;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.Utils;

import java.util.Date;

public class SnappyContext {

    /**
     * Null means the status has not been fetched yet; checkServiceStatus then always asks the
     * server.
     */
    @Nullable
    private Boolean callForService;

    private OrderREST order;
    private StoreREST store;
    /**
     * Null means the session never expires; see clearExpireTime.
     */
    private Date expireTime;

    SnappyContext(@NonNull final Context context,
                  @NonNull final StoreREST store,
                  @Nullable final UserREST user,
                  String deviceToken,
                  @Nullable OrderREST currentOrder,
                  @Nullable final AsyncTaskCallback<Boolean> loadedCallback) {
        this.store = store;
        // A fresh local order for this store is always built first; it stays the context's order
        // object unless the signed-in lookup below replaces it.
        this.order = new OrderREST(store.getStoreId(), user == null ? null : user.getId(), deviceToken);
        // Only the active sub-order's items, the order type and a manually set table number carry
        // over, and only when the previous order belongs to the same store; setUser relies on this
        // to keep the cart when the user changes.
        if (currentOrder != null && Utils.isEqual(currentOrder.getStoreId(), store.getStoreId())) {
            SubOrder activeSubOrder = currentOrder.getActiveSubOrder();
            if (activeSubOrder != null) {
                order.addOrderItems(activeSubOrder.getOrderItems());
            }
            order.setOrderType(currentOrder.getOrderType());
            if (currentOrder.isTableManuallySet()) {
                order.setTableNumberManually(currentOrder.getTableNo());
            }
        }
        if (user != null) {
            user.isMemberAt(context, store.getStoreId());
            SnappyRESTClient.getUserOrder(context, store.getStoreId(), user,
                    new AsyncTaskCallback<OrderREST>() {
                        @Override
                        public void onCallback(@Nullable OrderREST userOrder) {
                            if (userOrder != null) {
                                // loadedCallback runs before order is replaced, so code inside it
                                // still sees the locally built order; the broadcast, which
                                // LocalBroadcastManager delivers later, comes after the swap.
                                if (loadedCallback != null) {
                                    loadedCallback.onCallback(true);
                                }
                                userOrder.ensureActiveSubOrder(null, false);
                                order = userOrder;
                                fireContextLoadedEvent(context);
                            } else {
                                if (loadedCallback != null) {
                                    loadedCallback.onCallback(false);
                                }
                                fireContextLoadedEvent(context);
                            }
                        }
                    },
                    new AsyncTaskCallback<ErrorREST>() {
                        @Override
                        public void onCallback(ErrorREST input) {
                            if (loadedCallback != null) {
                                loadedCallback.onCallback(false);
                            }
                            fireContextLoadedEvent(context);
                            Log.e(SnappyContext.class.getName(), "Error retrieving orders for user");
                        }
                    }
            );
        } else {
            // Without a user, the order id saved in preferences for this store identifies the
            // order; the server result is not assigned to order, as updateFromServer is called on
            // the existing order object.
            final String storedOrderId = PreferenceUtils.getOrderId(context, store.getStoreId());
            if (storedOrderId != null) {
                order.setOrderId(storedOrderId);
                order.updateFromServer(context, null,
                        new AsyncTaskCallback<OrderREST>() {
                            @Override
                            public void onCallback(OrderREST input) {
                                Log.i("Order", "Successfully retrieved anonymous user order");
                                if (loadedCallback != null) {
                                    loadedCallback.onCallback(true);
                                }
                                fireContextLoadedEvent(context);
                            }
                        },
                        new AsyncTaskCallback<ErrorREST>() {
                            @Override
                            public void onCallback(ErrorREST input) {
                                if (loadedCallback != null) {
                                    loadedCallback.onCallback(false);
                                }
                                fireContextLoadedEvent(context);
                                Log.e("Order", "Error obtaining order from backend: " + storedOrderId + " due to " + input.getMessage());
                            }
                        }
                );
            } else {
                // Nothing to load: the callback runs synchronously inside the constructor, so when
                // SnappySingleton.setStore is the caller, its snappyContext field still holds the
                // previous context at that moment.
                if (loadedCallback != null) {
                    loadedCallback.onCallback(true);
                }
                fireContextLoadedEvent(context);
            }
        }
    }

    public OrderREST getOrder() {
        return order;
    }

    public StoreREST getStore() {
        return store;
    }

    /**
     * SnappySingleton.setStore calls this when the current store is selected again: in the
     * background it restarts the two-hour expiry, in the foreground it removes expiry entirely.
     */
    void clearExpireTime(Context context) {
        if (Utils.isAppIsInBackground(context)) {
            resetExpireTime();
        } else {
            expireTime = null;
        }
    }

    private void resetExpireTime() {
        // session lasts two hours
        expireTime = new Date(System.currentTimeMillis() + 120L * 60 * 1000);
    }

    public boolean isExpired() {
        if (expireTime == null) {
            return false;
        } else {
            long current = System.currentTimeMillis();
            // Strictly greater, so the exact expiry millisecond still counts as valid.
            return current > expireTime.getTime();
        }
    }

    /**
     * Switching is allowed only when there is no active sub-order or it has no items, so a
     * non-empty cart blocks it.
     */
    public boolean canSwitch() {
        SubOrder subOrder = order.getActiveSubOrder();

        if (subOrder == null) {
            return true;
        }

        return subOrder.getOrderItems().size() == 0;
    }

    private void fireContextLoadedEvent(@NonNull final Context context) {
        Intent intent = new Intent("Context_Loaded_Event");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i("Beacon", "publish store update event");
    }

    public void checkServiceStatus(@NonNull final Context context, boolean refresh, final AsyncTaskCallback<Boolean> callback) {
        // Served from cache unless refresh is true or no status is known yet, so the callback may
        // run synchronously or later.
        if (callForService != null && !refresh) {
            callback.onCallback(callForService);
        } else {
            SnappyRESTClient.hasCalledForService(context,
                    new AsyncTaskCallback<Boolean>() {
                        @Override
                        public void onCallback(@Nullable Boolean called) {
                            // The outcome of the request, not its Boolean payload, sets the cache:
                            // success stores true, any error stores false.
                            callForService = true;
                            callback.onCallback(true);
                        }
                    },
                    new AsyncTaskCallback<ErrorREST>() {
                        @Override
                        public void onCallback(@Nullable ErrorREST error) {
                            callForService = false;
                            callback.onCallback(false);
                        }
                    });
        }
    }

    public void callForService(@NonNull final Context context, final int minuteDelay,
                               final AsyncTaskCallback<Boolean> successCallback,
                               final AsyncTaskCallback<ErrorREST> errorCallback) {
        // minuteDelay is passed through to the server; on error the cached flag is left unchanged
        // and the error goes straight to errorCallback.
        SnappyRESTClient.callForService(context, minuteDelay,
                new AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onCallback(@Nullable Boolean input) {
                        callForService = true;
                        successCallback.onCallback(true);
                    }
                }, errorCallback);
    }

    public void cancelService(@NonNull final Context context,
                              final AsyncTaskCallback<Boolean> successCallback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        SnappyRESTClient.cancelCalledForService(context,
                new SnappyRequestCallback<String>() {
                    @Override
                    public void onSuccess(@Nullable String response, @Nullable Header[] headers, int statusCode) {
                        callForService = false;
                        successCallback.onCallback(true);
                    }

                    @Override
                    public void onError(@Nullable ErrorREST error) {
                        // A 404 counts as a successful cancel, so having nothing left to cancel
                        // still clears the flag; a null error or any other status goes to
                        // errorCallback.
                        if (error != null && error.statusCode == 404) {
                            // success!
                            callForService = false;
                            successCallback.onCallback(true);
                        } else {
                            errorCallback.onCallback(error);
                        }
                    }
                });
    }
}
