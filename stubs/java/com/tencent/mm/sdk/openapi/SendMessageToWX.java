// Stand-in for the old WeChat SDK (libammsdk, package com.tencent.mm.sdk.openapi), which no
// registry here serves. The WeChat app it talks to is a host that is not on this machine.
package com.tencent.mm.sdk.openapi;

/**
 * Holds the request that sends a message to WeChat.
 */
public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    /**
     * A share request: the message, the target scene (a chat or Moments) and a transaction id the
     * caller picks to match the answer.
     */
    public static class Req {
        /** Send to a chat the user picks. */
        public static final int WXSceneSession = 0;
        /** Post to the user's Moments. */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
