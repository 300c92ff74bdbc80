/*
 * A LinearLayout that acts as a link: a click first checks connectivity, then runs an optional
 * hook that may veto the click, and only then starts the activity class returned by the held Links
 * value's getClazz(). When the device is offline, a dialog is shown whose retry callback runs the
 * whole click again, so the hook and the navigation happen only once the device is online. Only
 * the two- and three-argument constructors register the layout as its own click listener; the
 * one-argument constructor leaves clicks unhandled.
 */
package com.caltelin.tabgame.views.links;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.Util;

/**
 * LinearLayout containing onClick() to follow a link when it is clicked
 */
public class LinearLinkLayout extends LinearLayout implements View.OnClickListener {
    private static final String LOG_TAG = "TabGame.AbstractLinearLinkLayout.java";

    private Links link;

    private IOnBeforeFollowLink beforeFollowLinkListener;


    public IOnBeforeFollowLink getBeforeFollowLinkListener() {
        return beforeFollowLinkListener;
    }

    public void setBeforeFollowLinkListener(IOnBeforeFollowLink beforeFollowLinkListener) {
        this.beforeFollowLinkListener = beforeFollowLinkListener;
    }

    public LinearLinkLayout(Context context) {
        super(context);
    }

    public void setLink(Links link) {
        this.link = link;
    }

    public Links getLink() {
        return link;
    }

    public LinearLinkLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // The defStyle argument is not passed on; only attrs reaches the superclass.
        setMyOnClickListener(this);
    }

    public LinearLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMyOnClickListener(this);
    }
    /**
     * Protected so that subclasses can register again; because onClick is resolved virtually, an
     * override in a subclass receives the clicks either way.
     */
    protected void setMyOnClickListener(final OnClickListener listener) {
        setOnClickListener(listener);
    }


    /**
     * Vibrates first, then returns true when there is no listener or the listener's
     * beforeFollowLink() completes. If it throws, the exception goes to onError() and the result
     * is the inverse of exitOnError(): for example, exitOnError() returning true gives false, and
     * the click is dropped.
     */
    public boolean beforeFollowLink() {
        Util.singleButtonVibration(ActivityUtil.getCurrentActivity());
        boolean execute = true;
        if (getBeforeFollowLinkListener() != null) {
            try {
                getBeforeFollowLinkListener().beforeFollowLink();
            } catch (Exception e) {
                getBeforeFollowLinkListener().onError(e);
                execute = !getBeforeFollowLinkListener().exitOnError();
            }
        }

        return execute;
    }

    @Override
    public void onClick(View v) {

        if (! Util.isOnline(ActivityUtil.getCurrentActivity() )) {

            Util.showNotOnlineDialog(ActivityUtil.getCurrentActivity(),
                    new MyEvent() {

                        @Override
                        public void call() {
                            // Retry calls onClick with the same view, which checks connectivity
                            // again, so the dialog can reappear until the device is online.
                            LinearLinkLayout.this.onClick(v);
                        }
                    },
                    new MyEvent() {

                        @Override
                        public void call() {

                        }
                    });
            return;
        }

        // Runs only after the online check, so an offline click neither vibrates nor calls the
        // hook.
        boolean execute = beforeFollowLink();
        if (!execute) {
            return;
        }

        // With no link set, the hook and vibration still happen but no activity is started.
        if (link != null) {
            Intent intent = new Intent(v.getContext(), link.getClazz());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            v.getContext().startActivity(intent);
        }

    }
}
