/*
 * Base class for tab fragments. It tracks lifecycle flags, reports selection to a host that
 * implements OnFragmentInteractionListener, and drives a SnappyBlockingViewController for loading
 * overlays. Subclasses build their layout in doViewCreate. onCreateView then requires a ViewGroup
 * with the id snappy_view_root, hands it to the controller and sets isViewInitialized, which
 * onDestroyView and onDestroy clear. showLoading and hideLoading share a counter, so the overlay
 * hides only once every show has been matched by a hide.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.SnappyBlockingViewController;
import io.dalvimex.snappy.util.SnappyBlockingViewControllerDelegate;

public abstract class SystemBaseTabFragment extends Fragment implements SnappyBlockingViewControllerDelegate {
    protected OnFragmentInteractionListener mListener;
    protected boolean isInitialized = false;
    protected boolean isDetached = false;
    protected boolean isViewInitialized = false;
    /**
     * Counts outstanding showLoading calls and never goes below zero.
     */
    private int loadingCounter	=	0;
    private SnappyBlockingViewController blockingViewController;

    public abstract void onSelected();

    public abstract void onRefresh(final boolean forced);

    public abstract @Nullable View getActionBarView();

    public boolean hasActionBar() { return true; }

    protected SystemBaseTabFragment(final boolean isModal) {
        // The controller is created in the constructor with this fragment as its delegate, before
        // any view exists. Its root view is attached later in onCreateView.
        blockingViewController = new SnappyBlockingViewController(false, isModal, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInitialized =	true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main = doViewCreate(inflater, container, savedInstanceState);
        // View.findViewById also matches the view itself, so the inflated root may carry the id
        // directly.
        View root = main.findViewById(R.id.snappy_view_root);
        if (root instanceof ViewGroup) {
            blockingViewController.setRootView((ViewGroup) root);
        } else {
            // Thrown when the id is missing or belongs to a view that is not a ViewGroup.
            throw new RuntimeException("Fragments inheriting  " + SystemBaseTabFragment.class.getSimpleName() + "must have a Relative layout with the id R.id.snappy_view_root");
        }
        isViewInitialized =	true;
        return main;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The host is notified only when the fragment becomes visible and a listener is attached.
        if (isVisibleToUser && mListener != null) {
            mListener.onFragmentSelected(this);
        }
    }


    @Override
    public void onAttach(Context context) {
        isDetached = false;
        // The host becomes the listener only when its context implements the interface.
        super.onAttach(context); 	if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        isDetached = true;
        super.onDetach();
        // Cleared so that selection callbacks stop reaching a host the fragment has left.
        mListener = null;
    }

    public boolean isSnappyDetached() {
        return isDetached;
    }


    @Override
    public void onDestroyView() {
        isViewInitialized = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isDetached	=	true;
        isViewInitialized	=	false;
        isInitialized	=	false;
    }

    @NonNull
    @Override
    public Context getDelegateContext() {
        return getContext();
    }

    @NonNull
    public Activity getDelegateActivity() {
        return getActivity();
    }

    @Override
    public boolean handleOnBluetoothStatusChange() {
        return false;
    }

    @Override
    public boolean handleOnInternetStatusChange(boolean isNetworkConnected) {
        return false;
    }

    public void showLoading() {
        loadingCounter++;
        blockingViewController.showLoading();
    }

    public void hideLoading() {
        // With two shows and one hide, the count is 1 and the overlay stays. The second hide
        // brings it to 0 and hides the overlay. An extra hide clamps the count back to 0 and asks
        // the controller to hide again.
        loadingCounter--;
        if(loadingCounter	<	0) {
            loadingCounter	=	0;
        }
        if (loadingCounter == 0) {
            blockingViewController.hideLoading();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentSelected(@NonNull SystemBaseTabFragment fragment);
        void onFragmentCreated(@NonNull SystemBaseTabFragment fragment);
    }

    protected abstract View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onBlockingViewShown() {

    }

    @Override
    public void onBlockingViewHidden() {

    }
}
