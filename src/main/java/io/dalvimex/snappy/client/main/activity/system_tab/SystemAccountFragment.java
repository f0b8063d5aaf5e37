/*
 * Account tab that shows either a logged-out panel with a login button or a logged-in panel with
 * profile, QR code, payment, settings, legal, referral count and logout entries.
 * changeLoggedInState chooses the panel and fills the profile lines from the user held by
 * SnappySingleton. It runs when the view is created, on resume and on tab selection once the view
 * exists, on refresh, and when login or profile-edit activities return. Both panels show a back
 * button that finishes the host activity, but only when the fragment is built with
 * newInstance(true). Logout clears stored auth, order and address data and the current user, then
 * finishes the activity.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.EditUserProfileActivity;
import io.dalvimex.snappy.client.main.activity.account.LegalActivity;
import io.dalvimex.snappy.client.main.activity.account.QRCodeActivity;
import io.dalvimex.snappy.client.main.activity.account.SettingsActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.payment.PaymentListActivity;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.Utils;

public class SystemAccountFragment extends SystemBaseTabFragment {

    private static final String ARGUMENT_CAN_BACK = "canBack";
    private View loggedOutContainer;
    private View loggedInContainer;
    private View logoutContainer;
    ImageView profilePic;
    TextView line1;
    TextView line2;
    View qrCode;
    View editPayment;
    View settings;
    View legal;
    View refer_count;
    TextView refer_count_label;

    boolean hasBack = false;

    /**
     * Stores the flag in the fragment's arguments, which Android keeps when it recreates the
     * fragment.
     */
    public static SystemAccountFragment newInstance(final boolean canBack) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_CAN_BACK, canBack);
        SystemAccountFragment fragment = new SystemAccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing true makes the base class build its blocking-view controller as modal.
     */
    public SystemAccountFragment() {
        super(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // If there are no arguments, for example when the public constructor is used directly,
        // hasBack stays false and both back buttons are hidden.
        Bundle args = getArguments();
        if (args != null) {
            hasBack = args.getBoolean(ARGUMENT_CAN_BACK, false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_system_account, container, false);
        loggedOutContainer = view.findViewById(R.id.system_account_logged_out_view);
        loggedInContainer = view.findViewById(R.id.system_account_logged_in_view);


        View login = view.findViewById(R.id.account_login);
        // The login result arrives in onActivityResult under INTENT_REQUEST_CODE_LOGIN, which
        // re-reads the logged-in state.
        login.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SpeedLoginActivity.class);
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_LOGIN);
        });


        TextView loggedOutLabel = loggedOutContainer.findViewById(R.id.account_login_title);
        loggedOutLabel.setText(R.string.account_login_prompt);
        loggedOutLabel.setVisibility(View.VISIBLE);
        CircularImageView circularImageView = loggedOutContainer.findViewById(R.id.imageView);
        Context context = getContext();
        // getContext can be null while the fragment is detached, so the tint is applied only when
        // a context exists. SRC_IN paints the image in the primary colour and keeps its alpha.
        if (context != null) {
            circularImageView.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.new_primary_color), PorterDuff.Mode.SRC_IN));
        }


        profilePic = loggedInContainer.findViewById(R.id.account_main_profile_image);
        line1 = loggedInContainer.findViewById(R.id.account_main_profile_line1);
        line2 = loggedInContainer.findViewById(R.id.account_main_profile_line2);
        qrCode = loggedInContainer.findViewById(R.id.qr_container);
        editPayment = loggedInContainer.findViewById(R.id.payment_container);
        settings = loggedInContainer.findViewById(R.id.settings_container);
        legal = loggedInContainer.findViewById(R.id.legal_container);
        refer_count = loggedInContainer.findViewById(R.id.refer_count_container);
        refer_count_label = loggedInContainer.findViewById(R.id.account_refer_count);
        logoutContainer = loggedInContainer.findViewById(R.id.logout_container);
        View editProfile = loggedInContainer.findViewById(R.id.account_edit);

        View poweredBy = loggedInContainer.findViewById(R.id.powered_by_snappy);
        // Shown when Utils.isWhiteLabeledApp returns true and hidden otherwise.
        poweredBy.setVisibility(Utils.isWhiteLabeledApp(context) ? View.VISIBLE : View.GONE);


        // Each panel has its own view with the id account_back, so each button is looked up inside
        // its own container.
        View anonLoggedInBackButton = loggedInContainer.findViewById(R.id.account_back);
        View anonLoggedOutBackButton = loggedOutContainer.findViewById(R.id.account_back);

        if (hasBack) {
            anonLoggedInBackButton.setVisibility(View.VISIBLE);
            anonLoggedOutBackButton.setVisibility(View.VISIBLE);

            anonLoggedInBackButton.setOnClickListener(v -> {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            });
            anonLoggedOutBackButton.setOnClickListener(v -> {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            });
        } else {
            anonLoggedInBackButton.setVisibility(View.GONE);
            anonLoggedOutBackButton.setVisibility(View.GONE);
        }

        // Logout asks for confirmation first. Tapping outside the dialog or pressing cancel leaves
        // the session untouched.
        logoutContainer.setOnClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.logout_confirm)
                    .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceUtils.setAuthToken(getDelegateContext(), null);
                            // The stored order id is cleared under the current order's store id.
                            // This step is skipped when no order exists.
                            if (SnappySingleton.getOrder() != null) PreferenceUtils.setOrderId(getDelegateContext(), SnappySingleton.getOrder().getStoreId(), null);
                            // setUser carries the active sub-order's items over to the guest order: empty it first.
                            if (SnappySingleton.getOrder() != null) SnappySingleton.getOrder().ensureActiveSubOrder(new SubOrder(), true);
                            SnappySingleton.getInstance().setUser(getDelegateContext(), null);
                            PreferenceUtils.saveSearchAddress(getDelegateContext(), null);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        });

        // Both the edit control and the profile picture open the profile editor with a request
        // code, so the panel refreshes when the editor returns.
        editProfile.setOnClickListener(v -> onEditProfile());
        profilePic.setOnClickListener(v -> onEditProfile());
        qrCode.setOnClickListener(v -> startActivity(new Intent(getActivity(), QRCodeActivity.class)));
        editPayment.setOnClickListener(v -> startActivity(new Intent(getActivity(), PaymentListActivity.class)));
        settings.setOnClickListener(v -> startActivity(new Intent(getActivity(), SettingsActivity.class)));
        legal.setOnClickListener(v -> startActivity(new Intent(getActivity(), LegalActivity.class)));
        poweredBy.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))));

        // Must run after every view field above is assigned, because it writes to those views.
        changeLoggedInState();

        return view;
    }

    private void onEditProfile() {
        Intent intent = new Intent(getActivity(), EditUserProfileActivity.class);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_EDIT_USER_PROFILE);
    }

    /**
     * Only toggles visibility when the user is logged out. The profile views keep their old
     * contents inside the hidden panel.
     */
    public void changeLoggedInState() {

        UserREST user = SnappySingleton.getUser();
        boolean isLoggedIn = user != null;
        loggedInContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        loggedOutContainer.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        logoutContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        if (user != null) {

            // An empty picture URL shows the blank-user drawable directly. Otherwise the loader
            // uses that same drawable as its placeholder.
            if (!user.getProfilePic().isEmpty()) {
                ImageLoader.loadImage(getActivity(), profilePic, user.getProfilePic(), R.drawable.user_blank);
            } else {
                profilePic.setImageResource(R.drawable.user_blank);
            }


            String name = user.getNameString();
            // A null or whitespace-only name, such as "  ", puts the telephone on line one and the
            // email on line two. A real name takes line one, and the telephone moves to line two.
            if (name == null || name.trim().isEmpty()) {
                line1.setText(user.getTelephone());
                line2.setText(user.getEmail());
            } else {
                line1.setText(name);
                line2.setText(user.getTelephone());
            }
            int counter = user.getReferCounter();

            // The referral row appears only for a positive count. A count of 3, for example, is
            // formatted into the account_refer_count string.
            if(counter > 0) {
                refer_count.setVisibility(View.VISIBLE);
                refer_count_label.setText(String.format(getResources().getString(R.string.account_refer_count), counter));
            }
            else {
                refer_count.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view fields are null until doViewCreate has run, so the refresh waits for the view.
        if (isViewInitialized) {
            changeLoggedInState();
        }
    }

    @Override
    public void onSelected() {
        if (isViewInitialized) {
            changeLoggedInState();
        }
    }

    @Override
    public void onRefresh(final boolean forced) {
        // The forced flag is not used; the state is rebuilt the same way either way.
        changeLoggedInState();
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is not checked, so the state is re-read even when the started activity was
        // cancelled. Unmatched request codes go to the base implementation.
        switch (requestCode) {
            case AppConstants.INTENT_REQUEST_CODE_EDIT_USER_PROFILE:
            case AppConstants.INTENT_REQUEST_CODE_LOGIN: {
                changeLoggedInState();
                break;
            }
            case 5: {
                changeLoggedInState();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Nullable
    @Override
    public View getActionBarView() {
        // This tab supplies no action-bar view of its own.
        return null;
    }
}
