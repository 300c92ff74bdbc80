package com.caltelin.tabgame.listadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.enums.VotingType;
import com.caltelin.tabgame.model.QuestVoting;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.system.Util;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * This adapter attach a WaypointDB to a listview.
 */
public class QuestVotingAdapter extends RecyclerView.Adapter<QuestVotingAdapter.ViewHolder> {


    /* logger */
    private static final String LOG_TAG = QuestVotingAdapter.class.getName();

    private Context context;
    private MyEvent callback;
    private Toast toast;

    private WaypointDB waypoint;

    /* All solutions of a Voting */
    private ArrayList<QuestVoting> solutions;

    private VotingType votingType;
    /**
     * If waypoint or its quest is null, these keep their defaults and votingType and solutions
     * stay null.
     */
    private int maxVotes = 0;
    private boolean exactVotes = false;

    /**
     * Initialize the waypoint and get all information
     * @param waypoint
     */
    public QuestVotingAdapter(Context context, WaypointDB waypoint, MyEvent callback) {
        this.context = context;
        this.waypoint = waypoint;
        this.callback = callback;

        if(waypoint != null && waypoint.getQuest() != null) {
            this.votingType = waypoint.getQuest().getVotingType();
            this.exactVotes = waypoint.getQuest().getExactVotes();
            this.solutions = getSolutions();
            //has to be called after solutions are set, max-votes depends on that value
            this.maxVotes = getMaxVotes();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_quest_voting, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Get the items in row. Here is normally the view set!?
     * @param viewHolder
     * @param position
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        QuestVoting item = solutions.get(position);
        viewHolder.textView.setText(item.getName());
        // doCheck finds the item from the holder's own adapter position and redraws only the
        // widget for the current voting type.
        viewHolder.doCheck();
    }

    @Override
    public int getItemCount() {
        return solutions == null ? 0 : solutions.size();
    }

    /**
     * Return the user answers, formatted according to the voting type.
     * @return
     */
    public LinkedList<String> getUserAnswer(){
        // Example: Thumbs marks 1 and 2 give "A(1)" and "B(-1)". Smileys marks 1, 2 and 3 give -1,
        // 0 and 1. Unmarked Thumbs or Smileys rows are left out. Stars rows are always included,
        // e.g. "C(0/5)" with no stars.
        LinkedList<String> result = new LinkedList<>();

        for(QuestVoting answer : solutions){
            switch (votingType) {
                case MC:
                    if (answer.isChecked()) {
                        result.add(answer.getName());;
                    }
                    break;
                case Thumbs:
                    if (answer.getMarks() == 1) {
                        result.add(answer.getName() + "(1)");;
                    } else if (answer.getMarks() == 2) {
                        result.add(answer.getName() + "(-1)");;
                    }
                    break;
                case Smileys:
                    if (answer.getMarks() == 1) {
                        result.add(answer.getName() + "(-1)");;
                    } else if (answer.getMarks() == 2) {
                        result.add(answer.getName() + "(0)");;
                    } else if (answer.getMarks() == 3) {
                        result.add(answer.getName() + "(1)");;
                    }
                    break;
                case Stars:
                    result.add(answer.getName() + "(" + answer.getMarks() + "/5)");
                    break;
            }
        }

        return result;
    }

    /**
     * Get the missing-number of votes to fill in.
     * Look for exact/min-votes attribute of the quest and go from there.
     * @return The number to display in the 'missing stars/votes'-toast
     */
    public String getMissingVotesString() {
        // Returns "" whenever isEmpty is false, so a non-empty result means the answer is
        // incomplete.
        int diff = 0;

        // User has votes? -> toast should not be shown
        if (!isEmpty()){
            return "";

        } else if (votingType.equals(VotingType.MC)){
            // Example: exact MC with maxVotes 3 and one box checked gives diff 2 and the plural
            // string. Without an exact count diff is fixed at 1 and the "min vote" text is used.
            if (exactVotes && maxVotes != 0) {
                diff = maxVotes - getCurrentVotes();
            } else {
                diff = 1;
            }

        } else if (votingType.equals(VotingType.Stars)) {
            if (exactVotes && maxVotes != 0) {
                diff = maxVotes - getCurrentVotes();
            } else {
                diff = 0;
            }

        } else if (votingType.equals(VotingType.Thumbs) || votingType.equals(VotingType.Smileys)) {
            // Example: 4 rows with summed votes of 3 give diff 1.
            diff = solutions.size() - getCurrentVotes();
        }

        String missingVotesString = "";
        // A diff of 0 logs an error and leaves the result "".
        if (diff == 0) {
            Log.e(LOG_TAG, "the difference between maxVotes - current votes should not be 0!");
        } else if (diff == 1){
            if (votingType.equals(VotingType.Stars)) {
                missingVotesString = String.format(context.getString(R.string.solve_voting_missing_star), diff);
            } else if (votingType.equals(VotingType.MC) && !exactVotes) {
                missingVotesString = String.format(context.getString(R.string.solve_voting_missing_min_vote), diff);
            } else {
                missingVotesString = String.format(context.getString(R.string.solve_voting_missing_vote), diff);
            }
        } else { //diff > 1
            if (votingType.equals(VotingType.Stars)) {
                missingVotesString = String.format(context.getString(R.string.solve_voting_missing_stars), diff);
            } else {
                missingVotesString = String.format(context.getString(R.string.solve_voting_missing_votes), diff);
            }
        }
        return missingVotesString;
    }

    /**
     * nothing set yet
     * @return
     */
    public boolean isEmpty(){
        // "Empty" means the answer is not yet acceptable. With no items it is always true. Thumbs
        // and Smileys need the summed votes to equal the item count. MC and Stars follow their own
        // rules below.
        if(getItemCount() <= 0) {
            return true;
        }
        switch (votingType){
            case MC:
                return isMCEmpty();
            case Thumbs:
                return getItemCount() == getCurrentVotes() ? false : true;
            case Smileys:
                return getItemCount() == getCurrentVotes() ? false : true;
            case Stars:
                return isStarsEmpty();
        }
        return false;
    }

    /**
     * Unlike isEmpty, this ignores exactVotes. It is true only for Stars with no votes at all.
     */
    public boolean checkIfStarsVotingIsEmpty(){
        if(votingType.equals(VotingType.Stars)) {
            if(getCurrentVotes() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fullfill if nothing is set (i.e. current votes == 0)
     * If exactVotes are set, fulfill when currentVotes != maxVotes
     * @return
     */
    private boolean isMCEmpty() {
        // maxVotes 0 means no exact target, so MC then only needs at least one vote.
        if (exactVotes && maxVotes > 0) {
            return getCurrentVotes() != maxVotes;
        } else {
            return getCurrentVotes() <= 0;
        }
    }

    /**
     * Never empty if exactVotes = false.
     * If exactVotes are set, empty when currentVotes != maxVotes
     * @return
     */
    private boolean isStarsEmpty() {
        // Without an exact target any star distribution, including none, is accepted.
        if (exactVotes && maxVotes > 0) {
            return getCurrentVotes() != maxVotes;
        } else {
            return false;
        }
    }

    /**
     * Return all votes by good/bad/neutral. All are added.
     * @return
     */
    private int getCurrentVotes() {
        // Sums getVotes() and not getMarks() of each item.
        int votes = 0;
        for(int index=0; index < getItemCount(); index++) {
            QuestVoting item = getItem(index);
            if(item != null) {
                votes += item.getVotes();
            }
        }
        return votes;
    }

    /**
     * Return the difference between the maximum allowed votes and the user votes.
     * This is useful to ensure that all necessary votes are set.
     *
     * Result is negative if too many votes are set.
     */
    private int getDifferenceCurrentAndMaxVotes() {
        // Without a maximum this returns a positive 5, so the "< 0" overflow checks in the holder
        // never fire.
        if(maxVotes <= 0) {
            return 5;
        }
        return maxVotes - getCurrentVotes();
    }


    /**
     * Return a item by index.
     * @param index
     * @return
     */
    private QuestVoting getItem(int index) {
        if(index >= 0 && index < getItemCount()) {
            return solutions.get(index);
        }
        return null;
    }

    /**
     * Create QuestVoting-convinience class-instances for comfortably access.
     */
    private ArrayList<QuestVoting> getSolutions() {
        ArrayList<QuestVoting> solutionsTemp = new ArrayList<QuestVoting>();
        for(String s : waypoint.getQuest().getSolutions()) {
            QuestVoting tmp = new QuestVoting(s);
            tmp.setType(waypoint.getQuest().getVotingType());
            solutionsTemp.add(tmp);
        }
        return solutionsTemp;
    }

    /**
     * Return the maximum number of votes for the current waypoint.
     * return 0 if the quest has no maxVotes set
     * limit maxVotes to the available items/stars when exactVotes is true
     * @return
     */
    private int getMaxVotes() {

        // The quest's maxVotes is nullable. A missing value or missing solutions yields 0, meaning
        // no limit.
        if(waypoint.getQuest().getMaxVotes() != null && solutions != null) {
            //if user needs to set exact amount
            if (waypoint.getQuest().getExactVotes()) {
                // Example: exact Stars with 3 items and max 20 is clamped to 15 (3 × 5). Exact MC
                // with 4 items and max 6 is clamped to 4. Zero stays 0.
                int max = waypoint.getQuest().getMaxVotes();
                if(max != 0) {
                    if (votingType.equals(VotingType.MC)) {
                        //never set more votes than there are items
                        if (max > solutions.size()) {
                            max = solutions.size();
                        }
                    } else if (votingType.equals(VotingType.Stars)) {
                        if (max > solutions.size() * 5) {
                            max = solutions.size() * 5;
                        }
                    }
                }
                return max;
            } else { //not restricted in number of votes
                // Without exactVotes the quest's value is used unclamped.
                return waypoint.getQuest().getMaxVotes();
            }

        } else {
            return 0;
        }
    }



    /**
     * Show a toast at the with the respective info msg.
     */
    private void showToast(String msg){
        // Cancelling the previous toast keeps repeated taps from queueing several toasts.
        if(toast != null){
            toast.cancel();
        }
        // msg is formatted with maxVotes, so the string resource may carry a placeholder for the
        // limit.
        toast = Toast.makeText(context, String.format(msg, maxVotes), Toast.LENGTH_SHORT);

        if (Util.isTablet(context)){
            toast.setGravity(Gravity.TOP, 0, 250);
            ((TextView) ((ViewGroup)toast.getView()).getChildAt(0)).setTextSize(25);
        }

        toast.show();
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

        TextView textView;
        CheckBox checkBox;
        ImageView thumbView;
        ImageView smileyView1;
        ImageView smileyView2;
        ImageView smileyView3;
        RatingBar ratingBar;

        /**
         * Listeners are attached only if the waypoint is aktiv when the holder is created. Only
         * the views for the current voting type are looked up, and the others stay null.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.row_text_view);

            // is the user allowed to change something?
            if (waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                // if yes, then turn on;
                itemView.setOnClickListener(this);
            }


            // Init layout
            switch (votingType) {
                case MC:
                    this.checkBox = (CheckBox) itemView.findViewById(R.id.row_checkbox);
                    if (this.checkBox != null) {
                        this.checkBox.setVisibility(View.VISIBLE);

                        if (waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                            this.checkBox.setOnClickListener(this);
                            this.checkBox.setEnabled(true);
                        } else {
                            checkBox.setEnabled(false);
                        }
                    }
                    break;
                case Thumbs:
                    this.thumbView = (ImageView) itemView.findViewById(R.id.row_thumb_view);
                    if (this.thumbView != null) {
                        this.thumbView.setVisibility(View.VISIBLE);
                        if (waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                            this.thumbView.setOnClickListener(this);
                        }
                    }
                    break;
                case Smileys:
                    itemView.findViewById(R.id.row_smiley_view).setVisibility(View.VISIBLE);
                    this.smileyView1 = (ImageView) itemView.findViewById(R.id.row_smiley_1);
                    this.smileyView2 = (ImageView) itemView.findViewById(R.id.row_smiley_2);
                    this.smileyView3 = (ImageView) itemView.findViewById(R.id.row_smiley_3);
                    if (waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                        if (this.smileyView1 != null) {
                            this.smileyView1.setOnClickListener(this);
                        }
                        if (this.smileyView2 != null) {
                            this.smileyView2.setOnClickListener(this);
                        }
                        if (this.smileyView3 != null) {
                            this.smileyView3.setOnClickListener(this);
                        }
                    }
                    break;
                case Stars:
                    this.ratingBar = (RatingBar) itemView.findViewById(R.id.row_rating_bar);
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.VISIBLE);
                        // Inactive Stars and MC rows are disabled. Inactive Thumbs and Smileys
                        // rows simply get no listener.
                        if (!waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                            this.ratingBar.setEnabled(false);
                        } else {
                            ratingBar.setOnRatingBarChangeListener(this);
                        }
                    }
                    break;
            }
        }

        /**
         * Handle the user inputs (Thumb up/down).
         * @param view The clicked View.
         */
        @Override
        public void onClick(View view) {
            // item is null while the holder has no adapter position, and then the click is
            // ignored.
            QuestVoting item = getItem(getAdapterPosition());

            if (waypoint.getStatus().equals(WaypointStatus.aktiv) && item != null) {
                // Geb feedback, dass ein Item gedrückt wurde.
                Util.singleButtonVibration(context);

                if (view.getId() == R.id.row_voting || view.getId() == R.id.row_thumb_view) {
                    // gibt nur -/+1 (Thumbs up/down)
                    item.addMark();

                    // Prüfe ob missbraucht wurde.
                    boolean foundMissbrauch = false;
                    // Example: maxVotes 3 with 4 votes after this mark gives -1, so the mark just
                    // added is taken back and flagged.
                    if (getDifferenceCurrentAndMaxVotes() < 0) {
                        // User hat sich selbst überlitzt . Reduziere den Wert.
                        item.setMarks(item.getMarks() - 1);
                        foundMissbrauch = true;
                    }

                    switch (votingType) {
                        case MC:
                            checkBox.setChecked(item.isChecked());
                            // Show a Toast if hacker
                            if (foundMissbrauch) {
                                showToast(context.getString(R.string.solve_voting_votes_full));
                            }
                            break;
                        case Thumbs:
                            thumbView.setImageDrawable(item.getDrawableByVote(context));
                            break;
                        case Smileys:
                            smileyView1.setImageDrawable(item.getSmileyDrawableByVote(context, 1));
                            smileyView2.setImageDrawable(item.getSmileyDrawableByVote(context, 2));
                            smileyView3.setImageDrawable(item.getSmileyDrawableByVote(context, 3));
                            break;
                        case Stars:
                            ratingBar.setRating(item.getMarks());
                            // Show a Toast if hacker
                            if (foundMissbrauch) {
                                showToast(context.getString(R.string.solve_voting_stars_full));
                            }
                            break;
                    }
                } else if (view.getId() == R.id.row_checkbox) {
                    // The checkbox has already toggled itself. If that pushes the total past the
                    // maximum, both model and widget revert to unchecked.
                    item.setChecked(checkBox.isChecked());

                    // Prüfe ob missbraucht wurde.
                    if (getDifferenceCurrentAndMaxVotes() < 0) {
                        // User hat sich selbst überlitzt . Reduziere den Wert.
                        // Show a Toast if hacker
                        showToast(context.getString(R.string.solve_voting_votes_full));

                        item.setChecked(false);
                        checkBox.setChecked(false);
                    }
                } else if (view.getId() == R.id.row_smiley_1) {
                    // Smiley taps set the mark directly, with no limit check. All three images are
                    // redrawn so the earlier choice is cleared.
                    item.setMarks(1);
                    smileyView1.setImageDrawable(item.getSmileyDrawableByVote(context, 1));
                    smileyView2.setImageDrawable(item.getSmileyDrawableByVote(context, 2));
                    smileyView3.setImageDrawable(item.getSmileyDrawableByVote(context, 3));
                } else if (view.getId() == R.id.row_smiley_2) {
                    item.setMarks(2);
                    smileyView1.setImageDrawable(item.getSmileyDrawableByVote(context, 1));
                    smileyView2.setImageDrawable(item.getSmileyDrawableByVote(context, 2));
                    smileyView3.setImageDrawable(item.getSmileyDrawableByVote(context, 3));
                } else if (view.getId() == R.id.row_smiley_3) {
                    item.setMarks(3);
                    smileyView1.setImageDrawable(item.getSmileyDrawableByVote(context, 1));
                    smileyView2.setImageDrawable(item.getSmileyDrawableByVote(context, 2));
                    smileyView3.setImageDrawable(item.getSmileyDrawableByVote(context, 3));
                }
                // Runs after every accepted click, even when a mark was taken back.
                doCallback();
            }
        }

        /**
         * Stars.
         * Prüfe, ob der User mehr Sterne vergibt als erlaubt und verhindere das.
         * @param ratingBar
         * @param rating
         * @param fromUser
         */
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // fromUser is not checked, so the setRating calls in doCheck and below also land here.
            // The marks then already match, so there is no vibration, but the callback still runs.
            QuestVoting item = getItem(getAdapterPosition());
            if(item != null) {
                if(item.getMarks() != rating) {
                    Util.singleButtonVibration(context);
                }
                // The float is truncated, e.g. 3.5 stars become 3 marks.
                item.setMarks((int)rating);

                // Prüfe ob missbraucht wurde.
                int diff = getDifferenceCurrentAndMaxVotes();
                if(diff < 0 ){
                    // Show a Toast if hacker
                    showToast(context.getString(R.string.solve_voting_stars_full));
                    // User hat zuviel Sterne vergeben. Reduziere den Wert.
                    item.setMarks(item.getMarks() + diff);
                    ratingBar.setRating(item.getMarks());
                }

                doCallback();
            }
        }

        /**
         * Führe den Callback des Quests aus
         */
        private void doCallback(){
            if(callback != null) {
                callback.call();
            }
        }

        /**
         * performing a check
         */
        void doCheck() {
            // Holders are recycled, so every bind must overwrite the widget state. With no adapter
            // position the views keep whatever they showed before.
            QuestVoting item = getItem(getAdapterPosition());

            if(item == null) {
                return;
            }

            switch(votingType){
                case MC:
                    checkBox.setChecked(item.isChecked());
                    break;
                case Thumbs:
                    thumbView.setImageDrawable(item.getDrawableByVote(context));
                    break;
                case Smileys:
                    smileyView1.setImageDrawable(item.getSmileyDrawableByVote(context, 1));
                    smileyView2.setImageDrawable(item.getSmileyDrawableByVote(context, 2));
                    smileyView3.setImageDrawable(item.getSmileyDrawableByVote(context, 3));
                    break;
                case Stars:
                    ratingBar.setRating(item.getMarks());
            }
        }
    }
}
