// Stand-in for the old WeChat SDK (libammsdk, package com.tencent.mm.sdk.openapi), which no
// registry here serves. The WeChat app it talks to is a host that is not on this machine.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Makes {@link IWXAPI} handles.
 */
public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(appId);
    }

    private static final class WXApi implements IWXAPI {
        private String appId;
        private SendMessageToWX.Req lastSentReq;

        WXApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // No WeChat app on this machine.
            return false;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            lastSentReq = req;
            return isWXAppInstalled();
        }

        @Override
        public SendMessageToWX.Req getLastSentReq() {
            return lastSentReq;
        }
    }
}
