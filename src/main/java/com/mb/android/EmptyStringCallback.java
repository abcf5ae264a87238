/*
 * WebView string callback that ignores the value it receives.
 */
package com.mb.android;

import android.webkit.ValueCallback;

public class EmptyStringCallback implements ValueCallback<String> {

	@Override
	public void onReceiveValue(String value) {
		//Nothing
	}

}
