// Stand-in of the host platform: the data objects of an operation before its transaction; a
// plug-in may cancel it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends BeginOperationTransactionArgs {
    private boolean cancel;

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
