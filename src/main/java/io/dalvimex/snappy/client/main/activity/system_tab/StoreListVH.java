/*
 * Binds one StoreREST to a store card and binds again when the RecyclerView reuses the holder.
 * setData sets every view it touches in both states, so nothing from a previous store survives
 * recycling, and it records the bound store in store. That field lets the click listener report
 * the current store and lets the asynchronous wait-info callback drop answers meant for a store
 * the holder no longer shows. Distance uses the given location or else the GPS tracker's location,
 * and closed or inactive stores get a greyscale image.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

public class StoreListVH extends RecyclerView.ViewHolder {

    /**
     * The store most recently bound; the wait-info callback compares it by identity and the click
     * listener reads it at click time.
     */
    private StoreREST store;
    private Context context;

    @Nullable
    private StoreListAdapter.StoreListAdapterListener listener;

    private View container;
    private ImageView storeImage;
    private TextView storeName;
    private RatingBar storeRating;
    private TextView seatingView;
    private TextView openHour;
    private TextView storeStatus;
    private TextView address;
    private ImageView location;
    private TextView storeDistance;
    private RelativeLayout grayScale;
    private TextView couponView;
    private ImageView couponIcon;

    StoreListVH(View itemView, Context context, @Nullable StoreListAdapter.StoreListAdapterListener listener) {
        super(itemView);

        this.context = context;
        this.listener = listener;

        container = itemView.findViewById(R.id.store_card_container);
        storeImage = itemView.findViewById(R.id.store_card_image);
        storeName = itemView.findViewById(R.id.store_card_name);
        storeRating = itemView.findViewById(R.id.store_card_ratingBar);
        seatingView = itemView.findViewById(R.id.store_card_seat);
        openHour = itemView.findViewById(R.id.store_card_hours);
        storeStatus = itemView.findViewById(R.id.store_card_status);
        address = itemView.findViewById(R.id.store_card_address);
        location = itemView.findViewById(R.id.store_card_location);
        storeDistance = itemView.findViewById(R.id.store_card_distance);
        grayScale = itemView.findViewById(R.id.store_card_greyscale);
        couponView = itemView.findViewById(R.id.store_card_coupons);
        couponIcon = itemView.findViewById(R.id.store_card_coupons_icon);
    }

    public void setData(@NonNull StoreREST aStore, @Nullable Location currentLocation) {
        store = aStore;

        // The listener reads the store field rather than aStore, so a click always reports
        // whatever store the holder shows now.
        container.setOnClickListener(v -> {
            if(listener != null) {
                listener.onStoreSelected(store);
            }
        });

        storeName.setText(aStore.getName());

        String path = aStore.getStoreImage();
        if (path != null) {
            ImageLoader.loadImage(context, storeImage, path, 0);
        } else {
             // Clearing the image keeps a recycled card from showing the previous store's picture
             // when this store has none.
             storeImage.setImageDrawable(null);
        }

        if (Utils.isWhiteLabeledApp(context)) {
            // INVISIBLE rather than GONE keeps the rating's space, so the card layout stays the
            // same in white-labeled apps.
            storeRating.setVisibility(View.INVISIBLE);
        } else {
            storeRating.setVisibility(View.VISIBLE);
            storeRating.setRating(aStore.getUserRating());
        }

        // Show the wait info only for stores supporting a lineup; without curbside lineup
        // it is hidden when there are no parties waiting
        if (aStore.getFeatures().inStoreLineupSupported || aStore.getFeatures().isCpLineupSupported()) {
            seatingView.setVisibility(View.VISIBLE);
            // Clearing the text first hides the previous store's wait info until the request
            // answers.
            seatingView.setText("");

            // The error callback does nothing, so on failure the view stays visible with empty
            // text.
            SnappyRESTClient.getStoreDynamicInfo(context, aStore.getStoreId(), storeDynamicInfoREST -> {
                // If the holder was bound to another store while the request ran, store differs
                // from aStore and the stale answer is dropped.
                if (store != aStore) return;
                if (storeDynamicInfoREST == null) {
                    seatingView.setVisibility(View.GONE);
                } else {
                    // Example: a store with only in-store lineup and 0 parties hides the view; a
                    // store with curbside lineup shows the wait text even with 0 parties.
                    if (!aStore.getFeatures().isCpLineupSupported() &&
                            storeDynamicInfoREST.getParties() <= 0) {
                        seatingView.setVisibility(View.GONE);
                    } else {
                        seatingView.setText(storeDynamicInfoREST.getStoreWaitInfoAsString(context));
                    }
                }
            }, error -> {});
        } else {
            seatingView.setVisibility(View.GONE);
        }

        String openH = aStore.getOpenHours(context);
        boolean isClosed = !aStore.isOpen();
        openHour.setText(openH);

        // The status badge pairs the closed text with the primary-colour background and the open
        // text with the green one.
        if (isClosed) {
            storeStatus.setText(R.string.closed);
            storeStatus.setBackground(context.getResources().getDrawable(R.drawable.shape_primary_color_corner));
        } else {
            storeStatus.setText(R.string.store_open);
            storeStatus.setBackground(context.getResources().getDrawable(R.drawable.shape_green_corner));
        }

        address.setText(aStore.getAddress());

        location.setOnClickListener(v -> {
            if (aStore.getGPSCoordinate() != null) {
                UIUtils.showMap(context, aStore.getGPSCoordinate(), aStore.getAddress());
            }
        });

        // Calculate the distance by using the current location (if present) rather than all the raw search address info (if present)
        PreferenceUtils.AddressInfo addrInfo = PreferenceUtils.getSavedSearchAddress(context);
        // Read on every bind, though it is used only when no location is passed in and no search
        // address is saved.
        Location lastKnownLocation = SnappySingleton.getInstance().getGPSTracker(context).getLocation();

        // The distance source goes in order: the passed location first, then the GPS location only
        // when no search address is saved, otherwise the distance is hidden. Example: with no
        // passed location and a saved search address, the distance is hidden even if GPS has a
        // fix.
        if (currentLocation != null) {
            storeDistance.setVisibility(View.VISIBLE);
            String distance = aStore.getDistance(context, currentLocation);
            storeDistance.setText(distance);
        } else if (addrInfo == null && lastKnownLocation != null) {
            storeDistance.setVisibility(View.VISIBLE);
            // Got GPS permission
            String distance = aStore.getDistance(context, lastKnownLocation);
            storeDistance.setText(distance);
        } else {
            storeDistance.setVisibility(View.GONE);
        }

        // Cases: an active open store shows no overlay and no filter; an active closed store is
        // greyed without the overlay; a store not ACT gets both the overlay and the grey image.
        if (aStore.getStatus() != StoreREST.STORE_STATUS.ACT || isClosed) {
            if (aStore.getStatus() != StoreREST.STORE_STATUS.ACT) {
                grayScale.setVisibility(View.VISIBLE);
            } else {
                grayScale.setVisibility(View.GONE);
            }
            //apply grey scale color filter for the store which is not active or closed.
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 removes all colour, turning the image grey.
            matrix.setSaturation(0);

            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            storeImage.setColorFilter(cf);
        } else {
            grayScale.setVisibility(View.GONE);
            //Apply color filter to null for the store in active state in case it has been applied on recycled view.
            storeImage.setColorFilter(null);
        }

        // The coupon line and icon appear only when the list has at least one coupon; the count
        // fills the coupons_available string.
        if (aStore.coupons != null && !aStore.coupons.isEmpty()) {
            couponView.setVisibility(View.VISIBLE);
            couponIcon.setVisibility(View.VISIBLE);
            couponView.setText(context.getString(R.string.coupons_available, aStore.coupons.size()));
        } else {
            couponView.setVisibility(View.GONE);
            couponIcon.setVisibility(View.GONE);
        }
    }
}
