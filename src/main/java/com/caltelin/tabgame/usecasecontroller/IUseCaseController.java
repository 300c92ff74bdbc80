package com.caltelin.tabgame.usecasecontroller;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;

/**
 * A use case that runs when executed.
 */
public interface IUseCaseController {
	void execute() throws UseCaseControllerException;
}
