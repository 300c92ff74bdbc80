// Stand-in for the AR SDK's NotificationFactory (its closed native engine is not here): an app-supplied maker of notifications.
package com.ixtanix.android.vdarsdk;

import android.app.Notification;

public interface NotificationFactory {
    Notification createNotification(String title, String text, String contentID);
}
