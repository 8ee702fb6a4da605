// Stand-in for the Flutter engine's FlutterActivity (the engine and its Dart UI are not in this
// repository): onCreate makes a new engine and hands it to configureFlutterEngine; no Dart UI is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * The empty body registers no plugins here, while Flutter's FlutterActivity by default
     * registers the generated plugins on its engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
