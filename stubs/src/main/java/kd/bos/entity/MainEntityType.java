// Stand-in of the host platform: the main entity type of an entity number.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The head and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(entryTypes());
        return all;
    }
}
