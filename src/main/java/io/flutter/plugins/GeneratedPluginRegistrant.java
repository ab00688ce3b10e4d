package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant, as Flutter generates it per app: the host calls registerWith while it
 * configures the engine, and each plugin is added to it.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.brarivan.msal.MsalPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin msal, com.brarivan.msal.MsalPlugin", e);
        }
    }
}
