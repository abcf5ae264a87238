/*
 * Single-method contract for handing a JavaScript string to something that runs it.
 */
package com.mb.android.webviews;

public interface ISendJavaScript {
    void sendJavaScript(String javascript);
}
