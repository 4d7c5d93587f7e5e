// Stand-in of the host platform: the edit control of a field (its key is the field's name); it
// records whether the plug-ins made it required.
package kd.bos.form.field;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;
    private Boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    /** The entry the field belongs to, or null for a head field. */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    /** The field's property in the form's entity. */
    public IDataEntityProperty getProperty() {
        return getModel().getDataEntityType().getProperty(getFieldKey());
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("mustInput", mustInput);
        return r;
    }
}
