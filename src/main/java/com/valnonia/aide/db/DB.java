/*
 * Defines the local SQLite schema for six tables (license data, authorization data, meetings,
 * history, images and adverts), along with the table and column names that DbAdapter pulls in by
 * static import. SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when
 * the stored version is older than DB_VERSION. The upgrade drops every table and rebuilds it, so
 * any version bump discards all stored data. The constructor also stores three lowercased,
 * localized history labels in static fields the first time it runs. DbAdapter.getHistory matches
 * search keys against those labels.
 */
package com.valnonia.aide.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnonia.aide.R;

import java.util.Locale;

public class DB extends SQLiteOpenHelper {
  /**
   * Stored in history.status by ordinal, so reordering or inserting constants would change the
   * meaning of rows already saved. getHistory has keyword matching for SCANNED_USER, CHAT and
   * PROFILES_EXCHANGE but not for REMEMBER.
   */
  public static enum HistoryType {
    SCANNED_USER, PROFILES_EXCHANGE, CHAT, REMEMBER
  }

  /**
   * The database file name; changing it makes the helper open a new, empty database.
   */
  private static final String DB_NAME = "MeetPort2";

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes every
   * table.
   */
  private static final int DB_VERSION = 18;

  static final String TABLE_AUTHORIZATION_DATA = "authorization_data";
  static final String TABLE_LICENSE_DATA = "license_data";
  static final String TABLE_MEETINGS = "meetings";
  static final String TABLE_HISTORY = "history";
  static final String TABLE_IMAGE = "image";
  static final String TABLE_ADS = "ad";

  /**
   * Android's CursorAdapter requires a column named _id, which is why every table uses this name
   * for its primary key.
   */
  static final String COL_ID = "_id";
  static final String COL_NAME = "name";
  static final String COL_DATA = "data";
  static final String COL_MEETING_ID = "meeting_id";
  /**
   * History rows store System.currentTimeMillis here, so comparisons such as lastScannedUserBefore
   * use milliseconds.
   */
  static final String COL_TIME = "mtime";
  static final String COL_LOGIN = "login";
  static final String COL_INFO = "info";
  static final String COL_CITY = "city";
  static final String COL_ADDRESS = "address";
  static final String COL_PLACE = "place";
  static final String COL_ATTENDING = "attending";
  static final String COL_TYPE = "type";
  static final String COL_MY_STATUS = "my_status";
  static final String COL_MY_REQUEST = "my_request";
  static final String COL_STATUS = "status";
  static final String COL_USER_ID = "user_id";
  static final String COL_URL = "url";
  static final String COL_TITLE = "title";
  static final String COL_DESCRIPTION = "description";
  static final String COL_IMAGE_URL = "img_url";
  static final String COL_ADS_VALID_DATE = "ads_valid_date";
  static final String COL_AD_ID = "ad_id";
  static final String COL_FROM_DATE = "from_date";
  static final String COL_TO_DATE = "to_date";
  static final String COL_VIEWS = "views";
  static final String COL_DELAY_IN_SECS = "delay_in_secs";

  /**
   * Static and null until the first DB is constructed; getHistory calls contains on them, so a DB
   * must exist before it runs.
   */
  static String SCANNED_TEXT = null;
  static String CHAT_TEXT = null;
  static String EXCHANGE_TEXT = null;

  public DB(final Context context) {
    super(context, DB_NAME, null, DB_VERSION);

    // The three labels are always set together, so checking one is enough. They take the default
    // locale at first construction and are not refreshed if the locale changes later.
    if (SCANNED_TEXT == null) {
      SCANNED_TEXT =
          context.getString(R.string.history_scan_msg).toLowerCase(Locale.getDefault());
      CHAT_TEXT = context.getString(R.string.history_chat_msg).toLowerCase(Locale.getDefault());
      EXCHANGE_TEXT =
          context.getString(R.string.history_exchange_msg).toLowerCase(Locale.getDefault());
    }
  }

  /**
   * ads_valid_date is declared as date, but DbAdapter writes epoch milliseconds (0 on save,
   * Date.getTime on update). SQLite gives this column numeric affinity, so the long is stored as
   * is.
   */
  private static final String SQL_CREATE_LICENSE_DATA =
      "create table if not exists license_data ("
          + COL_ID
          + " integer primary key not null, "
          + COL_NAME
          + " text not null, "
          + COL_DATA
          + " text not null, "
          + COL_ADS_VALID_DATE
          + " date not null)";
  /**
   * data holds AuthorizationData as a serialized byte array from Utils.serialize.
   */
  private static final String SQL_CREATE_AUTHORIZATION_DATA =
      "create table if not exists authorization_data ("
          + COL_ID
          + " integer primary key not null, "
          + COL_NAME
          + " text not null, "
          + COL_DATA + " blob not null)";
  /**
   * _id is filled from MeetingData.getId rather than auto-assigned. type and my_status hold enum
   * ordinals, and attending holds a comma-joined list.
   */
  private static final String SQL_CREATE_MEETINGS =
      "create table if not exists meetings ("
          + COL_ID
          + " integer primary key not null, "
          + COL_LOGIN
          + " text not null, "
          + COL_TIME
          + " date not null,"
          + COL_ADDRESS
          + " text, "
          + COL_PLACE
          + " text, "
          + COL_INFO
          + " text, "
          + COL_CITY
          + " text, "
          + COL_MEETING_ID
          + " integer, "
          + COL_TYPE
          + " integer, "
          + COL_MY_STATUS
          + " integer, "
          + COL_ATTENDING
          + " text)";
  /**
   * status holds a HistoryType ordinal, my_request holds 1 or 0, and mtime holds milliseconds.
   * title is the text that getHistory searches with LIKE.
   */
  private static final String SQL_CREATE_HISTORY =
      "create table if not exists history ("
          + COL_ID
          + " integer primary key not null, "
          + COL_USER_ID
          + " integer not null, "
          + COL_MY_REQUEST
          + " integer not null, "
          + COL_LOGIN
          + " text not null, "
          + COL_STATUS
          + " integer not null, "
          + COL_TIME
          + " date not null, "
          + COL_TITLE
          + " text not null, "
          + COL_DESCRIPTION
          + " text, "
          + COL_DATA
          + " text, "
          + COL_IMAGE_URL + " text)";
  /**
   * url has no unique constraint, so repeated addImage calls can store several rows for one URL;
   * getImage returns whichever row the cursor gives first.
   */
  private static final String SQL_CREATE_IMAGE =
      "create table if not exists image ("
          + COL_ID
          + " integer primary key not null, "
          + COL_URL
          + " text not null, " + COL_DATA + " blob not null)";
  /**
   * type holds the AdType name and views holds the remaining view count. from_date and to_date are
   * compared against the current time in seconds by DbAdapter.getAdvert.
   */
  private static final String SQL_CREATE_ADS = "create table if not exists "
      + TABLE_ADS + " ("
      + COL_ID + " integer primary key not null,"
      + COL_AD_ID + " integer not null,"
      + COL_TYPE + " text not null,"
      + COL_URL + " text not null,"
      + COL_LOGIN + " text not null,"
      + COL_FROM_DATE + " integer not null,"
      + COL_TO_DATE + " integer not null,"
      + COL_VIEWS + " integer not null,"
      + COL_DELAY_IN_SECS + " integer not null)";

  /**
   * Every statement uses "if not exists", so onUpgrade can call this again after its drops without
   * failing.
   */
  @Override
  public void onCreate(final SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_LICENSE_DATA);
    db.execSQL(SQL_CREATE_AUTHORIZATION_DATA);
    db.execSQL(SQL_CREATE_MEETINGS);
    db.execSQL(SQL_CREATE_HISTORY);
    db.execSQL(SQL_CREATE_IMAGE);
    db.execSQL(SQL_CREATE_ADS);
  }

  /**
   * Drops every table regardless of oldVersion and newVersion, then rebuilds the current schema;
   * no data is migrated.
   */
  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    db.execSQL("drop table if exists " + TABLE_LICENSE_DATA);
    db.execSQL("drop table if exists " + TABLE_AUTHORIZATION_DATA);
    db.execSQL("drop table if exists " + TABLE_MEETINGS);
    db.execSQL("drop table if exists " + TABLE_HISTORY);
    db.execSQL("drop table if exists " + TABLE_IMAGE);
    db.execSQL("drop table if exists " + TABLE_ADS);
    onCreate(db);
  }
}
