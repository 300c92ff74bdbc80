// Stand-in for the AR SDK's DeviceUUIDFactory (its closed native engine is not here): a random device UUID, made once and kept in the app's preferences.
package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class DeviceUUIDFactory {
    private final UUID uuid;

    DeviceUUIDFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vdarsdk_device_id", 0);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        uuid = UUID.fromString(id);
    }

    UUID getDeviceUuid() { return uuid; }
}
