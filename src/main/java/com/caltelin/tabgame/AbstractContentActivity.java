/*
 * Base activity that applies an optional fixed app language before any layout is built. On every
 * setContentView, it wires the header's home button to a shared click listener and fills the
 * header title with the subclass's getActivityTitle text in an optional asset font. Layouts
 * without these header views are left as they are.
 */
package com.caltelin.tabgame;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import com.caltelin.tabgame.listeners.HeaderClickListener;
import com.caltelin.tabgame.preferences.SettingsPreference;

import java.util.Locale;

/**
 * - sets the title for the header
 * - sets a callback
 */
public abstract class AbstractContentActivity extends FragmentActivity {

    private static final String LOG_TAG = AbstractContentActivity.class.getName();
    /**
     * A single static listener instance is shared by every activity of this type.
     */
    private final static HeaderClickListener listener = new HeaderClickListener();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before subclasses call setContentView, so resources loaded afterwards use the
        // chosen locale.
        setLanguage();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        try {
            View headerHome = findViewById(R.id.header_home);
            if (headerHome != null) {
                headerHome.setOnClickListener(listener);
            }

            // Null when the layout has no R.id.header_title view; otherwise it is that view's id.
            Integer viewID = getTitleViewID();
            if (viewID != null) {
                View headerTitle = findViewById(viewID);
                String title = getActivityTitle();
                // A missing view, a view that is not a TextView, or a null title leaves the
                // layout's own header untouched.
                if (headerTitle != null && headerTitle instanceof TextView && title != null) {
                    TextView titleView = (TextView) headerTitle;
                    titleView.setText(title);
                    setHeaderFontIfExists(titleView);
                }
            }
        } catch (InflateException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    private void setLanguage() {

        // fixing of language can be set via use_language boolean
        boolean useLanguage = getResources().getBoolean(R.bool.use_language);
        String selectedLanguage = SettingsPreference.getSelectedLanguage();
        // The locale is overridden only when the use_language resource is true and a language has
        // been stored; otherwise the device locale stays.
        if (useLanguage && !selectedLanguage.isEmpty()) {

            Locale locale = new Locale(selectedLanguage);
            Resources res = getResources();

            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            res.updateConfiguration(conf, dm);
        }
    }

    private Integer getTitleViewID() {
        View headerTitle = findViewById(R.id.header_title);
        if (headerTitle != null) {
            return headerTitle.getId();
        }
        return null;
    }


    private void setHeaderFontIfExists(TextView titleView) {
        // an empty font path keeps the default font
        String fontPath = getString(R.string.header_font_path);
        if (!fontPath.isEmpty()) {
            Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
            titleView.setTypeface(tf);
        }
    }

    protected abstract String getActivityTitle();

}
