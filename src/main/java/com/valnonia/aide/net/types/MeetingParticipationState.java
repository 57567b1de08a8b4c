package com.valnonia.aide.net.types;

import com.valnonia.aide.types.MeetingData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Meeting participation state data describe state that was changed (in the same
 * way as participation in meeting) it need to be serialized to byte array, so
 * array can be send in server request
 * 
 */
public class MeetingParticipationState implements Serializable {

    private static final String JSON_MODIFICATION_DATE = "modificationDate";
    private static final String JSON_STATE = "state";
    private static final String JSON_ID = "id";



    /**
     * Fixed UID keeps stored instances readable; the JSON_ constants are static and are not
     * serialized.
     */
    private static final long serialVersionUID = -6072034195065692169L;

    private final int id;

    private final MeetingData.ParticipationType state;

    private final long modificationDate;

    public MeetingParticipationState(int id, MeetingData.ParticipationType state, long modificationDate) {
        this.id = id;
        this.state = state;
        this.modificationDate = modificationDate;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_ID, id);
        // state must be non-null; its toString() text is what the server receives.
        json.put(JSON_STATE, state.toString());
        // Sent divided by 1000 with truncation, so 1999 becomes 1. getModificationDate still
        // returns the undivided value.
        json.put(JSON_MODIFICATION_DATE, modificationDate / 1000);
        return json;
    }

    public int getId() {
        return id;
    }

    public MeetingData.ParticipationType getState() {
        return state;
    }

    public long getModificationDate() {
        return modificationDate;
    }


}
