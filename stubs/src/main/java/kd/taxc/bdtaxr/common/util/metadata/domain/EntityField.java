// Replacement of the base tax module: the field description of a declaration cell (id, type, combo items, format).
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;
import java.util.List;

public class EntityField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldId;
    /** "decimal", "text", "date", "combo", "Basedata", ... */
    private String fieldType;
    private List<Object> comboItems;
    private String formatStr;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public List<Object> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<Object> comboItems) {
        this.comboItems = comboItems;
    }

    public String getFormatStr() {
        return formatStr;
    }

    public void setFormatStr(String formatStr) {
        this.formatStr = formatStr;
    }
}
