package com.caltelin.tabgame.listadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.model.QuizMultipleChoice;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.system.Util;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * This adapter attach a WaypointDB to a listview.
 *
 */
public class QuestMultipleChoiceAdapter extends RecyclerView.Adapter<QuestMultipleChoiceAdapter.ViewHolder> {

    /* logger */
    private static final String LOG_TAG = QuestMultipleChoiceAdapter.class.getName();

    private Context context;
    private MyEvent callback;
    private WaypointDB waypoint;

    private ArrayList<QuizMultipleChoice> solutions;

    /**
     * Set the Waypoint
     * @param waypoint
     */
    public QuestMultipleChoiceAdapter(Context context, WaypointDB waypoint, MyEvent callback) {
        this.context = context;
        this.waypoint = waypoint;
        this.callback = callback;
        // Answer objects are built once, so the checked state lives in them and not in the views,
        // and it survives view recycling. The waypoint and its quest must be non-null.
        setSolutions();
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_quest_mc, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        QuizMultipleChoice answer = solutions.get(position);
        viewHolder.textView.setText(answer.getName());

        // Both states are set explicitly because a recycled holder would otherwise keep the
        // previous row's checkbox state.
        if (answer.isChecked()){
            viewHolder.checkBox.setChecked(true);
        }else {
            viewHolder.checkBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return solutions.size();
    }

    /**
     * Return true if there are no checked answer at all.
     * This means the list is 'empty'.
     * @return
     */
    public boolean isEmpty(){
        // With no solutions at all this returns true, the same as when nothing is checked.
        for (QuizMultipleChoice answer : solutions){
            if (answer.isChecked()){
                return false;
            }
        }
        return true;
    }

    /**
     * Return all selected solutions
     * @return
     */
    public LinkedList<String> getUserAnswer(){

        // Answers come back in the order of the quest's solutions, unchecked ones left out.
        LinkedList<String> result = new LinkedList<>();

        for(QuizMultipleChoice answer : solutions){
            if (answer.isChecked()){
               result.add(answer.getName());
            }
        }
        return result;
    }

    /**
     * Return a item by index.
     * @param index
     * @return
     */
    private QuizMultipleChoice getItem(int index) {
        // getAdapterPosition can be -1 while the holder is not bound to a position. Callers then
        // get null and do nothing.
        if(index >= 0 && index < getItemCount()) {
            return solutions.get(index);
        }
        return null;
    }

    /**
     * Create QuizMultipleChoice-convinience class-instances for comfortably access.
     */
    private void setSolutions() {
        solutions = new ArrayList<QuizMultipleChoice>();
        // Each solution string gets its own entry, so duplicate strings become separate,
        // independently checkable answers.
        for(String s : waypoint.getQuest().getSolutions()) {
            QuizMultipleChoice tmp = new QuizMultipleChoice(s);
            solutions.add(tmp);
        }
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView textView;
        public CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.row_text_view);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.row_checkbox);
            // The row and the checkbox share one listener and are told apart by view id.
            this.itemView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // While the waypoint is not aktiv every click is ignored, including vibration and
            // callback.
            if(waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                // Gebe den Benutzer Feedback, dass er gedrückt hat.
                Util.singleButtonVibration(context);
                // check if is an 'offical' checkbox??
                if (view.getId() == R.id.row_checkbox && view instanceof CheckBox) {
                    // The checkbox has already toggled itself before this listener runs, so the
                    // model copies the widget's state.
                    QuizMultipleChoice item = getItem(getAdapterPosition());
                    if (item != null) {
                        item.setChecked(checkBox.isChecked());
                    }
                }
                // when the row is clicked
                else if (view.getId() == R.id.row_mc) {
                    // A row click only changes state if the clicked view has id row_mc. The model
                    // is toggled first and then pushed to the checkbox.
                    QuizMultipleChoice item = getItem(getAdapterPosition());
                    if (item != null) {
                        item.toggleChecked();
                        checkBox.setChecked(item.isChecked());
                    }
                }
                // Notify Callback if want to do something at clicking a item?!
                if (callback != null) {
                    // The callback runs after every click while aktiv, even if no answer changed.
                    callback.call();
                }
            }
        }
    }

}
