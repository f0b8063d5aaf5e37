/*
 * Loads images with Glide from either a full URL or a path that is prefixed with a fixed image
 * base URL. Each call adds the shared cache_key from SnappySingleton as the request signature, so
 * a new key makes Glide skip entries cached under the old one. One method loads asynchronously
 * into an ImageView; the other two block for a Bitmap or raw bytes and return null on any failure.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

import io.dalvimex.snappy.client.main.SnappySingleton;

public class ImageLoader {
    public static void loadImage(Context context, ImageView imageView, String imageUrl, @DrawableRes int errorId) {
        // Any value not starting with "http" is treated as a path and appended to the base URL.
        if (!imageUrl.startsWith("http")) {
            imageUrl = "http://images.example/v1" + imageUrl;
        }

        RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                .load(imageUrl)
                .signature(new ObjectKey(SnappySingleton.getInstance().cache_key));

        // An errorId of 0 means no error drawable is set.
        if (errorId != 0) {
            requestBuilder = requestBuilder.error(errorId);
        }

        requestBuilder.into(imageView);
    }

    public static Bitmap loadImageIntoBitMap(Context context, String imageUrl) {
        Bitmap bitmap = null;
        try {
            if (!imageUrl.startsWith("http")) {
                imageUrl = "http://images.example/v1" + imageUrl;
            }

            // get() blocks the calling thread until the load ends; any failure, including Glide
            // refusing a blocking call on the main thread, is caught and gives null.
            bitmap = Glide
                    .with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .signature(new ObjectKey(SnappySingleton.getInstance().cache_key))
                    .submit()
                    .get();
        } catch (Exception ex) {
            // a failed load yields null
        }

        return bitmap;
    }

    @Nullable
    public static byte[] loadSyncIntoBytes(Context context, String imageUrl, int width, int height) {
        try {
            if (!imageUrl.startsWith("http")) {
                imageUrl = "http://images.example/v1" + imageUrl;
            }

            // Requests the resource at the given width and height and blocks until it is ready;
            // any exception returns null.
            return Glide
                    .with(context)
                    .as(byte[].class)
                    .load(imageUrl)
                    .signature(new ObjectKey(SnappySingleton.getInstance().cache_key))
                    .submit(width, height)
                    .get();
        } catch (Exception ex) {
            return null;
        }
    }
}
