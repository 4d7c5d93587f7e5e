/*
 * Builds a per-rule summary for one organisation and tax period. Each income adjustment rule whose
 * item number is 60103 yields a row with the amount included this period, the deductible amount
 * and their difference. On form open, OpenDraftService.getPolicyCustomer is called on the
 * parameters, calc runs when canReCalc allows, and initData then fills the grid from
 * tccit_sale_zkzrth_summary. calc clears the stored period before saving new rows, and deleteData
 * uses the same clear. Clicking either amount cell opens the shared modal detail dialog for that
 * rule.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

public class SaleZkzrthTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ITEM_NO = "itemno";
    public static final String NAME = "name";
    public static final String JRDQSYJE = "jrdqsyje";
    public static final String KSQKCJE = "ksqkcje";
    public static final String NSTZJE = "nstzje";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reads the saved rows for the org and period, ordered by itemno, and copies them one to one
     * into the grid. With none, the grid is left untouched.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = "itemno,ruleid,name,jrdqsyje,ksqkcje,nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_sale_zkzrth_summary",
                selectFields,
                new QFilter[]{orgFilter, dateFilter},
                "itemno");
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        // Grid rows are recreated to match the query count, so rowIndex always equals i.
        model.batchCreateNewEntryRow("entryentity", query.size());
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            model.setValue(RULEID, dynamicObject.getLong(RULEID), rowIndex);
            model.setValue(NAME, dynamicObject.getString(NAME), rowIndex);
            model.setValue(JRDQSYJE, dynamicObject.getString(JRDQSYJE), rowIndex);
            model.setValue(KSQKCJE, dynamicObject.getString(KSQKCJE), rowIndex);
            model.setValue(NSTZJE, dynamicObject.getString(NSTZJE), rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Deletes the period's rows first, so when the policy's income5 flag is off the period ends up
     * with no rows and null is returned. Without a policy in the parameters, the rules are still
     * processed. INCOME_ADJUST rules shared with or owned by the orgs in orglist (ids given as
     * strings) are kept only if their item number is 60103. Each kept rule becomes one row,
     * numbered from 1. Example: jrdqsyje 500 and ksqkcje 200 give nstzje 300.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        clearCurrentPeriod(orgid, skssqq, skssqz);
        Object policy = customParams.get("policy");
        if (Objects.nonNull(policy) && !((DynamicObject) policy).getBoolean("income5")) {
            return null;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()),
                RuleTypeEnum.INCOME_ADJUST);
        // Rules without an item are dropped before getString is called on it.
        sellRuleList.removeIf(r -> r.getDynamicObject("item") == null || !"60103".equals(r.getDynamicObject("item").getString("number")));
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_sale_zkzrth_summary");
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(NAME, rule.getString(NAME));
            dynamicObject.set(RULEID, rule.getLong("id"));
            // Both amounts come from the tccit_zkzrth_tz_detail entity for this rule: entry type
            // zzje for jrdqsyje and swkjje for ksqkcje.
            BigDecimal jrdqsyje = getAmount(customParams, "zzje", rule.getString("id"));
            dynamicObject.set(JRDQSYJE, jrdqsyje);
            BigDecimal ksqkcje = getAmount(customParams, "swkjje", rule.getString("id"));
            dynamicObject.set(KSQKCJE, ksqkcje);
            dynamicObject.set(NSTZJE, BigDecimalUtil.subtractObject(jrdqsyje, ksqkcje));
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        SaveServiceHelper.save(sum.toArray(new DynamicObject[]{}));
        return sum;
    }

    /**
     * Removes every stored row for the org and period, whatever the rule.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_sale_zkzrth_summary", new QFilter[]{orgFilter, dateFilter});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // calc later reads the policy entry from these same parameters.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * Fetches the detail amount by entry type and rule id; the id must parse as a long.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String ruleid) {
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_zkzrth_tz_detail");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Maps the clicked column to its detail entry type; a click on any other field keeps
        // whatever entrytype the parameters already hold. The rule id is also passed as
        // itemnumber.
        if (JRDQSYJE.equals(evt.getFieldName()))
            customParams.put("entrytype", "zzje");
        else if (KSQKCJE.equals(evt.getFieldName()))
            customParams.put("entrytype", "swkjje");
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_zkzrth_tz_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(JRDQSYJE, KSQKCJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULEID);
        customParams.put("entryname", "tccit_zkzrth_tz_detail");
        customParams.put("entrytype", JRDQSYJE.equals(column) ? "zzje" : "swkjje");
        customParams.put("columnType", column);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
