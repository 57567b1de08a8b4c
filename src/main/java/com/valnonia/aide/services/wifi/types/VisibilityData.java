/*
 * Holds one visibility broadcast parsed by WifiScanner: the visible flag, the sender's user id and
 * a message hash. The sender's socket address is set after parsing, so a get-profile request can
 * be sent back to it.
 */
package com.valnonia.aide.services.wifi.types;

import java.net.SocketAddress;

public class VisibilityData {

	private final boolean visible;
	private final int userId;
	private final int messageHash;
	private SocketAddress address;
	
	public VisibilityData(boolean visible, int userId, int messageHash) {
		super();
		this.visible = visible;
		this.userId = userId;
		this.messageHash = messageHash;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public int getUserId() {
		return userId;
	}

	public int getMessageHash() {
		return messageHash;
	}


	public void setAddress(SocketAddress address) {
		this.address = address;
	}

	public SocketAddress getAddress() {
		return address;
	}
	
	
}
