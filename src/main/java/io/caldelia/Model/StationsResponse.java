package io.caldelia.Model;

/**
 * Station and chart answers carry their tracks one level down, under "tracks".
 */
public class StationsResponse extends BaseModel {

    public TracksResponse tracks;
}
