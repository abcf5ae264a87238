/*
 * Holds a command for the receiver: a command name, free-form options, and user, device,
 * credential and server details copied from an ApiClient when the Builder is created. The Builder
 * collects options and the receiver name, and build copies its fields into a new message that
 * ChromecastPlaybackController serializes to JSON.
 */
package com.mb.android.chromecast;

import com.mb.android.apiinteraction.ApiClient;

import java.util.HashMap;

public class ChromecastMessage {

    private final String command;
    private final HashMap<String, Object> options;
    private final String userId;
    private final String deviceId;
    private final String accessToken;
    private final String serverId;
    private final String serverVersion;
    private final String serverAddress;
    private final String receiverName;
    private final String subtitleAppearance;
    private final int maxBitrate;

    private ChromecastMessage(Builder builder) {
        command = builder.command;
        // The message keeps the builder's own map rather than a copy, so options added to the
        // builder after build also appear in the built message.
        options = builder.options;
        userId = builder.userId;
        deviceId = builder.deviceId;
        accessToken = builder.accessToken;
        serverId = builder.serverId;
        serverVersion = builder.serverVersion;
        serverAddress = builder.serverAddress;
        receiverName = builder.receiverName;
        subtitleAppearance = builder.subtitleAppearance;
        maxBitrate = builder.maxBitrate;
    }

    public static final class Builder {
        private String command;
        private HashMap<String, Object> options;
        private String userId;
        private String deviceId;
        private String accessToken;
        private String serverId;
        private String serverVersion;
        private String serverAddress;
        private String receiverName;
        private String subtitleAppearance;
        private int maxBitrate;

        /**
         * Identity and server fields are read from apiClient once, so later changes to the client
         * do not reach this builder.
         */
        public Builder(String command, ApiClient apiClient) {
            this.command = command;
            userId = apiClient.getUserId();
            deviceId = apiClient.getDeviceId();
            accessToken = apiClient.getServerCredentials();
            serverId = apiClient.getServerId();
            serverAddress = apiClient.getServerAddress();

            options = new HashMap<>();
        }

        /**
         * A repeated key overwrites the earlier value; returning this allows calls to be chained.
         */
        public Builder addOption(String key, Object value) {
            options.put(key, value);
            return this;
        }

        public ChromecastMessage build() {
            return new ChromecastMessage(this);
        }

        public Builder setReceiverName(String receiverName) {
            this.receiverName = receiverName;
            return this;
        }
    }
}
