// Stand-in of the host platform: a basedata field of an import row, as a key of the ids found for it.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String fieldKey;

    public BasedataItem(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
