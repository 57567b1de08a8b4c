/*
 * Callback with one method that receives each ServerResponseData value.
 */
package com.valnonia.aide.net.listener;

import com.valnonia.aide.net.types.ServerResponseData;

/**
 * Api listener for data
 * 
 * 
 */
public interface ServerResponseListener {

    void serverResponse(ServerResponseData responseData);

}
