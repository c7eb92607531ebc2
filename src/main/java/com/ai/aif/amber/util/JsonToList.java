/*
 * Converts between JSON arrays of objects and lists of string-keyed maps with Gson.
 */
package com.ai.aif.amber.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonToList {
    private static final Logger LOG = LoggerFactory.getLogger(JsonToList.class);

    private JsonToList() {
    }

    /**
     * Numbers without a declared type come back from Gson as Double inside the maps.
     */
    public static List<Map<String, Object>> jsonTolistKeyMaps(String jsonString) {

        LOG.debug("JsonToList.jsonToListKeyMaps called, json = " + jsonString);

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try {
            Gson gson = new Gson();
            // A parse failure is logged and the empty list made above is returned; null or empty
            // input can still make Gson return null here.
            list = gson.fromJson(jsonString, new TypeToken<List<Map<String, Object>>>() {
            }.getType());
        } catch (Exception e) {
            LOG.error("JsonToList.jsonToListKeyMaps 异常", e);
        }

        return list;
    }

    public static String listKeyMapsToJson(List<Map<String, Object>> ls) {

        Gson gson = new Gson();
        String json = gson.toJson(ls);

        LOG.debug("JsonToList.listKeyMapsToJson called, json = {}", json);

        return json;
    }

}
