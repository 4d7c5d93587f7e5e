/*
 * Fills an entry grid of tax reductions for one org and tax period, merges in adjustment amounts,
 * and lets a user open a modal detail dialog from a row's linked cell. afterCreateNewData reads
 * the org and period from the view's custom parameters and loads the stored rows. When adjustments
 * exist, mergeSaveData first recalculates reduced income, reduced tax and the running total, which
 * adds the previous period's total fetched by getLastPeriodBigDecimalMap. In one new transaction
 * it then saves the rows, rebuilds the draft summary and recalculates loss recoupment, and only
 * then is the grid filled. hyperLinkClick and createParams build the parameter maps for the detail
 * views.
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

public class TreducedFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Registers this plugin as the grid's hyperlink listener so that clicks on linked cells
        // reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    //增加数据绑定
    @Override
    public void afterCreateNewData(EventObject e) {
        //接收从数据汇总表打开所需要的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org id, period start and period end parameters are expected as strings; a missing or
        // non-numeric org id makes parseLong throw.
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // Both period filters use exact equality, so only rows whose stored start and end dates
        // match the requested period are loaded.
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        IDataModel model = this.getModel();
        //获取调整数据
        DynamicObject[] adjustAmount = getAdjustAmount(customParams, draftTypeObjectVo);

        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjTreduced().getNumber(), "serialno,taxorg,org,skssqq,skssqz,rule,discounttype,treducedincome,treducedpercent,treducedpresent,treducedtotal", new QFilter[]{orgFilter, startFilter, endFilter});

        // Merging also saves the rows and rewrites summary data, so opening the form with
        // adjustments present writes to the database.
        if (adjustAmount.length > 0) {
            //如果有数据需要进行数据合并
            genericObjects = mergeSaveData(genericObjects, adjustAmount);
        }
        // Existing rows are cleared first so that a refill never stacks on earlier rows; with
        // nothing loaded the grid stays empty.
        this.getModel().deleteEntryData("entryentity");
        if (genericObjects.length > 0) {
            // Rows are created in one batch and filled by index between beginInit and endInit, and
            // updateView then pushes the values to the grid.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {

                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxorg", dynamicObject.get("taxorg"), rowIndex);
                model.setValue("treducedname", dynamicObject.get("rule"), rowIndex);
                model.setValue("discounttype", dynamicObject.get("discounttype"), rowIndex);
                model.setValue("treducedincome", dynamicObject.get("treducedincome"), rowIndex);
                model.setValue("treducedpercent", dynamicObject.get("discounttype"), rowIndex);
                model.setValue("treducedpresent", dynamicObject.get("treducedpresent"), rowIndex);
                model.setValue("treducedtotal", dynamicObject.get("treducedtotal"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        // The readonly parameter must be present as a Boolean; unboxing a missing value throws.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, "entryentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String entrytype = evt.getFieldName();
        // The clicked row's serial number is sent to the dialog as taxaccountserialno.
        Object serialno = this.getModel().getValue("serialno", rowIndex);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String taxorg = String.valueOf(((DynamicObject) itemsEntity.getModel().getValue("taxorg")).get(0));
        String ruleid = String.valueOf(((DynamicObject) this.getModel().getValue("treducedname")).get("id"));

        // The clicked field name is sent as both columnType and entrytype, and the rule id as both
        // itemnumber and ruleid.
        customParams.put("taxorg", taxorg);
        customParams.put("columnType", entrytype);
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", ruleid);
        customParams.put("ruleid", ruleid);

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // The draft-type object is built from the updated parameters, and its reduction detail
        // becomes the dialog's entry name.
        customParams.put("entryname", draftTypeObjectVo.getYjTreduced().getDetail());
        customParams.put("taxaccountserialno", serialno);

        //草稿表来源标识
        customParams.put("draftpurpose", customParams.getOrDefault("draftpurpose", "nssb"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParams(customParams);
        parameter.setFormId("tccit_detail_tz_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(parameter);
    }

    /**
     * Recalculates each row that has matching adjustments, saves all rows, and returns the same
     * array. For a matched row, reduced income becomes the sum of the matching totalamount values.
     * Reduced tax is that sum times the rate for the row's discount type, at scale 2, and the
     * total adds the previous period's total. Example: adjustments of 100 and 50 with a rate of
     * 0.1 give an income of 150 and a reduced tax of 15.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        Object orgid = customParams.get("orgid");
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgid)));
        Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // These range filters select every draft row inside the period, unlike the exact-date load
        // filters, and they scope the deletion of type 2 draft rows.
        QFilter q2 = new QFilter("skssqq", QCP.large_equals, startDate);
        QFilter q3 = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(endDate));
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        // Date.getMonth is zero-based. For a quarterly period, 3 or more means the start is not in
        // the first quarter, so the quarter three months back is read. Any other period looks one
        // month back unless it starts in January. If there is no earlier period, the map stays
        // empty.
        if ("season".equals(taxLimit)) {
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 3, draftTypeObjectVo.getYjTreduced().getNumber());
            }

        } else {
            if (startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 1, draftTypeObjectVo.getYjTreduced().getNumber());
            }
        }


        for (DynamicObject dynamicObject : dynamicObjects) {

            //规则
            DynamicObject rule = dynamicObject.getDynamicObject("rule");
            String ruleid = dynamicObject.getString("rule_id");
            long taxorgid = dynamicObject.getLong("taxorg_id");
            // Adjustments are matched to a row by both rule id (or rule id 0 under the row's rule as
            // item number) and tax org; rows with no match keep their stored amounts.
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> isAdjustOfRule(s, ruleid))//
                    .filter(s -> s.getLong("taxorg") == taxorgid)//
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (!CollectionUtils.isEmpty(collect)) {
                //分录中可能会有多条相同的数据需要合计一下
                BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                //免税收入
                dynamicObject.set("treducedincome", adjustAmount);
                //根据减免类型带出减免比例
                String discounttype = dynamicObject.getString("discounttype");
                BigDecimal rate = DiscountType.getRate(discounttype);
                //减免税额 = 本期免税收入 * 减免比例
                BigDecimal treducedpresent = BigDecimalUtil.multiplyObject(adjustAmount, rate, 2);
                dynamicObject.set("treducedpresent", treducedpresent);

                // The key joins the tax org id and the rule id with #, the same form that
                // getLastPeriodBigDecimalMap builds; the lookup is null when the previous period
                // has no row for that pair.
                BigDecimal lasttreducedtotal = lastTaxMap.get(taxorgid + "#" + rule.getLong("id"));
                dynamicObject.set("treducedtotal", BigDecimalUtil.addObject(treducedpresent, lasttreducedtotal));
            }
        }

        // Saving, deleting the old type 2 draft rows, rebuilding them and recalculating loss
        // recoupment share one new transaction; any throwable marks it for rollback and is then
        // rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //保存预缴数据
                SaveServiceHelper.save(dynamicObjects);
                //删除当前草稿表数据
                DeleteServiceHelper.delete(draftTypeObjectVo.getNontaxSummaryM().getNumber(), new QFilter[]{q1, q2, q3, new QFilter("type", QCP.equals, "2")});
                //计算草稿表和申报表的
                NontaxService.handleSummaryMiddle(Arrays.stream(dynamicObjects).collect(Collectors.toList()), "2", "treducedtotal", 2, dynamicObjects.length + 1, draftTypeObjectVo.getNontaxSummaryM().getNumber());
                //弥补亏损
                this.recalcRecoupDeficit(draftTypeObjectVo, "TreducedEngine_summary", Arrays.stream(dynamicObjects).collect(Collectors.toList()), customParams);
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        return dynamicObjects;
    }

    /**
     * Reads the tax org, rule and running total of the period shifted monthcount months back, with
     * its end set to the last day of that month, and keys each total as taxorg#rule. Two rows with
     * the same key make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter q1, int monthcount, String entityName) {
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter lastq2 = new QFilter("skssqq", QCP.equals, date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);
        QFilter lastq3 = new QFilter("skssqz", QCP.equals, DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,treducedtotal", new QFilter[]{lastq2, lastq3, q1});
        Map<String, BigDecimal> lastTaxMap = lastCols.stream()
                .collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"), f -> f.getBigDecimal("treducedtotal")));
        return lastTaxMap;
    }

    /**
     * Returns an empty array when no rule id is given, so afterCreateNewData then skips merging.
     * Otherwise it loads adjustment details for the exact org and period. Their ruleid must be the
     * given id or 0, and their itemnumber must be the id itself or the id followed by an
     * underscore.
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        String ruleid = (String) customParams.get("ruleid");
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        QFilter ruleIdFilter = new QFilter("ruleid", QCP.in, new long[]{Long.parseLong(ruleid), 0L});
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, ruleid).or(new QFilter("itemnumber", QCP.equals, ruleid + "_"));
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, ruleIdFilter, itemnumberFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }


    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // The incoming row set is ignored; reduced income is the only cell returned.
        return Collections.singleton("treducedincome");
    }

    /**
     * Builds parameters for one grid row from a new HashMap copy of the view's parameters, so the
     * view's own map is left unchanged. The entry type is fixed to treducedincome, and the row's
     * rule id fills both itemnumber and ruleid.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap<>(customParams);
        String taxorg = obj.getString("taxorg_id");
        String ruleid = obj.getString("treducedname_id");
        params.put("taxorg", taxorg);
        params.put("entrytype", "treducedincome");
        params.put("itemnumber", ruleid);
        params.put("ruleid", ruleid);
        return params;
    }

}
