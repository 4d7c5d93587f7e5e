// Stand-in of the host platform: an operation of a form (its key and kind), the source of the
// before/after operation events.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String type;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The kind of operation: save, delete, refresh, deleteentry, newentry, close or donothing. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
