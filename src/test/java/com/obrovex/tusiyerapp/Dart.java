/*
 * Plays the Flutter side for the tests. call builds an argument map from alternating keys and
 * values, invokes the method and stores the reply in one shared field. listen collects every
 * stream event into a list that the test goes on reading. The reply field is reset on each call,
 * so only the latest call's reply is kept.
 */
package com.obrovex.tusiyerapp;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The tests' Dart side: calls a method with key, value arguments and keeps what a stream sends. */
final class Dart {

    /**
     * Compared by identity, so no real reply, null included, can be mistaken for it.
     */
    static final Object NO_REPLY = new Object();
    static final String WORK = "com.obrovex.obrovex/calismamethod";

    private final DartExecutor executor;
    private Object reply;

    Dart(DartExecutor executor) {
        this.executor = executor;
    }

    /** Calls the method; the reply given by the time the call returns, or NO_REPLY. */
    Object call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keyValues alternate key and value; an odd count throws on the missing value, and a key
        // that is not a String throws on the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        reply = NO_REPLY;
        executor.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply = result;
            }

            public void error(String code, String message, Object details) {
                // An error stores only its code, so tests compare the reply with the code string.
                reply = code;
            }

            // notImplemented leaves NO_REPLY in place.
            public void notImplemented() {
            }
        });
        return reply;
    }

    /** The reply to the last call, for replies that come later. */
    Object reply() {
        return reply;
    }

    List<Object> listen(String stream) {
        List<Object> events = new ArrayList<>();
        executor.listen("com.obrovex.obrovex/" + stream, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        });
        return events;
    }
}
