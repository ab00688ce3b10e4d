package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger. Calls go as MethodCall objects, not as encoded bytes.
 */
public interface BinaryMessenger {
    /** Sets, or clears with null, the handler of the calls that the Dart side makes on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a call from the Dart side to the channel's handler, and its answer to reply. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
