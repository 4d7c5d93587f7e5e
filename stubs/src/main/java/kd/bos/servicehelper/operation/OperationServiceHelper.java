// Stand-in of the host platform: runs an entity's operation on data objects: the operation
// plug-ins named in entities/<entity>.json ("operations": {"save": ["..."]}) prepare and add their
// validators; validation errors stop the operation and come back in the result; else
// beforeExecuteOperationTransaction (may cancel), beginOperationTransaction, the store change
// (save stores the objects, delete removes them; other operations change nothing),
// endOperationTransaction, afterExecuteOperationTransaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import standin.FormMeta;
import standin.Query;
import standin.Store;

/**
 * The option argument is ignored, and no step runs in a database transaction. If a plug-in or the
 * store throws after some objects were saved or deleted, those changes stay, whereas the platform
 * rolls the operation back.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : FormMeta.operationPlugins(entityNumber, operationKey)) {
            AbstractOperationServicePlugIn p = TypesContainer.createInstance(name);
            p.setBillEntityType(type);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(add));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        for (AbstractValidator v : add.getValidators()) {
            v.setEntityKey(entityNumber);
            v.setOperateKey(operationKey);
            v.setDataEntities(extended);
            v.validate();
            if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(v.getValidateResult());
            }
            for (OperateErrorInfo e : v.getValidateResult().getAllErrorInfo()) {
                result.addErrorInfo(e);
            }
        }
        result.setBillCount(dataEntities.length);
        boolean failed = result.getAllErrorInfo().stream()
                .anyMatch(e -> e.getLevel() == ErrorLevel.Error || e.getLevel() == ErrorLevel.FatalError);
        if (failed) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(dataEntities);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(dataEntities);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        for (DynamicObject o : dataEntities) {
            if ("save".equals(operationKey)) {
                SaveServiceHelper.save(new DynamicObject[]{o});
                // the store keeps what was saved, not the caller's object that may still change
                Store.put(Query.copy(o));
            } else if ("delete".equals(operationKey)) {
                DeleteServiceHelper.delete(type, new Object[]{o.getPkValue()});
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(dataEntities);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(dataEntities);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }
}
