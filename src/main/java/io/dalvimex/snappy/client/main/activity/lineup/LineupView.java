/*
 * Shows a store's lineup card for the signed-in user. It asks the server whether the user is in
 * the store's lineup and swaps in either a checked-in child or a not-checked-in child. At most one
 * child is held in currentView at a time. setStore must run before updateView, since the lookup
 * reads the store's id.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

public class LineupView extends CardView {

    /**
     * The only child added by this card. It is replaced when the kind of state changes or the
     * store changes.
     */
    View currentView;
    StoreREST store;
    public LineupView(Context context) {
        super(context);
        init();
    }

    public LineupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setStore(@NonNull StoreREST store) {
        // This is a reference comparison. A different store object drops the old child, so the
        // next show builds a fresh child bound to the new store instead of reusing the old one.
        if (this.store != store) {
            this.store = store;
            if (currentView != null) {
                removeView(currentView);
                currentView = null;
            }
        }
        updateView();
    }

    public void updateView() {
        if (SnappySingleton.getUser() != null) {
            SnappyRESTClient.getLineupForUser(
                    getContext(),
                    store.getStoreId(),
                    result -> {
                        // Only the first lineup entry is shown. A null or empty array means the
                        // user is not in line.
                        if (result != null && result.length > 0) {
                            showCheckedInView(result[0]);
                        } else {
                            showNotCheckedInView();
                        }
                    }, error -> {
                        UIUtils.showToastError(getContext(), error, R.string.error_get_lineup);
                    }
            );
        } else {
            showNotCheckedInView();
        }


    }

    private void init() {

    }

    private void showCheckedInView(LineupResultREST result) {

        if (!(currentView instanceof CheckedInView)) {
            if (currentView != null) {
                removeView(currentView);
            }
            currentView = new CheckedInView(getContext());
            addView(currentView);
        }

        ((CheckedInView) currentView).setData(store, result);

    }


    private void showNotCheckedInView() {
        // An existing child is reused, so setData and its table labels run only once per child,
        // while the status refresh runs on every call.
        if (!(currentView instanceof NotCheckedInView)) {
            if (currentView != null) {
                removeView(currentView);
            }
            NotCheckedInView notCheckedInView = new NotCheckedInView(getContext());
            notCheckedInView.setData(store);
            currentView = notCheckedInView;
            addView(currentView);
        }

        ((NotCheckedInView) currentView).updateView();
    }
}
