// Stand-in of the host platform: a combo field with its items from the entity metadata
// ({"combos": {"field": {"value": "caption", ...}}} or a list of values).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> items = new ArrayList<>();

    public ComboProp(String name, Object items) {
        super(name);
        if (items instanceof Map) {
            ((Map<?, ?>) items).forEach((v, c) -> this.items.add(new ValueMapItem("", String.valueOf(v), String.valueOf(c))));
        } else if (items instanceof List) {
            ((List<?>) items).forEach(v -> this.items.add(new ValueMapItem("", String.valueOf(v), String.valueOf(v))));
        }
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }

    public String getItemByName(String value) {
        for (ValueMapItem item : items) {
            if (item.getValue().equals(value)) {
                return item.getName().toString();
            }
        }
        return "";
    }
}
