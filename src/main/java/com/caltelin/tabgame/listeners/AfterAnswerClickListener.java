/*
 * Shows a quest's follow-up text for a finished waypoint. Status geloest selects
 * getAfterAnswerRight and status versemmelt selects getAfterAnswerWrong; any other status leaves
 * the text empty, so nothing is shown. The text goes to WebViewUtil together with the quest name.
 */
package com.caltelin.tabgame.listeners;

import android.app.Activity;
import android.view.View;

import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.system.WebViewUtil;

public class AfterAnswerClickListener extends BaseQuestClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = AfterAnswerClickListener.class.getName();

	public AfterAnswerClickListener(Integer waypointId, Activity activity) {
		super(waypointId, activity);
	}

	@Override
	public void onClick(View v) {
		String afterAnswerText = "";
		WaypointDB waypoint = getWaypoint();
		// A missing waypoint or quest ends the tap silently, with no alert and no vibration.
		if (waypoint == null) {
			return;
		}
		QuestDB quest = waypoint.getQuest();
		if (quest == null) {
			return;
		}

		if (waypoint.getStatus().equals(WaypointStatus.geloest)) {
			afterAnswerText = quest.getAfterAnswerRight();
		} else if (waypoint.getStatus().equals(WaypointStatus.versemmelt)) {
			afterAnswerText = quest.getAfterAnswerWrong();
		}
		// Null or empty text also skips the vibration, so the tap gives no feedback at all.
		if (afterAnswerText != null && !afterAnswerText.isEmpty()) {
			Util.singleButtonVibration(getActivity());
			showAfterAnswerText(afterAnswerText, quest.getName());
		}
	}

	private void showAfterAnswerText(String afterAnswerText, String questName) {
		WebViewUtil.showAfterAnswerText(afterAnswerText, questName);
	}

}
