package com.valnonia.aide.net.types;

/**
 * 
 * Data returned to listener (data sync task), that response was received
 * 
 */
public class ServerResponseData {

    /**
     * Type of response to check if response is correct
     */
    public enum ResponseType {OK, CONNECTION_ERROR, SERVER_ERROR, NICK_NOT_AVAILABLE}

    /**
     * param is untyped; callers must cast it according to the response type.
     */
    private final Object param;

    private final ResponseType type;

    public ServerResponseData(Object param, ResponseType type) {
        this.param = param;
        this.type = type;
    }

    public Object getParam() {
        return param;
    }

    public ResponseType getType() {
        return type;
    }

}
