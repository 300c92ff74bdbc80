/*
 * Shows one team's statistics on a three-page ViewPager, with three text buttons acting as tabs
 * for points, tasks and distance. onResume reads the team id from the intent extras, wires each
 * button to its page and each page change to setButtonPosition, then requests STATISTICS_INFO for
 * that team. On success the header shows the shortened team name and setUpPager either installs a
 * StatisticsSingleTeamAdapter or shows a dialog that finishes the activity. setButtonPosition
 * highlights the matching button and starts that page's animation through the pager's adapter, so
 * it must only run after an adapter is set.
 */
package com.caltelin.tabgame;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.StatisticsResponse;
import com.caltelin.tabgame.response.StatisticsResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.ParamsHolder;
import com.caltelin.tabgame.viewadapter.StatisticsSingleTeamAdapter;

public class StatisticsSingleTeam extends DefaultBackgroundActivity {

	private final static String LOG_TAG = StatisticsSingleTeam.class.getName();

	private final JsonClient<StatisticsResponse, StatisticsResponseFactory> client = new JsonClient<>(new StatisticsResponseFactory());
	private int currTeamId;

	private ViewPager viewPager;
	private StatisticsSingleTeamAdapter statisticsSingleTeamAdapter;

	private TextView btnPoints;
	private TextView btnTasks;
	private TextView btnDistance;

	private TextView header_title;

	@Override
	protected String getActivityTitle(){
		return getString(R.string.activity_title_statistics);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics_single_team);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			currTeamId = extras.getInt("currTeamId");
		}

		setUpButtons();

		viewPager = (ViewPager) findViewById(R.id.statistics_pager);

		// Registered again on each resume, replacing the listener set on the previous resume.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setButtonPosition(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		sendRequest();

		// The adapter is non-null only after an earlier successful response, so a returning user
		// gets page 0 highlighted and animated while the new request is still running.
		if(statisticsSingleTeamAdapter!=null) {
			setButtonPosition(0);
		}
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

	private void setUpButtons() {
		btnPoints = (TextView) findViewById(R.id.statistics_button_points);
		btnPoints.setText(EventPreference.getInstance().getPointsName(this));
		btnPoints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.singleButtonVibration(v.getContext());
				// Pages are addressed by fixed index: 0 is points, 1 is tasks and 2 is distance,
				// matching the branches in setButtonPosition.
				viewPager.setCurrentItem(0);
			}
		});

		btnTasks = (TextView) findViewById(R.id.statistics_button_tasks);
		btnTasks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.singleButtonVibration(v.getContext());
				viewPager.setCurrentItem(1);
			}
		});

		btnDistance = (TextView) findViewById(R.id.statistics_button_distance);
		btnDistance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.singleButtonVibration(v.getContext());
				viewPager.setCurrentItem(2);
			}
		});

	}

	private void sendRequest() {
		AbstractResponseHandler<StatisticsResponse> rh = new AbstractResponseHandler<StatisticsResponse>(this) {
			@Override
			public void onSuccess(StatisticsResponse response) throws ResponseHandlerException {
				header_title = (TextView) findViewById(R.id.header_title);
				if(response!=null){
					// Each link of the chain is checked, so a missing map, team or name leaves the
					// header unchanged instead of throwing.
					if(response.getTeamStats()!=null&& response.getTeamStats().get(currTeamId+"")!=null&& response.getTeamStats().get(currTeamId+"").getName()!=null) {
						int maxLength;
						if(Util.isTablet(getActivity())) {
							// Names are shortened by Util.checkStringLength to 30 characters on
							// tablets and 18 on phones.
							maxLength= 30;
						} else {
							maxLength = 18;
						}
						header_title.setText(Util.checkStringLength(response.getTeamStats().get(currTeamId+"").getName(), maxLength));
					}
					// Called even when the name check failed, because setUpPager decides on its
					// own between building the pager and showing the dialog.
					setUpPager(response);
				}
			}

			@Override
			public void onError(ErrorResponse response) throws ResponseHandlerException {
				Util.showAlertOkayWithoutTitle(StatisticsSingleTeam.this, response.toString());
				// Unlike the comparison screen, an error closes this activity right after the
				// alert is shown.
				finish();
			}
		};

		ParamsHolder holder = new ParamsHolder(this);
		client.clearAndSetParameters(holder);
		client.setParameter("team_ids", currTeamId+"");
		client.sendAsync(ServerUrlMapper.UseCase.STATISTICS_INFO, rh);

	}

	private void setUpPager(StatisticsResponse response) {
			// A response without this team leads to a dialog whose callback finishes the activity,
			// and no adapter is created.
			if(response.getTeamStats()==null || response.getTeamStats().get(currTeamId+"")==null) {
				Util.showNotInStatisticsDialog(this, new MyEvent() {
					@Override
					public void call() {
						finish();
					}
				});
			} else {

			statisticsSingleTeamAdapter = new StatisticsSingleTeamAdapter(StatisticsSingleTeam.this, currTeamId, response);

			// The adapter is only attached and page 0 only highlighted when the pager view was
			// found, because setButtonPosition reads the adapter from the pager.
			if(viewPager!=null) {
				viewPager.setAdapter(statisticsSingleTeamAdapter);
				setButtonPosition(0);
			}
		}
	}

	private void setButtonPosition(int position) {
		if(position==0) {
			btnPoints.setBackgroundResource(R.color.statistics_single_tab_selected);
			btnTasks.setBackgroundResource(R.color.transparent);
			btnDistance.setBackgroundResource(R.color.transparent);
			((StatisticsSingleTeamAdapter)viewPager.getAdapter()).animatePoints();
		} else if(position==1) {
			btnPoints.setBackgroundResource(R.color.transparent);
			btnTasks.setBackgroundResource(R.color.statistics_single_tab_selected);
			btnDistance.setBackgroundResource(R.color.transparent);
			((StatisticsSingleTeamAdapter)viewPager.getAdapter()).animateTasks();
		} else {
			btnPoints.setBackgroundResource(R.color.transparent);
			btnTasks.setBackgroundResource(R.color.transparent);
			btnDistance.setBackgroundResource(R.color.statistics_single_tab_selected);
			((StatisticsSingleTeamAdapter)viewPager.getAdapter()).animateDistance();
		}
	}

}
