// Stand-in of the host platform: a custom (front-end) control; it keeps the data sent to it.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("data", data);
        return r;
    }
}
