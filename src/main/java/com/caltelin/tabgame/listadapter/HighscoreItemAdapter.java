/*
 * Shows a highscore list with one row per team, giving its rank, name and points. Rank badges are
 * drawables loaded once in the constructor and shared by all rows. Places 1 to 3 get gold, silver
 * and bronze, any other place gets a common badge, and dummy filler teams get their own badge with
 * all three texts left empty.
 */
package com.caltelin.tabgame.listadapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.Team;

import java.util.ArrayList;

public class HighscoreItemAdapter extends ArrayAdapter<Team> {

    static class ViewHolder {
        TextView rank;
        TextView name;
        TextView points;
    }

    private Drawable gold;
    private Drawable silver;
    private Drawable bronze;
    private Drawable etc;
    private Drawable further;

    /**
     * The same list passed to the superclass; getView reads each team from it by position.
     */
    private ArrayList<Team> highscore;
    private LayoutInflater vi;
    private int viewResourceId;

    public HighscoreItemAdapter(Context context, int textViewResourceId, ArrayList<Team> objects) {
        super(context, textViewResourceId, objects);
        this.highscore = objects;
        viewResourceId = textViewResourceId;

        // load logo
        this.gold = context.getResources().getDrawable(R.drawable.platz_01);
        this.silver = context.getResources().getDrawable(R.drawable.platz_02);
        this.bronze = context.getResources().getDrawable(R.drawable.platz_03);

        // further marks every place outside 1 to 3, and etc marks dummy rows.
        this.further = context.getResources().getDrawable(R.drawable.platz_xx);
        this.etc = context.getResources().getDrawable(R.drawable.platz_etc);

        vi = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Scaffold for inflating view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // view holder pattern
        ViewHolder holder;

        // New row: inflate it into the parent without attaching it, and cache its three text views
        // in a holder set as the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = vi.inflate(viewResourceId, parent, false);
            holder.rank = (TextView) convertView.findViewById(R.id.highscore_rank);
            holder.name = (TextView) convertView.findViewById(R.id.highscore_name);
            holder.points = (TextView) convertView.findViewById(R.id.highscore_points);
            convertView.setTag(holder);

        } else {
            // view already exists, get holder instance from view
            holder = (ViewHolder) convertView.getTag();
        }

        // get current object
        final Team team = highscore.get(position);

        // check for non-existing items
        if (team.isDummy()) {
            // A dummy row clears all three texts, because a recycled view would otherwise keep the
            // values of the team it showed before.
            holder.rank.setText("");
            holder.name.setText("");
            holder.points.setText("");
            holder.rank.setBackgroundDrawable(etc);

        } else {
            // set logo drawable
            switch (team.getPlatz()) {
                case 1:
                    holder.rank.setBackgroundDrawable(gold);
                    break;
                case 2:
                    holder.rank.setBackgroundDrawable(silver);
                    break;
                case 3:
                    holder.rank.setBackgroundDrawable(bronze);
                    break;
                // Any place outside 1 to 3, such as 7, 0 or a negative value, gets the further
                // badge, while the place number is still shown as text.
                default:
                    holder.rank.setBackgroundDrawable(further);
            }

            // set values
            holder.rank.setText(String.valueOf(team.getPlatz()));
            holder.name.setText(team.getName());
            holder.points.setText(String.valueOf(team.getPunkte()));
        }

        return convertView;
    }

}
