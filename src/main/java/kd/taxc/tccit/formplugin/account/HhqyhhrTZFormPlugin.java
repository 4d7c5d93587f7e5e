/*
 * Builds and shows a per-rule summary for one organisation and tax period from the TSSX rules
 * whose item number is 80101, with a total row beneath. calc deletes the period's
 * tccit_hhqyhhr_summary rows. Unless the policy turns tssx1 off, it then saves one row per rule
 * with ZZJE and SSJE from getCellAmount and NSTZJE as their difference. initData loads the saved
 * rows and appendCountRow adds the totals. Opening the form recalculates when canReCalc allows and
 * then loads; calcSummery and deleteData let the engine recalculate or clear the period. Clicks on
 * ZZJE or SSJE cells and createParams pass the column and rule id to the tccit_detail_tz_dialog
 * form.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 特殊事项规则（项目 80101）的汇总：账载金额、税收金额及纳税调整金额，末行为合计
 */
public class HhqyhhrTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Summary entity that calc writes and initData reads, found by orgid, skssqq and skssqz.
     */
    public static final String TCCIT_HHQYHHR_SUMMARY = "tccit_hhqyhhr_summary";
    /**
     * Detail entity that getCellAmount reads amounts from and that the dialog is pointed at.
     */
    public static final String TCCIT_HHQYHHR_DETAIL = "tccit_hhqyhhr_tz_detail";
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_NAME = "itemname";
    public static final String ZZJE = "zzje";
    public static final String SSJE = "ssje";
    public static final String NSTZJE = "nstzje";
    /**
     * Only rules whose item has this number are summarised.
     */
    public static final String ITEMNUMBER = "80101";
    public static final String RULEID = "ruleid";

    @Override
    public void initialize() {
        // Hyperlink clicks on entryentity cells are routed to hyperLinkClick.
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Loads the saved rows for the org and period in the custom parameters, ordered by itemno
     * ascending, and adds a total row; orgid, skssqq and skssqz must be present as strings.
     */
    private void initData() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();;
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));

        String selectFields = ITEM_NO + "," + ITEM_NAME  + "," + ZZJE  + "," + SSJE  + "," + NSTZJE+","+ RULEID;
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_HHQYHHR_SUMMARY, selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO+" asc");
        // No saved rows leaves the grid as it is, with no total row.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One extra row is created for the total: 3 results give rows 0 to 3, and appendCountRow
        // fills row 3.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {

            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            String itemName = dynamicObject.getString(ITEM_NAME);
            dot.getProperty(ITEM_NAME).setValueFast(data, itemName);
            // ZZJE and SSJE are shown as text, rounded half up to 2 places before
            // DataFormat.formatMicrometer, so 1234.565 becomes 1234.57 first; NSTZJE stays a
            // BigDecimal.
            dot.getProperty(ZZJE).setValueFast(data, DataFormat.formatMicrometer(dynamicObject.getBigDecimal(ZZJE).setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
            dot.getProperty(SSJE).setValueFast(data, DataFormat.formatMicrometer(dynamicObject.getBigDecimal(SSJE).setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
            dot.getProperty(NSTZJE).setValueFast(data, dynamicObject.getBigDecimal(NSTZJE));
            dot.getProperty(RULEID).setValueFast(data, dynamicObject.getLong(RULEID));
            rowIndex++;
        }
        // The rule rows were written straight into the row objects, so the grid is refreshed; the
        // total row is filled afterwards through model.setValue.
        this.getView().updateView("entryentity");
        appendCountRow(query, model, rowIndex);
    }

    /**
     * Fills the row at rowIndex, which equals query.size(): its itemno is one past the last rule,
     * its amount texts carry the <nolink> prefix that rule rows lack, and its ruleid is 0 rather
     * than a rule id.
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        model.setValue(ITEM_NAME, ResManager.loadKDString("合计","HhqyhhrTZFormPlugin_0","taxc-tccit",new Object[]{}),rowIndex);
        model.setValue(ZZJE, "<nolink>"+DataFormat.formatMicrometer(getSum(query,ZZJE).setScale(2, BigDecimal.ROUND_HALF_UP).toString()), rowIndex);
        model.setValue(SSJE, "<nolink>"+DataFormat.formatMicrometer(getSum(query,SSJE).setScale(2, BigDecimal.ROUND_HALF_UP).toString()), rowIndex);
        model.setValue(NSTZJE, getSum(query,NSTZJE), rowIndex);
        model.setValue(RULEID, 0L, rowIndex);
    }

    /**
     * Adds up a decimal column over all results starting from zero, so the total uses the stored
     * unrounded values; for 10.004 and 20.004 the rows show 10.00 and 20.00 while the total shows
     * 30.01.
     */
    private BigDecimal getSum(DynamicObjectCollection query,String name) {
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Recomputes and saves one period's summary; the period is cleared before the policy check, so
     * a policy with tssx1 off leaves it empty, while a missing policy entry lets the calculation
     * run.
     */
    private void calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        clearCurrentPeriod(orgid, skssqq, skssqz);

        Object policy = customParams.get("policy");
        if(policy!=null &&! ((DynamicObject) policy).getBoolean("tssx1")) return;

        // orglist ids are strings parsed to Long; rules without an item or with an item number
        // other than 80101 are dropped.
        List<String> orglist = (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.TSSX);
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item")!=null && ITEMNUMBER.equals(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());

        DynamicObjectCollection sum = new DynamicObjectCollection();

        for (int i = 0; i < sellRuleList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_HHQYHHR_SUMMARY);

            // Item numbers run from 1 in the filtered rule order.
            dynamicObject.set(ITEM_NO, i+1);
            dynamicObject.set(RULEID, sellRuleList.get(i).getLong("id"));
            dynamicObject.set(ITEM_NAME, sellRuleList.get(i).getString("name"));

            // Each rule takes two getCellAmount lookups, one for ZZJE and one for SSJE.
            BigDecimal zzje = getAmount(customParams, ZZJE, sellRuleList.get(i).getString("id"));
            dynamicObject.set(ZZJE, zzje);
            BigDecimal ssje = getAmount(customParams, SSJE, sellRuleList.get(i).getString("id"));
            dynamicObject.set(SSJE, ssje);

            // SSJE minus ZZJE, rounded half up to 2 places: SSJE 1000.005 and ZZJE 200 give
            // 800.005, stored as 800.01.
            dynamicObject.set(NSTZJE, ssje.subtract(zzje).setScale(2, BigDecimal.ROUND_HALF_UP));

            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }

        // All rows are saved together; with no matching rules nothing new is stored and the period
        // stays empty.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs before canReCalc and calc read the same map, in which calc looks for the policy
        // entry.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Loaded after any recalculation so the grid shows what was just saved, or the earlier
        // rows if none ran.
        initData();
    }

    /**
     * ruleid must be numeric, since it is turned into a Long for getCellAmount.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String ruleid) {
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), TCCIT_HHQYHHR_DETAIL);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The rule id comes from the grid model without a row index.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));
        // The view's own parameter map is changed and passed to the dialog, with the clicked field
        // name as both columnType and entrytype and the rule id as itemnumber.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype",  evt.getFieldName());
        customParams.put(RULEID, ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", TCCIT_HHQYHHR_DETAIL);
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the form as a modal dialog in ADDNEW status with the given map.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    /**
     * Deletes all summary rows of the org whose start and end dates both match.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(TCCIT_HHQYHHR_SUMMARY, new QFilter[]{orgFilter, dateFilter});
    }


    /**
     * Engine entry point: recalculates and saves without refreshing the grid.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Clears the engine model's org and period, parsing its string id and dates as initData does.
     */
    @Override
    public void deleteData(EngineModel model) {

        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }


    /**
     * ZZJE and SSJE are the linked amount cells for any entryName.
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(ZZJE,SSJE);
    }


    /**
     * Writes the detail dialog keys for the given row and column into the view's parameter map and
     * returns that same map, with the column as entrytype and columnType and the row's rule id as
     * ruleid and itemnumber.
     */
    @Override
    public Map<String,Object> createParams(DynamicObject row,String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULEID);
        customParams.put("entryname", TCCIT_HHQYHHR_DETAIL);
        customParams.put("entrytype",  column);
        customParams.put("columnType", column);
        customParams.put(RULEID, ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
