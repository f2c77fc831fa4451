package io.caldelia.Util.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.k;
import com.google.android.exoplayer.l;
import com.google.android.exoplayer.s;
import com.google.android.exoplayer.upstream.g;
import com.google.android.exoplayer.upstream.h;
import com.google.android.exoplayer.upstream.j;

import io.caldelia.Util.AppSettings;

import okhttp3.w;

/**
 * Builds one renderer set per call, synchronously, from the current track's stream URL.
 */
public class ExtractorRendererBuilder implements ExoPlayerWrapper.RendererBuilder {
    private final Context context;
    private final String userAgent;

    public ExtractorRendererBuilder( Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public void buildRenderers( ExoPlayerWrapper player) {
        g allocator = new g( 65536 );
        h bandwidthMeter = new h(player.getEventHandler(), null);
        w client = new w();
        j dataSource = new j(context, bandwidthMeter,
            new OkHttpDataSource( client, userAgent, null, bandwidthMeter)
        );

        // Should we proxy?
        if ( AppSettings.getInstance().shouldProxyMedia() ) {
            dataSource = new j(context, bandwidthMeter, userAgent);
        }


        // With no current track an empty URL is passed on, rather than throwing.
        String streamUrl = AppSettings.getInstance().currentTrack != null
            ? AppSettings.getInstance().currentTrack.getStreamUrl()
            : "";
        Uri trackUri = AppSettings.getInstance().getPlayableUri( streamUrl );
        // 16777216 is 256 × 65536, a whole multiple of the allocator size above.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(trackUri, dataSource, allocator,
            16777216
        );

        // Build renderers
        l videoRenderer = new l(context, sampleSource, k.a, 1, 5000L, player.getEventHandler(), player, 50);
        com.google.android.exoplayer.j audioRenderer = new com.google.android.exoplayer.j(sampleSource, k.a, null, true, player.getEventHandler(), player, com.google.android.exoplayer.audio.a_2.a(context), AudioManager.STREAM_MUSIC);
        com.google.android.exoplayer.text.i captionsRenderer = new com.google.android.exoplayer.text.i(sampleSource, player, player.getEventHandler().getLooper());

        // Slots: 0 video, 1 audio, 2 text; the last slot stays empty
        s[] renderers = new s[ 4 ];
        renderers[ 0 ] = videoRenderer;
        renderers[ 1 ] = audioRenderer;
        renderers[ 2 ] = captionsRenderer;
        // Called before returning, so the player's renderer state is 3 as soon as buildRenderers
        // finishes.
        player.prepareRenderers( renderers, bandwidthMeter );
    }

    @Override
    public void cancel() {
    }
}
