package com.caltelin.tabgame.viewadapter;

import com.caltelin.tabgame.Profile;

/**
 * Profile's fields, found by the "profile_" prefix.
 */
public class ProfileViewAdapter extends AbstractPersonUpdateViewAdapter<Profile> {

    public ProfileViewAdapter(Profile activity) {
        super(activity);
    }

    /**
     * The profile sends no password, so nothing is salted.
     */
    @Override
    public Integer getSaltViewId() {
        return null;
    }

    @Override
    protected String getResourceNamePrefix() {
        return "profile_";
    }
}
