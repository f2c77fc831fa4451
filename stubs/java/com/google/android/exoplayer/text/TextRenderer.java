// Stand-in for ExoPlayer r1: the receiver of caption cues.
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {
    void onCues(List<Cue> cues);
}
