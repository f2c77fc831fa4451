/*
 * The stats in a track's "_embedded" object; it holds the play count.
 */
package io.caldelia.Model;

public class Stats {

    public int playback_count;
}
