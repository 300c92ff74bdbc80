/*
 * Lets the user edit a list of team member names in a TeamParticipantsDialog limited to
 * max_players, then sends them to the SET_TEAM_PARTICIPANT use case. getParams turns the
 * LinkedList<String> outcome into a count plus numbered name keys. The server response content is
 * not displayed.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.dialogs.AbstractUserInputDialog;
import com.caltelin.tabgame.dialogs.TeamParticipantsDialog;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.SetTeamParticipantsResponse;
import com.caltelin.tabgame.response.SetTeamParticipantsResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

import java.util.LinkedList;

public class SetTeamParticipantsController extends
		AbstractDialogFirstUseCaseController<SetTeamParticipantsResponse, SetTeamParticipantsResponseFactory, LinkedList<String>> {

	private static final String LOG_TAG = "SetTeamParticipantsController";
	/**
	 * Upper bound handed to TeamParticipantsDialog when the dialog is created.
	 */
	private int max_players;

	public SetTeamParticipantsController(Activity activity, int max_player) {
		super(activity);
		this.max_players = max_player;

	}

	/**
	 * Creates the TeamParticipantsDialog editable list view.
	 */
	@Override
	protected AbstractUserInputDialog<LinkedList<String>> createDialog() {
		return new TeamParticipantsDialog(getActivity(), max_players);
	}

	@Override
	protected SetTeamParticipantsResponseFactory getResponseFactory() {
		return new SetTeamParticipantsResponseFactory();
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		// return Json parameters
		IParamsHolder<Activity> params = new ParamsHolder<Activity>(getActivity());

		LinkedList<String> names = getInteractionOutcome();

		// The outcome must be non-null here, or size() throws; an empty list sends only nameCount
		// "0".
		params.setParameter("nameCount", String.valueOf(names.size()));

		int count = 0;
		for (String name : names) {
			// The first name goes under "name", then "name1", "name2" and so on. Example:
			// ["Ann","Ben","Cy"] gives nameCount "3", name=Ann, name1=Ben, name2=Cy.
			String key = "name";
			if (count > 0) {
				key = key.concat(String.valueOf(count));
			}
			count++;

			params.setParameter(key, name);
		}

		return params;
	}

	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		return ServerUrlMapper.UseCase.SET_TEAM_PARTICIPANT;
	}

	@Override
	protected void displayResponseContent(SetTeamParticipantsResponse response) throws UseCaseControllerException {
		// not needed
	}


}
