// Stand-in of the host platform: the description of a flex panel built at run time, with the
// descriptions of the controls it holds.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private String direction;
    private String alignItems;
    private String alignSelf;
    private String justifyContent;
    private int grow;
    private int shrink;
    private LocaleString height;
    private boolean clickable;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> d = super.createControl();
        put(d, "direction", direction);
        put(d, "alignItems", alignItems);
        put(d, "alignSelf", alignSelf);
        put(d, "justifyContent", justifyContent);
        put(d, "grow", grow == 0 ? null : grow);
        put(d, "shrink", shrink == 0 ? null : shrink);
        put(d, "height", height == null ? null : height.getLocaleValue());
        put(d, "clickable", clickable ? true : null);
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        d.put("items", children);
        return d;
    }
}
