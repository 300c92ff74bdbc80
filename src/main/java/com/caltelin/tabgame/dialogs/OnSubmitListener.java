package com.caltelin.tabgame.dialogs;

/**
 * Receives what the user entered in an AbstractUserInputDialog; null when the user declined.
 */
public interface OnSubmitListener<T> {
	void submitSolutionDialog(T interactionOutcome);
}
