// Stand-in of the host platform: a field that a list queries.
package kd.bos.entity.datamodel;

public class ListField {
    private String listFieldKey;
    private String fieldName;
    private String entityName;

    public ListField(String key) {
        this.listFieldKey = key;
        this.fieldName = key;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
