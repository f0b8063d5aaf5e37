/*
 * Boots the app process: the constructor creates the shared SnappySingleton, and onCreate starts
 * the third-party SDKs, installs a crash handler, subscribes to a push topic for the white-label
 * group and stores the push token in the singleton once Firebase returns it. Crashes are printed,
 * then handed to ErrorHandler on the main thread, which reports them and exits.
 */
package io.dalvimex.snappy.client.main;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;

import net.danlew.android.joda.JodaTimeAndroid;

public class ClientApplication extends MultiDexApplication {

    private IWXAPI wechatAPI;

    /**
     * Runs before onCreate, so the singleton exists before any SDK callback or activity can touch
     * it.
     */
    public ClientApplication() {
        // force the singleton to exist
        SnappySingleton.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        JodaTimeAndroid.init(this);

        // Replaces the default handler instead of chaining to it, so an uncaught exception on a
        // thread without its own handler ends in ErrorHandler.report, which exits the process.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);

        String WhiteLabelGroup = Utils.getWhiteLabelGroupId(getApplicationContext());
        registerWechat(getString(R.string.wechat_id));
        FirebaseApp.initializeApp(this);

        // No topic subscription happens when there is no white-label group id; otherwise the topic
        // is broadcast-<group>, with a -test suffix on the isTest branch.
        if (!TextUtils.isEmpty(WhiteLabelGroup)) {
            boolean isTest = false;
            try {
                isTest = "test.orderapp.example".equalsIgnoreCase(new URL("https://orderapp.example").getHost());
            } catch (MalformedURLException e) {
            }

            if (isTest) {
                FirebaseMessaging.getInstance().subscribeToTopic("broadcast-" + WhiteLabelGroup + "-test");
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("broadcast-" + WhiteLabelGroup);
            }
        }

        // The token arrives asynchronously; setGcmToken also copies it onto the current order if a
        // store context already exists.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> SnappySingleton.getInstance().setGcmToken(instanceIdResult.getToken()));

        Places.initialize(getApplicationContext(), getResources().getString(R.string.google_api_key));
    }

    public void registerWechat(String wechatID) {
        wechatAPI = WXAPIFactory.createWXAPI(this, wechatID, false);
        wechatAPI.registerApp(wechatID);
    }

    public IWXAPI getWXApi() {
        return wechatAPI;
    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        // ErrorHandler.report always runs on the main thread; from a worker thread it is posted to
        // the main looper, so it runs when that looper next handles messages.
        if (isUIThread()) {
            ErrorHandler.report(this);
        } else {
            //handle non UI thread throw uncaught exception
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ErrorHandler.report(ClientApplication.this);
                }
            });
        }
    }

    public boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
