/*
 * Runs the team-name change flow. A TeamNameDialog collects a TeamNameInformation, and the
 * dialog-first base controller sends it to the SET_TEAM_NAME use case with the parameters from
 * getParams. processInteractionOutcome then updates the locally stored profile and event data. The
 * optional postTeamNameChange event is fired through doCallback, both for a null outcome and after
 * postUserInteraction, so the caller can continue even when the dialog was cancelled. No progress
 * bar is shown, and the server response content is not displayed.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.dialogs.AbstractUserInputDialog;
import com.caltelin.tabgame.dialogs.TeamNameDialog;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.TeamNameInformation;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PlayerInfoPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.PlayerInfoResponse;
import com.caltelin.tabgame.response.SetTeamNameResponse;
import com.caltelin.tabgame.response.SetTeamNameResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

/**
 *
 * Handles the use case where the user changes his teamname and wants to save it.
 *
 */
public class SetTeamNameController extends
        AbstractDialogFirstUseCaseController<SetTeamNameResponse, SetTeamNameResponseFactory, TeamNameInformation> {

    private static final String LOG_TAG = "SetTeamNameController";
    /**
     * Event run by doCallback; it may be null, in which case nothing is called.
     */
    private MyEvent postTeamNameChange;

    public SetTeamNameController(Activity activity, MyEvent postTeamNameChange) {
        super(activity);
        this.postTeamNameChange = postTeamNameChange;
    }

    /**
     * Handles the TeamNameDialog editable field dialog.
     *
     * @return AbstractUserInputDialog of TeamNameInformation
     */
    @Override
    protected AbstractUserInputDialog<TeamNameInformation> createDialog() {
        return new TeamNameDialog(getActivity());
    }

    @Override
    protected SetTeamNameResponseFactory getResponseFactory() {
        return new SetTeamNameResponseFactory();
    }

    @Override
    protected IParamsHolder<Activity> getParams() {
        // return Json parameters
        IParamsHolder<Activity> params = new ParamsHolder<Activity>(getActivity());

        // getInteractionOutcome() is the TeamNameInformation from the dialog; both of its fields
        // are sent as strings, and String.valueOf turns want_to_change into its text form.
        params.setParameter("teamname", getInteractionOutcome().teamname);
        params.setParameter("want_change", String.valueOf(getInteractionOutcome().want_to_change));

        return params;
    }

    @Override
    protected ServerUrlMapper.UseCase getUseCase() {
        return ServerUrlMapper.UseCase.SET_TEAM_NAME;
    }

    @Override
    protected void postUserInteraction() throws UseCaseControllerException {
        super.postUserInteraction();
        // Runs after the base step whether or not the dialog produced a result, so the caller is
        // notified even on cancel.
        doCallback(); // in case someone cancelled the dialog
    }

    @Override
    protected boolean showProgressbarWhileLoading() {
        return false;
    }

    @Override
    protected void displayResponseContent(SetTeamNameResponse response) throws UseCaseControllerException {
        // not needed
    }

    @Override
    protected void processInteractionOutcome(TeamNameInformation interactionOutcome) throws UseCaseControllerException,
            NoSDCardException {

        // A null outcome means no input: only the callback runs, and no stored profile or event
        // data is touched.
        if( interactionOutcome == null){
            doCallback();
        }else {
            // Only ANSWER_YES copies the new name into the cached profile, while the event's
            // name-change flag is cleared in either case. Example: want_to_change is ANSWER_YES
            // and teamname is "Blue", so the profile user name becomes "Blue", then mayChangeName
            // is set to false and saved.
            if(interactionOutcome.want_to_change == TeamNameInformation.ANSWER_YES){
                // The profile may be absent; then the name is simply not updated locally.
                PlayerInfoResponse profilResponse = PlayerInfoPreference.getInstance().getProfilResponse(getActivity());
                if(profilResponse != null){
                    profilResponse.setUserName(interactionOutcome.teamname);
                }
            }

            EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
            if(eventResponse != null){
                // Marks that the name may no longer be changed, and persists this through
                // saveEventResponse; with no stored event response, nothing is saved.
                eventResponse.setMayChangeName(false);
                EventPreference.getInstance().saveEventResponse(eventResponse, getActivity());
            }
        }
    }

    private void doCallback() {
        if(postTeamNameChange != null){
            postTeamNameChange.call();
        }
    }
}
