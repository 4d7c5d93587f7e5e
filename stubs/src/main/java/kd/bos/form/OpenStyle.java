// Stand-in of the host platform: where and how a form opens.
package kd.bos.form;

public class OpenStyle implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
