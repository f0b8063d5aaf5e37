// Stand-in for the old WeChat SDK (libammsdk, package com.tencent.mm.sdk.openapi), which no
// registry here serves. The WeChat app it talks to is a host that is not on this machine.
package com.tencent.mm.sdk.openapi;

/**
 * The content carried by a {@link WXMediaMessage}: an image or a web page.
 */
public interface IMediaObject {
}
