package io.dalvimex.snappy.client.model.user;

/**
 * A short-lived token for the user's QR code, valid for expiredTimeInSeconds.
 */
public class UserQRCode {
    public String qrCodeToken;
    public int expiredTimeInSeconds;
}
