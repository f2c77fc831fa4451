/*
 * Gson reads assets/genres.json into this; AppSettings.genres copies its list.
 */
package io.caldelia.Model;

import java.util.ArrayList;
import java.util.List;

public class GenreList extends BaseModel {

    public List<Genre> genres = new ArrayList<>();
}
