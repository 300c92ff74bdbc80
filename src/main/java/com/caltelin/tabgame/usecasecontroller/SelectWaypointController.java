package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.activities.BrandableNestedActivity;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.WaypointDetailsAdapter;

import java.io.Serializable;

/**
 * The Class SelectWaypointController starts the Quest activity for a waypoint.
 * 
 */
public class SelectWaypointController
		extends
		AbstractActivityFirstUseCaseController<Response, ResponseFactory<Response>, BrandableNestedActivity<Serializable>, Quest, Serializable> {
	
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = SelectWaypointController.class.getName();

	/** The waypoint id. */
	private final int waypointId;
	
	/**
	 * This value is passed to Quest as an extra. The two-argument constructor sets it to false.
	 */
	private final boolean isHidden;

	/**
	 * Instantiates a new select waypoint controller.
	 * 
	 * @param task
	 *            the activity that called this task
	 * @param waypointId
	 *            the waypoint id of the respective waypoint
	 */
	public SelectWaypointController(Activity task, int waypointId) {
		super(task);
		this.waypointId = waypointId;
		// Callers using this constructor always start the Quest for a non-hidden waypoint.
		isHidden = false;
	}
	
	public SelectWaypointController(Activity task, int waypointId, boolean isHidden) {
		super(task);
		this.waypointId = waypointId;
		this.isHidden = isHidden;
	}

	/**
	 * Gets the waypoint id.
	 * 
	 * @return the waypoint id
	 */
	protected int getWaypointId() {
		return waypointId;
	}

	@Override
	protected Class<Quest> getActivityClass() {
		return Quest.class;
	}

	@Override
	protected void setActivityExtras(Intent intent) {
		// Quest is started with these extra keys, so the reading side must use the same names.
		intent.putExtra("waypointId", waypointId);
		intent.putExtra("PARAM_WAYPOINT_IS_HIDDEN", isHidden);

	}

	@Override
	protected void displayResponseContent(Response content)
			throws UseCaseControllerException {
		// nothing to do
	}

	@Override
	protected ResponseFactory<Response> getResponseFactory() {
		return null; // nothing to do
	}

	@Override
	protected void doUserInteraction() throws UseCaseControllerException {
		// The base interaction runs only when WaypointDetailsAdapter reports the waypoint as
		// visible. Otherwise this call does nothing.
		if (WaypointDetailsAdapter.isVisible(waypointId)) {
			super.doUserInteraction();
		}
	}

	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		return null; // nothing to do
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		return null; // nothing to do
	}

	@Override
	protected void doWorkAfterUserInteraction() throws UseCaseControllerException {
		// nothing to do
	}

	@Override
	protected void postUserInteraction() throws UseCaseControllerException {
		// nothing to do
	}
	
}
