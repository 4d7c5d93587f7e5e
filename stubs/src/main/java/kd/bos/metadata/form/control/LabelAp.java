// Stand-in of the host platform: the description of a label built at run time.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private String textAlign;
    private int fontSize;
    private String radius;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> d = super.createControl();
        put(d, "textAlign", textAlign);
        put(d, "fontSize", fontSize == 0 ? null : fontSize);
        put(d, "radius", radius);
        return d;
    }
}
