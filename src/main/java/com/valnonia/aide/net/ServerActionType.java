package com.valnonia.aide.net;

public class ServerActionType {

	/**
	 * Server action types
	 */
	public static final String LOGIN = "login";

}
