/*
 * Searches for stores near a location and shows them in a list that loads more pages as the user
 * scrolls. getStoresBySearch first works out the search point: from a saved address, either by its
 * place id through Places or by its name through the Geocoder, or else from the GPS tracker. It
 * then hands off to searchImpl, which requests the first page. Paginate then calls onLoadMore for
 * later pages, guided by isLoading and hasLoadedAllItems. The filter bar, the search and filter
 * activities, and setSearchFilterAndQuery all edit currentSearchCriteria. Picking a store loads it
 * and opens StoreHomeActivity, passing along forwardAction.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.paginate.Paginate;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.StoreSearch;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemSearchFragment extends SystemBaseTabFragment implements Paginate.Callbacks,
    GoogleApiClient.OnConnectionFailedListener, StoreListAdapter.StoreListAdapterListener {

  /**
   * Each request asks for an inclusive range of this many items, so the first page is 1 to 10.
   * Paginate's trigger threshold is derived from it: 10 / 3 = 3 in integer division.
   */
  private static final int PAGE_SIZE = 10;

  private SystemFilterBar filterBar;
  private RecyclerView storeList;
  private StoreListAdapter storeListAdapter;
  private SwipeRefreshLayout refreshLayout;
  private View noResult;
  private EditText searchField;

  private PlacesClient placesClient;

  /**
   * The criteria that the UI edits. Its location is rewritten by getStoresBySearch before each
   * search.
   */
  @NonNull
  private StoreSearchCriteria currentSearchCriteria = new StoreSearchCriteria();
  /**
   * Snapshot of the criteria used by the last first-page search. It stays null until the first
   * search, and an unforced search is skipped while it equals currentSearchCriteria.
   */
  @Nullable
  private StoreSearchCriteria lastSearchCriteria = null;
  /**
   * Handed to StoreHomeActivity when a store is picked. Any filter change by the user sets it to
   * null.
   */
  @Nullable
  private StoreHomeActivity.PENDING_ACTION forwardAction;

  /**
   * Read by Paginate through isLoading, so that no second page request starts while one is in
   * flight.
   */
  private boolean loading = false;
  /**
   * Taken from the Response-Size header of the first page. If the header is missing it stays 0, so
   * hasLoadedAllItems is true at once and no further pages are requested.
   */
  private int totalItemCount = 0;
  private int loadedItems = 0;
  /**
   * Bumped by every first-page search. onLoadMore callbacks that captured an older value drop
   * their results, so pages from a previous search never get appended to the new list.
   */
  private int searchGeneration = 0;

  static SystemSearchFragment newInstance() {
    return new SystemSearchFragment();
  }

  public SystemSearchFragment() {
    super(true);
  }

  @SuppressLint("InflateParams")
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context context = getContext();
    FragmentActivity activity = getActivity();
    if (context == null || activity == null) {
      return;
    }
    // Used only to resolve a saved address that carries a place id.
    placesClient = Places.createClient(context);

    // Without the permission, the GPS fallback may yield no location. onRequestPermissionsResult
    // reruns the refresh once the permission is granted.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppConstants.INTENT_REQUEST_CODE_FINE_LOCATION_PERMISSION);
    }
  }

  @Override
  protected View doViewCreate(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    @SuppressLint("InflateParams")
    View view = inflater.inflate(R.layout.fragment_system_search, container, false);

    Context context = getContext();
    if (context == null) {
      return view;
    }

    // Search bar
    view.findViewById(R.id.system_home_header_search).setOnClickListener(actionBarSearchClick);
    searchField = view.findViewById(R.id.action_bar_search_field);
    searchField.setOnClickListener(actionBarSearchClick);

    ImageButton filterButton = view.findViewById(R.id.action_bar_filter);
    // Sends a copy of the current filters. The edited list comes back in onActivityResult under
    // the same "filters" key.
    filterButton.setOnClickListener(view1 -> {
      Intent intent = new Intent(context, StoreSearchFilterActivity.class);
      intent.putParcelableArrayListExtra("filters",
          new ArrayList<>(currentSearchCriteria.getFilters()));
      startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_FILTER);
    });

    // Store list
    storeList = view.findViewById(R.id.system_search_list);
    storeList.setLayoutManager(new LinearLayoutManager(context));
    storeListAdapter = new StoreListAdapter(context, this);
    storeList.setAdapter(storeListAdapter);

    refreshLayout = view.findViewById(R.id.system_search_refresh);

    filterBar = view.findViewById(R.id.system_search_filter_bar);
    // A change in the filter bar replaces all filters, clears forwardAction and forces a search
    // even if the criteria look unchanged.
    filterBar.setListener(() -> {
      List<StoreSearchCriteria.StoreSearchFilter> allFilters = filterBar.getSelectedFilters();

      currentSearchCriteria.setFilters(allFilters);
      forwardAction = null; // Clear forward action

      getStoresBySearch(true);
    });

    // Pull to refresh
    refreshLayout.setOnRefreshListener(() -> getStoresBySearch(true));

    // No results
    noResult = view.findViewById(R.id.system_search_no_results);

    // Pagination
    Paginate
        .with(storeList, this)
        .setLoadingTriggerThreshold(PAGE_SIZE / 3)
        .addLoadingListItem(true)
        .build();

    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Forced, so the first display always searches, whatever lastSearchCriteria holds.
    getStoresBySearch(true);
  }

  @Override
  public void onRefresh(boolean initial) {
    // Brings the search field and filter bar in line with the criteria, then runs an unforced
    // search. searchImpl skips it if nothing differs from the last search.
    updateSearchFieldText(currentSearchCriteria.queryString);
    filterBar.setFilters(currentSearchCriteria.getFilters());

    getStoresBySearch(false);
  }

  /**
   * A saved address wins over GPS. Both lookups for a saved address are asynchronous, and on
   * failure they stop the spinner and show a toast without searching. force is passed through
   * unchanged to searchImpl.
   */
  private void getStoresBySearch(boolean force) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    PreferenceUtils.AddressInfo currentLocation = PreferenceUtils.getSavedSearchAddress(context);

    if (currentLocation == null) {
      Location currentLoc = SnappySingleton.getInstance().getGPSTracker(context).getLocation();
      if (currentLoc == null) {
        // With no GPS fix the search still runs, with a null location.
        currentSearchCriteria.location = null;
      } else {
        currentSearchCriteria.location = new LatLng(currentLoc.getLatitude(),
            currentLoc.getLongitude());
      }
      searchImpl(force);
    } else {
      if (!TextUtils.isEmpty(currentLocation.placeId)) {
        List<Place.Field> placeFields = Arrays
            .asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
        FetchPlaceRequest request = FetchPlaceRequest.builder(currentLocation.placeId, placeFields)
            .build();
        // searchImpl runs only in the success callback, after the place's coordinates are stored
        // in the criteria.
        placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
          Place place = response.getPlace();
          currentSearchCriteria.location = place.getLatLng();
          searchImpl(force);
        }).addOnFailureListener((e) -> {
          refreshLayout.setRefreshing(false);
          Toast.makeText(context, R.string.error_store_search, Toast.LENGTH_SHORT).show();
        });
      } else {
        Geocoder geocoder = new Geocoder(getContext());
        // The lookup may block on the network, so it runs off the UI thread and the result is
        // posted back to it.
        new Thread(() -> {
          List<Address> addresses = null;
          try {
            // Asks for at most one match. An IOException leaves addresses null, which leads to the
            // failure branch below.
            addresses = geocoder.getFromLocationName(currentLocation.name, 1);
          } catch (IOException ignored) {
          }
          // Java lambdas capture only effectively final locals, and addresses is reassigned above,
          // so it is copied here.
          List<Address> found = addresses;
          // Posting through a view runs the rest on the UI thread, where the criteria and views
          // are touched.
          refreshLayout.post(() -> {
            if (found != null && found.size() > 0) {
              currentSearchCriteria.location = new LatLng(found.get(0).getLatitude(),
                  found.get(0).getLongitude());
              searchImpl(force);
            } else {
              refreshLayout.setRefreshing(false);
              Toast.makeText(context, R.string.error_store_search, Toast.LENGTH_SHORT).show();
            }
          });
        }).start();
      }
    }
  }

  private void searchImpl(boolean force) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    // Unforced calls are dropped when nothing has changed. For example, onResume after returning
    // with the same query and filters triggers no request.
    if (!force && currentSearchCriteria.equals(lastSearchCriteria)) {
      return;
    }
    if (lastSearchCriteria == null) {
      lastSearchCriteria = new StoreSearchCriteria();
    }
    // Copies into the existing snapshot object rather than keeping a reference, so later edits to
    // currentSearchCriteria don't change it.
    lastSearchCriteria.copy(currentSearchCriteria);

    showLoading();

    StoreSearch searchReq = new StoreSearch(context);
    searchReq.setSearch(currentSearchCriteria);
    // Starting over at item 1 needs the counters reset and the generation bumped, so that any
    // in-flight onLoadMore result is ignored.
    searchReq.from = 1;
    searchReq.to = PAGE_SIZE;
    totalItemCount = 0;
    loadedItems = 0;
    loading = true;
    searchGeneration++;
    SnappyRESTClient.searchForStore(context, searchReq,
        (StoreREST[] response, Header[] headers, int statusCode) -> {
          totalItemCount = 0;
          loadedItems = 0;
          hideLoading();
          // The server's total count for this search. For example, with 25 results and a first
          // page of 10, loadedItems is 10 and below 25, so Paginate asks for 11–20 and then 21–30.
          // That last page returns 5, bringing the count to 25 and stopping paging.
          int responseSize = SnappyRESTClient
              .getHeaderIntValue(headers, "Response-Size", 0);

          refreshLayout.setRefreshing(false);

          if (response == null || response.length == 0) {
            storeList.setVisibility(View.GONE);
            noResult.setVisibility(View.VISIBLE);
          } else {
            loadedItems = response.length;
            storeList.setVisibility(View.VISIBLE);
            noResult.setVisibility(View.GONE);
          }

          totalItemCount = responseSize;

          // The search point goes to the adapter along with the results. It is null when the
          // search had no location.
          Location location = null;
          LatLng searchLocation = currentSearchCriteria.location;
          if (searchLocation != null) {
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(searchLocation.latitude);
            location.setLongitude(searchLocation.longitude);
          }

          storeListAdapter.setData(response, location);
          loading = false;
        }, (ErrorREST error) -> {
          loading = false;
          hideLoading();
          refreshLayout.setRefreshing(false);
          // Unlike the page callbacks, the first-page callbacks don't check the generation.
          UIUtils.showToastError(getContext(), error, R.string.error_store_search);
        });
  }

  private void updateSearchFieldText(@Nullable String queryString) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    // A null query shows as empty. The gray span starts right after the query, so the joining
    // space and the address are gray. For example, "pizza" with address "Main St" gives "pizza
    // Main St", gray from index 5 to the end.
    if (queryString == null) {
      queryString = "";
    }
    PreferenceUtils.AddressInfo savedSearchAddress = PreferenceUtils.getSavedSearchAddress(context);
    // With no saved address, the label for the current location is shown instead of an address
    // name.
    String searchAddress = savedSearchAddress == null ? getString(R.string.current_location) : savedSearchAddress.name;

    Spannable spannable = new SpannableString(queryString + " " + searchAddress);
    spannable.setSpan(
        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.light_gray)),
        queryString.length(),
        spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    searchField.setText(spannable);
  }

  /**
   * Replaces all filters with at most one and sets the query. It starts no search; the change
   * takes effect at the next refresh, for example in onResume or onSelected.
   */
  void setSearchFilterAndQuery(@Nullable StoreSearchCriteria.StoreSearchFilter filter,
      @Nullable String query) {
    final List<StoreSearchCriteria.StoreSearchFilter> filters = new ArrayList<>(1);
    if (filter != null) {
      filters.add(filter);
    }

    currentSearchCriteria.setFilters(filters);
    currentSearchCriteria.setQueryString(query);
  }

  void setForwardAction(@Nullable StoreHomeActivity.PENDING_ACTION action) {
    this.forwardAction = action;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_SEARCH:
        if (resultCode == Activity.RESULT_OK && data != null) {
          String query = data.getStringExtra("queryString");
          // The criteria change before the unforced search, so the search runs only if the query
          // actually differs from the last one.
          updateSearchFieldText(query);
          currentSearchCriteria.queryString = query;
          getStoresBySearch(false);
        }
        break;
      case AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_FILTER:
        if (resultCode == Activity.RESULT_OK && data != null) {
          // The filter activity returns the full edited list. The list replaces the criteria
          // filters and is mirrored in the filter bar.
          List<StoreSearchCriteria.StoreSearchFilter> filters = data.getParcelableArrayListExtra("filters");
          currentSearchCriteria.setFilters(filters);
          forwardAction = null; // Clear forward action
          filterBar.setFilters(filters);
          getStoresBySearch(false);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // onRefresh uses searchField and filterBar, which exist only once the view is built, so it is
    // guarded by the base class's flag.
    if (isViewInitialized) {
      onRefresh(false);
    }
  }

  @Override
  public void onSelected() {
    if (isViewInitialized) {
      onRefresh(false);
    }
  }

  /**
   * Kept as a field so the header and the search field share one listener. The current query is
   * sent so the search screen can start from it.
   */
  private View.OnClickListener actionBarSearchClick = view -> {
    Intent intent = new Intent(getContext(), SystemStoreSearchActivity.class);
    intent.putExtra("queryString", currentSearchCriteria.queryString);
    startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_SEARCH);
  };

  @Override
  public void onLoadMore() {
    Context context = getContext();
    if (context == null) {
      return;
    }

    loading = true;

    StoreSearch searchReq = new StoreSearch(context);
    searchReq.setSearch(currentSearchCriteria);
    // Asks for the next range after what is already shown. For example, with 10 loaded it requests
    // items 11 to 20.
    searchReq.from = loadedItems + 1;
    searchReq.to = loadedItems + PAGE_SIZE;
    final int generation = searchGeneration;
    SnappyRESTClient.searchForStore(context, searchReq,
        (StoreREST[] response, Header[] headers, int statusCode) -> {
          if (generation != searchGeneration) {
            return;
          }
          if (response != null && response.length > 0) {
            loadedItems += response.length;
            storeListAdapter.addData(response);
          } else {
            // An empty page makes the total equal to what is loaded, so hasLoadedAllItems turns
            // true and Paginate stops asking, even if Response-Size promised more.
            totalItemCount = loadedItems;
          }
          loading = false;
        }, (ErrorREST error) -> {
          if (generation != searchGeneration) {
            return;
          }
          loading = false;
          UIUtils.showToastError(getContext(), error, R.string.error_store_search);
        });
  }

  @Override
  public boolean isLoading() {
    return loading;
  }

  @Override
  public boolean hasLoadedAllItems() {
    // This is true whenever the total is 0, as with an empty result or a missing header.
    return loadedItems >= totalItemCount;
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    Log.e("SystemSearch",
        "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    Toast.makeText(getContext(),
        getString(R.string.error_google_api, connectionResult.getErrorMessage()), Toast.LENGTH_LONG)
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // A grant result of 0 is PackageManager.PERMISSION_GRANTED. Only a grant of the first
    // requested permission triggers the refresh.
    if (requestCode == AppConstants.INTENT_REQUEST_CODE_FINE_LOCATION_PERMISSION && permissions.length > 0
        && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == 0) {
      onRefresh(true);
    }
  }

  @Nullable
  @Override
  public View getActionBarView() {
    // This tab supplies no custom action bar view.
    return null;
  }

  @Override
  public void onStoreSelected(@NonNull StoreREST store) {
    final FragmentActivity activity = getActivity();
    if (activity == null || isDetached) {
      return;
    }

    // The store is put in the singleton's map before the async load. Loading is hidden only after
    // the callback passes its detach and destroyed checks.
    SnappySingleton.getInstance().addStoreToMap(store);
    showLoading();
    Utils.loadStoreAndMenusAndChangeContext(activity, store.getStoreId(), success -> {
      if (isDetached) {
        return;
      }
      Activity attachedActivity = getActivity();
      if (attachedActivity.isDestroyed()) {
        return;
      }

      hideLoading();
      // On failure only the loading indicator is hidden; nothing is opened. On success the store
      // id and forwardAction go to StoreHomeActivity, with a slide transition.
      if (success == Boolean.TRUE) {
        Intent intent = new Intent(attachedActivity, StoreHomeActivity.class);
        intent.putExtra("storeId", store.getStoreId());
        intent.putExtra("pendingAction", (Parcelable) forwardAction);
        attachedActivity.startActivity(intent);
        attachedActivity
            .overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
      }
    });
  }
}
