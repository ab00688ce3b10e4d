package io.flutter.plugin.common;

import android.util.Log;

/** Stand-in for Flutter's MethodChannel: a named channel of method calls over a messenger. */
public class MethodChannel {
    /** The answer to one call: exactly one of its methods is called. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** A call to the Dart side; no Dart runs in this stand-in, so it is only logged. */
    public void invokeMethod(String method, Object arguments) {
        Log.d("MethodChannel", name + " to Dart: " + method + " " + arguments);
    }
}
