/*
 * Base form plugin for draft account pages that, after data binding, tints the grid cells backed
 * by adjustment records and offers helpers that recompute and save the recoup-deficit draft and
 * copy its total to the seasonal calculation detail. Subclasses supply createParams, the per-row
 * query parameters, and adaptDraftCellName, which maps entry types to grid field keys; with the
 * defaults every row is skipped, so nothing is marked. The save path runs recalcRecoupDeficit,
 * checkAmountValue, delete and save, then updateSumData, getSeasonalCalcDet and a second checked
 * save. Entity numbers all come from the DraftTypeObjectVo passed in or read from the form's
 * custom params.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.engine.refactoring.RecoupDeficitEngine;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

public class AbstractAccountPlugin extends AbstractFormPlugin implements IDraftTypeObserver {

	/**
	 * 设置有单据调整的单元格
	 */
	@Override
	public void afterBindData(EventObject e) {
		// The adjust record number from the draft type object names the entity searched for
		// adjustments.
		DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(this.getView().getFormShowParameter().getCustomParams());
		markEditCells(getEntryName(), draftTypeObjectVo.getAdjustRecord().getNumber());
	}

	protected void markEditCells(String entryName, String adjustRecordNumber) {
		DynamicObjectCollection entryentity = getModel().getEntryEntity(entryName);
		for (int rowIndex = 0; rowIndex < entryentity.size(); rowIndex++) {
			// One query per grid row, so a grid of n rows issues up to n queries, each reading
			// only entrytype.
			DynamicObjectCollection editRowList = QueryServiceHelper.query(adjustRecordNumber, "entrytype", createFilter(createParams(entryentity.get(rowIndex))));
			if (CollectionUtils.isEmpty(editRowList)) {
				continue;
			}
			Set<String> rowSet = editRowList.stream().map(d -> d.getString("entrytype")).collect(Collectors.toSet());
			// 适配草稿字段名
			rowSet = adaptDraftCellName(rowSet);
			if (CollectionUtils.isEmpty(rowSet)) {
				continue;
			}
			EntryGrid entryGrid = this.getView().getControl(entryName);
			int finalRowIndex = rowIndex;
			// Each field key gets its own setCellStyle call with a one-element list, all in the
			// same light green.
			rowSet.forEach(r -> {
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(finalRowIndex);
				cellStyle.setFieldKey(r);
				cellStyle.setBackColor("#DCFAE4");
				entryGrid.setCellStyle(Collections.singletonList(cellStyle));
			});
		}
	}

	/**
	 * Grid key read by afterBindData; a subclass using another entry sets it before data is bound.
	 */
	private String entryName = "entryentity";

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	/**
	 * 子类实现适配
	 */
	public Set<String> adaptDraftCellName(Set<String> rowSet) {
		return Collections.emptySet();
	}

	public Map<String, Object> createParams(DynamicObject dynamicObject) {
		// A null map makes createFilter return no filters, so the query is unfiltered.
		return null;
	}

	/**
	 * Expects string values for orgid, skssqq, skssqz, itemnumber and a non-null comma-separated
	 * entrytype; hbfnszt "0" is tested first, then declaration "2", then the rule branch, which
	 * also needs ruleid and taxorg.
	 */
	private QFilter[] createFilter(Map<String, Object> params) {
		if (CollectionUtils.isEmpty(params)) {
			return new QFilter[0];
		}
		QFilter[] filters = null;
		Object orgid = params.get("orgid");
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate((String) params.get("skssqq"));
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		Date skssqz = DateUtils.stringToDate((String) params.get("skssqz"));

		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		String itemnumber = (String) params.get("itemnumber");
		// Item number "A1" matches both "A1" and "A1_".
		QFilter itemnumberFilter = (new QFilter("itemnumber", "=", itemnumber)).or(new QFilter("itemnumber", "=", itemnumber + "_"));
		String entrytype = (String) params.get("entrytype");
		// entrytype "origin,quick" becomes ["origin", "quick"] for the in filter.
		List<String> zczjEntryTypes = Arrays.asList(entrytype.split(","));
		QFilter entrytypeFilter = new QFilter("entrytype", "in", zczjEntryTypes);
		if ("0".equals(params.get("hbfnszt"))) {
			QFilter taxorgFilter = new QFilter("taxorg", "!=", Long.parseLong((String) orgid));
			filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
		} else if ("2".equals(params.get("declaration"))) {
			QFilter taxorgFilter = new QFilter("taxorg", "=", Long.parseLong((String) orgid));
			filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
		} else {
			// The rule branch applies when all listed types lie in one list, e.g.
			// "depreciate,quick" qualifies but "depreciate,nontaxincome" does not, or when
			// entrytype is exactly "yjother" with isByRule "true".
			if (ENTRYTYPE.containsAll(zczjEntryTypes) || YJ_YHXM.containsAll(zczjEntryTypes) || ("yjother".equals(params.get("entrytype")) && "true".equals(params.get("isByRule")))) {
				String ruleid = (String) params.get("ruleid");
				// Records saved under rule id 0 are included alongside those of the given rule.
				QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
				Object taxorg = params.get("taxorg");
				QFilter taxorgFilter = new QFilter("taxorg", "=", Long.parseLong((String) taxorg));
				filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter, taxorgFilter};
			} else {
				filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
			}
		}
		return filters;
	}

	/**
	 * Entry type lists used only by createFilter's rule branch.
	 */
	private static final String[] ENTRYTYPES = new String[]{"depreciate", "origin", "normal", "quick"};
	private final List<String> ENTRYTYPE = new ArrayList<>(Arrays.asList(ENTRYTYPES));
	private final List<String> YJ_YHXM = Lists.newArrayList(new String[]{"nontaxincome", "treducedincome", "incredincome", "incredpresent", "adddeduction",
	});

	/**
	 * 重算弥补以前年度亏损
	 */
	public void recalcRecoupDeficit(DraftTypeObjectVo draftTypeObjectVo, String summaryKey,List<DynamicObject> objects, Map<String, Object> customParams) {
		// customParams must hold orgid, skssqq and skssqz as strings; orgid must parse as a long.
		String orgid = (String) customParams.get("orgid");
		String skssqq = (String) customParams.get("skssqq");
		String skssqz= (String) customParams.get("skssqz");
		QFilter orgFilter = new QFilter("org","=", Long.parseLong(orgid));
		QFilter skssqqFilter = new QFilter("skssqq","=",DateUtils.stringToDate(skssqq));
		QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
		EngineModel model = new EngineModel(orgid,skssqq,skssqz);
		Map<String, Object> custom = model.getCustom();
		// Every custom parameter is copied into the model so the engine sees the form's context.
		custom.putAll(customParams);
		DraftEngineContext draftEngineContext = new DraftEngineContext();
		// The caller's rows are registered under summaryKey before the engine runs, as its summary
		// input.
		draftEngineContext.getSummaryDataMap().put(summaryKey,objects);
		List<DynamicObject> dynamicObjects = new RecoupDeficitEngine(draftEngineContext).calDraftData(model);
		// Saving happens only if every amount has at most 13 integer digits: the org's existing
		// recoup rows for the period are then replaced by the recomputed ones, and kept otherwise.
		// The summary is updated only after a successful save.
		if (this.checkAmountValue(dynamicObjects,"amount")) {
			DeleteServiceHelper.delete(draftTypeObjectVo.getRecoupDeficit().getNumber(),new QFilter[]{orgFilter,skssqqFilter,skssqzFilter});
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
			// The item9 row's amount becomes the seasonal total; without such a row zero is
			// written.
			BigDecimal newAmount = dynamicObjects.stream().filter(s -> "item9".equals(s.getString("item"))).map(s -> s.getBigDecimal("amount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
			this.updateSumData(orgFilter, skssqqFilter, skssqzFilter, newAmount,draftTypeObjectVo);
		} else{
			String msg = ResManager.loadKDString("数据保存失败,弥补以前年度亏损底稿金额整数位长度不能超过13位", "AbstractAccountPlugin_0", "taxc-tccit", new Object[0]);
			this.getView().showErrorNotification(msg);
		}
	}

	/**
	 * 同步亏损弥补表数据
	 */
	public void updateSumData(QFilter orgFilter,QFilter skssqqFilter,QFilter skssqzFilter, BigDecimal newAmount,DraftTypeObjectVo draftTypeObjectVo){
		// Reads the org's period record with item type "8" and type "1"; if none exists nothing is
		// updated.
		DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", "=", "8"), "1",draftTypeObjectVo);
		if (null == object) {
			return;
		}
		object.set("sumamount", newAmount);
		// The new total is checked against the 13-digit limit again before saving.
		if (this.checkAmountValue(Collections.singletonList(object),"sumamount")){
			SaveServiceHelper.save(new DynamicObject[]{object});
		}else {
			String msg = ResManager.loadKDString("数据保存失败,金额整数位长度不能超过13位", "AbstractAccountPlugin_1", "taxc-tccit", new Object[0]);
			this.getView().showErrorNotification(msg);
		}
	}

	/**
	 * 获取季度弥补以前年度亏损
	 */
	public DynamicObject getSeasonalCalcDet(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, QFilter typeFilter, String type,DraftTypeObjectVo draftTypeObjectVo) {
		QFilter filter = new QFilter("type", "=", type);
		// Only id, itemno, itemtype and sumamount are loaded, so only those fields are usable on
		// the result.
		return BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getSeasonalCalcDet().getNumber(),
				"id,itemno,itemtype,sumamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter, filter});
	}

	/**
	 * Whether an adjustment record belongs to the draft rows of a rule: saved under that rule id, or
	 * under rule id 0 with the rule id, or the rule id and "_", as item number.
	 */
	protected static boolean isAdjustOfRule(DynamicObject adjust, String ruleid) {
		String itemnumber = adjust.getString("itemnumber");
		// With ruleid "12", a record with rule id "0" and item number "12_" matches, while one
		// with item number "121" does not.
		return adjust.getString("ruleid").equals(ruleid)
				|| ("0".equals(adjust.getString("ruleid")) && (ruleid.equals(itemnumber) || (ruleid + "_").equals(itemnumber)));
	}

	/**
	 * 金额整数位长度校验
	 */
	public boolean checkAmountValue(List<DynamicObject> sum,String field) {
		// Stops at the first object over the limit; an empty list passes.
		for (DynamicObject object : sum) {
			BigDecimal bigDecimal = object.getBigDecimal(field);
			String amountStr = String.valueOf(bigDecimal);
			// The sign is dropped so negatives count alike: -12345678901234.5 leaves integer part
			// "12345678901234", 14 digits, and fails.
			amountStr = amountStr.replace("-", "");
			String[] split = amountStr.split("\\.");
			if (split[0].length() > 13) {
				return false;
			}
		}
		return true;
	}

}
