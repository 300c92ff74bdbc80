/*
 * Shows a bar comparison between the player's own team and a selected team across points, solved,
 * wrong, unfinished and distance. onResume reads the selected team id from the intent extras,
 * starts a fresh team map and sends a STATISTICS_INFO request for that id. On success the handler
 * stores the totals and team map in fields, then setUpViewData labels the two team headers and
 * populateListView builds the bar rows for BarArrayAdapter. The own team id comes from the
 * response, and every row looks up both ids in teamStats, so the response must contain both teams.
 */
package com.caltelin.tabgame;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.model.BarValues;
import com.caltelin.tabgame.model.StatisticsTeam;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.StatisticsResponse;
import com.caltelin.tabgame.response.StatisticsResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.BarArrayAdapter;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class Statistics extends DefaultBackgroundActivity {

	private final static String LOG_TAG = Statistics.class.getName();

	private final JsonClient<StatisticsResponse, StatisticsResponseFactory> client = new JsonClient<>(new StatisticsResponseFactory());

	/**
	 * Team statistics keyed by the team id as a decimal string, such as "7", which is why lookups
	 * append +"" to the int ids.
	 */
	private HashMap<String, StatisticsTeam> teamStats;
	/**
	 * Whole-event totals keyed "correct", "wrong" and "unfinished", used only to compute the
	 * average bars.
	 */
	private HashMap<String, Integer> solutions;


	private int ownTeamId;
	private int currTeamId;

	private int maxTasks;
	private int maxEventPoints;
	private int totalTeams;
	private int totalTeamsInStats;
	private int totalPoints;

	private TextView txtMyTeam;
	private TextView txtOtherTeam;
	private BarArrayAdapter barAdapter;
	private ListView barListView;

	@Override
	protected String getActivityTitle(){
		return getString(R.string.activity_title_statistics);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recreated on every resume, so the data is reloaded each time the activity returns to the
		// foreground.
		teamStats = new HashMap<String, StatisticsTeam>();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras currTeamId keeps its previous value, which is 0 on the first resume.
			currTeamId = extras.getInt("currTeamId");
		}

		txtMyTeam = (TextView) findViewById(R.id.statistics_my_team);
        txtOtherTeam = (TextView) findViewById(R.id.statistics_other_team);

		barListView = (ListView) findViewById(R.id.bar_list);

		sendRequest(currTeamId+"");

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public int getVisibilityOfFooterForDefaultBranding() {
		return View.VISIBLE;
	}

	private void sendRequest(String teamIds) {
		// If the selected team is already in the map, the network call is skipped and the list is
		// rebuilt from the fields kept from the last response.
		if(teamStats.get(currTeamId+"")==null) {
			AbstractResponseHandler<StatisticsResponse> rh = new AbstractResponseHandler<StatisticsResponse>(this) {
				@Override
				public void onSuccess(StatisticsResponse response) throws ResponseHandlerException {

					ownTeamId = response.getOwn_team_id();

					maxTasks = response.getMaxTasks();
					maxEventPoints = response.getMaxEventPoints();
					totalTeams = response.getTotalTeams();
					totalTeamsInStats = response.getTotalTeamsInStats();
					totalPoints = response.getTotalPoints();

					// The returned teams are merged into the map rather than replacing it, so
					// teams from earlier responses stay available.
					teamStats.putAll(response.getTeamStats());

					solutions = response.getSolutions();

					if(teamStats!=null) {
						// The selected team must be in the response before the views are filled;
						// otherwise a dialog is shown whose callback finishes the activity.
						if(teamStats.get(currTeamId+"")!=null) {
							setUpViewData();
							populateListView();
						} else {
							Util.showTeamNotInStatisticsDialog(getActivity(), new MyEvent() {
								@Override
								public void call() {
									finish();
								}
							});
						}
					}
				}

				@Override
				public void onError(ErrorResponse response) throws ResponseHandlerException {
					Util.showAlertOkayWithoutTitle(Statistics.this, response.toString());
				}
			};

			ParamsHolder holder = new ParamsHolder(this);
			client.clearAndSetParameters(holder);
			client.setParameter("team_ids", teamIds);
			client.sendAsync(ServerUrlMapper.UseCase.STATISTICS_INFO, rh);
		} else {

			populateListView();

		}
	}

	private void setUpViewData() {
		int maxLength;
		// Team names are shortened by Util.checkStringLength to 21 characters on tablets and 16 on
		// phones, so both fit in the header row.
		if(Util.isTablet(this)) {
			maxLength = 21;
		} else {
			maxLength = 16;
		}

        txtMyTeam.setText(Util.checkStringLength(teamStats.get(ownTeamId+"").getName(), maxLength));
        txtOtherTeam.setText(Util.checkStringLength(teamStats.get(currTeamId+"").getName(), maxLength));
	}

	private void populateListView() {

		ArrayList<BarValues> list = setUpBarData();

		setUpBarArrayAdapter(list);

	}

	private ArrayList<BarValues> setUpBarData() {
		ArrayList<BarValues> list = new ArrayList<>();

		String name = EventPreference.getInstance().getPointsName(this);
        double first = teamStats.get(ownTeamId+"").getPoints();
        double second = teamStats.get(currTeamId+"").getPoints();
        // The average is the mean per team that has statistics: for example, totalPoints 300 over
        // totalTeamsInStats 4 gives 75.0.
        double average = ((double)totalPoints) / ((double)totalTeamsInStats);
		// BarValues receives the selected team's value before the own team's value; the adapter's
		// name arguments follow the same order.
		list.add(new BarValues(name, R.drawable.statistic_points, second, first, average));

		name = getString(R.string.statistic_solved);
		first = teamStats.get(ownTeamId+"").getCorrect();
		second = teamStats.get(currTeamId+"").getCorrect();
		// The Integer from the map is unboxed and divided as a double, so 10 correct answers over
		// 4 teams gives 2.5 rather than 2.
		average = ((double)solutions.get("correct")) / ((double)totalTeamsInStats);
		list.add(new BarValues(name, R.drawable.statistic_solved, second, first, average));

		name = getString(R.string.statistic_wrong);
        first = teamStats.get(ownTeamId+"").getWrong();
        second = teamStats.get(currTeamId+"").getWrong();
		average = ((double)solutions.get("wrong")) / ((double)totalTeamsInStats);
		list.add(new BarValues(name, R.drawable.statistic_wrong, second, first, average));

		name = getString(R.string.statistic_unfinished);
        first = teamStats.get(ownTeamId+"").getUnfinished();
        second = teamStats.get(currTeamId+"").getUnfinished();
		average = ((double)solutions.get("unfinished")) / ((double)totalTeamsInStats);
		list.add(new BarValues(name, R.drawable.statistic_open, second, first, average));

		name = getString(R.string.statistic_distance);
		first = teamStats.get(ownTeamId+"").getDistance();
		second = teamStats.get(currTeamId+"").getDistance();
		// Distance has no event-wide total in the response, so its average bar is fixed at 0.0.
		average = 0.0;
		list.add(new BarValues(name, R.drawable.statistic_distance, second, first, average));

		return list;
	}

	private void setUpBarArrayAdapter(ArrayList<BarValues> barValues) {
		// Team names go to the adapter in the same selected-then-own order as the bar values,
		// followed by the label for the average bar.
		barAdapter = new BarArrayAdapter(getApplicationContext(), barValues, teamStats.get(currTeamId+"").getName(), teamStats.get(ownTeamId+"").getName(), getString(R.string.statistic_average));
		barListView.setAdapter(barAdapter);
	}

}
