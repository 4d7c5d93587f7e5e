// Stand-in of the host platform: which plug-in (an instance or a class name) hears that a
// child form closed, and under which action id.
package kd.bos.form;

public class CloseCallBack implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private transient Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
