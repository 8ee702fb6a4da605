// Stand-in for the Flutter engine's BinaryMessenger: where channels register their handlers by name.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Flutter's BinaryMessenger carries encoded byte messages, but here handlers are kept and
     * called directly.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
