/*
 * Holds one stored server's identity, access token and three addresses. Only the last connection
 * mode and the last-access time can be changed after the object is loaded.
 */
package com.mb.android.model.apiclient;

/**
 * One server of the web client's credentials.
 */
public class ServerInfo {

    private String Id;
    private String Name;
    private String UserId;
    private String AccessToken;
    private String ManualAddress;
    private String LocalAddress;
    private String RemoteAddress;
    private ConnectionMode LastConnectionMode;
    /**
     * Boxed, so an absent value reads as null; once the primitive setter has run, it can no longer
     * be null.
     */
    private Long DateLastAccessed;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getUserId() {
        return UserId;
    }

    public String getAccessToken() {
        return AccessToken;
    }

    public String getManualAddress() {
        return ManualAddress;
    }

    public String getLocalAddress() {
        return LocalAddress;
    }

    public String getRemoteAddress() {
        return RemoteAddress;
    }

    /**
     * May be null when the value was never set.
     */
    public ConnectionMode getLastConnectionMode() {
        return LastConnectionMode;
    }

    public void setLastConnectionMode(ConnectionMode lastConnectionMode) {
        LastConnectionMode = lastConnectionMode;
    }

    public Long getDateLastAccessed() {
        return DateLastAccessed;
    }

    public void setDateLastAccessed(long dateLastAccessed) {
        DateLastAccessed = dateLastAccessed;
    }
}
