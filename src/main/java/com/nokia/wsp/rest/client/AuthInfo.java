/*
 * Holds the address, port, user name and password of a gateway server as plain strings, set and
 * read through bean accessors. No value is parsed or checked here, so the port stays text and any
 * field may be null.
 */
package com.nokia.wsp.rest.client;

/**
 * Address and credentials of a gateway server.
 */
public class AuthInfo {

    private String serverIP;
    private String serverPort;
    private String serverUser;
    private String serverPwd;

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerUser() {
        return serverUser;
    }

    public void setServerUser(String serverUser) {
        this.serverUser = serverUser;
    }

    public String getServerPwd() {
        return serverPwd;
    }

    public void setServerPwd(String serverPwd) {
        this.serverPwd = serverPwd;
    }
}
