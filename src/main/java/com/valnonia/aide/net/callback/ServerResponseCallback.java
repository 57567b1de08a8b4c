package com.valnonia.aide.net.callback;

/**
 * Callback to parse server data; it is called with the raw response
 * on the background thread that performed the request.
 *
 */
public interface ServerResponseCallback {
	
	public void callback(String response);

}
