/*
 * RelativeLayout counterpart of the waypoint link layout, written on its own rather than
 * inherited, with the same routing on the link kind. A map link expects a WaypointDB tag and
 * starts the link's activity with a "waypoint_id" string extra. A quest link expects a
 * LinkLayoutTag and runs SelectWaypointController. Unlike the linear variant it has no online
 * check and no link getter. It vibrates in onClick using the view's context rather than inside
 * beforeFollowLink.
 */
package com.caltelin.tabgame.views.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.SelectWaypointController;

/**
 * Class for RelativeLayout containing onClick() to follow a link for the specified Waypoint
 */
public class RelativeWaypointLinkLayout extends RelativeLayout implements View.OnClickListener {

    private static final String LOG_TAG = RelativeWaypointLinkLayout.class.getName();

    private Links link;
    private IOnBeforeFollowLink beforeFollowLinkListener;

    public IOnBeforeFollowLink getBeforeFollowLinkListener() {
        return beforeFollowLinkListener;
    }

    public void setBeforeFollowLinkListener(IOnBeforeFollowLink beforeFollowLinkListener) {
        this.beforeFollowLinkListener = beforeFollowLinkListener;
    }

    public RelativeWaypointLinkLayout(Context context) {
        super(context);
    }

    public void setLink(Links link) {
        this.link = link;
    }

    public RelativeWaypointLinkLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // defStyle is ignored; only attrs is passed to the superclass.
        setMyOnClickListener();
    }

    public RelativeWaypointLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only these two constructors register the click listener; a layout built with the
        // one-argument constructor does not react to clicks unless a listener is set elsewhere.
        setMyOnClickListener();
    }

    private void setMyOnClickListener() {

        setOnClickListener(this);
    }

    /**
     * Returns true without a listener or when its beforeFollowLink() completes; on an exception,
     * onError() receives it and the result is the inverse of exitOnError(). No vibration happens
     * here.
     */
    public boolean beforeFollowLink() {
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
    public void onClick(View view) {

        // Vibrates before the hook runs, so a click the hook vetoes still vibrates.
        Util.singleButtonVibration(view.getContext());

        boolean execute = beforeFollowLink();
        if (!execute) {
            return;
        }

        Object tagValue = getTag();
        // With no tag nothing is opened, even though the hook has already run.
        if (tagValue == null) {

            return;
        }

        if (Links.map == link) {
            // For map links the tag must be a WaypointDB; any other tag type makes this cast throw
            // ClassCastException.
            WaypointDB  waypointDB = (WaypointDB) tagValue;

            String extraValue = waypointDB.getWaypointId().toString();
            Intent intent = new Intent(view.getContext(), link.getClazz());
            intent.putExtra("waypoint_id", extraValue);
            view.getContext().startActivity(intent);
        }
        else if (Links.quest == link) {

            // Quest clicks need a LinkLayoutTag and an Activity context for the controller;
            // otherwise the click is silently ignored.
            if (tagValue instanceof LinkLayoutTag
                    && view.getContext() instanceof Activity ) {

                LinkLayoutTag linkLayoutTag = (LinkLayoutTag) tagValue;

                Activity activity = (Activity) view.getContext();

                try {
                    new SelectWaypointController(activity, linkLayoutTag.getWaypointId()).execute();
                }catch (UseCaseControllerException e) {
                    // Controller failures surface as an alert instead of escaping the click
                    // handler.
                    Util.showErrorAlert(e, activity);
                }

            }

        }

    }

}
