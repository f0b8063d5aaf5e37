/*
 * A bottom sheet that offers share targets for one ShareObject: a Facebook link share, WeChat chat
 * and Moments, and the system share chooser. The object travels in the fragment arguments as a
 * Serializable, so it survives when the sheet is re-created. onCreateView reads it back before
 * wiring each button. The WeChat buttons are shown only when the WeChat app is installed. Their
 * actions, and the chooser, are handled by SharingView.
 */
package io.dalvimex.snappy.client.main.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;

public class ShareBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Set from the arguments in onCreateView. The constructor does not set it, so nothing can read
     * it before the view is created.
     */
    @NonNull
    private SharingView.ShareObject shareObject;

    /**
     * Used by the fragment manager when it re-creates the sheet; the ShareObject comes back from
     * the arguments.
     */
    public ShareBottomSheetFragment() {
    }

    public ShareBottomSheetFragment(@NonNull SharingView.ShareObject shareObject) {
        Bundle args = new Bundle();
        // The object is kept in the arguments, not a field, so the fragment manager can restore it
        // after re-creating the sheet with the no-argument constructor.
        args.putSerializable("shareObject", shareObject);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        shareObject = (SharingView.ShareObject) requireArguments().getSerializable("shareObject");
        View v = inflater.inflate(
                R.layout.fragment_share_bottom_sheet_fragment,
                container,
                false);

        View fb = v.findViewById(R.id.facebook);
        View wechat = v.findViewById(R.id.wechat);
        View wechatMoments = v.findViewById(R.id.wechat_moments);
        View more = v.findViewById(R.id.more);

        fb.setOnClickListener(view -> {
            // When the Facebook dialog can't show link content, a tap on this button does nothing.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareDialog shareDialog = new ShareDialog(this);
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setQuote(shareObject.title + "\n" + shareObject.description)
                        .setContentUrl(Uri.parse(shareObject.url))
                        .build();

                shareDialog.show(linkContent);
            }
        });

        // Without a host activity, the WeChat buttons keep the visibility set in the layout.
        if (getActivity() != null) {
            IWXAPI wxapi = ((ClientApplication) getActivity().getApplication()).getWXApi();

            if (wxapi.isWXAppInstalled()) {
                wechat.setVisibility(View.VISIBLE);
                wechatMoments.setVisibility(View.VISIBLE);
            } else {
                wechat.setVisibility(View.GONE);
                wechatMoments.setVisibility(View.GONE);
            }
        }

        wechat.setOnClickListener(view -> {
            // Each WeChat button passes its own scene: WXSceneSession for a chat and
            // WXSceneTimeline for Moments.
            if (getActivity() != null) SharingView.showToWechat(getActivity(), SendMessageToWX.Req.WXSceneSession, shareObject); });

        wechatMoments.setOnClickListener(view -> {
            if (getActivity() != null) SharingView.showToWechat(getActivity(), SendMessageToWX.Req.WXSceneTimeline, shareObject); });

        more.setOnClickListener(view -> {
            if (getActivity() != null) SharingView.shareMore(getActivity(), shareObject); });

        return v;
    }
}
