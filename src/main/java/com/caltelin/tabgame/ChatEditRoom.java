/*
 * Lets the user add teams to a chat room or leave it, and returns the choice to the calling
 * activity as a result intent. On each resume it reads the chat name, token and member ids from
 * the launching intent and builds a checkable list of teams from ChatSlave.teamname_mapping. The
 * adapter shows teams that are already members as checked and disabled. The edit button returns
 * only the checked teams that are not yet members. The leave button asks for confirmation and then
 * returns a leave flag with the token. Click listeners are attached in onResume and removed in
 * onPause.
 */
package com.caltelin.tabgame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.websockets.ChatSlave;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatEditRoom extends DefaultBackgroundActivity implements View.OnClickListener {

	private static final String LOG_TAG = ChatEditRoom.class.getName();
	private Button edit_btn, leave_btn;
	private ListView teamListView;
	/**
	 * Rebuilt by populateListView on every resume; the adapter and both click paths write the
	 * checked state into these objects, and onClick reads it back from here.
	 */
	ArrayList<Team> teamList;

	private EditText edit_name_edt;
	private String chat_name, chat_token;
	/**
	 * Stays null when the intent carries no member list; both the adapter and onClick check for
	 * null before looping.
	 */
	private ArrayList<Integer> chat_member;

	private ArrayAdapter<Team> listAdapter;

	/**
	 * Row model for one team; checked is the selection that onClick collects, and isEnabled is set
	 * to false by the adapter for teams already in the chat.
	 */
	private static class Team {
		private int id;
		private String name;
		private boolean checked = false;
		private boolean isEnabled = true;

		public Team(){

		}

		public Team(int id){
			this.id = id;
		}
		public Team(int id, String name, boolean checked){
			this.id = id;
			this.name = name;
			this.checked = checked;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void toggleChecked() {
			checked = !checked;
		}
		
		public boolean isEnabled() {
			return isEnabled;
		}
		public void setEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}
		@Override
		public String toString() {
			return "[name: " + name + ", id: " + id + ", is checked: " + checked + "]";
		}

	}//end class team



	/**
	 * Stored as the row view's tag so that a recycled row reuses its child views instead of
	 * looking them up again.
	 */
	private static class TeamIDViewHolder {
		private CheckBox checkBox;
		private TextView textView;
		public TeamIDViewHolder(TextView textView, CheckBox checkBox) {
			this.checkBox = checkBox;
			this.textView = textView;
		}
		public CheckBox getCheckBox() {
			return checkBox;
		}
		public TextView getTextView() {
			return textView;
		}
	}//end static class





	private static class TeamIDArrayAdapter extends ArrayAdapter<Team> {

		private LayoutInflater inflater;
		private ArrayList<Integer> chatMember;

		public TeamIDArrayAdapter(Context context, List<Team> teamList, ArrayList<Integer> chatMember) {

			// The layout and text view ids are passed to ArrayAdapter, but getView below does all
			// of the binding itself.
			super(context, R.layout.listitem_chat_edit_room, R.id.rowTextView, teamList);

			this.chatMember = chatMember;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Team team = getItem(position);
			CheckBox checkBox;
			TextView textView;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.listitem_chat_edit_room, null);
				textView = (TextView) convertView.findViewById(R.id.rowTextView);
				checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);
				convertView.setTag(new TeamIDViewHolder(textView,checkBox));

				// Attached only when a row is first inflated; it finds its Team through the
				// checkbox tag, which is reset on every bind, so a recycled row updates the team
				// it currently shows.
				checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						Team team = (Team) cb.getTag();
						team.setChecked(cb.isChecked());
					}
				});
			} else {
				TeamIDViewHolder viewHolder = (TeamIDViewHolder) convertView.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
			}

			// Must be set on every bind, even for recycled rows, or the click listener above would
			// update the team the row showed before.
			checkBox.setTag(team);
			checkBox.setChecked(team.isChecked());
			textView.setText(team.getName());
			checkBox.setEnabled(team.isEnabled());
			checkBox.setFocusable(false);
			// Any team whose id is in chatMember is forced to checked and disabled, both on the
			// view and in the model, e.g. chatMember [4, 7] locks the row for team 7. Because the
			// model stays checked, onClick must filter these members out again. The Integer from
			// the list is unboxed for the comparison with the int id.
			if(chatMember != null){
				for(int i = 0; i < chatMember.size(); i++){
					if(chatMember.get(i) == team.getId()){
						checkBox.setChecked(true);
						team.setChecked(true);
						checkBox.setFocusable(true);
						
						checkBox.setEnabled(false);
						team.setEnabled(false);
					}
				}
			}
			return convertView;
		}
	}//end static class team id array adapter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_edit_room);

		// Keeps the keyboard closed on open, even though the name field is the first input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		edit_btn = (Button) findViewById(R.id.edit_chatroom);
		leave_btn = (Button) findViewById(R.id.leave_chatroom);
		edit_name_edt = (EditText) findViewById(R.id.chat_room_name);
		teamListView = (ListView) findViewById(R.id.team_list);

	}//end on create


	@Override
	protected void onResume() {
		super.onResume();

		//get data from intent
		Bundle extras = getIntent().getExtras();
		// Read in onResume rather than onCreate; without extras the fields keep their earlier
		// values, which are null on first start.
		if (extras != null) {
			chat_name = extras.getString("chat_name");
			chat_token = extras.getString("chat_token");
			chat_member = extras.getIntegerArrayList("chat_members");
		}

		//set on click listener
		edit_btn.setOnClickListener(this);
		leave_btn.setOnClickListener(this);

		// populate room name
		edit_name_edt.setText(chat_name);

		// A tap on a row flips the model's checked state and mirrors it onto that row's checkbox
		// through the view holder.
		teamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Team team = listAdapter.getItem(position);
				if (team != null) {
					team.toggleChecked();
					TeamIDViewHolder viewHolder = (TeamIDViewHolder) view.getTag();
					viewHolder.getCheckBox().setChecked(team.isChecked());
				}
			}
		});

		//populate view
		populateListView();
	}//end on resume

	@Override
	protected void onPause() {
		super.onPause();

		// Mirrors onResume, which attaches these listeners again.
		edit_btn.setOnClickListener(null);
		leave_btn.setOnClickListener(null);
		teamListView.setOnItemClickListener(null);
	}//end on pause

	private void populateListView() {

		teamList = new ArrayList<Team>();
		if(ChatSlave.teamname_mapping != null){
			for (int team_id : ChatSlave.teamname_mapping.keySet()) {
				// Skips the user's own team and id 0, e.g. keys {0, 3, 5, 9} with own team 5 give
				// teams 3 and 9; the list stays empty while getMyTeam() is null.
				if(WebSocketMaster.getInstance().getMyTeam() != null && team_id != WebSocketMaster.getInstance().getMyTeam().getId() && team_id != 0){
					teamList.add(new Team(team_id, ChatSlave.teamname_mapping.get(team_id).getName(), false));
				}
			}
		}
		// sort by name
		Collections.sort(teamList, new Comparator<Team>(){

			@Override
			public int compare(Team team1, Team team2) {
				return team1.getName().compareToIgnoreCase(team2.getName());
			}
		});
		
		Log.i(LOG_TAG, "Populated list: " + teamList);
		// Receives chat_member so that existing members are shown locked.
		listAdapter = new TeamIDArrayAdapter(this, teamList, chat_member);
		teamListView.setAdapter(listAdapter);
	}//end populate list view

	@Override
	public void onClick(View view) {
		Util.singleButtonVibration(view.getContext());
		if (view.getId() == R.id.edit_chatroom) {// edit

			//send ids of selected teams back to Chat Activity
			ArrayList<Integer> selectedTeams = new ArrayList<Integer>();
				// Collects the checked teams that are not already members, e.g. chat_member [3]
				// with teams 3 and 9 checked gives [9].
				for(int i = 0; i < teamList.size(); i++ ){
					if(teamList.get(i).isChecked()){
						// put a team in the selectedteams list to later add to the chat
						// if the selected team is no already in the chat
						boolean isNew = true;
						for(int a = 0; chat_member != null && a< chat_member.size(); a ++){
							if(teamList.get(i).getId() == chat_member.get(a)){
								isNew = false;
							}
						}
						if(isNew){
							selectedTeams.add(teamList.get(i).getId());
						}
					}
				}//end for //foreach selected team

			Log.i(LOG_TAG, "Teams to add: " + selectedTeams);

			Intent intent = new Intent();
			// The false leave flag tells the receiver to treat result as teams to add; the name is
			// echoed back unchanged.
			intent.putExtra("leave", false);
			intent.putExtra("result", selectedTeams);
			intent.putExtra("chat_token", chat_token);
			intent.putExtra("chat_name", chat_name);
			setResult(RESULT_OK, intent);
			finish();
			
		} else if (view.getId() == R.id.leave_chatroom) {
			//leave chatroom
			Util.showAlertOkay(this, getString(R.string.chat_leave_sure), getString(R.string.chat_leave), new MyEvent(){

				@Override
				public void call() {
					Util.singleButtonVibration(ChatEditRoom.this);
					Intent intent = new Intent();
					intent.putExtra("leave", true);
					intent.putExtra("chat_token", chat_token);
					
					setResult(RESULT_OK, intent);
					finish();
				}

			}, true);

		}

	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.activity_title_chat_edit_room);
	}


	@Override
	public int getVisibilityOfFooterForDefaultBranding() {
		return View.GONE;
	}

}// end class chat_edit_room.java
