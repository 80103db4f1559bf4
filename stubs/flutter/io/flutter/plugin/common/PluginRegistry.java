// Stand-in for the Flutter engine's embedding API: the v1 embedding's registrar.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    /**
     * Flutter's Registrar declares many more members.
     */
    interface Registrar {
        BinaryMessenger messenger();

        Context context();
    }
}
