// Stand-in of the host platform: the plug-in that hears the answer to a confirmation box.
package kd.bos.form;

public class ConfirmCallBackListener implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final transient Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
