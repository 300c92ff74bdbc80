/*
 * Turns the "fileList" array in a success response's data element into a list of EventFileResponse
 * objects, one per entry, read from the keys fname, ffolder, fsize and fwoher. Missing keys inside
 * an entry become null fields, while an entry that is not a JSON object fails the whole response
 * with a ResponseException.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.interfaces.IServerFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFileListResponse extends SuccessResponse {

    private final List<IServerFile> _eventFiles = new ArrayList<>();

    public EventFileListResponse(JSONObject jsonObject) throws ResponseException {

        super(jsonObject);

        JSONObject data = getDataElement();
        JSONArray dataArray = getArray(data, "fileList");
        JSONObject fileObject;
        try {
            for (int i = 0; i < dataArray.length(); i++) {
                fileObject = dataArray.getJSONObject(i);
                String fName = getString(fileObject, "fname");
                String fFolder = getString(fileObject, "ffolder");
                Long fSize = getLong(fileObject, "fsize");
                String fUrl = getString(fileObject, "fwoher");

                _eventFiles.add(new EventFileResponse(fName, fFolder, fSize, fUrl));
            }
        } catch (JSONException e) {
            throw new ResponseException("Unable to parse json response", e);
        }
    }

    /**
     * Returns the same list instance the constructor filled.
     */
    public List<IServerFile> getEventFiles() {
        return _eventFiles;
    }
}
