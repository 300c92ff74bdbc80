/*
 * Asks whether the team wants to set a team name, using a cancelable AlertDialog with a text
 * field. Yes with a non-blank trimmed name submits the info marked ANSWER_YES. Yes with a blank
 * name opens the dialog again with the same listener. No submits ANSWER_NO. Later submits null.
 */
package com.caltelin.tabgame.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.TeamNameInformation;
import com.caltelin.tabgame.system.Util;

public class TeamNameDialog extends AbstractUserInputDialog<TeamNameInformation> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "TeamNameDialog";

	private Context context;
	
	public TeamNameDialog(Context context){
		this.context = context;
	}
	
	@Override
	public void show(final OnSubmitListener<TeamNameInformation> onSubmitListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true);

		builder.setMessage(context.getString(R.string.team_name_dialog_message));
		
		// Each call to show creates a new info object, so a reopened dialog starts fresh.
		final TeamNameInformation info = new TeamNameInformation();
		
		final EditText teamname = new EditText(context);
		builder.setView(teamname);
		
		builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				info.want_to_change = TeamNameInformation.ANSWER_YES;
				info.teamname = teamname.getText().toString().trim(); 
				// A name that is blank after trimming does not submit; the dialog is shown again
				// until a name is given or another button is chosen.
				if(info.teamname == null || info.teamname.length() <= 0)
					TeamNameDialog.this.show(onSubmitListener);
				else
					onSubmitListener.submitSolutionDialog(info);
			}
		});
		builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				info.want_to_change = TeamNameInformation.ANSWER_NO;
				onSubmitListener.submitSolutionDialog(info);
			}
		});
		builder.setNeutralButton(context.getString(R.string.later), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// null, unlike the ANSWER_NO info, tells the listener the user put off the choice.
				onSubmitListener.submitSolutionDialog(null);
			}
		});

		builder.create();
		Util.showDialogSafe(builder);
	}

}
