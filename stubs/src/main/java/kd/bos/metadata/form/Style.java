// Stand-in of the host platform: the style of a control (margin and padding).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Margin margin;
    private Padding padding;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    Map<String, Object> describe() {
        Map<String, Object> d = new LinkedHashMap<>();
        ControlAp.put(d, "m", margin == null ? null : margin.describe());
        ControlAp.put(d, "p", padding == null ? null : padding.describe());
        return d;
    }
}
