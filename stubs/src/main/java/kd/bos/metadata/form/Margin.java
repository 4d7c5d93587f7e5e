// Stand-in of the host platform: the outer spacing of a control (CSS sizes).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private String top;
    private String bottom;
    private String left;
    private String right;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    Map<String, Object> describe() {
        Map<String, Object> d = new LinkedHashMap<>();
        ControlAp.put(d, "t", top);
        ControlAp.put(d, "b", bottom);
        ControlAp.put(d, "l", left);
        ControlAp.put(d, "r", right);
        return d;
    }
}
