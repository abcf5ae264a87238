package com.mb.android.model.apiclient;

import com.google.gson.annotations.SerializedName;

/**
 * How a server address was reached. The web client stores it as a number (0, 1, 2).
 */
public enum ConnectionMode {
    @SerializedName(value = "Local", alternate = "0")
    Local,
    @SerializedName(value = "Remote", alternate = "1")
    Remote,
    @SerializedName(value = "Manual", alternate = "2")
    Manual
}
