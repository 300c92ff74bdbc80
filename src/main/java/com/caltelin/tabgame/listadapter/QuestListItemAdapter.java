/*
 * Shows the waypoints of a TGWaypointList as list rows. getView inflates the row layout only when
 * no recycled view is given and lets the shared WaypointListItemAdapter prepare it once with
 * initView; fillView then fills the row for that index on every call.
 */
package com.caltelin.tabgame.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.viewadapter.WaypointListItemAdapter;

/**
 * Display a quest as a listItem.
 * ATT The Arrayadapter works with generics.
 */
public class QuestListItemAdapter extends ArrayAdapter<WaypointDB> {

    /* logger */
    private static final String LOG_TAG = QuestListItemAdapter.class.getName();

    private int viewResourceId;
    private Context context;
    private TGWaypointList list;
    private WaypointListItemAdapter waypointListItemAdapter;

    public QuestListItemAdapter(Context context, int viewResourceId, TGWaypointList list) {
        // The base adapter gets the waypoint list, so the row count follows it, while rows are
        // filled from the TGWaypointList field.
        super(context, viewResourceId, list.getWaypointList());
        this.viewResourceId=viewResourceId;
        this.context=context;
        this.list = list;
        waypointListItemAdapter = new WaypointListItemAdapter();
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // A recycled view has already been through initView, so only new views are inflated and
        // prepared.
        if(view == null) {
            // Create a new instance of view and inflate it.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(viewResourceId, null);
            // add a holder to the view to improve performance
            view = waypointListItemAdapter.initView(view);
        }
        if(list != null) {
            waypointListItemAdapter.fillView(list, index, view, false);
        }
        return view;
    }

    public void setNewWaypointList(TGWaypointList itemlist){
        // itemlist is not stored; this only redraws from the list given to the constructor.
        this.notifyDataSetChanged();
    }

}
