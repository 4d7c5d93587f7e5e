/*
 * Loads the exempt-income rows saved for the org and tax period named in the form's custom params,
 * shows them in the grid, and opens the adjustment dialog from a linked cell. When the params
 * carry a ruleid that has saved adjustments, mergeSaveData rewrites the matching rows' amounts. It
 * then saves them and rebuilds the dependent rows in one new transaction before they reach the
 * grid. The custom params are the shared state. afterCreateNewData, mergeSaveData and
 * getAdjustAmount all read orgid, skssqq and skssqz from them, and hyperLinkClick and createParams
 * add the keys the dialog needs.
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

/**
 * The exempt-income page (免税收入) of the quarterly accounts: the rows NontaxEngine drafted for one
 * org and period. The income cell opens the adjustment dialog; saved adjustments are merged in,
 * saved, and the type "1" middle rows and the loss recovery are rebuilt before the rows are shown.
 */
public class NontaxFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {

    @Override
    public void registerListener(EventObject e) {
        // The super call runs first so the base plugin's registration is kept; the grid listener
        // is what routes linked-cell clicks to hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //接收从数据汇总表打开所需要的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        // orgid and both period bounds must be given as strings, orgid a numeric one; rows are
        // matched on skssqq and skssqz exactly, unlike the date range mergeSaveData deletes by.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        IDataModel model = this.getModel();
        //获取调整数据
        DynamicObject[] adjustAmount = getAdjustAmount(customParams, draftTypeObjectVo);

        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjNontax().getNumber(), "serialno,taxorg,org,skssqq,skssqz,rule,discounttype,nontaxincome,nontaxpresent,nontaxtotal", new QFilter[]{orgFilter, startFilter, endFilter});

        // Merging also saves, so opening the page with no adjustments leaves stored data
        // untouched.
        if (adjustAmount.length > 0) {
            //如果有数据需要进行数据合并
            genericObjects = mergeSaveData(genericObjects, adjustAmount);
        }
        // The grid is cleared first, so a period with no rows shows an empty grid rather than
        // leftover rows.
        this.getModel().deleteEntryData("entryentity");
        if (genericObjects.length > 0) {
            // Rows are created in one batch and filled by index between beginInit and endInit, and
            // updateView then refreshes the grid. The rule object is shown in the nontaxname
            // column.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxorg", dynamicObject.get("taxorg"), rowIndex);
                model.setValue("nontaxname", dynamicObject.get("rule"), rowIndex);
                model.setValue("discounttype", dynamicObject.get("discounttype"), rowIndex);
                model.setValue("nontaxincome", dynamicObject.get("nontaxincome"), rowIndex);
                model.setValue("nontaxpresent", dynamicObject.get("nontaxpresent"), rowIndex);
                model.setValue("nontaxtotal", dynamicObject.get("nontaxtotal"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        //获取权限状态
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, "entryentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked field name is passed as both columnType and entrytype, so the dialog works
        // on the column that was clicked.
        int rowIndex = evt.getRowIndex();
        String entrytype = evt.getFieldName();
        Object serialno = this.getModel().getValue("serialno", rowIndex);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // taxorg is the first property of the tax org object. The rule's id is used both as
        // itemnumber and as ruleid, the two keys getAdjustAmount filters on.
        String taxorg = String.valueOf(((DynamicObject) itemsEntity.getModel().getValue("taxorg")).get(0));
        String ruleid = String.valueOf(((DynamicObject) this.getModel().getValue("nontaxname")).get("id"));

        customParams.put("taxorg", taxorg);
        customParams.put("columnType", entrytype);
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", ruleid);
        customParams.put("ruleid", ruleid);

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        customParams.put("entryname", draftTypeObjectVo.getYjNontax().getDetail());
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
     * For each row with matching adjustments, nontaxincome becomes the sum of their totalamount;
     * nontaxpresent and nontaxtotal are recomputed as NontaxEngine computes them.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        // The later delete uses a range: rows starting on or after skssqq and ending no later than
        // the end of skssqz's day as getDayLast gives it.
        Object orgid = customParams.get("orgid");
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgid)));
        Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter q2 = new QFilter("skssqq", QCP.large_equals, startDate);
        QFilter q3 = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(endDate));
        //获取上期免税收入的累计金额
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        // Date.getMonth is zero-based. For a quarter, 3 or more means April or later, so a first
        // quarter keeps an empty map. For other periods, 1 or more means February or later, so
        // January keeps an empty map. Example: the quarter 1 April to 30 June looks up the rows of
        // 1 January to 31 March.
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        if ("season".equals(taxLimit)) {
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 3, draftTypeObjectVo.getYjNontax().getNumber());
            }
        } else if (startDate.getMonth() >= 1) {
            lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 1, draftTypeObjectVo.getYjNontax().getNumber());
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            //规则
            DynamicObject rule = dynamicObject.getDynamicObject("rule");
            String ruleid = dynamicObject.getString("rule_id");
            long taxorgid = dynamicObject.getLong("taxorg_id");
            // Adjustments are matched to a row by isAdjustOfRule on its rule id and by an equal
            // taxorg; rows with no match keep their loaded amounts.
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> isAdjustOfRule(s, ruleid))
                    .filter(s -> s.getLong("taxorg") == taxorgid)
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (!CollectionUtils.isEmpty(collect)) {
                //分录中可能会有多条相同的数据需要合计一下
                BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                //免税收入
                dynamicObject.set("nontaxincome", adjustAmount);
                //本期免税金额 = 本期免税收入 * 减免比例
                BigDecimal rate = DiscountType.getRate(dynamicObject.getString("discounttype"));
                // Worked example: an income of 1000.00 at a rate of 0.9 gives a present amount of
                // 900.00 at scale 2, and a previous cumulative of 500.00 makes nontaxtotal
                // 1400.00.
                BigDecimal nontaxpresent = BigDecimalUtil.multiplyObject(adjustAmount, rate, 2);
                dynamicObject.set("nontaxpresent", nontaxpresent);
                // The key must be taxorg id + "#" + rule id, as getLastPeriodBigDecimalMap builds
                // it. With no previous-period row the lookup gives null.
                BigDecimal lastnontaxtotal = lastTaxMap.get(taxorgid + "#" + rule.getLong("id"));
                dynamicObject.set("nontaxtotal", BigDecimalUtil.addObject(nontaxpresent, lastnontaxtotal));
            }
        }

        // The save, the middle rows' rebuild and the loss recalculation run in their own new
        // transaction; any Throwable marks it for rollback and is rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //保存预缴数据
                SaveServiceHelper.save(dynamicObjects);
                //删除当前草稿表数据
                DeleteServiceHelper.delete(draftTypeObjectVo.getNontaxSummaryM().getNumber(), new QFilter[]{q1, q2, q3, new QFilter("type", QCP.equals, "1")});
                //计算草稿表和申报表的
                NontaxService.handleSummaryMiddle(Arrays.stream(dynamicObjects).collect(Collectors.toList()), "1", "nontaxtotal", 3, 1, draftTypeObjectVo.getNontaxSummaryM().getNumber());
                //弥补亏损
                this.recalcRecoupDeficit(draftTypeObjectVo, "NontaxEngine_summary", Arrays.stream(dynamicObjects).collect(Collectors.toList()), customParams);
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        // The same array is returned, with its rows changed in place.
        return dynamicObjects;
    }

    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter q1, int monthcount, String entityName) {
        // Both bounds are shifted back by monthcount months, and the end is the truncated last day
        // of its month, to match stored skssqz exactly. Example: a March period with monthcount 1
        // gives 1 February to the last day of February.
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter lastq2 = new QFilter("skssqq", QCP.equals, date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);
        QFilter lastq3 = new QFilter("skssqz", QCP.equals, DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,nontaxtotal", new QFilter[]{lastq2, lastq3, q1});
        // Each row maps taxorg id + "#" + rule id to its nontaxtotal. Collectors.toMap throws
        // IllegalStateException when two rows share a key, so one row per taxorg and rule is
        // expected.
        return lastCols.stream()
                .collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"), f -> f.getBigDecimal("nontaxtotal")));
    }

    /**
     * 获取当前项目的调整金额
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        String ruleid = (String) customParams.get("ruleid");
        // A blank or missing ruleid means no adjustments at all, not every adjustment.
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        // Adjustments are kept for this rule or for rule id 0, where itemnumber is the rule id
        // with or without a trailing "_".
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
        // Only the income column is a draft-linked cell, whatever rows are passed in.
        return Collections.singleton("nontaxincome");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The page params are copied so the row's keys do not change them. The taxorg and rule are
        // taken from the row's *_id values.
        Map<String, Object> params = new HashMap<>(customParams);
        String taxorg = obj.getString("taxorg_id");
        String ruleid = obj.getString("nontaxname_id");
        params.put("taxorg", taxorg);
        params.put("entrytype", "nontaxincome");
        params.put("itemnumber", ruleid);
        params.put("ruleid", ruleid);
        return params;
    }

}
