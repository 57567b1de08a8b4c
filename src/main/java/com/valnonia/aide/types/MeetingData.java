/*
 * Holds one entry of type OCCASION, MEET or NOTE, either parsed from JSON or built from values,
 * and is Serializable. createFromJSONString reads the id, type, time and info for every type. It
 * reads address, meeting id, city, place, attendees and status only for MEET entries. Through
 * retrieveString and retrieveInt, those MEET keys may be absent. equals and hashCode compare id
 * alone.
 */
package com.valnonia.aide.types;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingData implements Serializable {
    private static final long serialVersionUID = 8238966415287444397L;

    private static final String JSON_ID = "id";
    private static final String JSON_MEETING_ID = "meetingID";
    private static final String JSON_CITY = "city";
    private static final String JSON_ADDRESS = "address";
    private static final String JSON_PLACE = "place";
    private static final String JSON_TIME = "time";
    private static final String JSON_INFO = "info";
    private static final String JSON_TYPE = "type";
    private static final String JSON_ATTENDING = "attending";
    private static final String JSON_MY_STATUS = "myStatus";

    private int id = 0;
    private Integer meetingId;
    private long time = 0;
    private String address;
    private String place;
    private String info;
    private String city;
    private List<String> attending;
    private Type type;
    private ParticipationType myStatus;

    private MeetingData() {
    }

    public static MeetingData createFromJSONString(String jsonString)
            throws JSONException {
        MeetingData result = new MeetingData();

        JSONObject jo = new JSONObject(jsonString);
        result.type = MeetingData.Type.valueOf(jo.getString(JSON_TYPE));
        result.id = jo.getInt(JSON_ID);
        // The JSON time is in seconds and is stored in milliseconds, the unit getTimeFormatted
        // passes to Date; for example, 1500 becomes 1500000.
        result.time = jo.getLong(JSON_TIME) * 1000;
        result.info = jo.getString(JSON_INFO);
        // Non-MEET entries leave address, meetingId, city, place, attending and myStatus null.
        if (result.type == Type.MEET) {
            result.address = retrieveString(jo, JSON_ADDRESS);
            result.meetingId = retrieveInt(jo, JSON_MEETING_ID);
            result.city = retrieveString(jo, JSON_CITY);
            // Both a missing key and the literal text "null" become an empty string, so city and
            // place are never null for MEET entries.
            if (result.city == null || result.city.equals("null")) {
                result.city = "";
            }
            result.place = retrieveString(jo, JSON_PLACE);
            if (result.place == null || result.place.equals("null")) {
                result.place = "";
            }
            // The attending value is a JSON array held as a string. Each element is a user-card
            // JSON string, and only its user name is kept. A missing key gives an empty list
            // rather than null.
            String attendings = retrieveString(jo, JSON_ATTENDING);
            if (attendings == null) {
                attendings = "[]";
            }
            JSONArray jsonArray = new JSONArray(attendings);
            result.attending = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.attending.add(UserCardData.createFromJSON(
                        jsonArray.getString(i)).getUserName());
            }
            // An absent status leaves myStatus null, while an unknown name throws
            // IllegalArgumentException from valueOf.
            String status = retrieveString(jo, JSON_MY_STATUS);
            if (status != null) {
                result.myStatus = ParticipationType.valueOf(status);
            }
        }

        return result;
    }

    /**
     * Stores the arguments as given. Unlike the parser, it does not scale time or replace a null
     * city or place.
     */
    public MeetingData(int id, Integer meetingId, long time, String address,
            String place, String info, String city, List<String> attending,
            Type type, ParticipationType myStatus) {
        super();
        this.id = id;
        this.meetingId = meetingId;
        this.time = time;
        this.address = address;
        this.place = place;
        this.info = info;
        this.city = city;
        this.attending = attending;
        this.type = type;
        this.myStatus = myStatus;
    }

    /**
     * Returns null when the key is absent or getString throws; the exception is only printed, not
     * rethrown.
     */
    private static String retrieveString(JSONObject jo, String key) {
        if (jo.has(key)) {
            try {
                return jo.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Works like retrieveString but for an int, so a non-numeric meetingId gives null instead of
     * an exception.
     */
    private static Integer retrieveInt(JSONObject jo, String key) {
        if (jo.has(key)) {
            try {
                return jo.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getAddress() {
        return address;
    }

    public String getPlace() {
        return place;
    }

    public String getInfo() {
        return info;
    }

    public List<String> getAttending() {
        return attending;
    }

    public ParticipationType getMyStatus() {
        return myStatus;
    }

    /**
     * Formats the millisecond time as an abbreviated weekday plus 24-hour time in the default
     * locale and time zone, for example "Mon, 14:05". A new formatter is built on each call.
     */
    public String getTimeFormatted() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, HH:mm",
                Locale.getDefault());
        return sdf.format(new Date(time));
    }

    public Integer getMeetingId() {
        return meetingId;
    }

    public String getCity() {
        return city;
    }

    public Type getType() {
        return type;
    }

    /**
     * Hashes id only, matching equals, so entries with the same id count as one element in a
     * HashSet even if other fields differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain MeetingData.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MeetingData other = (MeetingData) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

    /**
     * The only setter; the participation status can change after parsing without affecting
     * equality, which rests on id.
     */
    public void setMyStatus(ParticipationType myStatus) {
        this.myStatus = myStatus;
    }

    public static enum Type {
        OCCASION, MEET, NOTE
    }

    public static enum ParticipationType {
        YES, NO, NOSTATE
    }
}
