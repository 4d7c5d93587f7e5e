/*
 * Shows one tax period's loss-recovery rows for an organisation in a grid and keeps rows item8 to
 * item10 in step with a separately stored adjustment of the amount carried to later years. When
 * the form opens, afterCreateNewData loads the stored rows and the matching adjustment record. If
 * both exist, mergeSaveData rewrites and saves the three rows before they are copied into the
 * grid, and the pre-adjustment amount is put in the page cache. The package-data hook changes how
 * the amount of every row except item8 is displayed. Clicking a link opens the adjustment detail
 * dialog with the cached original amount and a tip chosen from the row's amount source.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.utils.DataFormat;

public class RecoupDeficitFormPlugin extends AbstractAccountPlugin implements IDraftTypeObserver, HyperLinkClickListener {
	/**
	 * Comma list used both as the load selection and as the properties copied into each grid row
	 * in afterCreateNewData, so every name here must also exist on the grid's entry type.
	 */
	private static final String fields = "id,item,amount,amountresource";
	private static final String TCCIT_DETAIL_TZ_DIALOG="tccit_detail_tz_dialog";
	private static final String RECOUP_DEFICIT_AMOUNT="recoup_deficit_amount";//可结转以后年度弥补亏损的金额
	/**
	 * Holds totalamount minus adjustAmount as a decimal string. It is written only when an
	 * adjustment record and stored rows both exist; otherwise hyperLinkClick falls back to the
	 * clicked row's amount.
	 */
	private static final String ORIGNALAMOUNT="orignalamount";//原数据缓存key
	@Override
	public void initialize() {
		// Both listeners go on the entryentity grid, so packageData and hyperLinkClick only see
		// events from that grid.
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addPackageDataListener(event -> packageData(event));
		entryGrid.addHyperClickListener(this);
	}
	
	private void packageData(PackageDataEvent e) {
		// Runs for each rendered cell. Only the amount column of rows whose item is not item8 is
		// replaced, by the DataFormat.formatMicrometer text prefixed with the <nolink> marker;
		// item8 and all other columns keep their default rendering.
		FieldEdit columnDesc = (FieldEdit) e.getSource();
		DynamicObject d = e.getRowData();
		StringBuilder link = new StringBuilder("<nolink>");
		if(!"item8".equals(d.getString("item"))) {
			if("amount".equals(columnDesc.getKey())) {
		    	e.setFormatValue(link.append(DataFormat.formatMicrometer(d.get("amount").toString())).toString());
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 计算汇总表数据
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
		// orgid must be a String holding a long: Long.parseLong throws on a missing or non-numeric
		// value, and the casts throw if the date params are not strings.
		Object orgid = customParams.get("orgid");
		// 纳税主体id
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
		IDataModel model=this.getModel();
		//查询汇总表数据
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getRecoupDeficit().getNumber(), fields, new QFilter[] { orgFilter,skssqqFilter,skssqzFilter},"id");
		//查询“可结转已后年度弥补亏损的金额”
		DynamicObject adjustAmount = getAdjustAmount(customParams,draftTypeObjectVo);
		// Merging needs both inputs; without either, the stored rows are shown unchanged and
		// nothing is cached. Example: totalamount 300 and adjustAmount 50 cache "250".
		if(adjustAmount != null && dynamicObjects.length > 0) {
			mergeSaveData(dynamicObjects,adjustAmount,orgFilter,skssqqFilter,skssqzFilter,draftTypeObjectVo);
			//原数据保存在缓存中
			getPageCache().put(ORIGNALAMOUNT, String.valueOf(adjustAmount.getBigDecimal("totalamount").subtract(adjustAmount.getBigDecimal("adjustAmount"))));
		}
		// The entry is emptied first so earlier rows never mix with the loaded ones; with no
		// stored rows it stays empty.
		model.deleteEntryData("entryentity");
		if(dynamicObjects.length>0) {
			model.batchCreateNewEntryRow("entryentity",dynamicObjects.length);
			DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
			DynamicObjectType dot = entryentity.getDynamicObjectType();
		    int rowIndex=0;
		    for (DynamicObject dynamicObject : dynamicObjects) {
				// Rows from batchCreateNewEntryRow line up by index with the loaded array, which
				// is ordered by id, so rowIndex pairs each loaded object with one grid row.
				DynamicObject data = entryentity.get(rowIndex);
		    	for(String field:fields.split(",")) {
		    		Object o = dynamicObject.get(field);
		    		// Values go straight into the row object; the updateView call after the loop
		    		// refreshes the grid once for all rows.
		    		dot.getProperty(field).setValueFast(data,o);
		    		//解锁页面数据
		    		getView().setEnable(Boolean.TRUE, rowIndex, new String[]{field});
		    	}
		    	rowIndex++;
			 }
			this.getView().updateView("entryentity");
		}
		// The readonly custom parameter must be present, since unboxing a missing value throws.
		// When true it overrides the per-cell enabling above by disabling the whole entry.
		boolean readonly=(boolean) getView().getFormShowParameter().getCustomParam("readonly");
		if(readonly)
		  this.getView().setEnable(Boolean.FALSE,  new String[] {"entryentity" });
	}
	
	
	/**
	 * Makes row item8 equal the adjustment's totalamount, then sets item9 to min(item7,
	 * totalamount) and item10 to item7 minus that value, and passes item9 on to the seasonal
	 * calculation row. Example: item7 = 500 and totalamount =
	 * 300 give item9 = 300 and item10 = 200. With item7 = 200 instead, item9 = 200 and item10 = 0.
	 */
	private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject adjustAmount, QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, DraftTypeObjectVo draftTypeObjectVo) {
		// A missing item8 row counts as zero, so any nonzero totalamount then triggers the update
		// and save.
		BigDecimal amount8 = Arrays.stream(dynamicObjects).filter(e->"item8".equals(e.getString("item"))).map(e->e.getBigDecimal("amount")).findFirst().orElse(BigDecimal.ZERO);
		BigDecimal totalamount=adjustAmount.getBigDecimal("totalamount");
		// compareTo ignores scale, so 300 and 300.00 are equal; an unchanged item8 skips both the
		// save and the summary update.
		if(amount8.compareTo(totalamount)==0)
			return dynamicObjects;
		//更新8、9、10行
		Arrays.stream(dynamicObjects).forEach(e->{
			if("item8".equals(e.getString("item")))
				e.set("amount",totalamount );
		});
		BigDecimal amount7 = Arrays.stream(dynamicObjects).filter(e->"item7".equals(e.getString("item"))).map(e->e.getBigDecimal("amount")).findFirst().orElse(BigDecimal.ZERO);
		Arrays.stream(dynamicObjects).forEach(e->{
			if("item9".equals(e.getString("item")))
				e.set("amount",amount7.min(totalamount));
			if("item10".equals(e.getString("item")))
				e.set("amount",amount7.subtract(amount7.min(totalamount)));
		});
		// Saving happens only on the change path, and updateSumData receives the same min(item7,
		// totalamount) value written to item9.
		SaveServiceHelper.save(dynamicObjects);
		updateSumData(orgFilter, skssqqFilter, skssqzFilter, amount7.min(totalamount), draftTypeObjectVo);
		return dynamicObjects;
	}

	/**
	 * Rebuilds the org and period filters from the same custom params as afterCreateNewData and
	 * adds the entrytype filter; the caller treats a null result as no adjustment.
	 */
	private DynamicObject getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
		Object orgid = customParams.get("orgid");
		// 纳税主体id
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
		QFilter entrytypeFilter=new QFilter("entrytype", QCP.equals,RECOUP_DEFICIT_AMOUNT);
		QFilter[] filters = new QFilter[] { orgFilter,skssqqFilter,skssqzFilter,entrytypeFilter};
		String selectPrope = "adjustamount,totalamount";
		return BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// This is the form show parameter's own map, so keys put here stay on it for later clicks
		// and are handed to the dialog.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		customParams.put("columnType", evt.getFieldName());
		customParams.put("entrytype", RECOUP_DEFICIT_AMOUNT);
		customParams.put("existsRules",false);//是否显示收入规则
		customParams.put("entryname", "tccit_recoup_deficit");
		String orignalamount = getPageCache().get(ORIGNALAMOUNT);
		BigDecimal amount=(BigDecimal) this.getModel().getValue("amount",evt.getRowIndex());
		String amountresource=(String) this.getModel().getValue("amountresource",evt.getRowIndex()); //金额来源：lastdraft=上期计税底稿 lastdeclare=上一纳税年度可结转以后年度弥补亏损的金额
		// The cached pre-adjustment total wins over the clicked row's amount; the row amount is
		// used only when nothing was cached.
		customParams.put("originalamount", StringUtil.isBlank(orignalamount) ? amount :new BigDecimal(orignalamount));//原数据
		// The two known sources set different tip texts. Any other amountresource value shows no
		// tip; one left on the shared map by an earlier click is cleared.
		customParams.remove("tip");
		customParams.remove("tipContent");
		if("lastdeclare".equals(amountresource)) {
			customParams.put("tip", "labelap");
			customParams.put("tipContent", ResManager.loadKDString("原数值为上一纳税年度可结转以后年度弥补亏损额", "RecoupDeficitFormPlugin_0", "taxc-tccit"));
		}
		if("lastdraft".equals(amountresource)) {
			customParams.put("tip", "labelap");
			customParams.put("tipContent", ResManager.loadKDString("原数值为上期计税底稿金额", "RecoupDeficitFormPlugin_1", "taxc-tccit"));
		}
		showForm(customParams);
	}
	
	private void showForm( Map<String, Object> customParams) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		// The callback carries this plugin with the dialog form id as its action id, so a close
		// handler can recognise this dialog's return.
		CloseCallBack closeCallBack = new CloseCallBack(this, TCCIT_DETAIL_TZ_DIALOG);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}
}
