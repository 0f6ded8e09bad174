/*
 * Gson serializer writing a PeqFilterConfig as the five-element array that
 * PeqFilterConfigDeserializer reads by position; a null config becomes JSON null.
 */
package cn.quatatix.flowmix.data;

import java.lang.reflect.Type;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * 将 PeqFilterConfig 序列化为平铺数组 [id, frequency, gain, Q, filterType]
 * 
 * 示例：
 * PeqFilterConfig(0, 60.0, 3.0, 0.707, "PEAK") -> [0, 60.0, 3.0, 0.707, "PEAK"]
 */
public final class PeqFilterConfigSerializer implements JsonSerializer {
    
    @Override
    public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        PeqFilterConfig config = (PeqFilterConfig) src;
        if (config == null) {
            return JsonNull.INSTANCE;
        }
        JsonArray array = new JsonArray();
        // The order id, frequency, gain, Q, type must match the deserializer's reads at indices 0
        // to 4.
        array.add(config.getId());
        array.add(config.getFrequency());
        array.add(config.getGain());
        array.add(config.getQ());
        String filterType = config.getFilterType();
        // A null filter type is written as PEAK, so the array always has five elements and reads
        // back as PEAK either way.
        String value = filterType == null ? "PEAK" : filterType;
        JsonPrimitive primitive = new JsonPrimitive(value);
        array.add(primitive);
        return array;
    }
}
