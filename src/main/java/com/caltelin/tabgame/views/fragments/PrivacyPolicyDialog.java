/*
 * Builds the privacy policy dialog on top of WebViewDialog. onCreate sets the title and button
 * labels before the inherited onCreateDialog reads them, and onCreateDialog then loads the policy
 * file into the layout that the inherited step inflated.
 */
package com.caltelin.tabgame.views.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.system.WebViewUtil;

/**
 * Shows the privacy policy; the user must accept (OK) or decline (cancel) it.
 */
public class PrivacyPolicyDialog extends WebViewDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot close it, so the user has to pick one of the
        // buttons.
        setCancelable(false);
        setDialogTitle(getString(R.string.privacy_policy));
        setOkButtonText(getString(R.string.ok));
        setCancelButtonText(getString(R.string.cancel));
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must follow the super call, because layout is only inflated there.
        WebViewUtil.fillWebViewWithUrl(getActivity(), layout, getString(R.string.privacy_policy_file_name));
        return dialog;
    }
}
