package com.torsarix.cm.lib.core.hs20;

/**
 * The user name and password of an HS2.0 subscription, as provisioned by the OSU server.
 */
public class Credential {

    private String username;
    private String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
