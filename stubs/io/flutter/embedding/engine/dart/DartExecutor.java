// Stand-in for the Flutter engine's DartExecutor (the Dart side is not in this repository): it keeps
// the handlers set on each channel name, and invokeMethod and listen let a caller play the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Calls a method on a channel as Dart would; the reply, if any, goes to result.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /**
     * Listens on an event stream as Dart would; its events go to events.
     */
    public void listen(String channel, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        // The listen arguments are always null here, while Flutter hands on whatever arguments
        // Dart sends with its listen call.
        handler.onListen(null, events);
    }
}
