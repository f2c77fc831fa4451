package io.caldelia.Model;

/**
 * One browse genre. genreKey names it to the API ("sctrending" is the popular list), cacheKey keys
 * its tracks in AppSettings.trackResponseCache, artworkUrl is filled from a preview request.
 */
public class Genre {

    public String genreKey;
    public String genreTitle;
    public String artworkUrl;
    public String cacheKey;
}
