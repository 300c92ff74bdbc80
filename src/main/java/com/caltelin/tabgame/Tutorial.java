/*
 * Shows the tutorial in the shared web-view screen, taking both the title and the content from
 * string resources.
 */
package com.caltelin.tabgame;

public class Tutorial extends BaseWebviewActivity {
    private static final String LOG_TAG = Tutorial.class.getName();

    @Override
    protected String getActivityTitle() {
        return getString(R.string.activity_title_tutorial);
    }

    @Override
    protected String getWebViewContent() {
        return getString(R.string.tutorial_file_name);
    }
}
