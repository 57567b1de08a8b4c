/*
 * Holds one profile reply parsed by WifiScanner: the profile JSON text and the sender's user id,
 * with the sender's InetAddress set after parsing.
 */
package com.valnonia.aide.services.wifi.types;

import java.net.InetAddress;

public class GetProfileData {

	private final String profileJson;
	private final int userId;
	private InetAddress address;
	
	public GetProfileData(String profileJson, int userId) {
		super();
		this.profileJson = profileJson;
		this.userId = userId;
	}

	public String getProfileJson() {
		return profileJson;
	}

	public int getUserId() {
		return userId;
	}


	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}
	
	
}
