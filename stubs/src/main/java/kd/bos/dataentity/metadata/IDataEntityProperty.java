// Stand-in of the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    IDataEntityType getParent();
}
