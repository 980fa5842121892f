// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger: carries method calls between
// the Dart side and the Android side by channel name (no byte encoding in this stand-in).
package io.flutter.plugin.common;

/**
 * Flutter's interface passes ByteBuffer messages through send and setMessageHandler instead.
 */
public interface BinaryMessenger {
    /** Android side: receive the Dart side's calls on this channel (null removes the handler). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Android side: call a method on the Dart side of this channel. */
    void invokeOnDart(String channel, MethodCall call, MethodChannel.Result callback);
}
