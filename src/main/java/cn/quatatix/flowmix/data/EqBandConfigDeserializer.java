/*
 * Gson deserializer that returns an EqBandConfig. It branches on the element's shape and throws
 * JsonParseException for null input, for short arrays, or for any other JSON type such as a bare
 * number.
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
 * 将 JSON 反序列化为 EqBandConfig
 * 
 * 支持两种格式：
 * 1. 平铺数组: [frequency, gain]
 * 2. 对象格式: {"frequency": ..., "gain": ...}
 */
public final class EqBandConfigDeserializer implements JsonDeserializer {
    
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("EqBandConfig cannot be null");
        }
        if (json instanceof JsonArray) {
            JsonArray array = json.getAsJsonArray();
            // Only the first two elements are read; [60, 3, 9] gives frequency 60 and gain 3,
            // while [60] is rejected.
            if (array.size() < 2) {
                throw new JsonParseException("EqBandConfig array must have at least 2 elements");
            }
            return new EqBandConfig(array.get(0).getAsFloat(), array.get(1).getAsFloat());
        }
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected JsonArray or JsonObject for EqBandConfig, got "
                    .concat(json.getClass().getSimpleName()));
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement frequency;
        JsonElement gain;
        // A missing key defaults to 0, so {"gain": 2} gives frequency 0 and gain 2; an explicit
        // JSON null is not treated as missing and fails in getAsFloat.
        return new EqBandConfig((frequency = object.get("frequency")) != null ? frequency.getAsFloat() : 0.0F,
                (gain = object.get("gain")) != null ? gain.getAsFloat() : 0.0F);
    }
}
