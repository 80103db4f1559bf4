// Stand-in for the Flutter engine's embedding API: the Dart side of the channels. Whoever
// implements it (the example, the tests) keeps each channel's handler and receives the calls
// the plugin makes to Dart.
package io.flutter.plugin.common;

/**
 * Flutter's BinaryMessenger carries encoded bytes; this one passes method calls directly.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}
