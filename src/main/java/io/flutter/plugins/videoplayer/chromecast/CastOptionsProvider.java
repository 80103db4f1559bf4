/*
 * Supplies the Cast framework's configuration, which names the receiver application that sessions
 * launch and adds no session providers beyond the framework's own.
 */
package io.flutter.plugins.videoplayer.chromecast;

import android.content.Context;

import java.util.List;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Only the receiver id is set; every other cast option keeps the builder's default.
        return new CastOptions.Builder()
                .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
