/*
 * Builds and saves the five-row branch-office local prepayment estimate for one organization and
 * tax period, and decides whether the split-estimate button may be shown. buildBranchOfficeSummary
 * drives branchCalc row by row. Each row's rounded amount is cached in dataMap so later rows can
 * read earlier ones. The allocated taxable income and the payable amount are then written to the
 * annual draft, the period's old branch rows are deleted and the new rows saved. updateData
 * changes one saved row and refreshes the same cache, and the checkBeforeCalcSplit methods combine
 * the purpose, declaration type, levy type and bill status checks.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.utils.SeasonalNameTypeUtils;

public class BranchCalcPageService {
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";

    private static final String NAME = "name";

    private static final String SUM_AMOUNT = "sumamount";
    private static final String ORGID = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TYPE = "type";
    /**
     * Value of the type field that marks branch-office rows; clearCurrentPeriod deletes only rows
     * with this type, so rows of other types for the same period are kept.
     */
    private static final String TYPE_BRANCH = "2";

    private static final String TCCIT_SEASONAL_CALC_DET = "tccit_seasonal_calc_det";

    // 缓存各行已算出的金额，供后续行计算使用
    private Map<String, BigDecimal> dataMap = new HashMap<>();


    /**
     * Deletes the branch rows of tccit_seasonal_calc_det whose org, period start and period end
     * all match exactly; rows of the same org for a different period are kept.
     */
    public void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        QFilter typeFilter = new QFilter(TYPE, QCP.equals, TYPE_BRANCH);
        DeleteServiceHelper.delete(TCCIT_SEASONAL_CALC_DET, new QFilter[]{orgFilter, dateFilter, typeFilter});
    }

    /**
     * When itemType has no entry in the map this returns null, and that null is set as the row
     * name.
     */
    private String getName(Map<String, String> map, String itemType) {
        return map.get(itemType);
    }

    /**
     * 更新年度底稿分录的本年应补（退）所得税额
     */
    public void updateYearDraftData(Long orgid, Date skssqq, Date skssqz, BigDecimal fpssde, BigDecimal ybtsdse) {
        // Looks for the annual draft bill of template draft_qysdsnb whose start and end dates
        // equal the period; when none is found nothing is written.
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter("startdate", QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter("enddate", QCP.equals, skssqz);
        QFilter templateFilter = new QFilter("templatetype", QCP.equals, "draft_qysdsnb");


        DynamicObject bill = QueryServiceHelper.queryOne("tccit_year_dg_bill", "id,billno", new QFilter[]{orgFilter, templateFilter, skssqqFilter, skssqzFilter});
        if (bill != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bill.get("id"), "tccit_year_dg_bill");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

            // Uses the first entry row, adding one when the entry collection is empty.
            DynamicObject sub = CollectionUtils.isEmpty(entryentity)? entryentity.addNew() : entryentity.get(0);
            // When the payable amount is zero, the allocated taxable income is stored instead;
            // e.g. ybtsdse 0 with fpssde 1000.00 stores 1000.00, while ybtsdse 800.00 stores
            // 800.00.
            BigDecimal bnybtsdse = ybtsdse.compareTo(BigDecimal.ZERO) == 0 ? fpssde : ybtsdse;
            // Tax amount and accumulated paid amount are reset to zero on every update.
            sub.set("taxamount", BigDecimal.ZERO);
            sub.set("sumpaytaxamount", BigDecimal.ZERO);
            sub.set("bnybtsdse", bnybtsdse);

            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 更新数据
     *
     * @param orgFilter       组织
     * @param skssqqFilter    所得税起期
     * @param skssqzFilter    所得税止期
     * @param itemNo          指定行
     * @param amount          值
     * @param type            类型
     */
    public void updateData(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, String itemNo, BigDecimal amount, String type) {

        // The row is matched on itemtype using itemNo as the value; rows built here set itemno and
        // itemtype to the same string. If no row matches, nothing is saved and the cache is left
        // unchanged.
        DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter(ITEM_TYPE, QCP.equals, itemNo), type);
        if (object != null) {
            // The stored value keeps the caller's scale, while the cached copy below is rounded to
            // two places.
            object.set(SUM_AMOUNT, amount);
            SaveServiceHelper.update(object);
            putDataMap(itemNo, SUM_AMOUNT, amount);


        }
    }

    /**
     * Rounds to two decimals half-up, caches the result under the row&column key and returns it,
     * so later rows and the saved sumamount use the same figure; e.g. 12.345 becomes 12.35.
     */
    public BigDecimal putDataMap(String rowType, String columnType, BigDecimal amount) {
        // 这里统一处理一下数据  并传递给dataMap
        amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        dataMap.put(getKey(rowType, columnType), amount);
        return amount;

    }

    /**
     * Joins row and column with an ampersand; e.g. row 2 and sumamount give "2&sumamount".
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    /**
     * 获取季节子行表数据
     *
     * @param orgFilter
     * @param skssqqFilter
     * @param skssqzFilter
     * @param typeFilter
     * @param type
     * @return
     */
    public DynamicObject getSeasonalCalcDet(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter,
                                            QFilter typeFilter, String type) {
        // The type filter is added to the four caller filters; loadSingle returns one matching row
        // with only id, itemno, itemtype and sumamount loaded.
        QFilter filter = new QFilter(TYPE, QCP.equals, type);
        return BusinessDataServiceHelper.loadSingle(TCCIT_SEASONAL_CALC_DET, "id,itemno,itemtype,sumamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter, filter});

    }


    /**
     * 分支机构就地预缴预估详情
     * @param rowType
     * @param columnType
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private BigDecimal branchCalc(String rowType, String columnType, Long orgid, Date skssqq, Date skssqz) {
        // 查询A109010分支机构数据
        DynamicObject dynamicObject = SbbQueryService.queryQysdsA109010Fz(skssqq, skssqz, String.valueOf(orgid));
        // These filters are used only by row 3 to read the branch row already saved for this
        // period.
        QFilter orgIdFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);

        // Rows must be computed in order 1 to 5: rows 4 and 5 read rows 2, 3 and 4 from dataMap
        // and fall back to zero when a key is absent.
        if ("1".equals(rowType)) {

            // 分摊因素占比
            BigDecimal fpbl;
            // The allocation ratio from A109010 is scaled by 100 into a percentage, e.g. 0.35
            // becomes 35.00; without an A109010 record it is zero.
            fpbl = dynamicObject != null ? dynamicObject.getBigDecimal("fpbl").multiply(new BigDecimal(100)) : BigDecimal.ZERO;
            return putDataMap(rowType, columnType, fpbl);
        } else if ("2".equals(rowType)) {
            // 应纳税所得额（分配）
            BigDecimal fpssde;
            fpssde = dynamicObject != null ? dynamicObject.getBigDecimal("fpse") : BigDecimal.ZERO;
            // Kept unrounded under key fpse for updateYearDraftData; the row itself gets the
            // rounded value.
            dataMap.put("fpse", fpssde);
            return putDataMap(rowType, columnType, fpssde);

        } else if ("3".equals(rowType)) {
            //（调整减征比例）取已保存的分支机构本行数据
            DynamicObject object = getSeasonalCalcDet(orgIdFilter, skssqqFilter, skssqzFilter, new QFilter(ITEM_TYPE, QCP.equals, rowType), TYPE_BRANCH);
            BigDecimal amount = object != null ? object.getBigDecimal(SUM_AMOUNT) : BigDecimal.ZERO;
            return putDataMap(rowType, columnType, amount);

        } else if ("4".equals(rowType)) {
            // 减免所得税额
            BigDecimal row2 = dataMap.getOrDefault(getKey("2", columnType), BigDecimal.ZERO);
            BigDecimal row3 = dataMap.getOrDefault(getKey("3", columnType), BigDecimal.ZERO);

            // Reduction = row2 × 0.4 × row3 ÷ 100, with row 3 a percentage; e.g. 1000.00 × 0.4 ×
            // 50 ÷ 100 = 200.00.
            BigDecimal row4 = row2.multiply(new BigDecimal("0.4")).multiply(row3).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
            return putDataMap(rowType, columnType, row4);



        } else if ("5".equals(rowType)) {
            // 应补（退）所得税额
            BigDecimal row5 = BigDecimal.ZERO;
            BigDecimal row3 = dataMap.getOrDefault(getKey("3", columnType), BigDecimal.ZERO);
            // Only a positive row 3 yields a payable amount; with row 3 zero or negative, row 5
            // stays zero. With the numbers above, row 5 is 1000.00 − 200.00 = 800.00.
            if (row3.compareTo(BigDecimal.ZERO) > 0) {

                BigDecimal row2 = dataMap.getOrDefault(getKey("2", columnType), BigDecimal.ZERO);
                BigDecimal row4 = dataMap.getOrDefault(getKey("4", columnType), BigDecimal.ZERO);

                row5 = row2.subtract(row4);

            }

            // 记录应补（退）所得税额
            dataMap.put("ybtsdse", row5);
            return putDataMap(rowType, columnType, row5);

        }

        // A row type other than 1 to 5 yields zero and is not cached.
        return BigDecimal.ZERO;
    }

    /**
     * 分支机构就地预缴预估详情  生成
     *
     * @return
     */
    public DynamicObject[] buildBranchOfficeSummary(Map<String, Object> customParams) {
        // The cache is an instance field, so it is cleared first; otherwise values from an earlier
        // call could feed rows 4 and 5.
        dataMap.clear();

        // orgid, skssqq and skssqz must be present in customParams as strings; the dates are
        // parsed with DateUtils.stringToDate.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // The order of this list is the calculation order that branchCalc relies on.
        List<String> showItems = Lists.newArrayList("1", "2", "3", "4", "5");

        DynamicObjectCollection sum = new DynamicObjectCollection();

        // 从后端获取中文
        Map<String, String> branchNameMap = SeasonalNameTypeUtils.getInstance().getBranchNameMap();
        for (String itemType : showItems) {

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_SEASONAL_CALC_DET);
            dynamicObject.set(ITEM_NO, itemType);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set(NAME, getName(branchNameMap, itemType));
            // 按行计算金额
            dynamicObject.set(SUM_AMOUNT, branchCalc(itemType, SUM_AMOUNT, orgid, skssqq, skssqz));

            dynamicObject.set(TYPE, TYPE_BRANCH);
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);

        }

        // Both keys are set by rows 2 and 5 in the loop above.
        BigDecimal fpssde = dataMap.get("fpse");

        BigDecimal ybtsdse = dataMap.get("ybtsdse");
        // The annual draft gets the allocated taxable income and the payable amount before the
        // detail rows are replaced.
        updateYearDraftData(orgid, skssqq, skssqz, fpssde, ybtsdse);
        // 保存前先全部删除一遍
        clearCurrentPeriod(orgid, skssqq, skssqz);

        // The save follows the delete of the period's branch rows. The delete comes only after the
        // loop, because row 3 reads the old saved row; deleting first would make rows 3, 4 and 5
        // zero.
        return SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

        /**
         * 汇总->分支机构 估算
         *
         * @param customParams
         * @return
         */
    public DynamicObjectCollection querySeasonalSplitSjjtCollection(Map<String, Object> customParams) {
        // Returns tccit_seasonal_split_sjjt rows of the org and exact period as query results;
        // loadSeasonalSplitSjjtCollection applies the same filter but loads full entity objects.
        QFilter filters = buildSeasonalSplitSjjtFilter(customParams);
        return QueryServiceHelper.query("tccit_seasonal_split_sjjt",
                "id,unifiedsocialcode,branchorgid,branchspiltratio,branchybtse,"
                        + "branchreductionratio,branchreductiontax,sjybtsdse,itemno15sum,qbfzjgftbl",
                new QFilter[]{filters});
    }

    public DynamicObject[] loadSeasonalSplitSjjtCollection(Map<String, Object> customParams) {
        QFilter filters = buildSeasonalSplitSjjtFilter(customParams);
        return BusinessDataServiceHelper.load("tccit_seasonal_split_sjjt",
                "id,unifiedsocialcode,branchorgid,branchspiltratio,branchybtse,"
                        + "branchreductionratio,branchreductiontax,sjybtsdse,itemno15sum,qbfzjgftbl",
                new QFilter[]{filters});
    }

    private QFilter buildSeasonalSplitSjjtFilter(Map<String, Object> customParams) {
        // Dates here are parsed with DateUtils.stringToDate2, not with stringToDate as in
        // buildBranchOfficeSummary.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate2((String) customParams.get(SKSSQZ));
        return new QFilter(ORGID, QCP.equals, orgid)
                .and(new QFilter(SKSSQQ, QCP.equals, skssqq))
                .and(new QFilter(SKSSQZ, QCP.equals, skssqz));
    }


    /**
     * 汇总-》分支机构 校验前端是否显示 预估按钮
     * 计提、季度申报、查账征收且单据状态为 A 才显示
     */
    public boolean checkBeforeCalcSplit(String draftpurpose, String declaretype, String levytype,String billstatus) {
        // Packs the four values into a map so that both overloads apply the same checks.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("draftpurpose", draftpurpose);
        customParams.put("declaretype", declaretype);
        customParams.put("levytype", levytype);
        customParams.put("billstatus", billstatus);

        return checkBeforeCalcSplit(customParams);
    }

    /**
     * Returns true only when the purpose, declaration and levy checks pass and the bill status is
     * A. Each helper returns true on failure, so either true result hides the button.
     */
    public boolean checkBeforeCalcSplit(Map<String, Object> customParams) {
        if (checkBeforeCalcSplitWithoutBillStatus(customParams)) {
            return false;
        }
        if (checkBillstatus(customParams)) {
            return false;
        }
        return true;
    }

    public boolean checkBeforeCalcSplitWithoutBillStatus(Map<String, Object> customParams) {
        // A missing draftpurpose counts as nssb and fails. E.g. sjjt, 220, czzs passes, while
        // sjjt, 240, czzs fails on the declaration type.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        if (!"sjjt".equals(draftpurpose)) {
            return true;
        }
        // 季度申报 210 220 230 按钮显示即可
        String declaretype = (String) customParams.get("declaretype");
        if (!"210".equals(declaretype) && !"220".equals(declaretype)
                && !"230".equals(declaretype)) {
            return true;
        }

        // 查账征收 = czzs
        String levytype = (String) customParams.get("levytype");
        if (!"czzs".equals(levytype)) {
            return true;
        }
        return false;
    }
    public boolean checkBillstatus(Map<String, Object> customParams) {
        // A map without a billstatus key counts as A and passes.
        String billstatus = (String) customParams.getOrDefault("billstatus","A");
        if (!billstatus.equals("A")) {
            return true;
        }
        return false;
    }
}
