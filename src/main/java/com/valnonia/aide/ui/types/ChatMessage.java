/*
 * Carries one chat line. Text, timestamp and sender are fixed at construction; a picture line then
 * gets the file flag and a path through the setters. createInfoMessage builds the sender-less line
 * from a string resource, stamped with the current time.
 */
package com.valnonia.aide.ui.types;

import android.content.Context;

import com.valnonia.aide.R;

import java.io.Serializable;

/**
 * One line of a chat transcript: a text, a picture being sent or received (file), or an info
 * line that has no sender.
 */
public class ChatMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	private final long time;
	private final boolean fromMe;
	private boolean info;
	private boolean file;
	private String filePath;

	/**
	 * The info and file flags start false and the path null; only createInfoMessage sets info,
	 * since it has no setter.
	 */
	public ChatMessage(String message, long time, boolean fromMe) {
		this.message = message;
		this.time = time;
		this.fromMe = fromMe;
	}

	public static ChatMessage createInfoMessage(Context context) {
		ChatMessage message = new ChatMessage(context.getString(R.string.chat_send_photo_info),
				System.currentTimeMillis(), false);
		// Set after construction, and the sender is false, so the info line is never counted as
		// one of the user's own lines.
		message.info = true;
		return message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTime() {
		return time;
	}

	public boolean isFromMe() {
		return fromMe;
	}

	public boolean isInfo() {
		return info;
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
