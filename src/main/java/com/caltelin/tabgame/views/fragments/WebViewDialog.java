/*
 * Setters set the title, button texts, runnables and window size before onCreateDialog builds an
 * AlertDialog around the inflated layout. Arguments from newInstance supply the text and a title
 * that no setter gave. The dialog passes itself to WebViewUtil as listener; setRawContent keeps
 * the list WebViewUtil returns and onPageFinished hands it back once the page has loaded.
 * Subclasses can override layoutRes, addToHtmlHeader and onLinkClicked, and can use layout after
 * calling super.onCreateDialog.
 */
package com.caltelin.tabgame.views.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.system.WebViewUtil;

import java.util.ArrayList;

/**
 * A dialog showing HTML text in a web view, with an optional OK and cancel button, each running
 * its runnable.
 */
public class WebViewDialog extends DialogFragment implements WebViewUtil.OnWebViewListener {

    private static final String ARG_TEXT = "text";
    private static final String ARG_TITLE = "title";

    /** The inflated layoutRes(), set in onCreateDialog. */
    protected View layout;
    private String title;
    private String okButtonText;
    private String cancelButtonText;
    private Runnable okButtonRunnable;
    private Runnable cancelButtonRunnable;
    /**
     * Null until setDialogLayputParams is called; onStart resizes the window only when it is set.
     */
    private Integer width;
    private Integer height;
    /**
     * Set by setRawContent and handed back to WebViewUtil in onPageFinished; null when no text was
     * loaded.
     */
    private ArrayList<String> base64Strings;

    public static WebViewDialog newInstance(String text, String title) {
        WebViewDialog dialog = new WebViewDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    public void setOkButtonRunnable(Runnable okButtonRunnable) {
        this.okButtonRunnable = okButtonRunnable;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }

    public void setCancelButtonRunnable(Runnable cancelButtonRunnable) {
        this.cancelButtonRunnable = cancelButtonRunnable;
    }

    /** Size of the dialog's window, applied when it starts. */
    public void setDialogLayputParams(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent, since the AlertDialog places it through setView.
        layout = LayoutInflater.from(getActivity()).inflate(layoutRes(), null);
        WebViewUtil.setUpWebViewWrapper(layout, this);
        Bundle args = getArguments();
        if (args != null) {
            // A title from setDialogTitle takes precedence; the argument is used only when none
            // was set.
            if (title == null) title = args.getString(ARG_TITLE);
            // Content is loaded only when text was passed; subclasses that pass none fill layout
            // themselves, as PrivacyPolicyDialog does.
            if (args.getString(ARG_TEXT) != null) setRawContent(args.getString(ARG_TEXT));
        }
        DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons: the positive button runs okButtonRunnable and
                // any other, here only the negative button, runs cancelButtonRunnable.
                Runnable runnable = which == DialogInterface.BUTTON_POSITIVE ? okButtonRunnable : cancelButtonRunnable;
                if (runnable != null) runnable.run();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout);
        // An empty title is skipped just like a null one.
        if (title != null && !title.isEmpty()) builder.setTitle(title);
        // A button appears only when its text was set; a runnable set without its button text
        // never runs.
        if (okButtonText != null) builder.setPositiveButton(okButtonText, onButton);
        if (cancelButtonText != null) builder.setNegativeButton(cancelButtonText, onButton);
        AlertDialog dialog = builder.create();
        // builds the buttons now, so subclasses can enable or disable them before the dialog shows
        dialog.create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is null until the dialog is attached; height is always set together with
        // width, so checking width is enough.
        if (width != null && getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /** Shows the HTML in the dialog's web view, with addToHtmlHeader() in its head. */
    protected void setRawContent(String html) {
        base64Strings = WebViewUtil.fillWebViewWithText(getActivity(), layout, html, null, this);
    }

    protected int layoutRes() {
        return R.layout.webview_dialog;
    }

    @Override
    public boolean onLinkClicked(String url) {
        // Returns false for every link; subclasses override this to act on clicked links.
        return false;
    }

    @Override
    public void onPageFinished(WebView view) {
        WebViewUtil.onWebViewPageFinished(view, base64Strings);
    }

    @Override
    public String addToHtmlHeader() {
        return "";
    }
}
