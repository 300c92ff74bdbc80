/*
 * Lets the user name a new chat room and tick other teams from a checkbox list, then hands the
 * name and the chosen team IDs back to the caller through setResult. The list is rebuilt from
 * ChatSlave.teamname_mapping on each resume, without team 0 or the user's own team, and is sorted
 * by name ignoring case. Each Team object holds its own checked state, which both row clicks and
 * checkbox clicks update, and the create button reads it back from teamList. The returned list
 * always begins with 0, followed by the user's own team ID when it is known.
 */
package com.caltelin.tabgame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvario.espotowebsocket.model.WebSocketTeam;
import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.websockets.ChatSlave;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatAddRoom extends DefaultBackgroundActivity implements
		View.OnClickListener {

	private ListView teamListView;
	private ArrayAdapter<Team> listAdapter;
	private EditText create_name_edt;
	private Button create_btn;

	/**
	 * The same Team objects the adapter displays; onClick reads their checked flags from here.
	 */
	ArrayList<Team> teamList;

	private static final String LOG_TAG = ChatAddRoom.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_add_room);
		create_name_edt = (EditText) findViewById(R.id.chat_room_name);
		teamListView = (ListView) findViewById(R.id.team_list);
		create_btn = (Button) findViewById(R.id.create_chatroom);
	}

	@Override
	protected void onResume() {
		super.onResume();
		create_name_edt
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean b = false;
						// Only the "next" IME action is handled: it vibrates, hides the keyboard
						// and consumes the event. Other actions return false and keep their
						// default handling.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							Util.singleButtonVibration(v.getContext());
							closeKeyboard(ChatAddRoom.this,
									create_name_edt.getWindowToken());
							b = true;
						}
						return b;
					}
				});

		teamListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A row click toggles the Team, then copies the new state into the row's
						// checkbox, found through the holder stored in the row's tag.
						Team team = listAdapter.getItem(position);
						team.toggleChecked();
						TeamIDViewHolder viewHolder = (TeamIDViewHolder) view
								.getTag();
						viewHolder.getCheckBox().setChecked(team.isChecked());
					}
				});

		this.create_btn.setOnClickListener(this);
		populateListView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are removed on pause and set again in onResume.
		create_name_edt.setOnEditorActionListener(null);
		teamListView.setOnItemClickListener(null);
		create_btn.setOnClickListener(null);
	}

	private void populateListView() {

		teamList = new ArrayList<Team>();
		Team team = null;

		if (ChatSlave.teamname_mapping != null) {
			WebSocketTeam myTeam = WebSocketMaster.getInstance().getMyTeam();
			for (int teamID : ChatSlave.teamname_mapping.keySet()) {
				// Team 0 and the user's own team are left out. If getMyTeam returns null, no team
				// is added and the list stays empty.
				if (teamID != 0 && myTeam != null && myTeam.getId() != teamID) {
					team = new Team(teamID, ChatSlave.teamname_mapping
							.get(teamID).getName(), false);
					teamList.add(team);
				}
			}
		}

		Collections.sort(teamList, new Comparator<Team>() {
			@Override
			public int compare(Team lhs, Team rhs) {
				// Case-insensitive sort, so "alpha" comes before "Beta".
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		Log.i(LOG_TAG, "Populated list: " + teamList);

		listAdapter = new TeamIDArrayAdapter(this, teamList);
		teamListView.setAdapter(listAdapter);
	}

	/**
	 * Holds a row's child views so that reused rows need no findViewById.
	 */
	private static class TeamIDViewHolder {
		private TextView textView;
		private CheckBox checkBox;

		public TeamIDViewHolder(TextView t, CheckBox c) {
			checkBox = c;
			textView = t;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public TextView getTextView() {
			return textView;
		}
	}

	private static class TeamIDArrayAdapter extends ArrayAdapter<Team> {
		private LayoutInflater inflater;

		public TeamIDArrayAdapter(Context context, List<Team> teamIdList) {
			// The row layout and the text view ID are the same ones getView uses when it inflates
			// rows itself.
			super(context, R.layout.listitem_chat_edit_room, R.id.rowTextView,
					teamIdList);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Team to display
			Team tId = getItem(position);

			// The child views in each row.
			CheckBox checkBox;
			TextView textView;

			// Create a new row view
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_chat_edit_room, null);

				// Find the child views.
				textView = (TextView) convertView.findViewById(R.id.rowTextView);
				checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);

				// Optimization: Tag the row with it's child views, so we don't
				// have to
				// call findViewById() later when we reuse the row.
				convertView.setTag(new TeamIDViewHolder(textView, checkBox));

				// If CheckBox is toggled, update the team it is tagged
				// with.
				checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						Team tId = (Team) cb.getTag();
						// The tag is reset on every getView call, so a recycled checkbox always
						// updates the team it currently shows.
						tId.setChecked(cb.isChecked());
					}
				});
			}
			// Reuse existing row view
			else {
				// Because we use a ViewHolder, we avoid having to call
				// findViewById().
				TeamIDViewHolder viewHolder = (TeamIDViewHolder) convertView
						.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
			}

			// Tag the CheckBox with the team it is displaying, so that we can
			// access the team in onClick() when it is toggled.
			checkBox.setTag(tId);
			// Always set from the model, because a reused row still holds the checked state of the
			// team it last showed.
			checkBox.setChecked(tId.isChecked());
			textView.setText(tId.getName());

			return convertView;
		}
	}

	/**
	 * One team in the picker; checked marks whether the user has selected it.
	 */
	private static class Team {
		private int id;
		private String name;
		private boolean checked = false;

		public Team() {
		}

		public Team(int id) {
			this.id = id;
		}

		public Team(int id, String name, boolean checked) {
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

		@Override
		public String toString() {
			// Used by the log line in populateListView.
			StringBuilder result = new StringBuilder();
			result.append("[");
			result.append("name: ");
			result.append(name);
			result.append(", ");
			result.append("id: ");
			result.append(id);
			result.append(", ");
			result.append("is checked: ");
			result.append(checked);
			result.append("]");
			return result.toString();
		}

	}

	@Override
	protected String getActivityTitle() {
		return this.getString(R.string.activity_title_chat_add_room);
	}

	@Override
	public void onClick(View v) {
		Util.singleButtonVibration(this);
		if (v.getId() == R.id.create_chatroom) {

			String roomName = create_name_edt.getText().toString().trim();

			if (!roomName.equals("")) {
				ArrayList<Integer> selectedTeamIds = new ArrayList<Integer>();

				// 0 is always the first entry, followed by the user's own team.
				selectedTeamIds.add(0);

				try {
					int myTeamid = WebSocketMaster.getInstance().getMyTeam()
							.getId();
					selectedTeamIds.add(myTeamid);

				} catch (NullPointerException e) {
					// If getMyTeam returns null, the own team ID is simply left out of the result.
					Log.e(LOG_TAG, "Did not get myTeamID!");
				}

				for (int i = 0; i < teamList.size(); i++) {
					if (teamList.get(i).isChecked()) {
						selectedTeamIds.add(teamList.get(i).getId());
					}
				}

				Log.i(LOG_TAG, "Selected teams: " + selectedTeamIds);

				// More than two entries are needed. For example, [0, 12, 7] passes, while [0, 12]
				// shows the "select" toast. Without the own team ID, two ticked teams are needed.
				if (selectedTeamIds.size() > 2) {
					Integer[] result = new Integer[selectedTeamIds.size()];
					selectedTeamIds.toArray(result);
					Intent intent = new Intent();
					intent.putExtra("result", selectedTeamIds);
					intent.putExtra("chat_name", roomName);
					setResult(RESULT_OK, intent);
					finish();
				} else {

					Toast.makeText(getApplicationContext(),
							this.getString(R.string.chat_add_select),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// A name that is blank after trimming is rejected with a toast.
				Toast.makeText(getApplicationContext(),
						this.getString(R.string.chat_add_name),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void closeKeyboard(Context c, IBinder windowToken) {
		// Hides the soft keyboard that belongs to the given window token.
		InputMethodManager mgr = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(windowToken, 0);
	}

	@Override
	public int getVisibilityOfFooterForDefaultBranding() {
		return View.GONE;
	}

}
