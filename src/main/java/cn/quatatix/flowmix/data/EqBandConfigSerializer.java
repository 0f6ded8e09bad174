package cn.quatatix.flowmix.data;

import unnamed.EqBandConfig;
import unnamed.JsonArray;
import unnamed.JsonElement;
import unnamed.JsonNull;
import unnamed.JsonSerializationContext;
import unnamed.JsonSerializer;

/**
 * 将 EqBandConfig 序列化为平铺数组 [frequency, gain]
 * 
 * 示例：
 * EqBandConfig(60.0, 3.0) -> [60.0, 3.0]
 */
public final class EqBandConfigSerializer implements JsonSerializer {
    
    @Override
    public final JsonElement serialize(Object src, JsonSerializationContext context) {
        EqBandConfig config = (EqBandConfig) src;
        // A null config becomes JSON null.
        if (config == null) {
            return JsonNull.INSTANCE;
        }
        JsonArray array = new JsonArray();
        // Frequency then gain, the same order the deserializer reads at indices 0 and 1.
        array.add(config.getFrequency());
        array.add(config.getGain());
        return array;
    }
}
