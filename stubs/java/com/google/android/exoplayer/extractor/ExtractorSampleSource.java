// Stand-in for ExoPlayer r1: the extractor sample source; loading reads its Uri to the end through its DataSource.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Counts the Uri's bytes through the data source without extracting any samples and ignores the
 * allocator and buffer size, unlike ExoPlayer, which demuxes the stream.
 */
public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public long load(Runnable opened) throws IOException {
        try {
            dataSource.open(new DataSpec(uri));
            opened.run();
            byte[] buffer = new byte[4096];
            long bytes = 0;
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                // A stopped player interrupts its loader.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException();
                }
                bytes += read;
            }
            return bytes;
        } finally {
            dataSource.close();
        }
    }
}
