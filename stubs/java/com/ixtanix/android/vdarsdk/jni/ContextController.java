// Stand-in for the AR SDK's native ContextController (the native library is not here): the store of known vision contexts (AR models).
package com.ixtanix.android.vdarsdk.jni;

import com.ixtanix.android.vdarsdk.VDARContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContextController {
    private static final ContextController instance = new ContextController();
    private final Map<String, VDARContext> contexts = new LinkedHashMap<>();

    public static ContextController getInstance() { return instance; }

    public synchronized void putContext(VDARContext context) { contexts.put(context.getRemoteID(), context); }

    public synchronized VDARContext getContext(String remoteId) { return contexts.get(remoteId); }

    /** A copy of the remote ids of the known contexts. */
    public synchronized ArrayList<String> getContextIDs() { return new ArrayList<>(contexts.keySet()); }

    public synchronized void removeContext(String remoteId) { contexts.remove(remoteId); }
}
