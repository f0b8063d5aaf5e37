// Stand-in for the old WeChat SDK (libammsdk, package com.tencent.mm.sdk.openapi), which no
// registry here serves. The WeChat app it talks to is a host that is not on this machine.
package com.tencent.mm.sdk.openapi;

/**
 * One message to share: its content plus an optional title, description and thumbnail.
 */
public class WXMediaMessage {

    public IMediaObject mediaObject;
    public String title;
    public String description;
    /** The thumbnail image, encoded (e.g. JPEG). */
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
