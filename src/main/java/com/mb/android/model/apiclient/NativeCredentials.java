package com.mb.android.model.apiclient;

import java.util.List;

/**
 * The credentials JSON that the web client hands over.
 */
public class NativeCredentials {

    private List<ServerInfo> Servers;

    public List<ServerInfo> getServers() {
        return Servers;
    }
}
