/*
 * Event kinds for MessageEvent; MainActivity posts the refresh kinds when tabs, playlists or
 * config change.
 */
package io.caldelia.Model;

public enum MessageEventType {
    PlayerControlsRefresh,
    PlaylistRefresh,
    RelatedTracksUpdate,
    RelatedQueryStarted,
    RelatedQueryDone,
    GenreTracksRefresh,
    SearchResultsRefresh,
    UpdateMRectRefresh,
    FBConfigRefresh
}
