package com.caltelin.tabgame.dialogs;

/**
 * A dialog that asks the user for a value of type T and hands it to the listener.
 */
public abstract class AbstractUserInputDialog<T> {
	public abstract void show(OnSubmitListener<T> onSubmitListener);
}
