package cn.quatatix.flowmix.data;

import com.google.gson.internal.bind.TreeTypeAdapter;

import java.util.List;

import unnamed.JsonArray;
import unnamed.JsonElement;
import unnamed.JsonNull;
import unnamed.JsonSerializationContext;
import unnamed.JsonSerializer;

/**
 * 将 List<T> 序列化为平铺的 JSON 数组
 * 
 * 示例：
 * List([item1, item2]) -> [item1, item2]
 */
public final class CompactListSerializer<T> implements JsonSerializer {
    
    @Override
    public final JsonElement serialize(Object src, JsonSerializationContext context) {
        // A src that is not a List throws ClassCastException here.
        Iterable iterable = (List) src;
        JsonNull jsonNull = JsonNull.INSTANCE;
        // A null list or a null context serializes as JSON null instead of throwing.
        if (iterable != null && context != null) {
            JsonArray array = new JsonArray();
            for (Object item : iterable) {
                JsonElement element = ((TreeTypeAdapter) context.owner).gson.toJsonTree(item);
                // A null element becomes JsonNull, so positions in the array are kept.
                if (element == null) {
                    element = jsonNull;
                }
                array.elements.add(element);
            }
            return array;
        }
        return jsonNull;
    }
}
