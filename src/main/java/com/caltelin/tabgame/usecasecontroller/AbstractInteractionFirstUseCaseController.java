package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;

/**
 * A base class for use case controllers which have to execute some user interaction first (ui) and wait
 * before the {@code doWork} method is executed. After the interaction is done (i.e. started via
 * {@link #doUserInteraction()}) call {@link #resumeAfterInteraction(Object, boolean)} to continue execution of the use
 * case controller. If no user interaction is needed, call this method directly from {@link #doUserInteraction()}.
 *
 * @param <R>  type of the response
 * @param <RF> type of the response factory
 * @param <IO> type of the interaction outcome
 */
public abstract class AbstractInteractionFirstUseCaseController<R extends Response, RF extends ResponseFactory<R>, IO> extends AbstractServerRequestUseCaseController<R, RF> {

    private static final String LOG_TAG = AbstractInteractionFirstUseCaseController.class.getName();

    private IO interactionOutcome;
    private boolean interactionFinished;


    protected AbstractInteractionFirstUseCaseController(Activity activity) {
        super(activity);
    }

    /**
     * Final and empty, so that the server request does not run during normal execution. It runs
     * from doWorkAfterUserInteraction once the interaction resumes.
     */
    @Override
    protected final void doWork() throws UseCaseControllerException {
        // does nothing...do work after interaction instead
    }


    /**
     * Sets the interaction finished flag to {@code false} (i.e. the call-back from the (ui)
     * interaction was not done so far) and lets the user perform the needed interaction. Work based
     * on the state of the interaction belongs in {@link #doWorkAfterUserInteraction()}. To continue
     * with the rest of the use case controller after the user interaction call
     * {@link #resumeAfterInteraction(Object, boolean)}.
     *
     * @throws UseCaseControllerException
     */
    @Override
    protected void preExecute() throws UseCaseControllerException {
        super.preExecute();
        // Reset before doUserInteraction, because that method may call resumeAfterInteraction
        // synchronously, which sets the flag back to true.
        interactionFinished = false;
        doUserInteraction();
    }


    /**
     * Let the user execute some interaction (ui). Call {@link #resumeAfterInteraction(Object, boolean)} to continue
     * the rest of the use case controller.
     *
     * @throws UseCaseControllerException
     */
    protected abstract void doUserInteraction() throws UseCaseControllerException;


    /**
     * @return the outcome of the interaction
     */
    protected IO getInteractionOutcome() {
        return interactionOutcome;
    }


    /**
     * @return weather the user called the callback {@link #resumeAfterInteraction(Object, boolean)} to
     * continue the rest of the use case
     */
    protected boolean isInteractionFinished() {
        return interactionFinished;
    }


    /**
     * Final and empty; post processing happens in postUserInteraction after the interaction
     * instead.
     */
    @Override
    protected final void postExecute() throws UseCaseControllerException {
        // does nothing...do work after interaction instead!
    }


    /**
     * Continue the use case after user interaction (ui).
     *
     * @param interactionOutcome              the result from the interaction, maybe {@code null}
     * @param startServerExecutionImmediately whether to run the work after the interaction right away
     * @throws UseCaseControllerException if {@link #doWorkAfterUserInteraction()} fails
     * @throws NoSDCardException   if {@link #processInteractionOutcome(Object)} fails
     */
    protected void resumeAfterInteraction(IO interactionOutcome, boolean startServerExecutionImmediately) throws UseCaseControllerException, NoSDCardException {
        // Outcome and flag are stored before processing, so that processInteractionOutcome and
        // later steps can read them through the getters.
        this.interactionOutcome = interactionOutcome;
        interactionFinished = true;
        // do some work on the interaction data
        processInteractionOutcome(interactionOutcome);

        // do some other work
        if (startServerExecutionImmediately) {
            doWorkAfterUserInteraction();
            Log.d(LOG_TAG, "#doWorkAfterUserInteraction() done");
            postUserInteraction();
            Log.d(LOG_TAG, "#postUserInteraction() done");
        }
    }


    /**
     * Called from {@link #resumeAfterInteraction(Object, boolean)} to process the result of the
     * interaction. Does nothing by default... override!
     *
     * @param interactionOutcome
     * @throws UseCaseControllerException
     * @throws NoSDCardException
     */
    protected void processInteractionOutcome(IO interactionOutcome) throws UseCaseControllerException, NoSDCardException {
        // override
    }


    /**
     * Executes the work after the user interaction took place. This is the place
     * to start any server requests, if any. This method is called automatically when
     * {@link #resumeAfterInteraction(Object, boolean)} is called.
     *
     * @throws UseCaseControllerException
     */
    protected void doWorkAfterUserInteraction() throws UseCaseControllerException {
        // Calls the base doWork directly, bypassing the empty final override in this class.
        super.doWork();
    }


    /**
     * Called after {@link #doWorkAfterUserInteraction()}. Runs the post execution of the super class
     * by default.
     *
     * @throws UseCaseControllerException
     */
    protected void postUserInteraction() throws UseCaseControllerException {
        // Calls the base postExecute directly, bypassing the empty final override in this class.
        super.postExecute();
    }
}
