// Stand-in of the host platform: the data objects of an operation after its transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends BeginOperationTransactionArgs {
    public AfterOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
