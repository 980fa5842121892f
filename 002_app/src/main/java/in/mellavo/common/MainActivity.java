package in.mellavo.common;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The launcher activity: the Flutter UI, and the method channel over which its calls reach the app
 * and the app's messages reach it.
 */
public class MainActivity extends FlutterActivity {

    public static final String CHANNEL = "in.mellavo/native";
    public static MethodChannel channel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this::onMethodCall);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getServerTime":
                result.success(ServerTime.getServerTime());
                break;
            case "resetServerTime":
                ServerTime.reset();
                result.success(null);
                break;
            case "pingServer":
                ServerTime.pingServer();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }
}
