/*
 * Lists events in rows, each backed by an Event for display and by the EventResponse at the same
 * index for its id and for joining it. A row is highlighted when its id matches the event saved in
 * EventPreference. Tapping a row vibrates, checks connectivity and any queued requests, then runs
 * ChooseEventController with a wrapper that logs and signals the given callback. newEventListItem
 * appends to both lists in step so their indexes stay aligned.
 */
package com.caltelin.tabgame.listadapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClientQueue;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.Event;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.ChooseEventController;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends ArrayAdapter<Event> implements INewEventListItem {

    private final static String LOG_TAG = EventsAdapter.class.getCanonicalName();

    /**
     * Kept as an Activity because the dialogs and the controller take it as their context.
     */
    private Activity context;
    /**
     * Layout inflated for each new row.
     */
    private int viewResourceId;
    /**
     * Parallel to the adapter's Event items: getView reads both by the same position, so this list
     * must keep the same length and order as the items. It is the caller's list itself, so
     * newEventListItem's additions appear in it too.
     */
    private List<EventResponse> eventResponseList;
    /**
     * Signalled after the controller's callback fires; may be null, which chooseEvent checks
     * before calling it.
     */
    private MyEvent mCallback;

    /**
     * A new adapter for events
     *
     * @param context
     * @param textViewResourceId
     * @param objects
     */
    public EventsAdapter(Activity context, int textViewResourceId,
                         ArrayList<Event> objects, List<EventResponse> responses, MyEvent myEvent) {
        super(context, textViewResourceId, objects);
        this.context = context;
        viewResourceId = textViewResourceId;
        eventResponseList = responses;
        mCallback = myEvent;
    }

    /**
     * Caches a row's background and four text views in the view's tag so that rebinding a recycled
     * row skips findViewById.
     */
    public class ViewHolder {


        View background;
        TextView eventTitle;
        TextView eventStart;
        TextView eventEnd;
        TextView eventDescription;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // init
        Event item = getItem(position);
        // Looked up by the same position as the Event, so a response list shorter than the items
        // throws IndexOutOfBoundsException here.
        final EventResponse eventResponse = eventResponseList.get(position);
        ViewHolder viewHolder;
        // If our list item view doesn't exist yet
        if (convertView == null) {
            // First use of this row: inflate it, look up its child views once and store the holder
            // as the tag.
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(viewResourceId, null);

            viewHolder.background = convertView.findViewById(R.id.eventlist_listitem);
            viewHolder.eventTitle = (TextView) convertView.findViewById(R.id.eventlist_item_title);
            viewHolder.eventStart = (TextView) convertView.findViewById(R.id.eventlist_item_start);
            viewHolder.eventEnd = (TextView) convertView.findViewById(R.id.eventlist_item_end);
            viewHolder.eventDescription = (TextView) convertView.findViewById(R.id.eventlist_item_description);

            convertView.setTag(viewHolder);
        } else {
            // Recycled row: reuse the holder stored when it was inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }


        viewHolder.eventTitle.setText(item.getTitle());
        viewHolder.eventStart.setText(item.getStart());
        viewHolder.eventEnd.setText(item.getEnd());
        viewHolder.eventDescription.setText(Util.removeHtmlTags(item.getDescription()));

        // marker for selected event
        if (EventPreference.getInstance().getEventResponse() != null) {
            // check active event
            if (eventResponse.getId_event().equalsIgnoreCase(EventPreference.getInstance().getEventResponse().getId_event())) {

                // The row whose id matches the saved event, compared ignoring case, gets the grey
                // gradient, and every other row gets the transparent one. When no event is saved,
                // neither background is set.
                viewHolder.background.setBackgroundResource(R.drawable.tg_gradient_transparentgrey_grey);

            } else {
                viewHolder.background.setBackgroundResource(R.drawable.tg_gradient_transparent_grey);
            }
        }
        // define click handler for joining this event
        convertView.setOnClickListener(new View.OnClickListener() {
            // A new listener is attached on every bind, so it captures this position's item and
            // response rather than those of the row the view last showed.
            @Override
            public void onClick(View v) {

                // vibrate
                Util.singleButtonVibration(context);
                // call dialog
                chooseEventDialog(item, eventResponse);
            }
        });


        return convertView;
    }

    @Override
    public void newEventListItem(EventResponse eventResponse) {

        // The response is appended before the Event, so a redraw triggered by add already finds a
        // response at the new index.
        eventResponseList.add(eventResponse);

        // The Event only carries display text built from the response. Selection and joining
        // always go through the response.
        Event eventItem = new Event();

        eventItem.setTitle(eventResponse.getName());
        eventItem.setStart(Util.getFormattedTime(eventResponse.getEvdatum(), eventResponse.getEvstart(), eventResponse.getEvstart()));
        eventItem.setEnd(Util.getFormattedTime(eventResponse.getEvenddatum(), eventResponse.getEvende(), eventResponse.getEvende()));
        eventItem.setDescription(Util.removeHtmlTags(eventResponse.getEvcommentdt()));

        add(eventItem);

    }


    /**
     * Delegates unchanged to ArrayAdapter.add.
     */
    @Override
    public void add(Event event) {
        super.add(event);
    }

    private void chooseEventDialog(final Event item, final EventResponse eventResponse) {
        // Offline: show the not-online dialog and choose nothing.
        if (!Util.isOnline(getContext())) {
            Util.showNotOnlineDialog(context, null);
        } else {
            // check whether requests are running in the background
            int requestCount = JsonClientQueue.getInstance().getRequestsCount();
            // Requests still queued in JsonClientQueue: their count is formatted into the warning
            // text, and the event is chosen only from the OK callback of that dialog.
            if (requestCount > 0) {
                // show warning dialog and force user to click ok
                Util.showAlertOkay(getContext(), String.format(getContext().getString(R.string.dialog_new_event_message), requestCount),
                        getContext().getString(R.string.dialog_new_event_title),
                        new MyEvent() {
                            @Override
                            public void call() {
                                // user has cleared, choose the event
                                chooseEvent(item, eventResponse);
                            }
                        },
                        true);

            } else {
                // go one and choose the event
                chooseEvent(item, eventResponse);
            }
        }
    }

    /**
     * Call callback for choosing event
     */
    private void chooseEvent(final Event item, final EventResponse eventResponse) {
        // The controller gets the Activity, the response and a callback that logs the chosen title
        // and then notifies mCallback if it is set.
        ChooseEventController chooseEventController = new ChooseEventController(context, eventResponse,
                new MyEvent() {
                    @Override
                    public void call() {
                        Log.d(LOG_TAG, "New event selected: " + item.getTitle());
                        // notify fragment, that selectedEvent has changed
                        if (mCallback != null) {
                            mCallback.call();
                        }
                    }
                });

        try {
            // A UseCaseControllerException from execute is shown as an untitled alert containing
            // its message.
            chooseEventController.execute();

        } catch (UseCaseControllerException e) {
            Util.showAlertOkayWithoutTitle(context, e.getMessage());
        }
    }
}
