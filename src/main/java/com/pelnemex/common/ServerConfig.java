package com.pelnemex.common;

import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.manager.SmbDevManager;

/**
 * Where the app's own web server is reached (it streams SMB files at /smb=...), and the login of
 * the SMB device in use.
 */
public class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    private int port;

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return instance;
    }

    /**
     * The server runs in this app, so it is always reached on loopback.
     */
    public String getHost() {
        // The server is always reached on loopback, never on the network address.
        return "127.0.0.1";
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        SmbDevice device = SmbDevManager.getInstance().getDevice();
        // Null when no device is selected, so the caller gets no login.
        return device == null ? null : device.getLoginName();
    }

    public String getPassword() {
        SmbDevice device = SmbDevManager.getInstance().getDevice();
        return device == null ? null : device.getLoginPassword();
    }
}
