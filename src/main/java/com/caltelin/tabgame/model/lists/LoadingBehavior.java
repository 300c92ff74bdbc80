package com.caltelin.tabgame.model.lists;

/**
 * Tells a list whether to reuse its content, reload it from scratch, or append one page.
 */
public enum LoadingBehavior {
	/**
	 * Behavior: Check if List is empty and if than load from Server and Show List
	 * if there is every time enough data
	 */
	LoadListIfEmpty,
	/**
	 * Behavior: Empty List, Load from Server, Show Results
	 */
	LoadNewList,
	/**
	 * Behavior: Load Next Page from Server (if there is any) and Show List
	 */
	LoadNextPage
}
