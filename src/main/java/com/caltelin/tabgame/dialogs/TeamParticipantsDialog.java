/*
 * Collects team member names, one name per dialog, adding them to the participants list across a
 * chain of dialogs. Next stores the typed name and opens another dialog. Done stores the last name
 * and submits the whole list. Blank input on either button closes the dialog without adding or
 * submitting anything.
 */
package com.caltelin.tabgame.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.caltelin.tabgame.R;

import java.util.LinkedList;

public class TeamParticipantsDialog extends AbstractUserInputDialog<LinkedList<String>> {

	private Context context;
	/**
	 * Shared by every dialog this instance shows and never cleared, so calling show again appends
	 * to the earlier names.
	 */
	private LinkedList<String> participants = new LinkedList<String>();
	/**
	 * 0 means there is no limit on the number of players.
	 */
	private int max_players;

	public TeamParticipantsDialog(Context context, int max_players) {
		this.context = context;
		this.max_players = max_players;
	}

	@Override
	public void show(final OnSubmitListener<LinkedList<String>> onSubmitListener) {
		showDialog(onSubmitListener);
	}

	private void showDialog(final OnSubmitListener<LinkedList<String>> onSubmitListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true);

		builder.setMessage(context.getString(R.string.team_participants_name_dialog_message));

		final EditText edit = new EditText(context);
		builder.setView(edit);

		// Next is offered only while fewer than max_players-1 names are stored, so the last name
		// is always entered through Done. For max_players 3, Next appears with 0 and 1 names
		// stored but not with 2, and Done then brings the list to 3.
		if(max_players == 0 || participants.size() < (max_players-1)){
			builder.setPositiveButton(context.getString(R.string.next), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String pname = edit.getText().toString().trim();
					if(pname.length() > 0){
						participants.add(pname);
						showDialog(onSubmitListener);
					}
				}
			});
		}
		builder.setNeutralButton(context.getString(R.string.done), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pname = edit.getText().toString().trim();
				if(pname.length() > 0){
					participants.add(pname);
					onSubmitListener.submitSolutionDialog(participants);
				}
			}
		});

		// Posted so the keyboard request runs after the EditText is attached to the shown dialog.
		edit.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		builder.create().show();
	}

}
