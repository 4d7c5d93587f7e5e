// Stand-in of the host platform: a plug-in registered on a form, by class name.
package kd.bos.entity.plugin;

public class Plugin implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
