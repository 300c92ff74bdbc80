/*
 * Shows the licenses of the external libraries used in a web view, with the title and the content
 * file name taken from string resources.
 */
package com.caltelin.tabgame;

/**
 * Shows information about external libraries that are used.
 */
public class Licenses extends BaseWebviewActivity {

    private static final String LOG_TAG = Licenses.class.getCanonicalName();

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_menu_licenses);
    }

    @Override
    protected String getWebViewContent() {
        return getString(R.string.licenses_file_name);
    }
}
