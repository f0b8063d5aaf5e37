// Stand-in for the old WeChat SDK (libammsdk, package com.tencent.mm.sdk.openapi), which no
// registry here serves. The WeChat app it talks to is a host that is not on this machine.
package com.tencent.mm.sdk.openapi;

/**
 * A link to share, shown in WeChat as a web page card.
 */
public class WXWebpageObject implements IMediaObject {

    public String webpageUrl;
}
