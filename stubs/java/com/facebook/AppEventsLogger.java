// Stand-in for the Facebook SDK 3.x AppEventsLogger: app events go nowhere, as Facebook is not here.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {}
}
