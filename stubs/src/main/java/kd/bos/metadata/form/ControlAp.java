// Stand-in of the host platform: the design-time description of a control, which a plug-in
// builds to add a control at run time; createControl() gives the description the client gets.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String key;
    private LocaleString name;
    private Style style;
    private String backColor;
    private String foreColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The control's description: its type, key and the properties set. */
    public Map<String, Object> createControl() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("type", getClass().getSimpleName());
        d.put("key", key);
        put(d, "name", name == null ? null : name.getLocaleValue());
        put(d, "style", style == null ? null : style.describe());
        put(d, "backColor", backColor);
        put(d, "foreColor", foreColor);
        return d;
    }

    protected static void put(Map<String, Object> d, String name, Object value) {
        if (value != null) {
            d.put(name, value);
        }
    }
}
