// Stand-in for the file that the Flutter tool generates: no plugin is present, so it registers nothing.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
