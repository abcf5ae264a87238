/*
 * Callback that receives the new display mode after a mode change.
 */
package com.mb.android.media.Display;

public interface UhdHelperListener {

    void onModeChanged(Display.Mode mode);
}
