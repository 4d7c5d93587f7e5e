/*
 * Builds and shows a per-period summary of THINKSELL rules, with one grid row per rule and a total
 * row at the end. When the form opens, afterCreateNewData may first recalculate. In that case calc
 * deletes the stored tccit_thinkofsell_summary rows for the org and period, takes income and cost
 * per rule from the inherited getCellAmount, and saves new rows. initData then reads those rows
 * back and fills the entryentity grid. Clicking an amount cell opens a modal detail dialog with
 * the rule id in its parameters, and calcSummery and deleteData run the same rebuild and period
 * delete for outside callers.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

public class ThinkOfSellFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Keys shared by the summary entity's fields and the grid's columns, so a queried value is
     * written to the grid under the same name.
     */
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String NAME = "name";
    public static final String PRODUCTTYPE = "producttype";
    public static final String INCOME = "income";
    public static final String COST = "cost";
    public static final String ADJUSTAMOUNT = "adjustamount";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks in the entryentity grid come back to hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reads the stored summary for the org and tax period in the form's custom parameters and
     * rewrites the grid; nothing is recalculated here.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org id arrives as a string and must parse as a long, or this throws before any
        // query.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        String selectFields = ITEM_NO+","+RULEID+","+NAME + "," + ITEM_TYPE + "," + PRODUCTTYPE + "," + INCOME + "," + COST + "," + ADJUSTAMOUNT;
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_thinkofsell_summary", selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO);
        // With no stored rows the grid is left as it was and no total row is added.
        if (CollectionUtils.isEmpty(query)){
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        // One extra row is created for the total, e.g. three summary rows give four grid rows, the
        // last at index 3.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            model.setValue(ITEM_NO, dynamicObject.getString(ITEM_NO), rowIndex);//序号
            model.setValue(RULEID, dynamicObject.getLong(RULEID), rowIndex);
            model.setValue(NAME, dynamicObject.getString(NAME), rowIndex);//条目
            model.setValue(ITEM_TYPE, dynamicObject.getString(ITEM_TYPE), rowIndex);//项目类型
            model.setValue(PRODUCTTYPE, dynamicObject.getString(PRODUCTTYPE), rowIndex);//产品类型
            // Each amount column is written as display text from formatData, keyed by the row's
            // rule id.
            model.setValue(INCOME, formatData(dynamicObject.getLong(RULEID), INCOME, dynamicObject.getBigDecimal(INCOME)), rowIndex);//收入
            model.setValue(COST, formatData(dynamicObject.getLong(RULEID), COST, dynamicObject.getBigDecimal(COST)), rowIndex);//成本
            model.setValue(ADJUSTAMOUNT, formatData(dynamicObject.getLong(RULEID), ADJUSTAMOUNT, dynamicObject.getBigDecimal(ADJUSTAMOUNT)), rowIndex);//调整额
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");

        // 末尾追加合计行
        appendCountRow(query, model, rowIndex);
    }

    /**
     * Fills the last grid row, at rowIndex, which equals query.size() after the loop, with totals
     * over every queried row.
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // The item number continues the sequence, e.g. 3 rules give item 4.
        model.setValue(ITEM_NO, Integer.valueOf(query.size()+1), rowIndex);//序号
        // Rule id 0 marks this as the total row; formatData checks for it.
        model.setValue(RULEID, 0L, rowIndex);
        model.setValue(NAME, ResManager.loadKDString("合计","ThinkOfSellFormPlugin_0","taxc-tccit",new Object[0]), rowIndex);//条目
        model.setValue(ITEM_TYPE, "", rowIndex);//项目类型
        model.setValue(PRODUCTTYPE, "", rowIndex);//产品类型
        model.setValue(INCOME, formatData(0l, INCOME, getSum(query, INCOME)), rowIndex);//收入
        model.setValue(COST, formatData(0l, COST, getSum(query, COST)), rowIndex);//成本
        model.setValue(ADJUSTAMOUNT, formatData(0l, ADJUSTAMOUNT, getSum(query, ADJUSTAMOUNT)), rowIndex);//调整额
    }


    /**
     * Adds the named column over all rows, starting from zero, so each row needs a value in that
     * column.
     */
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    
    /**
     * Rounds half-up to two places before the DataFormat call, e.g. 1234.565 becomes 1234.57. Only
     * the total row (rule id 0) gets different output: its income and cost get a <nolink> prefix
     * and its adjustment does not, while rule rows always get the plain formatted text.
     */
    private String formatData(Long ruleId, String columnType, BigDecimal data) {
        StringBuilder link = new StringBuilder("<nolink>");
        // 四舍五入保留两位小数
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if (ruleId == 0){
            if (ADJUSTAMOUNT.equals(columnType)) {
                return DataFormat.formatMicrometer(text);
            }
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }

        return DataFormat.formatMicrometer(text);
    }

    /**
     * Rebuilds and saves the summary for the org and period in the parameters and returns the
     * saved rows, or null when the policy turns this off.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // The old rows are deleted before the policy check, so a policy that turns this off leaves
        // the period with no summary rows.
        clearCurrentPeriod(orgid, skssqq, skssqz);
        Object policy = customParams.get("policy");
        // Only a policy object whose income1 flag is false stops the build; a missing policy lets
        // it run.
        if (policy != null && !((DynamicObject) policy).getBoolean("income1")) {
            return null;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>) customParams.get("orglist");
        // Rules come from every org in orglist, whose ids arrive as strings; orglist must be
        // present.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.THINKSELL);

        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_thinkofsell_summary");
            // Item numbers start at 1 and follow the order in which RuleService returns the rules.
            dynamicObject.set(ITEM_NO, ++index);

            dynamicObject.set(NAME, rule.getString("name"));
            dynamicObject.set(RULEID, rule.getLong("id"));
            dynamicObject.set("itemtype", rule.getDynamicObject("item").getString("number"));
            dynamicObject.set("producttype", rule.getString("spap"));

            // Income and cost are fetched per rule id from tccit_thinkofsell_detail, with entry
            // types stxs_sr and stxs_cb.
            BigDecimal income = getAmount(customParams, "stxs_sr", rule.getDynamicObject("item").getString("number"), rule.getString("id"));
            dynamicObject.set("income", income);
            BigDecimal cost = getAmount(customParams, "stxs_cb", rule.getDynamicObject("item").getString("number"), rule.getString("id"));
            dynamicObject.set("cost", cost);
            // The adjustment is income minus cost, e.g. 500.00 income and 120.00 cost give 380.00.
            dynamicObject.set("adjustamount", income.subtract(cost));
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        // All rows are saved in one call; an empty rule list saves nothing.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_thinkofsell_summary", new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * Recalculates only when canReCalc allows it, then always reloads the grid from storage, so
     * the grid shows stored rows either way.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * Only the rule id and entry type reach getCellAmount; the item number argument is not passed
     * on.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber, String ruleid) {
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_thinkofsell_detail");
    }

    /**
     * Opens the detail dialog for the clicked amount cell by adding keys to the map from
     * getCustomParams and handing it to showForm.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = (EntryGrid) this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));
        String itemtype = String.valueOf(itemsEntity.getModel().getValue(ITEM_TYPE));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Income maps to entry type stxs_sr and cost to stxs_cb; for any other field, entrytype is
        // not set here.
        if (INCOME.equals(evt.getFieldName())) {
            customParams.put("entrytype", "stxs_sr");
        } else if (COST.equals(evt.getFieldName())) {
            customParams.put("entrytype", "stxs_cb");
        }
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        // itemnumber also carries the rule id, as in createParams.
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_thinkofsell_detail");
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens formId as a modal dialog in add-new status with the given parameters.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Runs the rebuild and discards the returned rows.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Deletes the stored summary for the engine model's org and period without rebuilding it.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

	/**
	 * Only income and cost are offered as linked amount cells, whatever the entry name.
	 */
	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return  Sets.newHashSet("income","cost");
	}

	/**
	 * Builds the same detail-dialog parameters as hyperLinkClick, but from a row and a column
	 * instead of a click event.
	 */
	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String ruleid = row.getString("ruleid");
		customParams.put("entryname", "tccit_thinkofsell_detail");
		// Any column other than income maps to stxs_cb.
		customParams.put("entrytype", INCOME.equals(column)?"stxs_sr":"stxs_cb");
		customParams.put("columnType", column);
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);
		return customParams;
	}

}
