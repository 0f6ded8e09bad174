/*
 * Gson serializer emitting the two-element array that EqBandConfigDeserializer reads back by
 * position; a null config becomes JSON null.
 */
package cn.quatatix.flowmix.data;

import java.lang.reflect.Type;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * 将 EqBandConfig 序列化为平铺数组 [frequency, gain]
 * 
 * 示例：
 * EqBandConfig(60.0, 3.0) -> [60.0, 3.0]
 */
public final class EqBandConfigSerializer implements JsonSerializer {
    
    @Override
    public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        EqBandConfig config = (EqBandConfig) src;
        if (config == null) {
            return JsonNull.INSTANCE;
        }
        JsonArray array = new JsonArray();
        // Frequency must come before gain to match the deserializer's reads at index 0 and index
        // 1.
        array.add(config.getFrequency());
        array.add(config.getGain());
        return array;
    }
}
