// Stand-in of the host platform: the edit control of a combo field; it records the items the
// plug-ins set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        comboItems = new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("comboItems", comboItems == null ? null : comboItems.toString());
        return r;
    }
}
