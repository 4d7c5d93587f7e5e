/*
 * Builds and shows a per-rule summary for one organisation and tax period from the INCOME_ADJUST
 * rules whose item number is 60106. calc deletes the period's tccit_gyjzbdsy_summary rows. Unless
 * the policy turns income7 off, it then saves one row per rule, with ZZJE from getCellAmount and
 * NSTZJE derived from it. initData loads those saved rows into entryentity. Opening the form
 * recalculates when canReCalc allows and then loads, while calcSummery and deleteData let the
 * engine recalculate or clear the same period. Hyperlink clicks and createParams put the rule id
 * into the view's custom parameters for the tccit_detail_tz_dialog form.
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
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 收入类调整规则（项目 60106）的汇总：账载金额及纳税调整金额
 */

public class GyjzbdsyTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * Form id of the modal detail dialog opened from an amount cell.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Sort key of the summary query; calc numbers rows from 1 in rule order.
     */
    public static final String ITEM_NO = "itemno";
    public static final String NAME = "name";
    public static final String ZZJE = "zzje";
    public static final String NSTZJE = "nstzje";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    /**
     * Rule id kept on each summary row and grid row; getAmount and the detail dialog both work
     * from it.
     */
    public static final String RULEID = "ruleid";


    @Override
    public void registerListener(EventObject e) {
        // The superclass registration runs first; after it, clicks on hyperlink cells of
        // entryentity come to hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Fills entryentity from the rows saved for the org and period in the custom parameters;
     * orgid, skssqq and skssqz must be present as strings, or Long.parseLong fails.
     */
    private void initData() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();;
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        // Both period bounds must match exactly, the same filter clearCurrentPeriod deletes by, so
        // only rows from a calc for this exact period are read.
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));

        String selectFields = ITEM_NO + "," + RULEID+","+NAME  + "," + ZZJE  + "," + NSTZJE ;
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_gyjzbdsy_summary", selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO);
        // With no saved rows the grid is left as it is, not cleared.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // Old rows are removed first and exactly one row per result is created, so 3 results fill
        // rows 0 to 2 and no blank row remains.
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        // rowIndex advances with i, so result i goes into grid row i.
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {

            DynamicObject dynamicObject = query.get(i);

            DynamicObject data = entryentity.get(rowIndex);
            dot.getProperty(RULEID).setValueFast(data, dynamicObject.getLong(RULEID));
            dot.getProperty(NAME).setValueFast(data, dynamicObject.getString(NAME));
            dot.getProperty(ZZJE).setValueFast(data, dynamicObject.getString(ZZJE));
            dot.getProperty(NSTZJE).setValueFast(data, dynamicObject.getString(NSTZJE));
            rowIndex++;
        }
        // Values were written straight into the row objects, so the grid is refreshed afterwards
        // to show them.
        this.getView().updateView("entryentity");
    }

    /**
     * Recomputes and saves the summary for one period and returns the saved rows; both callers
     * here ignore the return value.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {

        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        clearCurrentPeriod(orgid, skssqq, skssqz);

        // The deletion above runs before this check, so a policy with income7 off leaves the
        // period with no rows and returns null; with no policy entry the calculation goes on.
        Object policy = customParams.get("policy");
        if( policy!=null && !((DynamicObject) policy).getBoolean("income7")) return null;

        DynamicObjectCollection sum = new DynamicObjectCollection();

        // orglist holds org ids as strings, parsed to Long for the rule lookup; rules with no item
        // or an item number other than 60106 are then dropped.
        List<String> orglist = (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.INCOME_ADJUST);
        sellRuleList.removeIf(r -> r.getDynamicObject("item") == null || !"60106".equals(r.getDynamicObject("item").getString("number")));

        // index starts at 0 and is raised before use, so item numbers run 1, 2, 3 in rule order.
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_gyjzbdsy_summary");
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(NAME, rule.getString("name"));
            dynamicObject.set(RULEID, rule.getLong("id"));

            BigDecimal zzje = getAmount(customParams, ZZJE, rule.getString("id"));
            dynamicObject.set(ZZJE, zzje);
            // NSTZJE depends only on ZZJE, through BigDecimalUtil.subtractObject with zero as the
            // first operand.
            dynamicObject.set(NSTZJE,  BigDecimalUtil.subtractObject(BigDecimal.ZERO,zzje));

            // Org and both period dates are stored so initData and clearCurrentPeriod can find the
            // row again.
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        // All rows are saved in one call after the loop; with no matching rules an empty array is
        // passed.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

        return sum;
    }


    /**
     * Deletes every summary row of the org whose start and end dates both equal the given ones.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        DeleteServiceHelper.delete("tccit_gyjzbdsy_summary", new QFilter[]{orgFilter, dateFilter});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs before canReCalc and calc read the same custom parameter map, in which calc looks
        // for a policy entry.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Loading comes last so the grid shows the rows just saved, or the earlier saved rows when
        // no recalculation was allowed.
        initData();
    }

    /**
     * Book amount of one rule from the tccit_gyjzbdsy_tz_detail entries via getCellAmount; ruleid
     * must be numeric or Long.valueOf throws.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String ruleid) {
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_gyjzbdsy_tz_detail");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The rule id is read from the grid model without a row index.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));
        // The view's own parameter map is changed and handed on, so keys set here stay for later
        // clicks; entrytype is written only on a ZZJE click, otherwise whatever value the map
        // already holds is passed.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(ZZJE.equals(evt.getFieldName())){
            customParams.put("entrytype",ZZJE);
        }
        customParams.put("columnType", evt.getFieldName());
        customParams.put(RULEID, ruleid);
        // itemnumber carries the rule id as well.
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_gyjzbdsy_tz_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens formId as a modal dialog in ADDNEW status with the given map as its custom parameters.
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
     * Engine entry point: recalculates and saves without touching the grid.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Clears the summary for the engine model's org and period; its id and dates come as strings
     * and are parsed the same way as the custom parameters.
     */
    @Override
    public void deleteData(EngineModel model) {

        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);

    }


    /**
     * Only ZZJE is a linked amount cell, whatever entryName is passed.
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(ZZJE);

    }


    /**
     * Writes the detail dialog keys for a row into the view's parameter map and returns that same
     * map; entrytype is always ZZJE and the row's rule id goes into itemnumber, but no ruleid key
     * is set here.
     */
    @Override
    public Map<String,Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULEID);
        customParams.put("entryname", "tccit_gyjzbdsy_tz_detail");
        customParams.put("entrytype", ZZJE);
        customParams.put("columnType", column);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
