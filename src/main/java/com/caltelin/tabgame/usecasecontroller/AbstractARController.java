package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;

import com.caltelin.tabgame.ScanAR;
import com.caltelin.tabgame.ScanAROutcome;
import com.caltelin.tabgame.WrappingNestedActivity;
import com.caltelin.tabgame.exceptions.InvalidARException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import java.util.ArrayList;

/**
 * Immer ausführen nach dem scannen eines ARs
 * 
 */
public abstract class AbstractARController<ARO> extends
		AbstractActivityFirstUseCaseController<Response, ResponseFactory<Response>, WrappingNestedActivity, ScanAR, ScanAROutcome> {

	private static final String LOG_TAG = AbstractARController.class.getName();

	/**
	 * Subclasses may replace this resource, which is shown whenever parsing fails with a non-empty
	 * message.
	 */
	protected int errorMsgResource = com.caltelin.tabgame.R.string.ar_waypoint_not_found;
	private ArrayList<String> allowedElements = null;
	private ARO arObject = null;

	AbstractARController(Activity activity) {
		super(activity);
	}

	AbstractARController(Activity activity, ArrayList<String> allowedElements) {
		super(activity);
		this.allowedElements = allowedElements;
	}

	void setAllowedElements(ArrayList<String> allowedElements) {
		this.allowedElements = allowedElements;
	}

	/**
	 * AR ( QR ) Objekt holen: das beim Scannen geparste AR-Objekt
	 * 
	 * @return
	 */
	private ARO getARObject() {
		return this.arObject;
	}

	/**
	 * returns the class of the activity to start to fill the components. ***
	 * gibt zurück ScanAR.class
	 * 
	 * @return
	 */
	@Override
	protected Class<ScanAR> getActivityClass() {
		return ScanAR.class;
	}

	/**
	 * sets the additional extras of the activity to start the scanner. ***
	 * Übergibt die allowedElements
	 */
	@Override
	protected void setActivityExtras(Intent extras) {
		// A null allowedElements is passed as is under this key.
		extras.putStringArrayListExtra("PARAM_ALLOWED_IDs",
				this.allowedElements);

		super.setActivityExtras(extras);
	}

	@Override
	protected void processInteractionOutcome(
			ScanAROutcome interactionOutcome)
			throws UseCaseControllerException {

		// A non-OK result returns without an alert and leaves arObject untouched.
		if (this.getActitityResultCode() != Activity.RESULT_OK) {
			return;
		}

		try {
			this.arObject = parseAROutcome(interactionOutcome);

			if (this.arObject == null) {
				// An empty message marks a silent failure: the catch below shows no alert and
				// arObject stays null.
				throw new InvalidARException("");
			}

		} catch (InvalidARException e) {

			// A non-empty message shows errorMsgResource with the exception. Subclasses that want
			// no alert throw with an empty message.
			if (!e.getMessage().equals("")) { // if e (Exception) is "" do
												// nothing!!!!
				Util.showErrorAlert(this.errorMsgResource, e, this.getActivity());
			}
		}

	}

	/**
	 * Holt das AR Objekt von scanAROutcome getSolutionCode() z.B. muss
	 * implementiert werden. parst einen String ins gewünschte Datenobjekt.
	 * 
	 * @param scanAROutcome
	 * @return
	 * @throws InvalidARException
	 */
	protected abstract ARO parseAROutcome(final ScanAROutcome scanAROutcome)
			throws InvalidARException;

	@Override
	protected void postUserInteraction() throws UseCaseControllerException {
		// With no parsed object, the flow ends without calling a successor.
		if (this.getARObject() == null) {
			return;
		}

		this.executeSuccessorController(this.getARObject());
	}

	/**
	 * ************** router, called with the scanned AR object.
	 * 
	 * @param arObject
	 * @throws UseCaseControllerException
	 */
	protected abstract void executeSuccessorController(ARO arObject)
			throws UseCaseControllerException;

	/**
	 * gibt die WaypointId in die waypointList zurück, 0 wenn nicht gefunden
	 * 
	 * @param arRemoteId
	 * @return
	 * @throws InvalidARException
	 */
	Integer getWaypointFromAROutcomeCheckIn(final String arRemoteId) throws InvalidARException {

		// The hidden list is searched only when the visible list has no AR check-in match. The
		// result is 0 when neither list has one.
		WaypointDB resultWaypoint = this.findWaypointId(arRemoteId, TGWaypointList.getInstance().getWaypointList());

		if (resultWaypoint == null) {
			resultWaypoint = this.findWaypointId(arRemoteId, TGWaypointList.getInstance().getHiddenWaypointList());
		}

		if (resultWaypoint != null) {
			return resultWaypoint.getWaypointId();
		}

		return 0;
	}

	/**
	 * gibt den Waypoint zurück, null wenn nicht gefunden
	 * 
	 * @param arRemoteId
	 * @return
	 * @throws InvalidARException
	 */
	WaypointDB getActiveWaypointFromAROutcomeCheckIn(final String arRemoteId) throws InvalidARException {

		// The active-first rule applies within each list. An inactive match in the visible list
		// wins over an active one in the hidden list, because the hidden list is searched only
		// when the first search returns null.
		WaypointDB resultWaypoint = this.findWaypointId(arRemoteId,	TGWaypointList.getInstance().getWaypointList(), true); // aktive bevorzugen

		if (resultWaypoint == null) {
			resultWaypoint = this.findWaypointId(arRemoteId,TGWaypointList.getInstance().getHiddenWaypointList(), true);
		}

		if (resultWaypoint != null) {
			return  resultWaypoint;
		}

		return null;
	}

	private WaypointDB findWaypointId(final String arRemoteId, ArrayList<WaypointDB> waypointList) {
		return findWaypointId(arRemoteId, waypointList, false);
	}
	
	private WaypointDB findWaypointId(final String arRemoteId, ArrayList<WaypointDB> waypointList, boolean onlyActive) {
		 
		WaypointDB inactiveWaypoint = null;
			
		// Null entries are skipped, and only AR check-in waypoints are compared.
		for (WaypointDB current : waypointList) {

			if (current != null
					&& current.getCheckInType().equals(CheckInType.withAR)
					&& current.getArRemoteId().equals(arRemoteId)) {

				// With onlyActive false, the first match returns. Otherwise the first active match
				// returns, and when none is active, the last inactive match is kept.
				if (!onlyActive || current.getStatus().equals(WaypointStatus.aktiv)) {
					return current; // return it directly and quit the loop 
				} else {
					inactiveWaypoint = current;	// don't return now but wait, maybe another waypoint with the same remote id is active....
				}
			}
		}
		
		if (inactiveWaypoint != null) {
			// there was only a nonactive waypoint with the id
			return inactiveWaypoint;
		}
		
		return null;
	}

	/**
	 * gibt die WaypointId in die waypointList zurück
	 * 
	 * @param arSolutionId
	 * @return
	 * @throws InvalidARException
	 */
	int getWaypointFromAROutcomeQuest(final String arSolutionId)
			throws InvalidARException {

		// Only the visible list is searched, and the first AR quest with this solution id wins.
		// The result is 0 if none matches.
		for (WaypointDB current : TGWaypointList.getInstance().getWaypointList()) {

			if (current != null
					&& current.getQuest() != null
					&& current.getQuest().getLsgType().equals(QuestType.ar)
					&& current.getQuest().getArSolutionId().equals(arSolutionId)) {
				return current.getWaypointId();
			}
		}
		return 0;
	}

	@Override
	protected void doWorkAfterUserInteraction() throws UseCaseControllerException {
		// Base implementation does nothing
	}
	
	@Override
	protected void displayResponseContent(Response serverResponse) throws UseCaseControllerException {
		// Base implementation does nothing
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		// Base implementation does nothing
		return null;
	}

	@Override
	protected ResponseFactory<Response> getResponseFactory() {
		// Base implementation does nothing
		return null;
	}
	
	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		// Base implementation does nothing
		return null;
	}
	
	
}
