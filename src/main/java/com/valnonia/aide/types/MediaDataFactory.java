/*
 * Turns a JSON string into a MediaData object chosen by its "type" field. The constructor parses
 * the string and reads the type, then getMediaData builds an ImageMediaData or a YouTubeMediaData
 * from the stored object.
 */
package com.valnonia.aide.types;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaDataFactory {
    private static final String JSON_TYPE = "type";

    private JSONObject json;
    private MediaType mediaType;

    public MediaDataFactory(String json) throws JSONException {
        // A null string or the literal "[]" leaves both fields null, so getMediaData returns null.
        if(json != null && !json.equals("[]")) {
            this.json = new JSONObject(json);
            // An unknown type name throws IllegalArgumentException from valueOf.
            this.mediaType = MediaType.valueOf(this.json.getString(JSON_TYPE));
        }
    }

    public MediaData getMediaData() throws JSONException {
        MediaData data = null;
        if(this.mediaType != null) {
            switch(this.mediaType) {
                case IMG:
                    data = new ImageMediaData(this.json);
                    break;
                case YVIDEO:
                    data = new YouTubeMediaData(this.json);
                    break;
            }
        }
        return data;
    }
}
