/*
 * Binds waypoint data to a list item view through a ViewHolder kept in the view's tag. initView
 * finds the child views once, using ids from subclasses. fillView then fills the icon, distance,
 * points, title and map link for a waypoint id, and resetView clears the text and icon so the row
 * can be reused. Whether the distance is shown depends on the event's GPS setting and, for iBeacon
 * check-in, on whether a beacon distance is known.
 */
package com.caltelin.tabgame.viewadapter;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.DrawableStorage;
import com.caltelin.tabgame.views.links.LinearWaypointLinkLayout;
import com.caltelin.tabgame.views.links.Links;
import com.caltelin.tabgame.views.links.RelativeWaypointLinkLayout;

public abstract class AbstractWaypointAdapter {

	private static final String LOG_TAG = AbstractWaypointAdapter.class.getName();
    /**
     * Read once in the constructor, so a later change to the event's GPS setting does not reach an
     * existing adapter.
     */
    private boolean hideDistance = false;

    static class ViewHolder {
		TextView item_tabspot;	// tab spot id
		ImageView icon;			// tab spot icon
		TextView distance;		// distance to spot
		TextView points;		// points from spot
		TextView title;			// name from spot
		ImageView item_go;		// walk to tab spot

		RelativeWaypointLinkLayout mapLink;

		LinearWaypointLinkLayout questLink;
	}

	public AbstractWaypointAdapter() {
        this.hideDistance = EventPreference.getInstance().isGPSDisabled();
    }

	protected void resetView(View view) {
		if ( view == null ) return;
		ViewHolder vh = (ViewHolder) view.getTag();
		// Clearing happens only when the holder and all four cleared views exist; a view without a
		// holder is left unchanged.
		if ( vh == null || vh.icon == null || vh.distance == null || vh.points == null || vh.title == null ) return;
		vh.icon.setImageDrawable(null);
		vh.distance.setText("");
		vh.points.setText("");
		vh.title.setText("");
	}

	public View initView(View view) {
		ViewHolder holder = new ViewHolder();
		// A failed lookup, such as a ClassCastException from a view of another type, is logged and
		// leaves null fields in the holder. The holder is still attached as the tag.
		try {
			holder.icon = (ImageView) view.findViewById(getIconImageViewId());
			holder.distance = (TextView) view.findViewById(getDistanceTextViewId());
			holder.points = (TextView) view.findViewById(getPointsTextViewId());
			holder.title = (TextView) view.findViewById(getTitleTextViewId());

			holder.mapLink = (RelativeWaypointLinkLayout) view.findViewById(getMapLinkId());

		} catch (Exception e) {
			Log.i(LOG_TAG, "Did not find all view elements", e);
		}
		view.setTag(holder);
        return view;
	}

	public void fillView(Integer waypointId, View view, boolean displayDistance) {
		// Looks in the visible list first, then in the hidden waypoints; an unknown id leaves the
		// view untouched.
		WaypointDB waypoint = getWaypointById(waypointId);
		if ( waypoint == null ) return;
		try {
			Drawable waypointMarker = DrawableStorage.getWaypointCoin(waypoint);
			ViewHolder holder = (ViewHolder) view.getTag();

			if ( holder != null ) {
				if ( waypointMarker != null && holder.icon != null ) {
					holder.icon.setImageDrawable(waypointMarker);
				}

                setDistance(holder.distance, waypoint);

				holder.points.setText(String.valueOf(waypoint.getPoints()));
				holder.title.setText(getWaypointTitle(waypoint));
				try {
					// The map link gets a link only when the target_allow_map_link resource is
					// true; the waypoint is stored as the link's tag in either case.
					if ( view.getContext().getResources().getBoolean(R.bool.target_allow_map_link) ) {
						holder.mapLink.setLink(Links.map);
					}
				} catch ( NullPointerException e ) {
				}
				holder.mapLink.setTag(waypoint);
			}
		} catch(Error | Exception e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	protected static WaypointDB getWaypointById(int waypointId) {
		WaypointDB w = TGWaypointList.getInstance().getById(waypointId);
		if ( w == null ) { w = TGWaypointList.getInstance().getHiddenWaypointById(waypointId); }
		return w;
	}

	protected abstract int getIconImageViewId();
	protected abstract int getDistanceTextViewId();
	protected abstract int getPointsTextViewId();
	protected abstract int getTitleTextViewId();
	protected abstract int getTabSpotNrTextViewId();
	protected abstract int getMapLinkId();

	protected abstract String getWaypointTitle(WaypointDB waypoint);

    private void setDistance(TextView distanceTextView, WaypointDB waypoint) {
        if(waypoint == null) {
            return;
        }
        String distance = waypoint.getDistanceFromHereAsGermanString(true);
        // Made visible first, so a recycled row that was hidden before can show its text again.
        distanceTextView.setVisibility(View.VISIBLE);
        // When GPS is not hidden, the distance text is always shown. When it is hidden, only
        // iBeacon waypoints on a new enough API whose beacon distance is 0 or more show it. A
        // negative beacon distance makes the view INVISIBLE, which keeps its layout space.
        if(this.hideDistance) {
            if(waypoint.getCheckInType() == CheckInType.withIBeacon) {
                // ibeacon distance only with api minimum JellyBean (18)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    IBeaconManager iBeaconManager = IBeaconManager.getInstance(ActivityUtil.getCurrentActivity());
                    if(iBeaconManager.getDistanceToBluLoc(waypoint) >= 0.0) {
                        distanceTextView.setText(distance);
                    } else {
                        // hide distance
                        distanceTextView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // hide distance
                    distanceTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                // hide distance
                distanceTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            distanceTextView.setText(distance);
        }
    }
}
