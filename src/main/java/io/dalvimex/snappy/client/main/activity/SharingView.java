/*
 * Helpers for sharing a ShareObject. showSharingView opens the bottom sheet, which calls back into
 * shareMore for the system chooser or showToWechat for WeChat. showToWechat takes one of two
 * paths: an image with a QR code of the url drawn on it, or a webpage link with a thumbnail. On
 * both paths an AsyncTask builds the content off the main thread, and onPostExecute sends it. When
 * the thumbnail can't be loaded, the app logo is used in its place. The title and description
 * helpers use the current store when the caller is a lineup screen.
 */
package io.dalvimex.snappy.client.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.lineup.LineupDetailActivity;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class SharingView {

    /**
     * Holds everything the share targets need. It is Serializable so it can be carried in fragment
     * arguments.
     */
    public static class ShareObject implements Serializable {

        @NonNull
        public String url;

        @NonNull
        public String title;

        @NonNull
        public String description;

        @Nullable
        public String imageUrl;

        /**
         * When true and imageUrl is non-empty, WeChat receives the image with a QR code of url
         * drawn on it instead of a link.
         */
        public boolean overlayForWeChat = false;
        /**
         * This value and the two offsets below are passed unchanged to
         * Utils.generateQRCodeOverBitmap, which interprets them.
         */
        public double overlayQRPercent = 0.5;
        public double overlayXPercent = -1;
        public double overlayYPercent = -1;

        public ShareObject(@NonNull String url,
                           @NonNull String title,
                           @NonNull String description,
                           @Nullable String imagePath) {

            this.url = url;
            this.title = title;
            this.description = description;
            this.imageUrl = imagePath;
        }
    }

    public static void showSharingView(FragmentActivity activity,
                                       @NonNull ShareObject object) {

        ShareBottomSheetFragment bottomSheetFragment = new ShareBottomSheetFragment(object);
        // The tag is read from a fragment that hasn't been added yet, so null is passed at this
        // point.
        bottomSheetFragment.show(activity.getSupportFragmentManager(),
                bottomSheetFragment.getTag());
    }

    @SuppressWarnings("SameParameterValue")
    public static void shareMore(Activity context,
                                 ShareObject shareObject) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, shareObject.title);
        // The body is the description and the url on separate lines; the title goes in as the
        // subject.
        intent.putExtra(Intent.EXTRA_TEXT, shareObject.description + "\n"
                + shareObject.url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        // A null title leaves the chooser with its default heading.
        context.startActivity(Intent.createChooser(intent, null));
    }


    @SuppressWarnings("SameParameterValue")
    public static void showToWechat(Activity context,
                                    int scene,
                                    @NonNull ShareObject shareObject) {

        IWXAPI wxApi = ((ClientApplication) context.getApplication()).getWXApi();

        // The QR path needs a non-empty imageUrl. Otherwise the link share is used even when
        // overlayForWeChat is set.
        if (shareObject.overlayForWeChat && shareObject.imageUrl != null && !shareObject.imageUrl.isEmpty()) {
            //share the qr code on the imageUrl
            AsyncTask<ShareObject, ShareObject, Bitmap>
                    shareTask = new AsyncTask<ShareObject, ShareObject, Bitmap>() {

                @Override
                protected Bitmap doInBackground(ShareObject[] shareObjs) {
                    // Reads the captured shareObject; execute is called with no parameters.
                    return Utils.generateQRCodeOverBitmap(
                            context,
                            shareObject.imageUrl,
                            shareObject.url,
                            shareObject.overlayQRPercent,
                            shareObject.overlayXPercent,
                            shareObject.overlayYPercent);
                }

                @Override
                protected void onPostExecute(Bitmap bmp) {

                    // If the QR step returns null, the share stops with a toast and nothing is
                    // sent.
                    if (bmp == null) {
                        Toast.makeText(context, "Unable to share to wechat", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Caps the width at 1080 and keeps the aspect ratio: 2160x3000 becomes 1080 by
                    // (1080/2160*3000) = 1080x1500. The original bitmap is recycled once the
                    // scaled copy exists.
                    if (bmp.getWidth() > 1080) {
                        Bitmap oldBmp = bmp;
                        bmp = Bitmap.createScaledBitmap(
                                oldBmp,
                                1080,
                                (int) (1080d / oldBmp.getWidth() * oldBmp.getHeight()),
                                true);

                        oldBmp.recycle();
                    }

                    WXImageObject imgObj = new WXImageObject(bmp);

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction tag is the type followed by the current time in
                    // milliseconds.
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = scene;

                    // 调用api接口，发送数据到微信
                    wxApi.sendReq(req);
                    bmp.recycle();
                }
            };
            shareTask.execute();

        } else {

            //share the website
            AsyncTask<Object, Object, byte[]> shareTask =
                    new AsyncTask<Object, Object, byte[]>() {

                        @Override
                        protected byte[] doInBackground(Object[] shareObjs) {

                            // This load runs off the main thread. A missing url, an empty result
                            // or a loader exception each give the logo bytes instead.
                            return loadImage(context, shareObject.imageUrl);
                        }

                        @Override
                        protected void onPostExecute(byte[] shareImage) {

                            WXWebpageObject shareObj = new WXWebpageObject();
                            shareObj.webpageUrl = shareObject.url;

                            WXMediaMessage msg = new WXMediaMessage(shareObj);
                            msg.title = shareObject.title;
                            msg.description = shareObject.description;
                            // The thumbnail is the loaded image, or the logo when loading falls
                            // back.
                            msg.thumbData = shareImage;

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage");
                            req.message = msg;
                            req.scene = scene;

                            // 调用api接口，发送数据到微信
                            wxApi.sendReq(req);
                        }
                    };
            shareTask.execute(shareObject);
        }
    }

    /**
     * Falls back to the logo in three cases: no url, a null or empty result, or any exception from
     * the loader.
     */
    private static byte[] loadImage(Context context, @Nullable String imageUrl) {
        if (imageUrl == null) {
            return loadDefaultImage(context);
        } else {
            try {
                byte[] bytes = ImageLoader.loadSyncIntoBytes(context, imageUrl, 50, 50);

                if (bytes != null && bytes.length != 0) {
                    return bytes;
                } else {
                    return loadDefaultImage(context);
                }
            } catch (Exception e) {
                return loadDefaultImage(context);
            }
        }
    }

    private static byte[] loadDefaultImage(Context context) {
        // Requires app_logo to be a BitmapDrawable; it is encoded as a JPEG at quality 100.
        Bitmap bmp = ((BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.app_logo)).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }


    /**
     * Only a LineupDetailActivity with a current store gets the store-specific title; every other
     * case gets the default string.
     */
    @NonNull
    private static String getShareTitle(Activity activity) {
        StoreREST storeREST = SnappySingleton.getStore();

        if (storeREST != null) {
            if (activity instanceof LineupDetailActivity) {
                return String.format(activity.getString(R.string.share_lineup_title),
                        storeREST.getName());
            }
        }

        return activity.getString(R.string.share_default_title);
    }


    /**
     * Same rule as the title: only a lineup screen with a current store gets the store's name and
     * address in the text.
     */
    @NonNull
    private static String getShareDescription(Activity activity) {
        StoreREST storeREST = SnappySingleton.getStore();

        if (storeREST != null) {
            if (activity instanceof LineupDetailActivity) {
                return String.format(activity.getString(R.string.share_lineup_description),
                        storeREST.getName(),
                        storeREST.getAddress());
            }
        }

        return activity.getString(R.string.share_default_description);
    }

    private static String buildTransaction(final String type) {
        // With a null type the tag is only the millisecond timestamp.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


}
