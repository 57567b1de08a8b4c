package com.valnonia.aide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.Toast;

import com.valnonia.aide.db.DB;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.wifi.WifiHelper;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.ui.BaseActivity;
import com.valnonia.aide.ui.ChatActivity;
import com.valnonia.aide.ui.ChatWaitingActivity;
import com.valnonia.aide.ui.GeoChatActivity;
import com.valnonia.aide.ui.GeoChatWaitingActivity;
import com.valnonia.aide.ui.GeoscanInvisibleActivity;
import com.valnonia.aide.ui.GeoscanReceivedRequestActivity;
import com.valnonia.aide.ui.GeoscanSearchingActivity;
import com.valnonia.aide.ui.ProfileActivity;
import com.valnonia.aide.ui.ScanActivity;
import com.valnonia.aide.ui.ScanChooseTypeActivity;
import com.valnonia.aide.ui.ScanEmptyActivity;
import com.valnonia.aide.ui.ScanInvisibleActivity;
import com.valnonia.aide.ui.ScanPairingActivity;
import com.valnonia.aide.ui.ScanReceivedRequestActivity;
import com.valnonia.aide.ui.ScanSearchingActivity;
import com.valnonia.aide.ui.ScanUsersActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by screens and services. Apart from the dialog, toast and routing helpers,
 * every method may run on a background thread, and none of them throws a checked exception.
 */
public final class Utils {

	private static final String TAG = "MeetPort";

	/**
	 * errorMsg the server sends when the credentials of a request are refused.
	 */
	public static final String INVALID_AUTHORIZATION_DATA = "invalid_authorization_data";

	private static final String KEY_USER_ID = "userID";

	private static final long LIGHT_SCREEN_UP_MILLIS = 5000;

	private static ProgressDialog progressDialog;

	private Utils() {
	}

	/**
	 * The message is formatted only when arguments are given, because messages without them may
	 * hold raw JSON or user text with '%' in it.
	 */
	public static void log(String format, Object... args) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, args.length == 0 ? format : String.format(format, args));
		}
	}

	/**
	 * An interruption only ends the pause early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text, 32 characters.
	 */
	public static String getMD5(String text) {
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java and Android runtime provides MD5
			throw new IllegalStateException(e);
		}
		final StringBuilder result = new StringBuilder();
		for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}

	/**
	 * This device's Bluetooth address, or null when the device has no Bluetooth.
	 */
	public static String getMAC(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? null : adapter.getAddress();
	}

	/**
	 * Returns null when the object cannot be written.
	 */
	public static byte[] serialize(Serializable o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null for a missing or unreadable blob; callers treat that as "no data".
	 */
	public static Object deserialize(byte[] b) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
			return ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Called when a response did not parse as the expected answer. The listener always gets one
	 * answer: SERVER_ERROR with the server's errorMsg for an {"result":"ERR"} response, otherwise
	 * CONNECTION_ERROR with the response text. A refused-credentials error while logged in also
	 * ends the session of the screen in front.
	 */
	public static void serverResponseParseException(String response, ServerResponseListener listener) {
		String errorMessage = null;
		ServerResponseData responseData;
		try {
			errorMessage = ResponseParser.parseError(response);
			responseData = new ServerResponseData(errorMessage, ServerResponseData.ResponseType.SERVER_ERROR);
		} catch (Exception e) {
			// JSONException for HTML, garbage or a non-error answer; NullPointerException for no text
			responseData = new ServerResponseData(response == null ? "" : response,
					ServerResponseData.ResponseType.CONNECTION_ERROR);
		}

		listener.serverResponse(responseData);

		// The login screen is not a BaseActivity, so a wrong password there stays a plain error.
		if (INVALID_AUTHORIZATION_DATA.equals(errorMessage) && State.getInstance().isLoggedIn()
				&& BaseActivity.currentActivity instanceof BaseActivity) {
			((BaseActivity) BaseActivity.currentActivity).sessionExpired();
		}
	}

	/**
	 * HTTP GET of an image, decoded with the largest power-of-two reduction that keeps it at least
	 * width x height. Returns null on any error.
	 */
	public static Bitmap downloadBitmap(String url, int width, int height) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log("image download failed (%d): %s", connection.getResponseCode(), url);
				return null;
			}

			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final InputStream in = connection.getInputStream();
			try {
				final byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			final byte[] data = bos.toByteArray();

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			int sampleSize = 1;
			if (width > 0 && height > 0) {
				while (options.outWidth / (sampleSize * 2) >= width
						&& options.outHeight / (sampleSize * 2) >= height) {
					sampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Loads an image into the view in the background, through loadImage.
	 */
	public static void getImageAndSave(final Activity activity, final ImageView view, final String url) {
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadImage(activity, url);
				if (bitmap != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Looks for stored bytes first. Only when none exist is the image downloaded at a quarter of
	 * the screen size (1080x1920 gives 270x480) and saved as JPEG for later loads. Null when the
	 * image can't be had. Runs on a background thread.
	 */
	public static Bitmap loadImage(Activity activity, String url) {
		final DbAdapter adapter = new DbAdapter(activity);
		SQLiteDatabase db = adapter.getReadableDatabase();
		final byte[] imgBytes = adapter.getImage(db, url);
		db.close();
		if (imgBytes != null) {
			return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
		}

		final Display display = activity.getWindowManager().getDefaultDisplay();
		final Bitmap bitmap = downloadBitmap(url, display.getWidth() / 4, display.getHeight() / 4);
		if (bitmap != null) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
				db = adapter.getWritableDatabase();
				adapter.addImage(db, url, baos.toByteArray());
				db.close();
			}
		}
		return bitmap;
	}

	/**
	 * Splits the message into the datagrams WifiScanner.receiveGetProfile reassembles: a header of
	 * four big-endian ints (message id, packet number from 0, packet count, payload length), then at
	 * most WifiHelper.PACKET_DATA_SIZE payload bytes. WifiHelper.createPacket pads each one to 1024
	 * bytes. The text is encoded with the platform charset, as the receiver decodes it.
	 */
	public static List<byte[]> messageToPartBuffers(String message, int messageId) {
		final byte[] data = message.getBytes();
		final int packetsCount = (data.length + WifiHelper.PACKET_DATA_SIZE - 1) / WifiHelper.PACKET_DATA_SIZE;
		final List<byte[]> result = new ArrayList<byte[]>(packetsCount);

		for (int packetNr = 0; packetNr < packetsCount; packetNr++) {
			final int offset = packetNr * WifiHelper.PACKET_DATA_SIZE;
			final int payloadLength = Math.min(WifiHelper.PACKET_DATA_SIZE, data.length - offset);
			final ByteBuffer buffer = ByteBuffer.allocate(4 * WifiHelper.INT_SIZE + payloadLength);
			buffer.putInt(messageId);
			buffer.putInt(packetNr);
			buffer.putInt(packetsCount);
			buffer.putInt(payloadLength);
			buffer.put(data, offset, payloadLength);
			result.add(buffer.array());
		}

		return result;
	}

	/**
	 * Shows a cancelable "please wait" dialog in place of any dialog still shown.
	 */
	public static void showProgress(Activity activity, DialogInterface.OnCancelListener onCancel) {
		hideProgress();
		progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait),
				true, true, onCancel);
	}

	/**
	 * Safe to call when no dialog is shown or when its activity is already gone.
	 */
	public static void hideProgress() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// the window of the dialog's activity is already detached
			}
			progressDialog = null;
		}
	}

	public static void showToastOnUIThread(final int resId, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Opens the scan screen for the current communication state, or the "invisible" screen when
	 * nothing runs or another transport runs. ScanInvisibleActivity never redirects, and the other
	 * targets match the mode, so screens that call this and finish cannot loop.
	 */
	public static void openScanActivity(Activity activity, boolean bluetooth) {
		activity.startActivity(createScanActivityIntent(activity, bluetooth,
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	/**
	 * The same screen as openScanActivity, in a fresh task, for callers with no activity left.
	 */
	public static void openScanActivityNewTask(Context context, boolean bluetooth) {
		context.startActivity(createScanActivityIntent(context, bluetooth,
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	private static Intent createScanActivityIntent(Context context, boolean bluetooth, int flags) {
		final State state = State.getInstance();
		final Bundle extras = new Bundle();
		extras.putBoolean(ScanActivity.KEY_BLUETOOTH, bluetooth);

		final Class<? extends Activity> target;
		if (bluetooth != (state.getCommunicationType() == State.CommunicationType.BT)) {
			target = ScanInvisibleActivity.class;
		} else {
			switch (state.getCommunicationMode()) {
			case SCANNING:
				target = ScanSearchingActivity.class;
				break;
			case LISTENING:
				// Users to show, none found yet (start a scan), or only users below the minimum.
				if (!CommunicationService.getScannedUsers(new Preferences(context).getMinimumCompatibility()).isEmpty()) {
					target = ScanUsersActivity.class;
				} else if (CommunicationService.foundNoUsers()) {
					target = ScanChooseTypeActivity.class;
				} else {
					target = ScanEmptyActivity.class;
				}
				break;
			case ASKING_FOR_PROFILE:
				target = ScanPairingActivity.class;
				final ComparedProfileData connectedUser = CommunicationService.getConnectedUser();
				if (connectedUser != null) {
					extras.putInt(KEY_USER_ID, connectedUser.getUserCardData().getId());
				}
				break;
			case ASKING_FOR_CHAT:
				target = ChatWaitingActivity.class;
				break;
			case CHATTING:
				target = ChatActivity.class;
				break;
			case SHOWING_PROFILE:
				target = ProfileActivity.class;
				if (state.getShowProfileUserId() != null) {
					extras.putInt(KEY_USER_ID, state.getShowProfileUserId());
				}
				break;
			case RECEIVING_ASK_FOR_PROFILE:
			case RECEIVING_ASK_FOR_START_CHAT:
				target = ScanReceivedRequestActivity.class;
				break;
			default:
				// NONE
				target = ScanInvisibleActivity.class;
				break;
			}
		}

		final Intent intent = new Intent(context, target);
		intent.setFlags(flags);
		intent.putExtras(extras);
		return intent;
	}

	/**
	 * Opens the geoscan screen for the current geo state; with geo communication running and no
	 * chat pending, the search screen, which queries again and moves on to the list or empty screen.
	 */
	public static void openGeoscanActivity(Activity activity) {
		final GeoState geoState = State.getInstance().getGeoState();

		final Class<? extends Activity> target;
		if (!geoState.isGeoCommunicationRun()) {
			target = GeoscanInvisibleActivity.class;
		} else {
			switch (geoState.getGeoCommunicationMode()) {
			case RECEIVED_ASK_FOR_CHAT:
				target = GeoscanReceivedRequestActivity.class;
				break;
			case WAITING_FOR_AGREEMENT:
				target = GeoChatWaitingActivity.class;
				break;
			case CHATTING:
				target = GeoChatActivity.class;
				break;
			default:
				// NONE
				target = GeoscanSearchingActivity.class;
				break;
			}
		}

		final Intent intent = new Intent(activity, target);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}

	/**
	 * Apps cannot switch GPS off. The app's only GPS use is GeoService's location updates, which it
	 * removes itself on the geo STOP action that every caller sends just before this.
	 */
	public static void turnGPSOff(Context context) {
	}

	/**
	 * Plays the ringtone chosen in the settings, or the default notification sound when none is.
	 */
	public static void playRingtone(Context context) {
		final String ringtone = new Preferences(context).getRingtone();
		final Uri uri = (ringtone == null || ringtone.length() == 0)
				? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
				: Uri.parse(ringtone);
		final Ringtone r = RingtoneManager.getRingtone(context, uri);
		if (r != null) {
			r.play();
		}
	}

	/**
	 * Turns the screen on for a few seconds; the lock releases itself.
	 */
	@SuppressWarnings("deprecation")
	public static void lightScreenUp(Context context) {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MeetportWakeLock");
		wakeLock.acquire(LIGHT_SCREEN_UP_MILLIS);
	}

	/**
	 * A scanned user is recorded at most once per Config.SCANNED_USER_ADD_TO_HISTORY_PERIOD; other
	 * entries are always added.
	 */
	public static void addToHistory(Context context, int userId, boolean myRequest, String login,
			DB.HistoryType type, String title, String data, String imageUrl) {
		final DbAdapter adapter = new DbAdapter(context);
		final SQLiteDatabase db = adapter.getWritableDatabase();
		try {
			if (type != DB.HistoryType.SCANNED_USER || adapter.lastScannedUserBefore(db, login, title,
					System.currentTimeMillis() - Config.SCANNED_USER_ADD_TO_HISTORY_PERIOD)) {
				adapter.addToHistory(db, userId, myRequest, login, type, title, data, imageUrl);
			}
		} finally {
			db.close();
		}
	}
}
