/*
 * Gson serializer that writes a list as a plain JSON array, serializing each item through the
 * context so that adapters registered for the item type apply.
 */
package cn.quatatix.flowmix.data;

import java.lang.reflect.Type;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * 将 List<T> 序列化为平铺的 JSON 数组
 * 
 * 示例：
 * List([item1, item2]) -> [item1, item2]
 */
public final class CompactListSerializer<T> implements JsonSerializer {
    
    @Override
    public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // src must be a List or null; any other type fails this cast with a ClassCastException.
        Iterable iterable = (List) src;
        JsonNull jsonNull = JsonNull.INSTANCE;
        // A null list or a missing context yields JSON null rather than an empty array.
        if (iterable != null && context != null) {
            JsonArray array = new JsonArray();
            for (Object item : iterable) {
                JsonElement element = context.serialize(item);
                if (element == null) {
                    element = jsonNull;
                }
                array.add(element);
            }
            return array;
        }
        return jsonNull;
    }
}
