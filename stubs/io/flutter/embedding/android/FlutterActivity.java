// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterActivity: an Activity that makes
// an engine, shows a view standing for the Flutter UI and lets the subclass configure the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        setContentView(new View(this));
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here, unlike Flutter's FlutterActivity, which registers the generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
