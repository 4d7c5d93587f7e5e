/*
 * Lists the incremental deduction rows of one org for one exact filing period, and opens a modal
 * detail dialog when a grid hyperlink is clicked. On load, `getAdjustAmount` first finds
 * adjustment records, which it does only when a `ruleid` parameter is present. If any are found,
 * `mergeSaveData` recomputes each row's income, current deduction and running total from them. It
 * then saves the rows and rebuilds the type "3" summary rows in one new transaction before they
 * are shown. `createParams` and `adaptDraftCellName` answer the draft observer with the same
 * parameter keys that `hyperLinkClick` passes to the dialog.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.taxc.bdtaxr.common.enums.DiscountType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

import org.apache.commons.lang3.StringUtils;

public class IncredFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {
    /**
     * These names are used by the per-row taxpayer lookup against the tax-org base data.
     */
    private final static String TAXORG = "taxorg";
    private final static String ID = "id";
    private final static String BASTAX_TAXORG = "bastax_taxorg";
    private final static String TAXPAYER = "taxpayer";

    @Override
    public void registerListener(EventObject e){
        // Without this listener, clicks on hyperlink cells of the grid never reach
        // `hyperLinkClick`.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object orgid = customParams.get("orgid");
        // The `orgid` parameter must be a numeric string; otherwise `Long.parseLong` throws before
        // anything is loaded.
        QFilter filter_org = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter filter_start = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter filter_end = new QFilter("skssqz", QCP.equals, skssqz);

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        IDataModel model = getModel();

        //先查询调整记录
        DynamicObject[] adjustAmount = getAdjustAmount(customParams, draftTypeObjectVo);
        // Full objects are loaded rather than queried rows, because `mergeSaveData` changes them
        // in place and saves them back.
        DynamicObject[] objects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjIncred().getNumber(),
                "serialno,taxorg,org,skssqq,skssqz,rule,discounttype,reductratio,incredincome,incredpresent,incredtotal",
                new QFilter[]{filter_org, filter_start, filter_end});
        // With no adjustments, the stored values are shown unchanged and nothing is saved.
        if (adjustAmount.length > 0) {
            objects = mergeSaveData(objects, adjustAmount);
        }
        // Existing rows are removed first, so reopening or reloading does not append a second copy
        // of the rows.
        this.getModel().deleteEntryData("entryentity");
        if (objects.length > 0) {
            BigDecimal decimal = new BigDecimal(100);
            model.batchCreateNewEntryRow("entryentity",objects.length);
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            DynamicObjectType dot = entryentity.getDynamicObjectType();
            int i=0;
            for(DynamicObject dynamicObject : objects){
                // The new rows match `objects` by position, which is why one counter indexes both.
                DynamicObject data = entryentity.get(i);
                dot.getProperty("serialno").setValueFast(data, dynamicObject.get("serialno"));
                dot.getProperty("taxorg").setValueFast(data, dynamicObject.get("taxorg"));
                // There is one lookup per row; the `taxorg` reference must be filled, because its
                // `id` is read without a null check.
                DynamicObject taxorg = QueryServiceHelper.queryOne(BASTAX_TAXORG, TAXPAYER, new QFilter[]{new QFilter(ID, QCP.equals, dynamicObject.getDynamicObject(TAXORG).getLong(ID))});
                String taxpayer = taxorg.getString(TAXPAYER);
                dot.getProperty(TAXPAYER).setValueFast(data, taxpayer);
                dot.getProperty("discounttype").setValueFast(data, dynamicObject.get("discounttype"));
                BigDecimal reductratio = dynamicObject.getBigDecimal("reductratio");
                // The ratio is shown as a whole percent: 0.75 becomes 75 and then "75%".
                // `setScale(0)` with no rounding mode throws `ArithmeticException` if ratio × 100
                // has a fraction, such as 0.755.
                dot.getProperty("reductratio").setValueFast(data, reductratio.multiply(decimal).setScale(0).toPlainString()+"%");
                // The stored `rule` field is shown in the grid column named `incredrule`.
                dot.getProperty("incredrule").setValueFast(data, dynamicObject.get("rule"));
                dot.getProperty("incredincome").setValueFast(data, dynamicObject.get("incredincome"));
                dot.getProperty("incredpresent").setValueFast(data, dynamicObject.get("incredpresent"));
                dot.getProperty("incredtotal").setValueFast(data, dynamicObject.get("incredtotal"));
                i++;
            }
            this.getView().updateView("entryentity");
        }
        //获取权限状态
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(false, "entryentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The clicked field's name is sent to the dialog as both `columnType` and `entrytype`.
        String entrytype = evt.getFieldName();
        Object serialno = getModel().getValue("serialno", rowIndex);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String taxorg = String.valueOf(((DynamicObject)itemsEntity.getModel().getValue("taxorg")).get(0));
        String ruleid = String.valueOf(((DynamicObject)getModel().getValue("incredrule")).get("id"));
        customParams.put("taxorg", taxorg);
        customParams.put("columnType",entrytype);
        customParams.put("entrytype",entrytype);
        // The rule id is sent as both `itemnumber` and `ruleid`, which are the two keys that
        // `getAdjustAmount` filters on when this form reloads.
        customParams.put("itemnumber",ruleid);
        customParams.put("ruleid",ruleid);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        customParams.put("entryname",draftTypeObjectVo.getYjIncred().getDetail());
        // The row's serial number becomes the `taxaccountserialno` that
        // `IncredAccdetailFormPlugin` filters its detail rows by.
        customParams.put("taxaccountserialno",serialno);
        customParams.put("draftpurpose", customParams.getOrDefault("draftpurpose", "nssb"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParams(customParams);
        parameter.setFormId("tccit_detail_tz_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog opens modally in add-new status with the assembled parameters.
        parameter.setStatus(OperationStatus.ADDNEW);
        getView().showForm(parameter);
    }

    /**
     * For each row that has matching adjustments, this sets the income to the adjustment total and
     * derives the current deduction and the running total from it. It then saves every row,
     * including unmatched ones, rebuilds the summary, and returns the same array it changed.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get("orgid");
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgid)));
        //获取申报所属期起
        Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The start/end range filters serve only the summary delete; `getDayLast` widens the end
        // to cover its whole day.
        QFilter q2 = new QFilter("skssqq", QCP.large_equals, startDate);
        QFilter q3 = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(endDate));
        //获取上期加计扣除金额的累计金额
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        if ("season".equals(taxLimit)) {
            // `java.util.Date.getMonth()` counts from 0. A quarterly period starting in its first
            // month therefore reads no prior quarter, and the running total restarts. A quarter
            // starting in the fourth month (value 3) reads the quarter three months earlier.
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 3, draftTypeObjectVo.getYjIncred().getNumber());
            }
        } else if (startDate.getMonth() >= 1) {
            lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 1, draftTypeObjectVo.getYjIncred().getNumber());
        }
        //合并rule
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The rule reference must be loaded, because its `datefield` and `id` are read below.
            DynamicObject rule = dynamicObject.getDynamicObject("rule");

            String ruleid = dynamicObject.getString("rule_id");
            long taxorgid = dynamicObject.getLong("taxorg_id");
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts)
                    .filter(s -> isAdjustOfRule(s, ruleid))
                    .filter(s -> s.getLong("taxorg")==taxorgid)
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            if(!CollectionUtils.isEmpty(collect)) {
                // Only adjustments whose rule id (or rule id 0 under this row's rule as item
                // number) and tax org both match this row are summed.
                BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The income is replaced by the adjustment sum, not added to the stored income.
                dynamicObject.set("incredincome", adjustAmount);
                Date datefield = rule.getDate("datefield");
                String discounttype = dynamicObject.getString("discounttype");
                BigDecimal reductionRatio = getReductionRatio(discounttype, startDate, datefield);
                BigDecimal incredpresent = getIncredpresent(adjustAmount, discounttype, reductionRatio);
                dynamicObject.set("incredpresent", incredpresent);
                // The key has the form "taxorgId#ruleId" to match the keys built in
                // `getLastPeriodBigDecimalMap`. It is absent when the prior period has no row for
                // this tax org and rule.
                BigDecimal lastIncredtotal = lastTaxMap.get(taxorgid + "#" + rule.getString("id"));
                dynamicObject.set("incredtotal", BigDecimalUtil.addObject(incredpresent, lastIncredtotal));
            }


        }
        // Saving, deleting the summary and rebuilding it run in a separate new transaction. Any
        // throwable marks it for rollback and is rethrown, so these steps commit together or not
        // at all.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //批量保存单据；
                SaveServiceHelper.save(dynamicObjects);
                //修改汇总表；
                DeleteServiceHelper.delete(draftTypeObjectVo.getNontaxSummaryM().getNumber(), new QFilter[]{q1, q2, q3, new QFilter("type", QCP.equals, "3")});
                NontaxService.handleSummaryMiddle(Arrays.stream(dynamicObjects).collect(Collectors.toList()), "3", "incredtotal",
                        3, true, 1, draftTypeObjectVo.getNontaxSummaryM().getNumber());

                // The recalculation receives every row of the period, including rows left
                // unchanged.
                recalcRecoupDeficit(draftTypeObjectVo, "IncredEngine_summary", Arrays.stream(dynamicObjects).collect(Collectors.toList()),customParams);
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }

        return dynamicObjects;
    }

    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter q1, int monthcount, String entityName) {
        //获取上期研发费用加计扣除
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter q2 = new QFilter("skssqq", QCP.equals, date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);
        QFilter q3 = new QFilter("skssqz", QCP.equals, DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,incredtotal", new QFilter[]{q2, q3, q1});
        //获取上期加计扣除金额的累计金额
        Map<String, BigDecimal> lastTaxMap = lastCols.stream()
                .collect(Collectors.toMap(e -> e.getLong(TAXORG) + "#" + e.getLong("rule"), f -> f.getBigDecimal("incredtotal")));
        return lastTaxMap;
    }

    private BigDecimal getReductionRatio(String discounttype, Date startDate, Date datefield) {
        // The difference stays 0 when the rule has no date, so the date-based types fall into
        // their first band.
        int diff = 0;
        int year = DateUtils.getYearOfDate(startDate);
        if (datefield!=null) {
            int year1 = DateUtils.getYearOfDate(datefield);
            diff = year - year1;
        }

        // The rate defined for the discount type is the result for every type other than the four
        // handled below.
        BigDecimal redctionRatio = DiscountType.getRate(discounttype);
        //优惠方式为5、7、8、13的需要根据所属期起年份与规则日期年份的差值判断优惠比例
        switch (discounttype){
            // The difference counts whole calendar years from the rule date's year to the period's
            // start year. With type "5", a rule year Y and a start year Y+4 give a difference of
            // 4, which is in 3–5, so the ratio is 0.5. A negative difference gives 0.
            case "5":
                if (diff >= 0 && diff < 3) {
                    redctionRatio = new BigDecimal("1");
                } else if (diff >= 3 && diff <= 5) {
                    redctionRatio = new BigDecimal("0.5");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            // Type "13" gives the full ratio for differences 0 through 9 and 0 otherwise.
            case "13":
                if (diff < 0) {
                    redctionRatio = new BigDecimal("0");
                } else if (diff >= 0 && diff <= 9) {
                    redctionRatio = new BigDecimal("1");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            // Type "8" gives 1 for 0–4, 0.5 for 5–9 and 0 otherwise.
            case "8":
                if (diff >= 0 && diff < 5) {
                    redctionRatio = new BigDecimal("1");
                } else if (diff >= 5 && diff <= 9) {
                    redctionRatio = new BigDecimal("0.5");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            // Type "7" gives 1 for 0–1, 0.5 for 2–4 and 0 otherwise.
            case "7":
                if (diff >= 0 && diff < 2) {
                    redctionRatio = new BigDecimal("1");
                } else if (diff >= 2 && diff <= 4) {
                    redctionRatio = new BigDecimal("0.5");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            default:
                break;
        }
        return redctionRatio;
    }

    /**
     * These are the thresholds used by `getIncredpresent` for discount types "6" and "12".
     */
    private BigDecimal wbw = new BigDecimal("5000000");
    private BigDecimal TWO_THOUSAND_W = new BigDecimal("20000000");

    private BigDecimal getIncredpresent(BigDecimal incredincome, String discounttype, BigDecimal reductRatio) {
        BigDecimal incredpresent = null;
        // Above the threshold, only the excess is scaled and the threshold is counted in full. For
        // type "6" with income 8,000,000 and ratio 0.5: (8,000,000 − 5,000,000) × 0.5 + 5,000,000
        // = 6,500,000.
        if("6".equals(discounttype) && incredincome.compareTo(wbw)>0){
            incredpresent = incredincome.subtract(wbw).multiply(reductRatio).add(wbw);
        }else if("12".equals(discounttype) && incredincome.compareTo(TWO_THOUSAND_W)>0){
            incredpresent = incredincome.subtract(TWO_THOUSAND_W).multiply(reductRatio).add(TWO_THOUSAND_W);
        } else {
            // All other cases, including amounts at or below a threshold, multiply income by the
            // ratio with scale argument 2. The two threshold branches above apply no such scale.
            incredpresent = BigDecimalUtil.multiplyObject(incredincome, reductRatio,2);
        }
        return incredpresent;
    }

    /**
     * 获取当前项目的调整金额
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        // A blank `ruleid` returns no adjustments, which leaves the stored rows untouched on load.
        String ruleid = (String) customParams.get("ruleid");
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        // Adjustments stored under this rule id or under rule id 0 qualify; `itemnumber` must also
        // equal the rule id or the rule id followed by "_".
        QFilter ruleIdFilter = new QFilter("ruleid", QCP.in, new long[]{Long.parseLong(ruleid),0L});
        Object orgid = customParams.get("orgid");
        QFilter filter_org = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter filter_start = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter filter_end = new QFilter("skssqz", QCP.equals, skssqz);

        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, ruleid)
                .or(new QFilter("itemnumber", QCP.equals, ruleid + "_"));

        QFilter[] filters = {filter_org,filter_start,filter_end,ruleIdFilter,itemnumberFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope,filters);
    }

    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // Whatever rows are passed in, only the `incredincome` cell is reported.
        return Collections.singleton("incredincome");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The form's parameters are copied into a new map before the row's own values overwrite
        // `taxorg`, `entrytype`, `itemnumber` and `ruleid`.
        Map<String, Object> params = new HashMap<>(customParams);
        String taxorg = obj.getString("taxorg_id");
        String ruleid = obj.getString("incredrule_id");
        params.put("taxorg", taxorg);
        // The entry type is fixed to `incredincome`, the same cell that `adaptDraftCellName`
        // reports.
        params.put("entrytype", "incredincome");
        params.put("itemnumber", ruleid);
        params.put("ruleid", ruleid);

        return params;
    }

}
