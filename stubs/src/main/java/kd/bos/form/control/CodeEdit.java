// Stand-in of the host platform: a code editor control showing a text.
package kd.bos.form.control;

import java.util.Map;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("text", text);
        return r;
    }
}
