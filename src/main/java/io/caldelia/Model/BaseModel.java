/*
 * Converts model objects to and from JSON with Gson, so subclasses inherit serialize and get typed
 * instances from create.
 */
package io.caldelia.Model;

import com.google.gson.Gson;

public class BaseModel {

    public String serialize(){
        Gson gson = new Gson();

        return gson.toJson(this);
    }

    public static <T extends BaseModel> T create(String json, Class<T> tClass) {
        Gson gson = new Gson();
        return gson.fromJson(json, tClass);
    }
}
