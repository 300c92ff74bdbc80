/*
 * Binds waypoint rows of a list on top of AbstractWaypointAdapter, supplying the row's view IDs
 * and adding a tab spot header, a quest link and a go icon. initView extends the base row's
 * ViewHolder, which lives in the view tag and is shared with the base class. fillView by list
 * position sets the header and link, resets the row, then hands over to fillView by waypoint ID,
 * which runs the base fill and colours the go icon by check-in reachability.
 */
package com.caltelin.tabgame.viewadapter;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.MapFunctions;
import com.caltelin.tabgame.views.links.LinearWaypointLinkLayout;
import com.caltelin.tabgame.views.links.LinkLayoutTag;
import com.caltelin.tabgame.views.links.Links;

public class WaypointListItemAdapter extends AbstractWaypointAdapter {

	private static final String LOG_TAG = WaypointListItemAdapter.class.getName();

	@Override
	protected String getWaypointTitle(WaypointDB w) {
		final QuestDB quest = w.getQuest();
		if (quest != null) {
			return quest.getName();
		} else {
			return w.getTitle();
		}
	}

	/**
	 * Initialisiert den View.
	 *
	 * Zugrunde liegt der nicht unwahrscheinliche Fall, dass beim scrollen das
	 * cellView wiederverwendet wird.
	 *
	 * @param view
	 * @return
	 */
	@Override
	public View initView(View view) {

		// The base class builds the row and stores its ViewHolder as the tag; this override only
		// adds the holder fields it fills later.
		final View superView = super.initView(view);

		// Entpacken von Referenzen auf die View-Elemente in die ViewHolder-Klasse
		final ViewHolder vh = (ViewHolder)superView.getTag();

		// A failing cast is only logged, and the fields after it stay unset.
		try {
			vh.questLink = (LinearWaypointLinkLayout) superView.findViewById(R.id.questlist_item_questLink);
			vh.item_go = (ImageView) superView.findViewById(R.id.questlist_item_go);
			vh.item_tabspot = (TextView) superView.findViewById(getTabSpotNrTextViewId());
		} catch (final Exception e) {
			Log.i(LOG_TAG, "Did not find all view elements");
		}

		superView.setTag(vh);

		return superView;
	}


	/**
	 * Inhalt des cellViews füllen
	 *
	 * @param l
	 * @param position
	 * @param cellView
	 * @param isSelected
	 */
	public void fillView(TGWaypointList l, int position, View cellView, boolean isSelected) {

		final ViewHolder vh = (ViewHolder)cellView.getTag();

		// The position must be a valid index into the list's waypoints, because this lookup is
		// outside any try block.
		final WaypointDB w = l.getWaypointList().get(position);

		if (vh != null) {
			try {
				// With the map-link flag on, the header carries the waypoint number: number 3
				// gives the tab spot label, a space and 3. With the flag off it is the label
				// alone.
				final String tabSpotHeaderTxt = (cellView.getResources().getBoolean(
						R.bool.target_allow_map_link) ? cellView.getContext().getString(R.string.quest_tabspot) + " "
										+ w.getWegpunktNummer() : cellView.getContext().getString(R.string.quest_tabspot));
				vh.item_tabspot.setText(tabSpotHeaderTxt);

				vh.questLink.setLink(Links.quest);
				vh.questLink.setTag(new LinkLayoutTag(l, w.getWaypointId()));

			} catch (final Exception e) {
				Log.i(LOG_TAG, "Did not find all view elements");
			}
		}

		// Reset comes first so a recycled row drops the previous waypoint's state before the
		// ID-based fill writes the new one.
		resetView(cellView);
		fillView(w.getWaypointId(), cellView, isSelected);
	}

	/**
	 * Resetet die View auf den Ursprungszustand. Das ist notwendig, da jedes
	 * CellView recycelt wird
	 *
	 * @param view
	 */
	@Override
	protected void resetView(View view) {

		super.resetView(view);

		try {
			final ViewHolder holder = (ViewHolder)view.getTag();

			// With GPS enabled the go icon returns to red; with GPS disabled it keeps whatever
			// image it had.
			if (!EventPreference.getInstance().isGPSDisabled()) {
				holder.item_go.setImageResource(R.drawable.liste_red);
			}
		} catch (Error | Exception e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	/**
	 * Inhalt des cellView setzen
	 *
	 * @param waypointId
	 * @param cellView
	 * @param isSelected
	 */
	@Override
	public void fillView(Integer waypointId, View cellView, boolean isSelected) {

		// Quest checken, ob in Reichweite
		final WaypointDB w = TGWaypointList.getInstance().getById(waypointId);

		// The waypoint is looked up by ID in the shared TGWaypointList instance, not in the list
		// passed to the position-based overload.
		super.fillView(waypointId, cellView, isSelected);

		try {
			final ViewHolder holder = (ViewHolder) cellView.getTag();

			// Red only when the waypoint is out of check-in range and its type is none of the five
			// listed; a QR waypoint out of range is still green.
			if (!MapFunctions.isInRangeForCheckin(w)
					&& w.getCheckInType() != CheckInType.withoutGPS
					&& w.getCheckInType() != CheckInType.withQR
					&& w.getCheckInType() != CheckInType.withIBeacon
					&& w.getCheckInType() != CheckInType.withAR
					&& w.getCheckInType() != CheckInType.withPassword) {
				holder.item_go.setImageResource(R.drawable.liste_red);
			} else {
				holder.item_go.setImageResource(R.drawable.liste_green);
			}
		} catch (Error | Exception e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	/**
	 * These IDs tell the base adapter which views of a row to use; the tab spot ID is also read by
	 * initView here.
	 */
	@Override
	protected int getDistanceTextViewId() {
		return R.id.questlist_item_distance;
	}

	@Override
	protected int getIconImageViewId() {
		return R.id.questlist_item_icon;
	}

	@Override
	protected int getMapLinkId() {
		return R.id.questlist_item_iconWrapper;
	}

	@Override
	protected int getPointsTextViewId() {
		return R.id.questlist_item_points;
	}

	@Override
	protected int getTabSpotNrTextViewId() {
		return R.id.questlist_item_tabspot;
	}

	@Override
	protected int getTitleTextViewId() {
		return R.id.questlist_item_title;
	}
}
