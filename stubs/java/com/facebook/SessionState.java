// Stand-in for the Facebook SDK 3.x SessionState (only the state the app checks).
package com.facebook;

public enum SessionState {
    OPENED_TOKEN_UPDATED
}
