/*
 * Builds renderers for the current track synchronously. One extractor sample source reads the
 * playable URI and feeds the video, audio and text renderers, which go to the player in slots 0 to
 * 2. Media is fetched through OkHttp unless proxying is enabled, in which case the default URI
 * source does the fetching.
 */
package io.caldelia.Util.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import io.caldelia.Util.AppSettings;

import okhttp3.OkHttpClient;

public class ExtractorRendererBuilder implements ExoPlayerWrapper.RendererBuilder {
    private final Context context;
    private final String userAgent;

    public ExtractorRendererBuilder( Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public void buildRenderers( ExoPlayerWrapper player) {
        // Memory is allocated in 65536-byte pieces, and the sample source below may buffer up to
        // 16777216 bytes, i.e. 16 MiB.
        DefaultAllocator allocator = new DefaultAllocator( 65536 );
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getEventHandler(), null);
        OkHttpClient client = new OkHttpClient();
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter,
            new OkHttpDataSource( client, userAgent, null, bandwidthMeter)
        );

        // Should we proxy?
        if ( AppSettings.getInstance().shouldProxyMedia() ) {
            // With proxying on, the OkHttp-backed source above is replaced by one that uses its
            // own HTTP stack with the same user agent and bandwidth meter.
            dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        }


        // With no current track, an empty string goes to getPlayableUri.
        String streamUrl = AppSettings.getInstance().currentTrack != null
            ? AppSettings.getInstance().currentTrack.getStreamUrl()
            : "";
        Uri trackUri = AppSettings.getInstance().getPlayableUri( streamUrl );
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(trackUri, dataSource, allocator,
            16777216
        );

        // Build renderers
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, 1, 5000L, player.getEventHandler(), player, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true, player.getEventHandler(), player, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        TextTrackRenderer captionsRenderer = new TextTrackRenderer(sampleSource, player, player.getEventHandler().getLooper());

        // Slots: 0 video, 1 audio, 2 text; the last slot stays empty
        TrackRenderer[] renderers = new TrackRenderer[ 4 ];
        renderers[ 0 ] = videoRenderer;
        renderers[ 1 ] = audioRenderer;
        renderers[ 2 ] = captionsRenderer;
        player.prepareRenderers( renderers, bandwidthMeter );
    }

    /**
     * Nothing to cancel: buildRenderers finishes before it returns.
     */
    @Override
    public void cancel() {
    }
}
