/*
 * Shows the privacy policy inside the base web view activity and handles two kinds of links
 * itself: the imprint file name opens the Imprint screen, and mailto links open an email app
 * chooser.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.net.Uri;

public class PrivacyPolicy extends BaseWebviewActivity {

	private static final String LOG_TAG = PrivacyPolicy.class.getName();


	@Override
	protected String getWebViewContent() {
		return getString(R.string.privacy_policy_file_name);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.privacy_policy);
	}

	@Override
	public boolean onLinkClicked(String url) {

		// Returns true when the link was handled here; false, also for a null url, leaves it to
		// the caller.
		if (url == null) {
			return false;
		}

		if (url.equals(getString(R.string.imprint_file_name))) {
			Intent intent = new Intent(this, Imprint.class);
			startActivity(intent);
			return true;
		} else if (url.startsWith("mailto:")) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, url);
			startActivity(Intent.createChooser(emailIntent, ""));
			return true;
		} else {
			return false;
		}
	}
}
