// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor: no Dart VM runs here.
// The Dart side is whoever hosts the engine: it sends calls with dispatch() and receives the Android
// side's calls through its DartReceiver.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side's end: gets what the Android side invokes. */
    public interface DartReceiver {
        void onNativeCall(String channel, MethodCall call, MethodChannel.Result callback);
    }

    private final HashMap<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartReceiver dartReceiver;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public void invokeOnDart(String channel, MethodCall call, MethodChannel.Result callback) {
        if (dartReceiver != null) dartReceiver.onNativeCall(channel, call, callback);
        else if (callback != null) callback.notImplemented();
    }

    public void setDartReceiver(DartReceiver receiver) {
        dartReceiver = receiver;
    }

    /** Dart side: call a method on the Android side of a channel; an unhandled channel answers notImplemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // Flutter's MethodChannel replies with e.getMessage() and the stack trace; this stub
            // sends e.toString() and no details.
            result.error("error", e.toString(), null);
        }
    }
}
