/*
 * Turns a scanned QR code into an event read, a demo check-in or a login-then-read flow, chosen by
 * its type. Every flow reports back through one MyResponseEvent, which gets the event response or
 * null. readNewEventQRCode dispatches by type. readNewEvent runs ReadNewEventController and then
 * ChooseEventController, and the other flows end by calling it. The demo path chains dialogs: a
 * reset confirmation, a pending-requests warning and anonymous registration. Only the confirming
 * handler of each dialog moves the flow on. startQRScanner and handleActivityResult form the scan
 * round trip and must use the same request code.
 */
package com.caltelin.tabgame.system;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.caltelin.tabgame.ARActivity;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.client.JsonClientQueue;
import com.caltelin.tabgame.enums.DorvarioQRType;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.usecasecontroller.ChooseEventController;
import com.caltelin.tabgame.usecasecontroller.LoginQRUserController;
import com.caltelin.tabgame.usecasecontroller.ReadNewEventController;

public class EventsUtil {
    private static final String LOG_TAG = EventsUtil.class.getName();

    /**
     * Ties the launch in startQRScanner to the check in handleActivityResult; if the two values
     * differ, every scan result is ignored.
     */
    private static final int REQUEST_CODE = 49374;

    public static void startQRScanner(Activity activity) {
        if (activity == null)
            return;

        // A null activity returns silently, and any exception while launching is only logged, so
        // the caller gets neither a scan result nor an error.
        try {
            Intent intent = new Intent(activity, ARActivity.class);
            // Asks ARActivity to recognize codes; the scanned text comes back under the
            // KEY_QR_SCANNED extra that handleActivityResult reads.
            intent.putExtra("PARAM_ALLOW_CODE_RECOGNITION", true);
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Returns the scanned string only when the request code matches, the result is RESULT_OK and
     * the extra is present. Every other case, including a cancelled scan, returns an empty string
     * rather than null, so callers should test isEmpty().
     */
    public static String handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("KEY_QR_SCANNED")) {
                return data.getStringExtra("KEY_QR_SCANNED");
            }
        }
        return "";
    }

    public static void readNewEventQRCode(final Activity activity, final DorvarioQR dorvarioQR,
                                          final boolean showProgressbarWhileLoading,
                                          final MyResponseEvent myCallback) {

        // A null QR reports null to the callback at once.
        if (dorvarioQR == null) {
            if (myCallback != null) {
                myCallback.call(null);
            }
            return;
        }

        // Dispatches on QR type; a type matching none of the four handled types returns without
        // ever calling myCallback.
        if (dorvarioQR.getDorvarioQRType().equals(DorvarioQRType.EventQR)
                || dorvarioQR.getDorvarioQRType().equals(DorvarioQRType.WayPointQR)) {

            readNewEvent(activity, dorvarioQR, showProgressbarWhileLoading, myCallback);

        } else if (dorvarioQR.getDorvarioQRType().equals(DorvarioQRType.EventDemoUserQR)) {
            doDemoCheckInWithQR(activity, dorvarioQR, showProgressbarWhileLoading, myCallback);

        } else if (dorvarioQR.getDorvarioQRType().equals(DorvarioQRType.EventAccountQR)) {

            MyEvent callback = new MyEvent() {
                @Override
                public void call() {
                    // If the login flow finishes while still not logged in, myCallback is never
                    // called on this path.
                    if (SettingsPreference.isLoggedIn()) {

                        EventsUtil.readNewEvent(activity, dorvarioQR, showProgressbarWhileLoading,
                                new MyResponseEvent() {

                                    @Override
                                    public void call(Response response) {
                                        // Sets the new-selected-event preference to false before
                                        // forwarding the response, as the demo path also does.
                                        EventPreference.getInstance().setNewSelectedEvent(activity, false);

                                        if(myCallback != null) {
                                            myCallback.call(response);
                                        }
                                    }
                        });
                    }
                }
            };

            LoginQRUserController controller
                    = new LoginQRUserController(activity, dorvarioQR, callback, showProgressbarWhileLoading);
            // A controller error here is logged and the callback receives null.
            try {
                controller.execute();
            } catch (UseCaseControllerException e) {
                Log.e(LOG_TAG, "", e);
                if (myCallback != null) {
                    myCallback.call(null);
                }
            }
        }
    }

    public static void readNewEvent(final Activity activity, DorvarioQR dorvarioQR,
                                    boolean showProgressbarWhileLoading,
                                    final MyResponseEvent myCallback) {

        // The read controller's response decides the next step: an event is passed on to
        // selection, and anything else goes straight back to the caller.
        ReadNewEventController readNewEventController =
                new ReadNewEventController(activity,
                        dorvarioQR,
                        showProgressbarWhileLoading, new MyResponseEvent() {
                    @Override
                    public void call(final Response response) {

                        // Only an EventResponse goes through event selection; any other response,
                        // including null, is passed straight to myCallback.
                        if(response instanceof EventResponse) {
                            ChooseEventController chooseEventController =
                                    new ChooseEventController(activity, (EventResponse) response,
                                            new MyEvent() {
                                        @Override
                                        public void call() {
                                            if (myCallback != null) {
                                                // Forwards the original read response once selection
                                                // completes; the selection step adds nothing to it.
                                                myCallback.call(response);
                                            }
                                        }
                                    });

                            try {
                                chooseEventController.execute();
                            } catch (UseCaseControllerException e) {
                                // A selection failure is shown to the user as an alert, and
                                // myCallback is not called on this path.
                                Util.showAlertOkayWithoutTitle(activity, e.getMessage());
                            }

                        } else if(myCallback != null){
                            myCallback.call(response);
                        }
                    }
                });
        // A failure to start the read is logged and reported to the caller as null.
        try {
            readNewEventController.execute();
        } catch (UseCaseControllerException e) {
            Log.e(LOG_TAG, "", e);
            if (myCallback != null) {
                myCallback.call(null);
            }
        }
    }

    private static void doDemoCheckInWithQR(final Activity activity, final DorvarioQR dorvarioQR,
                                    final boolean showProgressbarWhileLoading,
                                    final MyResponseEvent myCallback) {
        // A null or empty test token means the demo has not been used, so check-in continues
        // directly; otherwise the user must first agree to delete the token.
        if (SettingsPreference.getTestToken() == null || SettingsPreference.getTestToken().isEmpty()) {
            continueDemoCheckInWithQR(activity, dorvarioQR,
                    showProgressbarWhileLoading, myCallback);
        } else {
            Util.showAlertOkayWithoutTitle(activity,
                    activity.getString(R.string.demo_already_used_delete),
                    new MyEvent() {
                        @Override
                        public void call() {
                            // The token is deleted before the queue check, so declining the
                            // following dialog still leaves it deleted.
                            SettingsPreference.deleteTestToken();

                            // Queued requests are counted into a second dialog; for example, 3
                            // pending requests format the message with 3. With none queued,
                            // check-in continues without asking.
                            int numberOfPostRequests = JsonClientQueue.getInstance().getRequestsCount();
                            if (numberOfPostRequests > 0) {
                                Util.showAlertOkayWithoutTitle(activity,
                                        String.format(activity.getString(R.string.dialog_new_event_message),
                                                numberOfPostRequests),
                                        new MyEvent() {
                                            @Override
                                            public void call() {
                                                continueDemoCheckInWithQR(activity, dorvarioQR,
                                                        showProgressbarWhileLoading, myCallback);
                                            }
                                        }, true,
                                        new MyEvent() {
                                            @Override
                                            public void call() {
                                                if (myCallback != null) {
                                                    myCallback.call(null);
                                                }
                                            }
                                        });

                            } else {
                                continueDemoCheckInWithQR(activity, dorvarioQR,
                                        showProgressbarWhileLoading, myCallback);
                            }
                        }
                    }, true,
                    new MyEvent() {
                        @Override
                        public void call() {
                            // The second handler of this dialog, like that of the inner one, ends
                            // the flow by reporting null.
                            if (myCallback != null) {
                                myCallback.call(null);
                            }
                        }
                    });
        }
    }

    private static void continueDemoCheckInWithQR(final Activity activity, final DorvarioQR dorvarioQR,
                                                  final boolean showProgressbarWhileLoading,
                                                  final MyResponseEvent myCallback) {
        // In the registration dialog, the first handler reads the event and clears the
        // new-selected-event flag, and the second reports null.
        Util.showRegisterAnonymousPlayerDialog(activity, new MyEvent() {
            @Override
            public void call() {
                EventsUtil.readNewEvent(activity, dorvarioQR,
                        showProgressbarWhileLoading, new MyResponseEvent() {
                            @Override
                            public void call(Response response) {
                                EventPreference.getInstance().setNewSelectedEvent(activity, false);
                                if(myCallback != null) {
                                    myCallback.call(response);
                                }
                            }
                        });
            }
        }, new MyEvent() {
            @Override
            public void call() {
                if (myCallback != null) {
                    myCallback.call(null);
                }
            }
        });
    }

}
