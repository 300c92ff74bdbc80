/*
 * Multiple-choice answer option that also holds a vote value, its marks, read according to the
 * VotingType given to setType. addMark cycles marks up to a per-type maximum, and getVotes turns
 * marks into a count. The two drawable methods pick icons for thumbs and smiley voting. For MC
 * voting, marks and the inherited checked state follow each other in both directions: 1 means
 * checked and 0 unchecked. The type must be set before these methods run, because most of them
 * call methods on it.
 */
package com.caltelin.tabgame.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.enums.VotingType;

public class QuestVoting extends QuizMultipleChoice {
    private VotingType type;

    private int marks = 0;

    public QuestVoting(String name){
        super(name);
    }

    /**
     * For MC only, copies the checked flag into marks as 1 or 0; other types keep their marks.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (type.equals(VotingType.MC)) {
            if (checked)
                marks = 1;
            else
                marks = 0;
        }
    }

    @Override
    public void toggleChecked() {
        super.toggleChecked();
        if (type.equals(VotingType.MC)) {
            if (isChecked())
                marks = 1;
            else
                marks = 0;
        }
    }

    public VotingType getType() {
        return type;
    }

    public void setType(VotingType type) {
        this.type = type;
    }

    /**
     * Stars report the marks themselves, for example 4. Thumbs and smileys report 1 for any
     * nonzero mark, so thumb down (2) still counts as one vote. Other types give 0.
     */
    public int getVotes() {
        switch (type) {
            case MC:
            case Stars:
                return marks;
            case Thumbs:
            case Smileys:
                return marks > 0 ? 1 : 0;
            default:return 0;
        }
    }

    public int getMarks() {
        return marks;
    }

    public void setMarks(int marks) {
        this.marks = marks;
        if (type.equals(VotingType.MC)) {
            if (marks == 0)
                setChecked(false);
            else
                setChecked(true);
        }

    }

    /**
     * Raises marks up to the type's maximum, then wraps to 0; a value already above the maximum is
     * left alone. Stars run 0, 1, up to 5, then 0. Thumbs and smileys are lifted from 0 to 1, so
     * once started thumbs cycle 1, 2, 1 and smileys cycle 1, 2, 3, 1.
     */
    public void addMark() {
        if (marks < maxMarks())
            marks += 1;
        else if (marks == maxMarks())
            marks = 0;

        if (type.equals(VotingType.MC)) {
            if (marks == 0)
                setChecked(false);
            else
                setChecked(true);
        }

        if ((type.equals(VotingType.Thumbs) || type.equals(VotingType.Smileys)) && marks == 0) {
            marks = 1;
        }
    }

    /**
     * Marks of 0 and 1 select the neutral and up thumbs, and any other value selects the down
     * thumb; types other than Thumbs get null.
     */
    public Drawable getDrawableByVote(Context context) {
        if (type.equals(VotingType.Thumbs)) {
            if (getMarks() == 0)
                return ContextCompat.getDrawable(context, R.drawable.thumb_neutral);
            else if (getMarks() == 1)
                return ContextCompat.getDrawable(context, R.drawable.thumb_up);
            else
                return ContextCompat.getDrawable(context, R.drawable.thumb_down);
        }
        return null;
    }

    /**
     * smileyNumber picks one of three faces (1 sad, 2 neutral, 3 happy), drawn filled only when
     * marks equals that number. Other numbers or types give null.
     */
    public Drawable getSmileyDrawableByVote(Context context, int smileyNumber) {
        if (type.equals(VotingType.Smileys)) {
            if (smileyNumber == 1) {
                if (getMarks() == 1)
                    return ContextCompat.getDrawable(context, R.drawable.smiley_sad);
                else
                    return ContextCompat.getDrawable(context, R.drawable.smiley_sad_null);
            } else if (smileyNumber == 2) {
                if (getMarks() == 2)
                    return ContextCompat.getDrawable(context, R.drawable.smiley_neutral);
                else
                    return ContextCompat.getDrawable(context, R.drawable.smiley_neutral_null);
            } else if (smileyNumber == 3) {
                if (getMarks() == 3)
                    return ContextCompat.getDrawable(context, R.drawable.smiley_happy);
                else
                    return ContextCompat.getDrawable(context, R.drawable.smiley_happy_null);
            }
        }
        return null;
    }
    
    /**
     * Upper bound used by addMark; a null or unlisted type gives 0.
     */
    private int maxMarks() {
        if (type == null) { return 0; }
        switch (type) {
            case MC: return 1;
            case Stars: return 5;
            case Thumbs: return 2;
            case Smileys: return 3;
            default: return 0;
        }
    }

    @Override
    public String toString() {
        return "[name: " + getName() + ", votingType: " + type + ", marks: " + marks;
    }
}
