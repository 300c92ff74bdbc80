/*
 * Shows the imprint in a web view. Two kinds of link taps are handled here, and any other link is
 * reported as not handled.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.net.Uri;

/**
 * Shows the imprint.
 */
public class Imprint extends BaseWebviewActivity {

    private static final String LOG_TAG = Imprint.class.getCanonicalName();

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_menu_imprint);
    }

    @Override
    protected String getWebViewContent() {
        // Returns the resource string that names the content file, not the content itself.
        return getString(R.string.imprint_file_name);
    }

    @Override
    public boolean onLinkClicked(final String url) {
        // A tap on the privacy policy link opens PrivacyPolicy, and a mailto: link opens a chooser
        // for sending. Returning true marks the tap as handled, and a null or any other URL
        // returns false.
        if(url != null) {
            if(url.equals(getString(R.string.privacy_policy_file_name))) {
                final Intent showPrivacyPolicyIntent = new Intent(Imprint.this, PrivacyPolicy.class);
                startActivity(showPrivacyPolicyIntent);
                return true;
            } else if(url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                i.putExtra(Intent.EXTRA_EMAIL, url);
                startActivity(Intent.createChooser(i,""));
                return true;
            }
        }
        return false;
    }

}
