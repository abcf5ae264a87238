/*
 * Severity levels, with only Error and Fatal defined.
 */
package com.mb.android.model.logging;

public enum LogSeverity {
    Error,
    Fatal
}
