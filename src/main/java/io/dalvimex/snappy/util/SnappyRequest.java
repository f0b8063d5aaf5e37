/*
 * Holds what one outgoing HTTP request needs: URL, loopj RequestParams, raw body, headers,
 * language, store id and user. The nested Builder is the only way to create one, because the
 * constructor is private. Callers chain Builder setters in any order and finish with build(). When
 * no value was given, build() takes the language from the device locale, the store id from
 * SnappySingleton's current store and the user from SnappySingleton's current user.
 */
package io.dalvimex.snappy.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.loopj.android.http.RequestParams;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request object to be sent
 */
class SnappyRequest
{
    static final String WHITE_LABEL_GROUP_ID = "white-label-group-id";

    static final String APP_VERSION_HEADER = "app-version";
    static final String APP_NAME_HEADER = "app-name";
    static final String DEVICE_ID_HEADER = "device-id";
    static final String DEVICE_MODEL_HEADER = "device-model";
    static final String DEVICE_TOKEN = "device-token";

    static final String OS_TYPE_HEADER = "os-type";
    static final String OS_TYPE_ANDROID = "Android";

    static final String OS_VERSION_HEADER = "os-version";
    static final String SDK_VERSION_HEADER = "sdk-version";
    static final String STORE_ID_HEADER = "storeID";
    static final String USER_ID_HEADER = "userId";
    static final String TIME_ZONE_HEADER = "time-zone";

    /**
     * Optional query or form parameters; build() copies them as given, so a null here stays null.
     */
    @Nullable
    RequestParams requestParams;
    /**
     * After build() this is the Builder's own map object, not the empty one made in the
     * constructor.
     */
    @NonNull
    Map<String, String> headers;
    /**
     * Never null once constructed: either the forced code or the default locale's language, such
     * as "en".
     */
    @NonNull
    String languageCode;
    /**
     * Null only when neither the Builder nor SnappySingleton.getStore() supplied a store.
     */
    @Nullable
    String storeId;
    @Nullable
    String requestBody;
    /**
     * Filled from SnappySingleton.getUser() when the Builder was given none, so it is null only if
     * that returns null.
     */
    @Nullable
    UserREST user;

    @NonNull
    String url;

    /**
     * Private so that build() is the only path, and the language fallback below always runs.
     */
    private SnappyRequest(@NonNull String url, @Nullable String forceLanguageCode)
    {
        this.headers = new HashMap<>();

        this.url = url;

        if (forceLanguageCode == null)
        {
            this.languageCode = Locale.getDefault().getLanguage();
        }
        else
        {
            this.languageCode = forceLanguageCode;
        }
    }

    //
    // BUILDER
    //

    public static class Builder
    {
        /**
         * Every field is optional except url; a null here means build() falls back to the shared
         * or locale default.
         */
        @Nullable
        private RequestParams requestParams;
        @NonNull
        private Map<String, String> headers;
        @Nullable
        private String languageCode;
        @Nullable
        private String storeId;
        @Nullable
        private String requestBody;
        @Nullable
        private UserREST user;

        @NonNull
        private String url;

        Builder(@NonNull String url)
        {
            this.headers = new HashMap<>();
            this.url = url;
        }

        @NonNull
        Builder user(@Nullable UserREST user)
        {
            this.user = user;
            return this;
        }

        @NonNull
        Builder storeId(@Nullable String storeId)
        {
            this.storeId = storeId;
            return this;
        }

        @NonNull
        Builder params(@Nullable RequestParams requestParams)
        {
            this.requestParams = requestParams;
            return this;
        }

        /**
         * HashMap semantics: adding an existing key replaces its earlier value.
         */
        @NonNull
        Builder addHeader(@NonNull String key, @NonNull String value)
        {
            this.headers.put(key, value);
            return this;
        }


        /**
         * Passing null, or never calling this, makes the request use
         * Locale.getDefault().getLanguage().
         */
        @NonNull
        Builder languageCode(@Nullable String languageCode)
        {
            this.languageCode = languageCode;
            return this;
        }

        @NonNull
        Builder body(@Nullable String body)
        {
            this.requestBody = body;
            return this;
        }

        @NonNull
        SnappyRequest build()
        {
            SnappyRequest finalRequest = new SnappyRequest(this.url, this.languageCode);
            // The map is assigned, not copied, so headers added through this Builder after build()
            // also appear in the built request.
            finalRequest.headers = this.headers;
            finalRequest.url = this.url;

            // Read even when an explicit storeId was set; it only matters in the else branch.
            StoreREST currentStore = SnappySingleton.getStore();

            // Precedence: an explicit storeId wins, then the current store's id, otherwise storeId
            // stays null.
            if (this.storeId != null)
            {
                finalRequest.storeId = this.storeId;
            }
            else if (currentStore != null)
            {
                finalRequest.storeId = currentStore.getStoreId();
            }

            finalRequest.requestParams = this.requestParams;

            // Same precedence for the user: explicit first, then the shared current user.
            if (this.user == null)
            {
                finalRequest.user = SnappySingleton.getUser();
            }
            else
            {
                finalRequest.user = this.user;
            }

            finalRequest.requestBody = this.requestBody;

            return finalRequest;
        }


    }

}
