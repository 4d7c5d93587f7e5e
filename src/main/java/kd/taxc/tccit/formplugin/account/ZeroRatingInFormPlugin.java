/*
 * Fills the form's entryentity grid from an entity whose number is taken from the draft type
 * object, matching the org and the exact period start and end dates in the custom parameters.
 * Query rows map to grid rows by index. The grid is locked when the readonly parameter is true.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 享受优惠境内零税率(应税)收入金额归集表
 * 取自源头数据表
 */
public class ZeroRatingInFormPlugin extends AbstractFormPlugin implements IDraftTypeObserver {

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The entity queried below is given by this object's zeroratingin number, not by a fixed
		// name.
		DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

		Object orgid = customParams.get("orgid");
		// Here the stored field is named org, and the string orgid parameter is parsed to a Long.
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
		Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		
		IDataModel model = this.getModel();
		DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getZeroratingin().getNumber(),
				"serialno,org,incomedate,type,fiscalamount,zeroratingamount,incomeregammount,payregammount,balanceregamount,zeroratinginamount" , new QFilter[] {orgFilter, startFilter, endFilter});
		if(genericObjects.size() > 0){
			// One batch creates as many rows as were returned, and value i of each field goes to
			// row i; after endInit, updateView redraws the grid.
			model.beginInit();
			
			model.batchCreateNewEntryRow("entryentity", genericObjects.size());
			for (int i = 0; i < genericObjects.size(); i++) {
				DynamicObject dyo = genericObjects.get(i);
				
				model.setValue("serialno", dyo.get("serialno"), i);
				model.setValue("incomedate", dyo.get("incomedate"), i);
				model.setValue("type", dyo.get("type"), i);
				model.setValue("fiscalamount", dyo.get("fiscalamount"), i);
				model.setValue("zeroratingamount", dyo.get("zeroratingamount"), i);
				model.setValue("incomeregammount", dyo.get("incomeregammount"), i);
				model.setValue("payregammount", dyo.get("payregammount"), i);
				model.setValue("balanceregamount", dyo.get("balanceregamount"), i);
				model.setValue("zeroratinginamount", dyo.get("zeroratinginamount"), i);
			}
			model.endInit();
			this.getView().updateView("entryentity");
		}
		
		// The readonly parameter is unboxed from Boolean, so it must be present; the lock applies
		// even when no rows were loaded.
		boolean readonly = (Boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
		if(readonly){
			this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
		}
	}
	
}
