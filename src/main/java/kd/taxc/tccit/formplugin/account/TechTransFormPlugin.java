/*
 * Builds the tech-transfer income entry of a tax account form for one organisation and filing
 * period, both taken from the form's custom parameters. When the form is created, it loads the
 * period's records. If adjustment details exist for the requested rule, their totals replace each
 * record's current amount and are added to the prior period's cumulative amount. The records are
 * then saved, and the summary and deficit data are rebuilt in one new transaction before the grid
 * and two summary blocks are filled. A grid hyperlink opens a modal adjustment dialog, and the
 * draft-observer methods supply the cell name and parameters for that same dialog.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for hyperlink clicks in the entry grid and, as a draft observer, describes which cell an
 * adjustment targets and with what parameters.
 */
public class TechTransFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid key must match the key used in afterCreateNewData, or clicks on the filled rows
        // would not reach hyperLinkClick.
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Expects orgid as a numeric string and skssqq and skssqz as date strings, because each is
        // cast to String before parsing.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);

        IDataModel model = this.getModel();

        // An empty array comes back when no ruleid was passed, and then the stored records are
        // shown without recalculation or saving.
        DynamicObject[] adjustAmount = getAdjustAmount(customParams, draftTypeObjectVo);

        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjTechtrans().getNumber(), "serialno,taxorg,org,skssqq,skssqz,rule,itemtype,discounttype,incredpresent,incredtotal", new QFilter[]{orgFilter, startFilter, endFilter});
        // mergeSaveData changes and saves these same objects, so the grid below shows the
        // recalculated amounts.
        if (adjustAmount.length > 0) {
            genericObjects = mergeSaveData(genericObjects, adjustAmount);
        }

        // Summary rows of discount types 10 and 12 feed two fixed blocks of the form, whatever
        // else the rows contain.
        DynamicObject[] objects = BusinessDataServiceHelper.load(draftTypeObjectVo.getNontaxSummaryM().getNumber(), "discounttype,rulename,nontaxtotal", new QFilter[]{orgFilter, startFilter, endFilter});
        setAmountAndVisible("10", objects);
        setAmountAndVisible("12", objects);

        // Clearing first means a period with no records ends with an empty grid rather than rows
        // from earlier data.
        this.getModel().deleteEntryData("entryentity");
        if (genericObjects.length > 0) {
            model.beginInit();
            // Rows are created in one batch sized to the records and filled by position, so row i
            // mirrors record i; the record's rule field lands in the incredrule column.
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxorg", dynamicObject.get("taxorg"), rowIndex);
                model.setValue("incredrule", dynamicObject.get("rule"), rowIndex);
                model.setValue("itemtype", dynamicObject.get("itemtype"), rowIndex);
                model.setValue("discounttype", dynamicObject.get("discounttype"), rowIndex);
                model.setValue("incredpresent", dynamicObject.get("incredpresent"), rowIndex);
                model.setValue("incredtotal", dynamicObject.get("incredtotal"), rowIndex);

                rowIndex += 1;
            }
            model.endInit();
            getView().updateView("entryentity");
        }
    }


    /**
     * Copies amount and rule name from every summary row of the given type into the fields
     * suffixed with that type, so with several matches the last one wins. The flex panel with the
     * same suffix is shown only when at least one row matched.
     */
    private void setAmountAndVisible(String type, DynamicObject[] objects) {
        Boolean contains = Boolean.FALSE;
        for (DynamicObject object : objects) {
            if (type.equals(object.getString("discounttype"))) {
                contains = Boolean.TRUE;
                getModel().setValue("amount" + type, object.get("nontaxtotal"));
                getModel().setValue("name" + type, object.get("rulename"));
            }
        }
        getView().setVisible(contains, "flex" + type);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String entrytype = evt.getFieldName();
        Object serialno = this.getModel().getValue("serialno", rowIndex);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);

        // The tax organisation is read from the grid model without a row index, and its first
        // property is used as the value passed on.
        String taxorg = String.valueOf(((DynamicObject) itemsEntity.getModel().getValue("taxorg")).get(0));
        String ruleid = String.valueOf(((DynamicObject) getModel().getValue("incredrule")).get("id"));

        // These keys are written into the form's own parameter map before it is handed to the
        // dialog, so they stay in that map after the dialog opens.
        customParams.put("taxorg", taxorg);
        customParams.put("columnType", entrytype);
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", ruleid);
        customParams.put("ruleid", ruleid);

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        customParams.put("entryname", draftTypeObjectVo.getYjTechtrans().getDetail());
        customParams.put("taxaccountserialno", serialno);
        // A caller-supplied draftpurpose is kept, and only a missing one defaults to nssb.
        customParams.put("draftpurpose", customParams.getOrDefault("draftpurpose", "nssb"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParams(customParams);
        parameter.setFormId("tccit_detail_tz_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(parameter);
    }


    /**
     * Overwrites incredpresent and incredtotal on each record that has matching adjustments, then
     * persists everything and returns the same array.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get("orgid");
        // Unlike the filters in afterCreateNewData, these match any period lying within the
        // requested range, and the end date is widened to the last moment of its day.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(String.valueOf(orgid)));
        Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter q2 = new QFilter("skssqq", ">=", startDate);
        QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));

        Map<String, BigDecimal> lastTaxMap = new HashMap<>();

        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);

        // Quarterly filing looks back three months and any other filing looks back one month, but
        // only when the period does not start in the first month of the quarter cycle (month index
        // 0 to 2 for quarters, 0 for months). For a first period the map stays empty, so the prior
        // cumulative amount is null.
        if ("season".equals(taxLimit)) {
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 3, draftTypeObjectVo.getYjTechtrans().getNumber());
            }
        } else {
            if (startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 1, draftTypeObjectVo.getYjTechtrans().getNumber());
            }
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject rule = dynamicObject.getDynamicObject("rule");
            String ruleid = dynamicObject.getString("rule_id");
            long taxorgid = dynamicObject.getLong("taxorg_id");
            // Adjustments count for a record only when they pass isAdjustOfRule for its rule and
            // belong to the same tax organisation.
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts)
                    .filter(s -> isAdjustOfRule(s, ruleid))
                    .filter(s -> s.getLong("taxorg") == taxorgid)
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (!CollectionUtils.isEmpty(collect)) {
                // Worked example: adjustments with totalamount 100 and 50 give incredpresent 150,
                // and a prior incredtotal of 400 for the same taxorg#rule key gives incredtotal
                // 550.
                BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                dynamicObject.set("incredpresent", adjustAmount);
                //处理累计额
                BigDecimal lastIncredtotal = lastTaxMap.get(taxorgid + "#" + rule.getLong("id"));
                BigDecimal incredtotal = BigDecimalUtil.addObject(adjustAmount, lastIncredtotal);
                dynamicObject.set("incredtotal", incredtotal);
            }
        }
        //开启事务
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(dynamicObjects);
                // Type-4 summary rows for the range are deleted before handleSummaryMiddle
                // regenerates them from the updated records, which keeps them from being
                // duplicated.
                DeleteServiceHelper.delete(draftTypeObjectVo.getNontaxSummaryM().getNumber(), new QFilter[]{q1, q2, q3, new QFilter("type", "=", "4")});
                NontaxService.handleSummaryMiddle(Arrays.stream(dynamicObjects).collect(Collectors.toList()), "4", "incredtotal", 2, dynamicObjects.length + 1, draftTypeObjectVo.getNontaxSummaryM().getNumber());
                recalcRecoupDeficit(draftTypeObjectVo, "TechTransEngine_summary", Arrays.stream(dynamicObjects).collect(Collectors.toList()), customParams);
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        return dynamicObjects;
    }


    /**
     * Maps taxorg#rule to the cumulative amount of the period shifted back by monthcount months.
     * The end filter uses the last day of the shifted end month, truncated, so the match ignores
     * time of day and month length.
     */
    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter q1, int monthcount, String entityName) {
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", "=", date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,incredtotal", new QFilter[]{skssqqFilter, skssqzFilter, q1});
        // Collectors.toMap throws IllegalStateException if the prior period holds two rows with
        // the same tax organisation and rule.
        Map<String, BigDecimal> lastTaxMap = lastCols.stream().collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"), f -> f.getBigDecimal("incredtotal")));
        return lastTaxMap;
    }


    /**
     * Loads the adjustment details of the current period for the ruleid custom parameter.
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        String ruleid = (String) customParams.get("ruleid");
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        // Rows with ruleid 0 are accepted alongside the requested rule.
        QFilter ruleIdFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);

        // itemnumber may be the rule id itself or the rule id followed by an underscore.
        QFilter itemnumberFilter = new QFilter("itemnumber", "=", ruleid).or(new QFilter("itemnumber", "=", ruleid + "_"));
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, ruleIdFilter, itemnumberFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }


    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        return Collections.singleton("incredpresent");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Parameters are copied into a new map, so values set for one draft row do not change the
        // form's own parameters.
        Map<String, Object> params = new HashMap<>(customParams);

        String taxorg = obj.getString("taxorg_id");
        String ruleid = obj.getString("incredrule_id");

        params.put("taxorg", taxorg);
        params.put("entrytype", "incredpresent");
        params.put("itemnumber", ruleid);
        params.put("ruleid", ruleid);
        return params;
    }


}
