// Stand-in for the old WeChat SDK (libammsdk, package com.tencent.mm.sdk.openapi), which no
// registry here serves. The WeChat app it talks to is a host that is not on this machine.
package com.tencent.mm.sdk.openapi;

/**
 * The app's handle on WeChat, made by {@link WXAPIFactory#createWXAPI}.
 */
public interface IWXAPI {

    /**
     * Registers the app id with WeChat. Returns true once recorded.
     */
    boolean registerApp(String appId);

    /**
     * Whether the WeChat app is installed. It never is on this machine.
     */
    boolean isWXAppInstalled();

    /**
     * Hands a request to WeChat. The request is kept as the last one sent; the result is true
     * only when WeChat is installed to take it.
     */
    boolean sendReq(SendMessageToWX.Req req);

    /**
     * The last request passed to sendReq, or null before the first.
     */
    SendMessageToWX.Req getLastSentReq();
}
