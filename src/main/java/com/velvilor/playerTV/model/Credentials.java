/*
 * Immutable pair of user name and password passed around as one value.
 */
package com.velvilor.playerTV.model;

public class Credentials {
    public final String user;
    public final String pass;

    public Credentials(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }
}
