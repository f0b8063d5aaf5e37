// Stand-in for the old WeChat SDK (libammsdk, package com.tencent.mm.sdk.openapi), which no
// registry here serves. The WeChat app it talks to is a host that is not on this machine.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * An image to share. The bitmap is copied into PNG bytes at once, so the caller may recycle it
 * right after sending.
 */
public class WXImageObject implements IMediaObject {

    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        this.imageData = out.toByteArray();
    }
}
