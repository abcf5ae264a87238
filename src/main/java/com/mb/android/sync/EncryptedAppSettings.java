/*
 * Stores the credentials JSON string in shared preferences. On API 23 and later it uses encrypted
 * preferences backed by a keystore master key. Otherwise, or if that setup throws, it uses a plain
 * private "Sync" file. The flag recorded at construction decides whether values are stored as-is
 * or passed through a per-character XOR.
 */
package com.mb.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class EncryptedAppSettings {

    private SharedPreferences syncPreferences;
    /**
     * True only when the encrypted preferences were created; it stays fixed for the object's
     * lifetime.
     */
    private final boolean encrypted;

    public EncryptedAppSettings(Context context) {
        encrypted = initSyncPreferences(context);
    }

    // XOR obfuscation used when encrypted preferences are unavailable
    private String encryptDecrypt(String inpString) {

        String encryptionKey = "e";

        StringBuilder builder = new StringBuilder();

        // XOR with the same character is its own inverse, so this one method encodes on write and
        // decodes on read.
        for (int i = 0; i < inpString.length(); i++) {
            builder.append((char) (inpString.charAt(i) ^ encryptionKey.charAt(0)));
        }

        return builder.toString();
    }

    private boolean initSyncPreferences(Context context) {

        try {

            // Encrypted preferences need the keystore key APIs available from API 23; older
            // devices fall through to the plain file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String secretSharedPrefsFilename = "secret_shared_prefs";
                KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
                String masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);

                syncPreferences = EncryptedSharedPreferences.create(
                        secretSharedPrefsFilename,
                        masterKeyAlias,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                return true;
            }

            syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);

            return false;

        } catch (Exception ignore) {
            // Any failure creating the key or the encrypted file falls back to the plain file. The
            // flag then becomes false, so values take the XOR path.
            syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
            return false;
        }
    }

    public String getCredentialsJson() {
        try {
            // A missing key yields the empty default, which the XOR leaves empty; any exception
            // also returns an empty string.
            return encrypted ? syncPreferences.getString("credentials", "") : encryptDecrypt(syncPreferences.getString("credentials", ""));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setCredentialsJson(String value) {
        try {
            if (encrypted) {
                syncPreferences.edit().putString("credentials", value).apply();
            } else {
                syncPreferences.edit().putString("credentials", encryptDecrypt(value)).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
