package com.valnonia.aide.net.types;

import java.io.Serializable;

/**
 * User name and MD5 password sent with every authorised request, and the server's user id once
 * the login has given it.
 */
public class LoginData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;

    private final String password;

    /**
     * Null until set after login; RequestData then leaves userId out.
     */
    private Integer userId;

    public LoginData(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

}
