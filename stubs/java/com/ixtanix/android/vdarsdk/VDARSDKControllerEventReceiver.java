// Stand-in for the AR SDK's VDARSDKControllerEventReceiver (its closed native engine is not here): the events VDARSDKController reports.
package com.ixtanix.android.vdarsdk;

import java.util.ArrayList;

public interface VDARSDKControllerEventReceiver {
    void onFatalError(String errorDescription);
    void onCodesRecognized(ArrayList<VDARCode> codes);
    void onEnterContext(VDARContext context);
    void onExitContext(VDARContext context);
    void onPresentAnnotations();
    void onAnnotationsHidden();
    void onRequireSynchronization(ArrayList<VDARPrior> priors);
    void onTrackingStarted(int contextNumber, int i);
}
