package io.caldelia.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * All playlists as one JSON document: the form kept in prefs and in the cloud backup.
 */
public class Playlists extends BaseModel {

    public List<Playlist> playlists = new ArrayList<>();
}
