package com.valnonia.aide.net.types;

/**
 * E-mail and MD5 password of the first registration step.
 */
public class RegisterData {

    private final String email;

    private final String password;

    public RegisterData(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

}
