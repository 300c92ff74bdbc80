/*
 * Turns a scanned QR string into a payload and a DorvarioQRType. The constructor runs parseRawQR,
 * which either reads the "e" and "d" path pairs of a URL whose scheme matches or takes the whole
 * string, then calls evalQR, which Base64-decodes the payload and may replace the type according
 * to its autoLogin suffix. The activity only supplies the scheme strings, and the result is fixed
 * after construction and read through the getters.
 */
package com.caltelin.tabgame.model;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.enums.DorvarioQRType;

import java.io.UnsupportedEncodingException;

/**
 *    Parses Dorvario QR-Codes and encapsulates type information and in processable data,
 *   such as eventId for GameService
 */

public class DorvarioQR {
    private static final String LOG_TAG = "DorvarioQR";

    private Activity activity;
    private String eventIdOrQr = "";
    private DorvarioQRType dorvarioQRType = DorvarioQRType.EventQR;
    private String rawQR;

    public DorvarioQR(Activity activity, String rawQR) {
        this.rawQR = rawQR;
        this.activity = activity;

        // A null input keeps the defaults: an empty payload and EventQR.
        if (rawQR != null) {
            parseRawQR();
        }
    }

    private void parseRawQR() {
        Uri uri = Uri.parse(rawQR);

        String scheme = uri.getScheme();
        if (scheme != null && (scheme.startsWith(activity.getString(R.string.scheme_http)) || scheme.startsWith(activity.getString(R.string.scheme_dorvario)))) {
            // its a web url
            String eventId = "";
            String dataBase64 = "";

            // iterate through all parts
            for (int i = 0; i < (uri.getPathSegments().size() - 1); i++) {

                String pathSegment = uri.getPathSegments().get(i);

                // which param is this?
                if (pathSegment.equals("e")) {
                    try {
                        eventId = uri.getPathSegments().get(i + 1);
                    } catch (NumberFormatException e) {
                        Log.e(LOG_TAG, "Could not convert String to eventId: " + uri.getPathSegments().get(i + 1));
                    }
                } else if (pathSegment.equals("d")) {
                    dataBase64 = uri.getPathSegments().get(i + 1);
                }
            }

            // Both parts are needed; the waypoint case keeps the event id rather than the data,
            // and a URL with neither "d" data nor this pair leaves the empty default.
            if (dataBase64.startsWith("qr_") && !eventId.isEmpty()) {
                this.eventIdOrQr = eventId;
                this.dorvarioQRType = DorvarioQRType.WayPointQR;
            } else if (!dataBase64.isEmpty()) {
                this.eventIdOrQr = dataBase64;
                this.dorvarioQRType = DorvarioQRType.EventQR;
            }

        } else {
            // its a plain string with no parameters
            eventIdOrQr = rawQR;
            dorvarioQRType = DorvarioQRType.EventQR;
        }
        this.evalQR();
    }

    private void evalQR() {
        try {
            byte[] decodedBytes = Base64.decode(this.eventIdOrQr, Base64.DEFAULT);
            String decodedQR = new String(decodedBytes, "UTF-8");

            Log.d(LOG_TAG, "--decodedQR: " + decodedQR);

            // endsWith is checked first, so a decoded "x_autoLogin" is a demo-user QR and
            // "x_autoLogin_y" an account QR; either one also replaces a WaypointQR type.
            if(decodedQR.endsWith("_autoLogin")) {
                this.dorvarioQRType = DorvarioQRType.EventDemoUserQR;
            } else if(decodedQR.contains("_autoLogin_")) {
                this.dorvarioQRType = DorvarioQRType.EventAccountQR;
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Could not decode event QR", e);

        }
    }

    public String getRawQR() {
        return rawQR;
    }

    public String getEventIdOrQr() {
        return eventIdOrQr;
    }

    public DorvarioQRType getDorvarioQRType() {
        return dorvarioQRType;
    }
}
