/*
 * Adapter for a RecyclerView list of punch cards. setData replaces the whole list and redraws it.
 * Each row is inflated from the punch card item layout and bound by PunchCardVH, which also
 * receives the optional callback; with no callback, rows show no arrow and can't be tapped.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;

import java.util.ArrayList;
import java.util.List;

public class PunchCardAdapter extends RecyclerView.Adapter<PunchCardVH>
{
    @NonNull private Context context;
    /**
     * Owned by the adapter; setData copies entries into it rather than keeping the caller's list.
     */
    @NonNull private List<StorePunchCardREST> options = new ArrayList<>();
    @Nullable private AsyncTaskCallback<StorePunchCardREST> callback;

    /**
     * The callback is handed unchanged to every view holder that is created, so it is fixed for
     * the adapter's lifetime.
     */
    public PunchCardAdapter(@NonNull Context context, @Nullable AsyncTaskCallback<StorePunchCardREST> callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public @NonNull PunchCardVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.view_punch_card_item, parent, false);
        return new PunchCardVH(context, view, callback);
    }

    @Override
    public void onBindViewHolder(@NonNull PunchCardVH holder, int position)
    {
        holder.setData(options.get(position));
    }

    @Override
    public int getItemCount()
    {
        return options.size();
    }

    /**
     * A null argument empties the list. Because of notifyDataSetChanged, every visible row is
     * rebound.
     */
    public void setData(@Nullable List<StorePunchCardREST> options)
    {
        this.options.clear();
        if (options != null) this.options.addAll(options);
        notifyDataSetChanged();
    }
}
