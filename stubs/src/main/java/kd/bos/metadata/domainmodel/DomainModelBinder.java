// Stand-in of the host platform: binds metadata objects of a model type for (de)serializing.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType domainModelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public DomainModelType getDomainModelType() {
        return domainModelType;
    }

    public boolean isWriteInheritFlag() {
        return writeInheritFlag;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }
}
