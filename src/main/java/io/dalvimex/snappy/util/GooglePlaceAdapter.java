/*
 * Supplies address suggestions from the Places autocomplete service to a text field's drop-down,
 * optionally with a fixed "current location" row at the top. The Filter calls getAutocomplete off
 * the main thread, which blocks on the service and returns predictions; publishResults then swaps
 * them into mResultList and refreshes the list. getCount, getItem and getView all shift positions
 * by one when the placeholder row is on, so those three must change together. setBounds changes
 * the location bias used by later queries.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import io.dalvimex.snappy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GooglePlaceAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private static final String TAG = "PlaceAutoAdapter";

    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Current predictions; replaced wholesale by publishResults, never edited in place.
     */
    private ArrayList<AutocompletePrediction> mResultList = new ArrayList<>();
    private PlacesClient mGoogleApiClient;
    /**
     * Optional area used to bias results; null means no bias.
     */
    private LatLngBounds mBounds;
    /**
     * When true, position 0 is the current-location row and predictions start at position 1.
     */
    private boolean hasCurrentAddressPlaceHolder;

    public GooglePlaceAdapter(Context context, PlacesClient googleApiClient, LatLngBounds bounds,
                              boolean hasCurrentAddressPlaceHolder) {
        // The built-in two-line layout supplies the text1 and text2 views filled in getView.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        this.hasCurrentAddressPlaceHolder = hasCurrentAddressPlaceHolder;
    }

    public void setBounds(LatLngBounds bounds) { mBounds = bounds; }

    @Override
    public int getCount() {
        if (this.hasCurrentAddressPlaceHolder) {
            return mResultList.size() + 1;
        } else {
            return mResultList.size();
        }
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // With the placeholder on, position 0 yields null and position 3 yields mResultList index
        // 2.
        if (this.hasCurrentAddressPlaceHolder) {
            if (position == 0) {
                return null;
            } else {
                return mResultList.get(position - 1);
            }
        } else {
            return mResultList.get(position);
        }
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (this.hasCurrentAddressPlaceHolder && position == 0) {
            // The placeholder row is inflated fresh each time rather than reusing convertView.
            return LayoutInflater.from(getContext()).inflate(R.layout.current_location_list_item, parent, false);
        } else {
            // A recycled view carrying the id location_list_item is not handed to the superclass,
            // so it inflates a fresh two-line row instead of reusing that view.
            View view = super.getView(position, convertView != null && convertView.getId() == R.id.location_list_item ? null : convertView, parent);

            AutocompletePrediction item = getItem(position);

            TextView textView1 = view.findViewById(android.R.id.text1);
            TextView textView2 = view.findViewById(android.R.id.text2);
            // The Places API wraps the parts matching the query in the given span, so matched text
            // shows in bold.
            textView1.setText(item.getPrimaryText(STYLE_BOLD));
            textView2.setText(item.getSecondaryText(STYLE_BOLD));

            return view;
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                List<AutocompletePrediction> filterData = new ArrayList<>();
                if (constraint != null) {
                    filterData = getAutocomplete(constraint);
                }

                results.values = filterData;
                if (filterData != null) {
                    results.count = filterData.size();
                } else {
                    results.count = 0;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty or failed result leaves the old mResultList in place and only
                // invalidates the list.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };

        return filter;
    }

    /**
     * Queries the service synchronously and returns its predictions, or an empty list on failure
     * or timeout; never returns null.
     */
    private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        Log.i(TAG, "Starting autocomplete query for: " + constraint);

        ArrayList<AutocompletePrediction> results = new ArrayList<>();
        // A new session token is created for each query, so keystrokes are not grouped into one
        // session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // Suggestions are limited to the country code "ca" and to address results.
        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setCountry("ca")
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(token)
                .setQuery(constraint.toString());
        if (mBounds != null) {
            builder.setLocationBias(RectangularBounds.newInstance(mBounds));
        }

        Task<FindAutocompletePredictionsResponse> task =
                mGoogleApiClient.findAutocompletePredictions(builder.build());

        try {
            // Blocks up to 60 seconds; an exception is only logged, and the isSuccessful check
            // below then leaves the list empty.
            Tasks.await(task, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        if (task.isSuccessful()) {
            FindAutocompletePredictionsResponse response = task.getResult();
            if (response != null) {
                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                    results.add(prediction);
                }
            }
        }

        return results;
    }
}
