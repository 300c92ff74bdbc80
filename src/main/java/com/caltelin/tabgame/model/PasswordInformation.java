package com.caltelin.tabgame.model;

/**
 * The password a player entered in the password check-in dialog.
 */
public class PasswordInformation {
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
