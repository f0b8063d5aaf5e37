/*
 * Shared contract of the menu tab fragments: refresh, selecting an item by code, exposing the
 * Fragment, and the nullable share image, URL and title.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

interface MenuGroupFragment {

    void onRefresh(boolean forceUpdate);

    void selectItem(@NonNull String itemCode);

    @NonNull Fragment getFragment();

    @Nullable String getShareImageUrl();

    @Nullable String getShareUrl(String shareTargetString);

    @Nullable String getShareTitle();
}
