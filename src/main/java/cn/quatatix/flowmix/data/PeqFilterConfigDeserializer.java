/*
 * Builds a PeqFilterConfig either from the compact array that PeqFilterConfigSerializer writes or
 * from a keyed object. It throws JsonParseException on null input, on arrays shorter than four, or
 * on any other JSON type. Missing object keys fall back to defaults instead of failing.
 */
package cn.quatatix.flowmix.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 将 JSON 反序列化为 PeqFilterConfig
 * 
 * 支持两种格式：
 * 1. 平铺数组: [id, frequency, gain, Q] 或 [id, frequency, gain, Q, filterType]
 * 2. 对象格式: {"id": 0, "frequency": ..., "gain": ..., "Q": ..., "filterType": ...}
 */
public final class PeqFilterConfigDeserializer implements JsonDeserializer {
    
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("PeqFilterConfig cannot be null");
        }
        boolean isArray = json instanceof JsonArray;
        String defaultFilterType = "PEAK";
        int defaultId = 0;
        if (isArray) {
            JsonArray array = json.getAsJsonArray();
            if (array.size() < 4) {
                throw new JsonParseException("PeqFilterConfig array must have at least 4 elements");
            }
            int id = array.get(0).getAsInt();
            float frequency = array.get(1).getAsFloat();
            float gain = array.get(2).getAsFloat();
            float q = array.get(3).getAsFloat();
            // The fifth element is optional and anything after it is ignored; [1, 1000, -2, 0.7]
            // gives filter type PEAK.
            String filterType = array.size() > 4 ? array.get(4).getAsString() : defaultFilterType;
            return new PeqFilterConfig(id, frequency, gain, q, filterType);
        }
        if (!(json instanceof JsonObject)) {
            String message = "Expected JsonArray or JsonObject for PeqFilterConfig, got "
                    .concat(json.getClass().getSimpleName());
            throw new JsonParseException(message);
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement idElement = object.get("id");
        // id defaults to 0, so several objects without an id all get the same id, 0.
        int id = idElement != null ? idElement.getAsInt() : defaultId;
        JsonElement frequencyElement = object.get("frequency");
        float frequency = frequencyElement != null ? frequencyElement.getAsFloat() : 0.0F;
        JsonElement gainElement = object.get("gain");
        float gain = gainElement != null ? gainElement.getAsFloat() : 0.0F;
        JsonElement qElement = object.get("Q");
        // Q alone defaults to 1.0 rather than 0, and its key is the capital "Q"; a lowercase "q"
        // key is not read.
        float q = qElement != null ? qElement.getAsFloat() : 1.0F;
        JsonElement filterTypeElement = object.get("filterType");
        String filterType;
        // Unlike the numeric keys, an explicit JSON null here is accepted and becomes PEAK, as a
        // missing key does.
        if (filterTypeElement == null || filterTypeElement.isJsonNull()
                || (filterType = filterTypeElement.getAsString()) == null) {
            filterType = "PEAK";
        }
        return new PeqFilterConfig(id, frequency, gain, q, filterType);
    }
}
