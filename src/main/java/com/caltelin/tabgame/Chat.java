/*
 * Shows each chat room as a page of a ViewPager backed by a ChatPagerAdapter, which is rebuilt on
 * every resume and on every refreshView call. Server messages reach onTextMessage and are handled
 * on the UI thread: they add rooms, queue header notifications, refresh the list or delete rooms.
 * The index and token of the page on screen (currPosition, currToken) are shared state that
 * decides whether the send controls are enabled and which rooms raise notifications. Creating and
 * editing rooms go through ChatAddRoom and ChatEditRoom via startActivityForResult, and their
 * results are passed on to WebSocketMaster. A readable database is opened in onResume and closed
 * in onPause, and getData reads from it.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvario.espotowebsocket.model.SocketMessage;
import com.dorvario.espotowebsocket.model.WebSocketChatroom;
import com.caltelin.tabgame.database.ChatDBHelper;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.ChatPagerAdapter;
import com.caltelin.tabgame.websockets.ChatSlave;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends AbstractChatActivity {

	private ChatPagerAdapter chatPagerAdapter;
	private ViewPager viewPager;
	private ImageView add_chat_btn, edit_chat_btn;
	private TextView chat_send_btn, txt_notification, header_title;
	/**
	 * Kept across pause and resume so the same page is selected again; onResume resets it to 0 if
	 * the adapter now has fewer pages.
	 */
	private int currPosition = 0;
	/**
	 * Token of the room on screen; incoming messages for this token raise no header notification.
	 */
	private String currToken = "";
	private RelativeLayout chat_send_parent_parent;
	/**
	 * Taken from the launching intent. When false, onResume hides the add and edit buttons, and
	 * the flag is passed to every adapter that is built.
	 */
	private boolean chatsCanBeEdited = false;

	/**
	 * Request codes that let onActivityResult tell the add and edit screens apart.
	 */
	private static final int ACTIVITY_ADD = 331;
	private static final int ACTIVITY_EDIT = 332;

	private ChatDBHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * Queue of header texts: addNotification appends, and doTimerTask removes one per call. It is
	 * recreated empty on each resume, so entries queued before a pause are dropped.
	 */
	private ArrayList<String> notifications;
	/**
	 * Team IDs chosen in the last create request; chatCreateMessage uses them to jump to the new
	 * room once the server announces it.
	 */
	private ArrayList<Integer> listening;

	private static final String LOG_TAG = Chat.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayoutRootId(R.id.root_layout);
		this.setContentView(R.layout.chat);
		dbHelper = new ChatDBHelper(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			chatsCanBeEdited = extras.getBoolean("chat_team_creation_allowed",
					false);
		}
		// Closed again in onPause; refreshAdapter checks it is open and getData queries it.
		db = dbHelper.getReadableDatabase();
		viewPager = null;
		chatPagerAdapter = new ChatPagerAdapter(this, chatsCanBeEdited);
		ll_send_bottom = (LinearLayout) this
				.findViewById(R.id.chat_send_bottom);

		chat_send_parent_parent = (RelativeLayout) this
				.findViewById(R.id.chat_send_parent_parent);

		// The send bar is shown only when ChatSlave.teamchat_mapping has at least one room.
		if (ChatSlave.teamchat_mapping.size() > 0) {
			chat_send_parent_parent.setVisibility(View.VISIBLE);
		} else {
			chat_send_parent_parent.setVisibility(View.INVISIBLE);
		}

		chat_send_btn = (TextView) this.findViewById(R.id.chat_send_btn);
		add_chat_btn = (ImageView) this.findViewById(R.id.add_chat);
		edit_chat_btn = (ImageView) this.findViewById(R.id.edit_chat);
		if (!chatsCanBeEdited) {
			add_chat_btn.setVisibility(View.INVISIBLE);
			edit_chat_btn.setVisibility(View.GONE);
		}

		viewPager = (ViewPager) this.findViewById(R.id.pager);
		viewPager.setAdapter(chatPagerAdapter);

		// For example, if page 3 was shown before the pause and only 2 rooms now exist, the count
		// is 2, so the position falls back to 0.
		if (currPosition >= chatPagerAdapter.getCount()) {
			currPosition = 0;
		}
		viewPager.setCurrentItem(currPosition);
		currToken = this.chatPagerAdapter.getTokenByPosition(currPosition);

		// onResume already runs on the UI thread, so runOnUiThread inside refreshView runs at
		// once. It replaces the adapter set just above and reselects the page by token.
		refreshView();

		notifications = new ArrayList<String>();
		header_title = (TextView) this.findViewById(R.id.header_title);
		txt_notification = (TextView) this.findViewById(R.id.header_notification);

		this.setUpViewPagerListener();
		this.setUpButtonListeners();
		this.validateChatActivation();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set to null so refreshAdapter treats the database as closed until the next resume.
		if (db != null) {
			db.close();
			db = null;
		}

		if (viewPager != null) {
			unbindDrawables(viewPager);
		}
		resetChatNotification();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The helper is closed here; the next onResume reopens the database through
		// getReadableDatabase.
		this.dbHelper.close();
	}

	@Override
	protected void doTimerTask() {
		// Shows one queued notice per call in place of the header title. For example, with two
		// queued, the first call shows the first, the second call shows the second, and the third
		// restores the title.
		if (notifications.size() > 0) {
			this.header_title.setVisibility(View.INVISIBLE);
			this.txt_notification.setText(notifications.get(0));
			notifications.remove(0);
		} else {
			this.txt_notification.setText("");
			this.header_title.setVisibility(View.VISIBLE);
		}
	}

	private void setUpViewPagerListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

				// The page change is tracked here, not in onPageSelected. Comparing against the
				// stored index updates the token and the send controls only when the page has
				// actually changed.
				if (viewPager.getCurrentItem() != currPosition) {
					currPosition = viewPager.getCurrentItem();
					if (chatPagerAdapter != null) {
						currToken = chatPagerAdapter
								.getTokenByPosition(currPosition);
						validateChatActivation();
					}

				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void setUpButtonListeners() {
		this.add_chat_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.singleButtonVibration(v.getContext());
				Intent intent = new Intent(Chat.this, ChatAddRoom.class);
				startActivityForResult(intent, ACTIVITY_ADD);
			}
		});

		this.edit_chat_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.singleButtonVibration(v.getContext());
				Intent intent = new Intent(Chat.this, ChatEditRoom.class);
				// Passes the name, token and members of the room whose page is on screen.
				intent.putExtra(
						"chat_name",
						chatPagerAdapter
								.getWebsocketChatrooms()
								.get(viewPager.getCurrentItem()).getChatName());
				intent.putExtra(
						"chat_token",
						chatPagerAdapter
								.getWebsocketChatrooms()
								.get(viewPager.getCurrentItem()).getChatToken());
				intent.putExtra(
						"chat_members",
						chatPagerAdapter
								.getWebsocketChatrooms()
								.get(viewPager.getCurrentItem())
								.getChatMember());
				startActivityForResult(intent, ACTIVITY_EDIT);

			}
		});

		this.chat_send_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (message_edit != null) {

					String message = message_edit.getText().toString().trim();
					Util.singleButtonVibration(v.getContext());

					// Messages that are blank after trimming are not sent, but the field is
					// cleared either way. A message goes to the token of the room on screen.
					if (!message.equals("")) {
						WebSocketMaster
								.getInstance()
								.sendMessageText(
										new SocketMessage(message),
										chatPagerAdapter
												.getWebsocketChatrooms()
												.get(viewPager
														.getCurrentItem())
												.getChatToken());
						refreshAdapter();
					}
					message_edit.setText("");
				}

			}
		});

	}

	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results that are cancelled or carry no intent are ignored.
		if (intent != null) {
			if (resultCode == RESULT_OK) {

				if (requestCode == ACTIVITY_ADD) {
					ArrayList<Integer> lis = intent
							.getIntegerArrayListExtra("result");
					// Remembers the chosen IDs so that chatCreateMessage can recognise the new
					// room.
					this.listening = lis;
					String name = intent.getStringExtra("chat_name");
					Integer[] array = new Integer[lis.size()];
					lis.toArray(array);
					WebSocketMaster.getInstance().createChatRoom(name, array);
				} else if (requestCode == ACTIVITY_EDIT) {

					// When "leave" is true the user leaves the room; otherwise the "result" list
					// becomes the room's new membership.
					boolean leave = intent.getBooleanExtra("leave", false);
					ArrayList<Integer> lis;

					lis = intent.getIntegerArrayListExtra("result");

					String token = intent.getStringExtra("chat_token");
					if (!leave) {
						Integer[] array = new Integer[lis.size()];
						lis.toArray(array);
						WebSocketMaster.getInstance().chatRoomChanged(token,
								array);
					} else {
						WebSocketMaster.getInstance().leaveChatRoom(token);
					}
				}
			}
		}
	}

	@Override
	public void onTextMessage(final JSONObject playlod) {
		super.onTextMessage(playlod);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					// Unknown types and "chat_update" cause no action here. A JSONException is
					// logged and the message is dropped.
					String type = playlod.getString("type");
					if ("chat_create".equalsIgnoreCase(type)) {
						chatCreateMessage(playlod);
					} else if ("chat".equalsIgnoreCase(type)) {
						addMessagesToNotification(playlod);
						refreshAdapter();
					} else if ("chat_update".equalsIgnoreCase(type)) {

					} else if ("chat_delete".equalsIgnoreCase(type)) {
						WebSocketChatroom room = ChatSlave
								.extractChatRoomFromMessage(playlod);
						deleteChatroom(room.getChatToken());
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		});
	}

	private void chatCreateMessage(JSONObject playlod) {

		// Adds the room and rebuilds the pager. Then it counts how many remembered IDs appear
		// among the room's members. For example, listening [0,5,7] with members [0,5,7,9] gives 3,
		// which equals the size, so the view jumps to the new room.
		WebSocketChatroom room = ChatSlave.extractChatRoomFromMessage(playlod);
		chatPagerAdapter.add(room);
		refreshView();
		int result = 0;
		if (listening != null) {
			for (int j = 0; j < listening.size(); j++) {
				for (int i = 0; i < room.getChatMember().size(); i++) {
					if (listening.get(j).equals(room.getChatMember().get(i))) {
						result++;
					}
				}
			}

			if (result == listening.size()) {
				// Cleared so that later room creations do not move the pager.
				listening = null;
				int jump = chatPagerAdapter.getPositionByToken(room
						.getChatToken());
				viewPager.setCurrentItem(jump);
			}
		}
	}

	public void addChatroom(final WebSocketChatroom chatRoom) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatPagerAdapter.add(chatRoom);
			}
		});
	}

	public void deleteChatroom(final String token) {
		if (token != null && !token.isEmpty()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A position of -1 means the adapter holds no room with this token. The server
					// is told to delete the room even then, and the pager is rebuilt afterwards.
					int jump = chatPagerAdapter.getPositionByToken(token);
					WebSocketMaster.getInstance().deleteChatRoom(token);
					if (jump != -1) {
						chatPagerAdapter.remove(jump);
					}
					refreshView();

				}
			});
		}

	}

	private void refreshAdapter() {
		// Skipped while db is null or closed, as it is after onPause.
		if (db != null && db.isOpen())
			chatPagerAdapter.refreshListView(viewPager);
	}

	public void refreshView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Remembers the current room by token, not by index, so the same room is shown
				// again after the new adapter may have reordered or removed pages.
				String token = chatPagerAdapter.getTokenByPosition(viewPager
						.getCurrentItem());
				viewPager = null;
				chatPagerAdapter = null;
				chatPagerAdapter = new ChatPagerAdapter(Chat.this,
						chatsCanBeEdited);
				viewPager = (ViewPager) Chat.this.findViewById(R.id.pager);
				viewPager.setAdapter(chatPagerAdapter);

				if (ChatSlave.teamchat_mapping.size() > 0) {
					chat_send_parent_parent.setVisibility(View.VISIBLE);
				} else {
					chat_send_parent_parent.setVisibility(View.INVISIBLE);
				}
				viewPager.setCurrentItem(chatPagerAdapter
						.getPositionByToken(token));
			}
		});
	}

	public void addNotification(final String note) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Appended on the UI thread, the same thread on which doTimerTask removes entries.
				notifications.add(note);

			}
		});
	}

	private void addMessagesToNotification(JSONObject jo) {

		try {
			JSONArray arr = jo.getJSONArray("message");
			int size = arr.length();
			for (int i = 0; i < size; i++) {
				String token = ((JSONObject) arr.get(i))
						.getString("chattoken");
				// Messages for the room on screen raise no notification. Other tokens are looked
				// up in teamchat_mapping for the room name; the operator room is not there.
				if (!currToken.equals(token) && ChatSlave.teamchat_mapping.containsKey(token)) {
					addNotification(String.format(
							getString(R.string.chat_new_message),
							ChatSlave.teamchat_mapping.get(token).getChatName()));
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "", e);
		}

	}

	public void activateChatRoom(final WebSocketChatroom chatRoom) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Queues a notice, stores the room's new state in the adapter, then re-evaluates
				// the send controls for the page on screen.
				addNotification(String.format(
						getString(R.string.chat_activated),
						chatRoom.getChatName()));
				chatPagerAdapter.update(chatRoom);
				validateChatActivation();

			}
		});
	}

	public void deactivateChatRoom(final WebSocketChatroom chatRoom) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				addNotification(String.format(
						getString(R.string.chat_deactivated),
						chatRoom.getChatName()));
				chatPagerAdapter.update(chatRoom);
				validateChatActivation();

			}
		});
	}

	private void validateChatActivation() {
		// The send button and the input field are enabled only when the room at currPosition is
		// active.
		if (chatPagerAdapter.getChatRoomState(currPosition)) {
			chat_send_btn.setEnabled(true);
			message_edit.setEnabled(true);
		} else {
			chat_send_btn.setEnabled(false);
			message_edit.setEnabled(false);
		}
	}

	public Cursor getData(String token) {
		// get idEvent from the event preference
		Integer eventid = Integer.parseInt(EventPreference.getInstance()
				.getEventResponse(this).getId_event());

		return dbHelper.getEntriesForChatroom(db, eventid, token);
	}

	@Override
	protected String getActivityTitle() {
		return this.getString(R.string.activity_title_chat);

	}

	@Override
	void invalidateKeyboardView() {
		if (viewPager != null && chatPagerAdapter != null) {
			// Asks the pager to redraw its pages.
			viewPager.getAdapter().notifyDataSetChanged();
		}

	}

	@Override
	public int getVisibilityOfFooterForDefaultBranding() {
		return View.GONE;
	}

	@Override
	public int getDefaultBrackgroundDrawableId() {
		return R.drawable.back_default2;
	}

}
