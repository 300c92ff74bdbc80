/*
 * Waypoint variant of the linear link layout that replaces the click handling and skips the
 * parent's online check. The click routes on the link kind and reads its data from the view tag. A
 * map link expects a WaypointDB tag and opens the link's activity with the waypoint id as a string
 * extra. A quest link expects a LinkLayoutTag and runs SelectWaypointController on the current
 * Activity. Any other link kind does nothing.
 */
package com.caltelin.tabgame.views.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.SelectWaypointController;

/**
 * Class for LinearLayout containing onClick() to follow a link for the specified Waypoint
 */
public class LinearWaypointLinkLayout extends LinearLinkLayout {

    private static final String LOG_TAG = LinearWaypointLinkLayout.class.getName();


    public LinearWaypointLinkLayout(Context context) {
        super(context);
    }


    public LinearWaypointLinkLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // The parent constructor has already registered this view as listener; either way clicks
        // reach the onClick override below.
        setMyOnClickListener(this);
    }

    public LinearWaypointLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMyOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // The hook, including the parent's vibration, runs before the tag is checked, so a click
        // on a layout without a tag still vibrates and fires the hook.
        boolean execute = beforeFollowLink();
        if (!execute) {
            return;
        }

        Object tagValue = getTag();
        Links link = getLink();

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

            // The controller needs an Activity, so a quest click is ignored when the tag is not a
            // LinkLayoutTag or the view sits in a non-Activity context.
            if (tagValue instanceof LinkLayoutTag
                    && view.getContext() instanceof Activity ) {

                LinkLayoutTag linkLayoutTag = (LinkLayoutTag) tagValue;

                Activity activity = (Activity) view.getContext();

                try {
                    new SelectWaypointController(activity, linkLayoutTag.getWaypointId()).execute();
                }catch (UseCaseControllerException e) {
                    Util.showErrorAlert(e, activity);
                }

            }

        }

    }

}
