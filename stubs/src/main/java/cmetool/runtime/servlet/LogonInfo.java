/*
 * Stand-in for the cmetool runtime's LogonInfo, which no registry serves. Written from its callers
 * in imsico: the user's name and password, kept in the HTTP session.
 */
package cmetool.runtime.servlet;

import java.io.Serializable;

public class LogonInfo implements Serializable {
    private final String user;
    private final String password;

    public LogonInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
