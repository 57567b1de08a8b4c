package com.valnonia.aide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.valnonia.aide.db.DB;
import com.valnonia.aide.net.listener.ServerResponseListener;

import java.io.Serializable;
import java.util.List;

// SKELETON: to be written for real
public final class Utils {
	public static void log(String format, Object... args) {}
	public static void sleep(long millis) {}
	public static String getMD5(String text) { return null; }
	public static String getMAC(Context context) { return null; }
	public static byte[] serialize(Serializable o) { return null; }
	public static Object deserialize(byte[] b) { return null; }
	public static void serverResponseParseException(String response, ServerResponseListener listener) {}
	public static Bitmap downloadBitmap(String url, int width, int height) { return null; }
	public static void getImageAndSave(Activity activity, ImageView view, String url) {}
	public static List<byte[]> messageToPartBuffers(String message, int messageId) { return null; }
	public static void showProgress(Activity activity, DialogInterface.OnCancelListener onCancel) {}
	public static void hideProgress() {}
	public static void showToastOnUIThread(int resId, Activity activity) {}
	public static void openScanActivity(Activity activity, boolean bluetooth) {}
	public static void openScanActivityNewTask(Context context, boolean bluetooth) {}
	public static void openGeoscanActivity(Activity activity) {}
	public static void turnGPSOff(Context context) {}
	public static void playRingtone(Context context) {}
	public static void lightScreenUp(Context context) {}
	public static void addToHistory(Context context, int userId, boolean myRequest, String login, DB.HistoryType type, String title, String data, String imageUrl) {}
}
