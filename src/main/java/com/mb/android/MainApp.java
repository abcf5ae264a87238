/*
 * Application class that lazily builds app-wide objects and sets up the upload library at startup.
 * The connection manager, download helper and OkHttp client are each created on first request and
 * reused after that. The download helper and the upload service both receive the same OkHttp
 * client, so they share its certificate settings. onCreate also registers a local receiver for
 * sync-setting broadcasts.
 */
package com.mb.android;

import android.app.Application;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.download.exo.ExoDownloadHelper;
import com.mb.android.networking.CertificateManager;
import com.mb.android.sync.SyncSettingsBroadcastReceiver;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

public class MainApp extends Application {
	
	private ConnectionManager connectionManager;

	private ExoDownloadHelper exoDownloadHelper;
	private OkHttpClient okHttpClient;

	public ConnectionManager getConnectionManager(){
		if(connectionManager == null){
			connectionManager = new ConnectionManager(this);
		}
		return connectionManager;
	}

	public synchronized ExoDownloadHelper getExoDownloadHelper() {
		if (exoDownloadHelper == null) {
			// Built with the shared client, so downloads use the same TLS setup as uploads.
			exoDownloadHelper = new ExoDownloadHelper(this, getOkHttpClient());
		}
		return exoDownloadHelper;
	}

	public OkHttpClient getOkHttpClient() {
		if (okHttpClient == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			try {
				CertificateManager certificateManager = new CertificateManager(this);

				builder.sslSocketFactory(certificateManager.getSslSocketFactory(),
						certificateManager.getX509TrustManager());
				builder.hostnameVerifier(certificateManager.getHostnameVerifier());

				certificateManager.setDefaultTrustedCertificateAuthorities();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			okHttpClient = builder.build();
		}

		return okHttpClient;
	}
    
	@Override
    public void onCreate() {
        super.onCreate();

        UploadServiceConfig.setNamespace("com.mb.android");
        UploadServiceConfig.setUploadProgressNotificationIntervalMillis(250L);
        // Uploads go through the same shared client and its certificate setup.
        UploadServiceConfig.setHttpStack(new OkHttpStack(getOkHttpClient()));

        IntentFilter syncSettingsFilter = new IntentFilter(SyncSettingsBroadcastReceiver.ACTION_PLAYBACK_END);
        syncSettingsFilter.addAction(SyncSettingsBroadcastReceiver.ACTION_CAMERA_UPLOAD_CHANGED);
        // Both playback-end and camera-upload-changed broadcasts reach this one receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(new SyncSettingsBroadcastReceiver(), syncSettingsFilter);
    }
}
