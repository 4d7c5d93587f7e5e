// Replacement of the base tax module: field lists and combo items from an entity's metadata.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import standin.Store;

public class MetadataUtil {
    /**
     * The head fields of an entity, comma separated with id first: those its metadata declares and
     * those its stored objects carry (entries left out).
     */
    public static String getAllFieldToQuery(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        JSONObject meta = type.meta();
        for (String key : new String[]{"fields", "booleans"}) {
            JSONArray names = meta.getJSONArray(key);
            if (names != null) {
                names.forEach(n -> fields.add(String.valueOf(n)));
            }
        }
        for (String key : new String[]{"refs", "combos"}) {
            JSONObject names = meta.getJSONObject(key);
            if (names != null) {
                fields.addAll(names.keySet());
            }
        }
        for (DynamicObject obj : Store.all(entity)) {
            obj.values().forEach((k, v) -> {
                if (!(v instanceof Collection)) {
                    fields.add(k);
                }
            });
        }
        return String.join(",", fields);
    }

    /** The property of a field the entity's metadata declares, or null. */
    public static IDataEntityProperty findProp(String entity, String field) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return type.hasProperty(field) ? type.getProperty(field) : null;
    }

    /** Value to caption of a combo field's items; empty when the field is no combo. */
    public static Map<String, String> getComboItemsMap(String entity, String field) {
        Map<String, String> items = new LinkedHashMap<>();
        IDataEntityProperty prop = findProp(entity, field);
        if (prop instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                items.put(item.getValue(), item.getName().toString());
            }
        }
        return items;
    }
}
