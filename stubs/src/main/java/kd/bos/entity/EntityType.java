// Stand-in of the host platform: an entity type (a bill head or one of its entries).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    public EntityType(String name, JSONObject meta) {
        super(name, meta);
    }
}
