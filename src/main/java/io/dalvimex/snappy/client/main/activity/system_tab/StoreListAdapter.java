/*
 * Feeds StoreREST items to a RecyclerView and keeps the list together with one location shared by
 * every row. setData replaces the list and location and redraws everything, while addData appends
 * and notifies only the new range. Each bind passes the current location into StoreListVH.setData,
 * and every holder gets the same context and listener.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter<StoreListVH> {

    @NonNull
    private Context context;

    @Nullable
    private StoreListAdapterListener listener;

    public interface StoreListAdapterListener {
        void onStoreSelected(@NonNull StoreREST store);
    }

    @NonNull
    private List<StoreREST> mDataset = new ArrayList<>();

    @Nullable
    private Location currentLocation;

    public StoreListAdapter(@NonNull Context context, @Nullable StoreListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull StoreListVH holder, int position) {
        holder.setData(mDataset.get(position), currentLocation);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * A null stores array leaves the list empty. The location is replaced even then, so passing a
     * null location clears the previous one.
     */
    public void setData(@Nullable StoreREST[] stores, @Nullable Location currentLocation) {
        mDataset.clear();
        this.currentLocation = currentLocation;
        if (stores != null) {
            Collections.addAll(mDataset, stores);
        }
        notifyDataSetChanged();
    }

    void addData(@NonNull StoreREST[] stores) {
        int insertPosition = mDataset.size();
        Collections.addAll(mDataset, stores);
        // Example: with 10 stores shown, adding 5 notifies positions 10 to 14 as inserted; the
        // location stays as the last setData left it.
        notifyItemRangeInserted(insertPosition, stores.length);
    }

    @Override
    @NonNull
    public StoreListVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.store_card, parent, false);
        return new StoreListVH(view, context, listener);
    }
}
