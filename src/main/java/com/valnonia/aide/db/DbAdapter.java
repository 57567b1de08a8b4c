/*
 * Reads and writes the app's local SQLite tables through the DB helper. Every query method takes
 * an SQLiteDatabase that the caller gets from getReadableDatabase or getWritableDatabase and is
 * responsible for. License and authorization rows are keyed by the login lowercased in the default
 * locale, while meetings, history and adverts use the login exactly as passed. Enums are stored by
 * ordinal in meetings and history and by name in adverts, so reads must map them back the same
 * way. Lookups that find nothing return null, an empty list or epoch zero rather than throwing.
 */
package com.valnonia.aide.db;

import static com.valnonia.aide.db.DB.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.types.AdType;
import com.valnonia.aide.types.AdvertData;
import com.valnonia.aide.types.ImageMediaData;
import com.valnonia.aide.types.MediaType;
import com.valnonia.aide.types.MeetingData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DbAdapter {
  /**
   * Building DB here also fills DB's static history labels, which getHistory depends on.
   */
  private final DB helper;

  public DbAdapter(final Context context) {
    helper = new DB(context);
  }

  public SQLiteDatabase getReadableDatabase() {
    return helper.getReadableDatabase();
  }

  public SQLiteDatabase getWritableDatabase() {
    return helper.getWritableDatabase();
  }

  /**
   * Deletes and then inserts, so each lowercased login has at most one license row. The two steps
   * are not wrapped in a transaction.
   */
  public void saveLicenseData(
      final String login, final String licenseData, final SQLiteDatabase db) {
    db.delete(
        TABLE_LICENSE_DATA, COL_NAME + "=?", new String[] {login.toLowerCase(Locale.getDefault())});
    ContentValues values = new ContentValues();
    values.put(COL_NAME, login.toLowerCase(Locale.getDefault()));
    values.put(COL_DATA, licenseData);
    // Every save resets the ads-valid time to epoch zero until setAdsValidDate writes a real
    // value.
    values.put(COL_ADS_VALID_DATE, 0);
    db.insert(TABLE_LICENSE_DATA, null, values);
  }

  public String readLicenseData(final String login, final SQLiteDatabase db) {
    Cursor c =
        db.query(
            TABLE_LICENSE_DATA,
            new String[] {COL_DATA},
            COL_NAME + "=?",
            new String[] {login.toLowerCase(Locale.getDefault())},
            null,
            null,
            null);
    // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast marks
    // the no-match case.
    c.moveToFirst();
    if (c.isAfterLast()) {
      c.close();
      return null;
    } else {
      String result = c.getString(0);
      c.close();
      return result;
    }
  }

  /**
   * Returns new Date(0) when the login has no license row, the same value a freshly saved row
   * holds.
   */
  public Date getAdsValidDate(final String login, final SQLiteDatabase db) {
    Cursor c =
        db.query(
            TABLE_LICENSE_DATA,
            new String[] {COL_ADS_VALID_DATE},
            COL_NAME + "=?",
            new String[] {login.toLowerCase(Locale.getDefault())},
            null,
            null,
            null);
    c.moveToFirst();
    if (c.isAfterLast()) {
      c.close();
      return new Date(0L);
    } else {
      Date result = new Date(c.getLong(0));
      c.close();
      return result;
    }
  }

  public void setAuthorizationData(
      final AuthorizationData authorizationData, final SQLiteDatabase db) {
    // Clears every row, not just this user's, so only the most recently stored authorization
    // survives.
    db.delete(TABLE_AUTHORIZATION_DATA, null, null);
    ContentValues values = new ContentValues();
    values.put(COL_NAME, authorizationData.getLoginData().getUserName().toLowerCase(Locale.getDefault()));
    values.put(COL_DATA, Utils.serialize(authorizationData));
    db.insert(TABLE_AUTHORIZATION_DATA, null, values);
  }

  /**
   * Looks up by the lowercased login and casts whatever Utils.deserialize returns from the stored
   * blob; returns null when there is no row.
   */
  public AuthorizationData getAuthorizationData(final String login, final SQLiteDatabase db) {
    Cursor c =
        db.query(
            TABLE_AUTHORIZATION_DATA,
            new String[] {COL_DATA},
            COL_NAME + "=?",
            new String[] {login.toLowerCase(Locale.getDefault())},
            null,
            null,
            null);
    c.moveToFirst();
    if (c.isAfterLast()) {
      c.close();
      return null;
    } else {
      AuthorizationData result = (AuthorizationData) Utils.deserialize(c.getBlob(0));
      c.close();
      return result;
    }
  }

  /**
   * Replaces all meetings for this login. Because _id comes from meeting.getId(), a meeting whose
   * id already exists as a row under another login is not inserted, and SQLiteDatabase.insert
   * reports that by return value, not by an exception.
   */
  public void setMeetings(
      final String login, final List<MeetingData> meetings, final SQLiteDatabase db) {
    db.delete(TABLE_MEETINGS, COL_LOGIN + "=?", new String[] {login});
    for (final MeetingData meeting : meetings) {
      ContentValues values = new ContentValues();
      values.put(COL_LOGIN, login);
      values.put(COL_ID, meeting.getId());
      values.put(COL_CITY, meeting.getCity());
      values.put(COL_ADDRESS, meeting.getAddress());
      values.put(COL_INFO, meeting.getInfo());
      // A null status leaves the column NULL. getMeetings reads it with getInt, which yields 0, so
      // it comes back as the first ParticipationType.
      if (meeting.getMyStatus() != null) {
        values.put(COL_MY_STATUS, meeting.getMyStatus().ordinal());
      }
      values.put(COL_TIME, meeting.getTime());
      values.put(COL_TYPE, meeting.getType().ordinal());
      values.put(COL_MEETING_ID, meeting.getMeetingId());
      values.put(COL_PLACE, meeting.getPlace());
      if (meeting.getAttending() != null) {
        // getMeetings splits this string on commas to rebuild the list.
        values.put(COL_ATTENDING, StringUtils.join(meeting.getAttending(), ','));
      }
      db.insert(TABLE_MEETINGS, null, values);
    }
  }

  public ArrayList<MeetingData> getMeetings(final String login, SQLiteDatabase db) {
    final ArrayList<MeetingData> result = new ArrayList<MeetingData>();
    Cursor cursor =
        db.query(
            TABLE_MEETINGS,
            new String[] {
              COL_CITY,
              COL_ADDRESS,
              COL_INFO,
              COL_MY_STATUS,
              COL_TIME,
              COL_TYPE,
              COL_MEETING_ID,
              COL_PLACE,
              COL_ATTENDING,
              COL_ID
            },
            COL_LOGIN + "=?",
            new String[] {login},
            null,
            null,
            null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      // Indexes follow the projection order above: 0 city, 1 address, 2 info, 3 my_status, 4
      // mtime, 5 type, 6 meeting_id, 7 place, 8 attending, 9 _id.
      String attending = cursor.getString(8);
      // StringUtils.split on an empty string gives an empty array, so a meeting with no attendees
      // gets an empty list.
      if (attending == null) attending = "";
      result.add(
          new MeetingData(
              cursor.getInt(9),
              cursor.getInt(6),
              cursor.getLong(4),
              cursor.getString(1),
              cursor.getString(7),
              cursor.getString(2),
              cursor.getString(0),
              Arrays.asList(StringUtils.split(attending, ',')),
              MeetingData.Type.values()[cursor.getInt(5)],
              MeetingData.ParticipationType.values()[cursor.getInt(3)]));
      cursor.moveToNext();
    }
    cursor.close();
    return result;
  }

  /**
   * Stamps each entry with the current time in milliseconds and stores the type as its ordinal;
   * the description column is left unset.
   */
  public void addToHistory(
      final SQLiteDatabase db,
      final int userId,
      final boolean myRequest,
      final String login,
      final DB.HistoryType historyType,
      final String title,
      final String data,
      final String imageUrl) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(COL_LOGIN, login);
    contentValues.put(COL_STATUS, historyType.ordinal());
    contentValues.put(COL_TIME, System.currentTimeMillis());
    contentValues.put(COL_TITLE, title);
    contentValues.put(COL_DATA, data);
    contentValues.put(COL_MY_REQUEST, myRequest ? 1 : 0);
    contentValues.put(COL_USER_ID, userId);
    contentValues.put(COL_IMAGE_URL, imageUrl);
    db.insert(TABLE_HISTORY, null, contentValues);
  }

  /**
   * Matches rows for the login whose title contains key, and also whole categories when the
   * lowercased key is a substring of a cached label. For example, if SCANNED_TEXT contains "sca",
   * then key "sca" gives "login = ? and (title like ? or status = 0)", because SCANNED_USER has
   * ordinal 0. Results are newest first, and the caller must close the cursor.
   */
  public Cursor getHistory(final SQLiteDatabase db, final String login, final String key) {
    String selection = String.format("%s = ? and (%s like ?", COL_LOGIN, COL_TITLE);
    final String lcKey = key.toLowerCase(Locale.getDefault());
    if (SCANNED_TEXT.contains(lcKey)) {
      selection +=
          String.format(
              " or %s = %d", COL_STATUS, HistoryType.SCANNED_USER.ordinal());
    }
    if (CHAT_TEXT.contains(lcKey)) {
      selection += String.format(" or %s = %d", COL_STATUS, HistoryType.CHAT.ordinal());
    }
    if (EXCHANGE_TEXT.contains(lcKey)) {
      selection +=
          String.format(
              " or %s = %d", COL_STATUS, HistoryType.PROFILES_EXCHANGE.ordinal());
    }
    // Closes the parenthesis opened in the first format, so the OR clauses stay grouped under the
    // login condition.
    selection = String.format("%s)", selection);
    return db.query(
        TABLE_HISTORY,
        new String[] {
          COL_ID, COL_STATUS, COL_TIME, COL_TITLE, COL_USER_ID, COL_MY_REQUEST, COL_IMAGE_URL
        },
        selection,
        new String[] {login, "%" + key + "%"},
        null,
        null,
        COL_TIME + " DESC");
  }

  // Returns true when no history entry for userName is newer than sinceTime.
  public boolean lastScannedUserBefore(
      final SQLiteDatabase db, final String login, final String userName, final long sinceTime) {
    // Matches entries whose title equals userName exactly. sinceTime must be in milliseconds to
    // compare with the stored mtime.
    Cursor cursor =
        db.query(
            TABLE_HISTORY,
            new String[] {COL_ID},
            String.format("%s=? and %s=? and %s>?", COL_LOGIN, COL_TITLE, COL_TIME),
            new String[] {login, userName, String.valueOf(sinceTime)},
            null,
            null,
            null);
    boolean result = cursor.getCount() == 0;
    cursor.close();
    return result;
  }

  public void clearHistory(final SQLiteDatabase db, final String login) {
    db.delete(TABLE_HISTORY, COL_LOGIN + "=?", new String[] {login});
  }

  /**
   * Inserts without checking for an existing row; callers can call containsImage first to avoid
   * storing duplicates.
   */
  public void addImage(final SQLiteDatabase db, final String url, final byte[] image) {
    ContentValues values = new ContentValues();
    values.put(COL_URL, url);
    values.put(COL_DATA, image);
    db.insert(TABLE_IMAGE, null, values);
  }

  public byte[] getImage(final SQLiteDatabase db, final String url) {
    byte[] result = null;
    Cursor c =
        db.query(TABLE_IMAGE, new String[] {COL_DATA}, COL_URL + "=?", new String[] {url}, null, null, null);
    c.moveToFirst();
    // Returns the first matching blob, or null when the URL has no stored image.
    if (c.getCount() > 0) result = c.getBlob(0);
    c.close();
    return result;
  }

  /**
   * Updates every meeting row with this meeting_id, whatever its login. myStatus and meetingId
   * must both be non-null, since both are dereferenced.
   */
  public void updateMeetingStatus(final SQLiteDatabase db, final MeetingData meeting) {
    ContentValues values = new ContentValues();
    values.put(COL_MY_STATUS, meeting.getMyStatus().ordinal());
    db.update(
        TABLE_MEETINGS, values, COL_MEETING_ID + "=?", new String[] {meeting.getMeetingId().toString()});
  }

  /**
   * Updates the existing license row only; if setLicenseData has not saved one for this login, no
   * row changes.
   */
  public void setAdsValidDate(final String login, final Date adsValidDate, final SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put(COL_ADS_VALID_DATE, adsValidDate.getTime());
    db.update(TABLE_LICENSE_DATA, values, COL_NAME + "=?", new String[] {login.toLowerCase(Locale.getDefault())});
  }

  public boolean containsImage(final String imageUrl, final SQLiteDatabase db) {
    Cursor cursor = db.query(TABLE_IMAGE, new String[] {COL_ID}, COL_URL + "=?", new String[] {imageUrl}, null, null, null);
    final boolean result = cursor.getCount() > 0;
    cursor.close();
    return result;
  }

  /**
   * The delete and inserts run in one transaction, so other readers see either the old advert set
   * or the new one, never a partial set.
   */
  public void setAdverts(final SQLiteDatabase db, final String login, final List<AdvertData> adverts) {
    db.beginTransaction();
    db.delete(TABLE_ADS, COL_LOGIN + "=?", new String[] {login});
    for (final AdvertData advertData : adverts) {
      ContentValues contentValues = new ContentValues();
      contentValues.put(COL_AD_ID, advertData.getId());
      contentValues.put(COL_TYPE, advertData.getType().name());
      contentValues.put(COL_URL, advertData.getMedia().getUrl());
      contentValues.put(COL_LOGIN, login);
      contentValues.put(COL_FROM_DATE, advertData.getFromDate());
      contentValues.put(COL_TO_DATE, advertData.getToDate());
      // Starts from the advert's maximum views. getAdvert only returns rows whose views is above
      // 0, and setAdvertViews overwrites this value.
      contentValues.put(COL_VIEWS, advertData.getMaxViews());
      contentValues.put(COL_DELAY_IN_SECS, advertData.getDelayInSecs());
      db.insert(TABLE_ADS, null, contentValues);
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Rotates through active adverts of one type: it takes the lowest local _id greater than
   * currentAdvertId among rows with to_date > now > from_date (in seconds) and views > 0. For
   * example, with active ids 3, 5 and 8, current 5 returns 8, and current 8 falls through to the
   * wrap-around query and returns 3.
   */
  public AdvertData getAdvert(final SQLiteDatabase db, final String login, final AdType adType, final int currentAdvertId) {
    Cursor cursor = db.query(TABLE_ADS,
        new String[] {
          COL_ID, COL_URL, COL_DELAY_IN_SECS, COL_VIEWS
        },
        MessageFormat.format("{0}=? AND {1}>? AND {2}=? AND {3}>? AND {4}<? AND {5}>?",
          COL_TYPE, COL_ID, COL_LOGIN, COL_TO_DATE, COL_FROM_DATE, COL_VIEWS),
        new String[] {
          adType.name(),
          String.valueOf(currentAdvertId),
          login,
          String.valueOf(new Date().getTime() / 1000),
          String.valueOf(new Date().getTime() / 1000),
          "0"
        },
        null,
        null,
        COL_ID);
    // No active advert after the current one: start again from the first active advert.
    if (cursor.getCount() == 0) {
      cursor.close();
      cursor = db.query(TABLE_ADS,
          new String[] {
            COL_ID, COL_URL, COL_DELAY_IN_SECS, COL_VIEWS
          },
          MessageFormat.format("{0}=? AND {1}=? AND {2}>? AND {3}<? AND {4}>?",
            COL_TYPE, COL_LOGIN, COL_TO_DATE, COL_FROM_DATE, COL_VIEWS),
          new String[] {
            adType.name(), login,
            String.valueOf(new Date().getTime() / 1000),
            String.valueOf(new Date().getTime() / 1000), "0" },
          null,
          null,
          COL_ID);
    }
    AdvertData result = null;
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      // The id is the local _id, not ad_id. Column 3 is views and column 2 is the delay. Dates are
      // zero, and the media is the image stored under the advert's URL (kept as JPEG).
      try {
        result = new AdvertData(cursor.getInt(0),
            adType,
            cursor.getInt(3),
            cursor.getInt(2),
            0L,
            0L,
            new ImageMediaData(new JSONObject().put("type", MediaType.IMG.name())
                .put("url", cursor.getString(1)).put("mimeType", "image/jpeg")));
      } catch (JSONException e) {
        // JSONObject.put only throws here on invalid values, so the checked JSONException is
        // rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }
    cursor.close();
    return result;
  }

  /**
   * Keyed by the local _id, which matches the id that getAdvert puts in the AdvertData it returns.
   */
  public void setAdvertViews(final SQLiteDatabase db, final int advertId, final int views) {
    ContentValues values = new ContentValues();
    values.put(COL_VIEWS, views);
    db.update(TABLE_ADS, values, COL_ID + "=?", new String[] {String.valueOf(advertId)});
  }
}
