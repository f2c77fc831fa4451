// Stand-in for ExoPlayer r1: the audio capabilities receiver (never registered by the app, so a holder).
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
    }
}
