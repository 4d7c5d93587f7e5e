/*
 * Writes an operation log entry for each record being deleted from the tax–accounting difference
 * ledger, inside the delete operation's transaction. Each record is reloaded by primary key so
 * that the organisation name, asset number and asset name can be formatted into the log
 * description.
 */
package kd.taxc.tccit.opplugin.taxbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

/**
 * @description ：台账删除操作插件类
 */
public class TaxAccDiffListDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity :dataEntities ){
			//查询单据
			DynamicObject dynamicObject= BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),"tccit_tax_acce_diff");
			String org = dynamicObject.getDynamicObject("org").getString("name");
			String assetsnumber=dynamicObject.getString("assetsnumber");
			String assetsname=dynamicObject.getString("assetsname");
			String operateName = ResManager.loadKDString("删除", "TaxAccDiffListDeleteOp_0", "taxc-tccit");
			String operateDescription = String.format(ResManager.loadKDString("组织为%1$s,资产编码为%2$s,资产名称为%3$s的台账删除成功", "TaxAccDiffListDeleteOp_1", "taxc-tccit" ,new Object[0]),org,assetsnumber,assetsname);
			// Each deleted record gets its own log call, with the same operation name but its own
			// description.
			OperatorDialogUtils.operateDialog("qysds","tccit_tax_acce_diff", operateName,operateDescription);
        }
	}
}
