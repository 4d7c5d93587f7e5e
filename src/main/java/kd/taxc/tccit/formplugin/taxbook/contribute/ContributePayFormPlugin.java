/*
 * Drives the contribution payment bill form. It narrows two pickers: contribution type to a fixed
 * set of account numbers valid on the business date, and org to permitted orgs that are tax main
 * orgs. It also blocks save when the chosen org is outside that set and clears a default org that
 * is not a tax main org on new bills. Edits keep actual pay amount and contribution type in step.
 * getEnableOrgIds feeds both the org picker and the save check, so both apply the same rule.
 */
package kd.taxc.tccit.formplugin.taxbook.contribute;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

import org.apache.commons.collections.CollectionUtils;

public class ContributePayFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both pickers share this plugin as listener; beforeF7Select tells them apart by property
		// name.
		BasedataEdit orgEdit = this.getControl("contributetype");
		orgEdit.addBeforeF7SelectListener(this);
		BasedataEdit orgF7 = this.getControl("org");
		orgF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if("contributetype".equals(name)) {
			Object businessdate = this.getModel().getValue("businessdate");
			if(Objects.isNull(businessdate)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务日期", "ContributePayFormPlugin_0", "taxc-tccit", new Object[0]));
			}
			ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
			// 查询对应的科目
			QFilter listFilter = new QFilter("number","in",new String[] {"3010401","3010403","301040201", "301040202","301040203", "301040204", "301040205"});
			// A type is valid when its start is on or before the business date and its end is on
			// or after it or null, so an open-ended type stays valid.
			listFilter.and(new QFilter("start","<=",businessdate));
			listFilter.and(new QFilter("end",">=",businessdate).or(new QFilter("end","is null",null)));
			listShowParameter.getListFilterParameter().setFilter(listFilter);
		}
		if ("org".equals(name)) {
			List<Long> ids = getEnableOrgIds();
			// With an empty id list no filter is added, so the org picker is left unrestricted.
			if (CollectionUtils.isNotEmpty(ids)) {
				QFilter qFilter = new QFilter("id", "in", ids);
				evt.addCustomQFilter(qFilter);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		Object org = getModel().getValue("org");
		// Only the save operation is checked, and a bill with no org passes.
		if ("save".equals(operateKey) && Objects.nonNull(org)) {
			long orgid = ((DynamicObject) org).getLong("id");
			List<Long> enableOrgIds = getEnableOrgIds();
			if (!enableOrgIds.contains(orgid)) {
				getView().showTipNotification(ResManager.loadKDString("当前组织不可用或未审核", "ContributePayFormPlugin_1", "taxc-tccit", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Object org = getModel().getValue("org");
		// When the form is opened with MUTEX_OPER_KEY "modify", an existing bill's org is kept
		// even if it is no longer a tax main org.
		String operKey = (String) getView().getFormShowParameter().getCustomParams().get("MUTEX_OPER_KEY");
		if (Objects.nonNull(org) && !"modify".equals(operKey)) {
			long orgid = ((DynamicObject) org).getLong("id");
			TaxResult<Boolean> isEnable = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgid);
			if (!isEnable.getData()) {
				// Setting 0L clears the org so the user must pick a valid one.
				getModel().setValue("org", 0L);
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if("zhangzaiamount".equals(name)) {
			Object newValue = changeSet[0].getNewValue();
			BigDecimal actualpayamount = (BigDecimal)this.getModel().getValue("actualpayamount");
			// compareTo ignores scale, so 0.00 also counts as zero. Example: actual 0 and
			// zhangzaiamount set to 500 gives actual 500; an actual of 300 is left as entered.
			if(BigDecimal.ZERO.compareTo(actualpayamount) == 0) {
				// 实际缴纳金额 如果为0则取账载金额
				this.getModel().setValue("actualpayamount", newValue);
			}
		}
		if("businessdate".equals(name)) {
			// The contribution type picker filters on the business date, so a changed date clears
			// a type that may no longer be valid.
			getModel().setValue("contributetype", "");
		}
	}
	
	private List<Long> getEnableOrgIds() {
		// Chain: all orgs the user may access, then their org rows, then their ids, then only
		// those the tax main service returns as tax main orgs.
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
		DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
		List<Long> ids = col.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
		TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIds(ids);
		return listTaxResult.getData();
	}

}
