// Stand-in of the host platform: a named property that reads and writes a DynamicObject's value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The caption the entity metadata gives the field ("captions"), else its name. */
    @Override
    public LocaleString getDisplayName() {
        String caption = null;
        if (parent instanceof DynamicObjectType) {
            com.alibaba.fastjson.JSONObject captions = ((DynamicObjectType) parent).meta().getJSONObject("captions");
            caption = captions == null ? null : captions.getString(name);
        }
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }
}
