/*
 * Validates imported high-tech enterprise ledger bills and then completes their computed figures
 * before they are saved. beforeSave checks each bill's organisation, year, employee counts, and
 * income and research-expense entry rows. On the first failing check it logs against the bill's
 * start row and removes the bill from the batch; any exception is handled the same way. recombine
 * sets the year to its first day, fills every missing entry code with a zero row, sorts rows by
 * code and derives the computed rows and key ratios. Both phases read the import type, which under
 * override or overridenew lets an existing ledger for the same org and year be replaced.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.taxbook.HighTechAccountService;

/**
 * 高新技术企业优惠情况台账导入
 */
public class HighTechAccountImportPlugin extends AbstractBatchImportPlugin{

    /**
     * Finds an existing ledger by organisation number and year. beforeSave uses it to reject
     * duplicates, and recombine uses it to clear entry rows under override.
     */
    private HighTechAccountService highTechAccountService = new HighTechAccountService();
    /**
     * Factors for the research-expense rows: 0.2/0.8 caps row 8, 0.4/0.6 caps row 12, and 0.8
     * alone scales row 13.
     */
    private static final BigDecimal ZERO_POINT_TWO = new BigDecimal("0.2");
    private static final BigDecimal ZERO_POINT_FOUR = new BigDecimal("0.4");
    private static final BigDecimal ZERO_POINT_SIX = new BigDecimal("0.6");
    private static final BigDecimal ZERO_POINT_EIGHT = new BigDecimal("0.8");

    protected boolean isForceBatch() {
        return true;
    }

    /**
     * Names org and year as the default key fields; beforeSave and recombine also look up existing
     * ledgers by these two values.
     */
    public String getDefaultKeyFields() {
        return "org,year";
    }

    /**
     * Returns the keyfields control name as the single locked UI item.
     */
    public List<String> getDefaultLockUIs() {
        return Collections.singletonList("keyfields");
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Map<String, Object> currentOption = (Map)this.getCurrentOption();
        // The import type decides whether a bill may target an org and year that already has a
        // ledger.
        String importtype = (String)currentOption.get("importtype");
        // An explicit iterator lets failing bills be removed from billdatas during the loop. Each
        // failed check logs, removes the bill and moves to the next one, so at most one check per
        // bill is reported, except the per-row numeric checks, which log every offending row.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData billdata = it.next();
            int index = billdata.getStartIndex();
            Map<String, String> allProperties = getAllProperties(billdata);
            Map<String, String> incomeComboItemMap = getComboItemMap(billdata, "incometype");
            Map<String, String> developComboItemMap = getComboItemMap(billdata, "developtype");
            try {
                JSONObject data = billdata.getData();
                // A missing org throws KDBizException, which the catch at the bottom turns into a
                // logged failure for this bill.
                String orgNumebr = Optional.ofNullable((JSONObject) data.get("org")).map(s -> s.getString("number"))
                        .orElseThrow(() -> new KDBizException("org number can not empty!"));
                //组织校验
                DataResultVo dataResultVo = checkOrg(orgNumebr, "tccit_high_tech_account", "47156aff000000ac");
                if(!dataResultVo.getSuccess()){
                    logger.log(index, dataResultVo.getMessage()).fail();
                    it.remove();
                    continue;
                }
                //年度校验
                DataResultVo dataResultVo1 = validDate(data.getString("year"), allProperties.get("year"), index);
                if(!dataResultVo1.getSuccess()){
                    logger.log(index, dataResultVo1.getMessage()).fail();
                    it.remove();
                    continue;
                }
                Date year = data.getDate("year");
                DynamicObject object = highTechAccountService.queryOne(orgNumebr, year);
                // Outside override and overridenew, any existing ledger for this org and year
                // rejects the bill.
                boolean isUpdate = Lists.newArrayList("override","overridenew").contains(importtype);
                if((!isUpdate) && object != null){
                    logger.log(index,String.format(ResManager.loadKDString("当前组织%s年已存在高新技术企业优惠情况台账，请勿重复新建档案",
                            "HighTechAccountImportPlugin_0", "taxc-tccit"), DateUtils.format(year,"yyyy"))).fail();
                    it.remove();
                    continue;
                }
                //职工人数校验
                Set<String> names = Lists.newArrayList("peoples", "totalpeoples").stream()
                        .filter(s -> StringUtil.isBlank(data.getString(s)) ||  !isInteger(data.getString(s)) || data.getBigDecimal(s).compareTo(BigDecimal.ZERO) < 0 || data.getBigDecimal(s).compareTo(MAX_TEN_VALUE) > 0)
                        .collect(Collectors.toSet());
                if(names != null && names.size() > 0){
                    // Failing fields are reported by their display names from allProperties,
                    // joined with commas.
                    String msg = names.stream().map( s -> allProperties.get(s)).collect(Collectors.joining(","));
                    logger.log(index, String.format(ResManager.loadKDString("%s应为正整数，且不超过10位字符", "HighTechAccountImportPlugin_1", "taxc-tccit"), msg)).fail();
                    it.remove();
                    continue;
                }
                //收入总额
                JSONArray incomeentryentity = data.getJSONArray("incomeentryentity");
                if(incomeentryentity != null){
                    // Groups rows by incometype. A row without incometype makes groupingBy throw a
                    // NullPointerException, which ends in the catch below.
                    Map<String, List<Object>> incometypeMap = incomeentryentity.stream().collect(Collectors.groupingBy(s -> ((JSONObject) s).getString("incometype")));
                    // Keeps codes that appear more than once; two rows with code 1 give {"1"}.
                    Set<String> incometypes = incometypeMap.entrySet().stream().filter(s -> s.getValue().size() > 1).map(s -> s.getKey()).collect(Collectors.toSet());
                    if(incometypes != null && incometypes.size() > 0){
                        String msg = incometypes.stream().map(s -> incomeComboItemMap.get(s)).collect(Collectors.joining(","));
                        logger.log(index, String.format(ResManager.loadKDString("项目：【%s】重复，请检查", "HighTechAccountImportPlugin_2", "taxc-tccit"), msg)).fail();
                        it.remove();
                        continue;
                    }
                    // Codes 1, 2, 4 and 5 must be present. The message lists all four names, not
                    // only the missing ones.
                    if(!incometypeMap.keySet().containsAll(Lists.newArrayList("1","2","4","5"))){
                        String msg = Lists.newArrayList("1","2","4","5").stream().map(s -> incomeComboItemMap.get(s)).collect(Collectors.joining(","));
                        logger.log(index,String.format(ResManager.loadKDString("收入项目类型：%s为必录项，请检查", "HighTechAccountImportPlugin_3", "taxc-tccit"), msg)).fail();
                        it.remove();
                        continue;
                    }
                    // Every row is checked, so each non-numeric incomerate gets its own log line.
                    // The index starts at the bill's start index and rises by one per entry row.
                    int incomeindex = index;
                    boolean incomeFlag = false;
                    for (Object o : incomeentryentity) {
                        JSONObject o1 = (JSONObject) o;
                        if(!isNumeric(o1.getString("incomerate"))){
                            logger.log(incomeindex, String.format(ResManager.loadKDString("%s应为数值", "HighTechAccountImportPlugin_4", "taxc-tccit"), allProperties.get("incomerate"))).fail();
                            incomeFlag = true;
                        }
                        incomeindex++;
                    }
                    if(incomeFlag){
                        it.remove();
                        continue;
                    }
                    // Takes the first row with code 4 or 5, defaulting to zero; duplicates were
                    // already rejected, so at most one exists.
                    BigDecimal bnsrze = incomeentryentity.stream().filter(s -> ((JSONObject) s).getString("incometype").equals("4")).map(s -> ((JSONObject) s).getBigDecimal("incomerate")).findFirst().orElseGet(() -> BigDecimal.ZERO);
                    BigDecimal bnbzssr = incomeentryentity.stream().filter(s -> ((JSONObject) s).getString("incometype").equals("5")).map(s -> ((JSONObject) s).getBigDecimal("incomerate")).findFirst().orElseGet(() -> BigDecimal.ZERO);
                    // Example: code 4 = 1000 and code 5 = 1200 fails; equal amounts pass.
                    if(bnbzssr.compareTo(bnsrze) > 0){
                        logger.log(index, ResManager.loadKDString("本年不征税收入不能大于本年收入总额", "HighTechAccountImportPlugin_5", "taxc-tccit")).fail();
                        it.remove();
                        continue;
                    }
                }
                //研发费用
                JSONArray developentryentity = data.getJSONArray("developentryentity");
                if(developentryentity != null){
                    // Same grouping and null-code behaviour as for income rows, keyed by
                    // developtype.
                    Map<String, List<Object>> developtypeMap = developentryentity.stream().collect(Collectors.groupingBy(s -> ((JSONObject) s).getString("developtype")));
                    Set<String> developtypes = developtypeMap.entrySet().stream().filter(s -> s.getValue().size() > 1).map(s -> s.getKey()).collect(Collectors.toSet());
                    if(developtypes != null && developtypes.size() > 0){
                        String msg = developtypes.stream().map(s -> developComboItemMap.get(s)).collect(Collectors.joining(","));
                        logger.log(index, String.format(ResManager.loadKDString("项目：【%s】重复，请检查", "HighTechAccountImportPlugin_2", "taxc-tccit"), msg)).fail();
                        it.remove();
                        continue;
                    }
                    // The codes not required here (8, 9, 12, 13, 14 and 16) are exactly the rows
                    // recombine computes.
                    ArrayList<String> mustInputItems = Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "10", "11", "15");
                    if(!developtypeMap.keySet().containsAll(mustInputItems)){
                        String msg = mustInputItems.stream().map(s -> developComboItemMap.get(s)).collect(Collectors.joining(","));
                        logger.log(index,String.format(ResManager.loadKDString("研发费用项目类型：%s为必录项，请检查",
                                "HighTechAccountImportPlugin_6", "taxc-tccit"), msg)).fail();
                        it.remove();
                        continue;
                    }
                    int developindex = index;
                    boolean developFlag = false;
                    for (Object o : developentryentity) {
                        JSONObject o1 = (JSONObject) o;
                        // Only the three year columns are checked, because recombine overwrites
                        // developrate on every row.
                        Set<String> columns = Lists.newArrayList("curryear", "pretwoyear", "prethreeyear").stream().filter(s -> !isNumeric(o1.getString(s))).collect(Collectors.toSet());
                        if(columns != null && columns.size() > 0){
                            String msg = columns.stream().map(s -> allProperties.get(s)).collect(Collectors.joining(","));
                            logger.log(developindex, String.format(ResManager.loadKDString("%s应为数值", "HighTechAccountImportPlugin_4", "taxc-tccit"), msg)).fail();
                            developFlag = true;
                        }
                        developindex++;
                    }
                    if(developFlag){
                        it.remove();
                        continue;
                    }
                }
                // A true result drops the bill. Nothing is logged here, so any message comes from
                // hasMaxValue.
                boolean hasMaxValue = hasMaxValue(billdata, logger, "1");
                if(hasMaxValue){
                    it.remove();
                }
            } catch (Exception e) {
                // Any exception, including a bad cast or null code, fails only this bill, and the
                // loop goes on.
                logger.log(index, e.getMessage()).fail();
                it.remove();
            }
        }
    }

    @Override
    public void recombine(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> currentOption = (Map)this.getCurrentOption();
        // Read again here to decide whether the existing ledger's rows are cleared.
        String importtype = (String)currentOption.get("importtype");
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            //年度设置为年的第一天
            data.put("year",DateUtils.getFirstDateOfYear(data.getDate("year")));
            // Both fields get the same ratio, computed twice from peoples and totalpeoples.
            data.put("keyrate1",getPeopleRate(data));
            data.put("peoplerate",getPeopleRate(data));
            String orgNumebr = Optional.ofNullable((JSONObject) data.get("org")).map(s -> s.getString("number")).orElseThrow(() -> new KDBizException("org number can not empty!"));
            JSONArray incomeentryentity = data.getJSONArray("incomeentryentity");
            if(incomeentryentity != null){
                // Fills codes 1..7 with zero rows where missing and sorts them by code. Row 3 is
                // then met after rows 1 and 2, row 6 after rows 4 and 5, and row 7 last; unsorted,
                // a derived row could read a not-yet-set zero.
                incomeentryentity = completesItems(incomeentryentity,"incometype",7, t -> createIncomeRow(t,BigDecimal.ZERO));
                BigDecimal amount1 = BigDecimal.ZERO;
                BigDecimal amount2 = BigDecimal.ZERO;
                BigDecimal amount3 = BigDecimal.ZERO;
                BigDecimal amount4 = BigDecimal.ZERO;
                BigDecimal amount5 = BigDecimal.ZERO;
                BigDecimal amount6 = BigDecimal.ZERO;
                BigDecimal amount7 = BigDecimal.ZERO;
                // Example: 1 = 100 and 2 = 50 give row 3 = 150; 4 = 1000 and 5 = 200 give row 6 =
                // 800; row 7 then receives bigDecimalDivide(150, 800, 4, 4).
                for (Object o3 : incomeentryentity) {
                    JSONObject row = (JSONObject) o3;
                    String incometype = row.getString("incometype");
                    if("1".equals(incometype)){
                        amount1 = row.getBigDecimal("incomerate");
                    }
                    if("2".equals(incometype)){
                        amount2 = row.getBigDecimal("incomerate");
                    }
                    if("3".equals(incometype)){
                        // Row 3 always replaces whatever was imported for it with the sum of rows
                        // 1 and 2.
                        amount3 = amount1.add(amount2);
                        row.put("incomerate",amount3);
                    }
                    if("4".equals(incometype)){
                        amount4 = row.getBigDecimal("incomerate");
                    }
                    if("5".equals(incometype)){
                        amount5 = row.getBigDecimal("incomerate");
                    }
                    if("6".equals(incometype)){
                        amount6 = amount4.subtract(amount5);
                        row.put("incomerate",amount6);
                    }
                    if("7".equals(incometype)){
                        // The row-7 ratio is also stored on the header as keyrate2.
                        amount7 = bigDecimalDivide(amount3,amount6,4,4);
                        row.put("incomerate",amount7);
                        data.put("keyrate2",amount7);
                    }

                }
                // completesItems returns a new sorted array, so it must be put back into data.
                data.put("incomeentryentity",incomeentryentity);
            }
            JSONArray developentryentity = data.getJSONArray("developentryentity");
            if(developentryentity != null){
                // Fills codes 1..16 with zero rows and sorts them, so rows are visited in code
                // order. Later derived rows read values already written to earlier ones: 8 before
                // 9, 12 before 13, 9 and 13 before 14, and 14 and 15 before 16.
                developentryentity = completesItems(developentryentity,"developtype",16, t -> createDevelopRow(t,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO));
                BigDecimal curryearSum1_6 = BigDecimal.ZERO;
                BigDecimal pretwoyearSum1_6 = BigDecimal.ZERO;
                BigDecimal prethreeyearSum1_6 = BigDecimal.ZERO;
                for (Object o3 : developentryentity) {
                    JSONObject row = (JSONObject) o3;
                    String developtype = row.getString("developtype");
                    // Rows in this group end with developrate set to their row sum; rows 8, 9 and
                    // 12 have their columns rewritten first.
                    if(Lists.newArrayList("1","2","3","4","5","6","7","8","9","10","11","12","15").contains(developtype)){
                        if(Lists.newArrayList("1","2","3","4","5","6").contains(developtype)){
                            // Because of the sort, these running sums cover all of rows 1 to 6 by
                            // the time row 8 is reached.
                            curryearSum1_6 = curryearSum1_6.add(row.getBigDecimal("curryear"));
                            pretwoyearSum1_6 = pretwoyearSum1_6.add(row.getBigDecimal("pretwoyear"));
                            prethreeyearSum1_6 = prethreeyearSum1_6.add(row.getBigDecimal("prethreeyear"));
                        }
                        if("8".equals(developtype)){
                            // The map is rebuilt from the current rows each time it is needed, so
                            // it reflects values written earlier in this loop. Example: a rows 1–6
                            // current-year total of 1000 gives 1000 × 0.2 = 200.0, and 200.0 ÷ 0.8
                            // at two decimals HALF_UP = 250.00. That value goes to
                            // BigDecimalUtil.min with row 7's current-year value.
                            Map<String, BigDecimal> entryToTransferMap = this.entryToTransferMap(developentryentity);
                            //取1:6合计*0.2/0.8与7的较小值
                            row.put("curryear",BigDecimalUtil.min(
                                    curryearSum1_6.multiply(ZERO_POINT_TWO).divide(ZERO_POINT_EIGHT,2,BigDecimal.ROUND_HALF_UP),
                                    entryToTransferMap.get("7_curryear")));
                            row.put("pretwoyear",BigDecimalUtil.min(
                                    pretwoyearSum1_6.multiply(ZERO_POINT_TWO).divide(ZERO_POINT_EIGHT,2,BigDecimal.ROUND_HALF_UP),
                                    entryToTransferMap.get("7_pretwoyear")));
                            row.put("prethreeyear",BigDecimalUtil.min(
                                    prethreeyearSum1_6.multiply(ZERO_POINT_TWO).divide(ZERO_POINT_EIGHT,2,BigDecimal.ROUND_HALF_UP),
                                    entryToTransferMap.get("7_prethreeyear")));
                        }
                        if("9".equals(developtype)){
                            Map<String, BigDecimal> entryToTransferMap = this.entryToTransferMap(developentryentity);
                            // Row 9 is the rows 1–6 sum plus row 8 per column; for example, 1000 +
                            // 250.00 = 1250.00.
                            row.put("curryear",curryearSum1_6.add(entryToTransferMap.get("8_curryear")));
                            row.put("pretwoyear",pretwoyearSum1_6.add(entryToTransferMap.get("8_pretwoyear")));
                            row.put("prethreeyear",prethreeyearSum1_6.add(entryToTransferMap.get("8_prethreeyear")));
                        }
                        if("12".equals(developtype)){
                            // Example: 1000 plus row 7 = 200 gives 1200 × 0.4 = 480.0, and 480.0 ÷
                            // 0.6 = 800.00. That value is passed to BigDecimalUtil.min with row
                            // 11's value.
                            Map<String, BigDecimal> entryToTransferMap = this.entryToTransferMap(developentryentity);
                            //取(1:6+7)*0.4/0.6与11的较小值
                            row.put("curryear",BigDecimalUtil.min(
                                    curryearSum1_6.add(entryToTransferMap.get("7_curryear"))
                                            .multiply(ZERO_POINT_FOUR).divide(ZERO_POINT_SIX,2,BigDecimal.ROUND_HALF_UP),
                                    entryToTransferMap.get("11_curryear")));
                            row.put("pretwoyear",BigDecimalUtil.min(
                                    pretwoyearSum1_6.add(entryToTransferMap.get("7_pretwoyear"))
                                            .multiply(ZERO_POINT_FOUR).divide(ZERO_POINT_SIX,2,BigDecimal.ROUND_HALF_UP),
                                    entryToTransferMap.get("11_pretwoyear")));
                            row.put("prethreeyear",BigDecimalUtil.min(
                                    prethreeyearSum1_6.add(entryToTransferMap.get("7_prethreeyear"))
                                            .multiply(ZERO_POINT_FOUR).divide(ZERO_POINT_SIX,2,BigDecimal.ROUND_HALF_UP),
                                    entryToTransferMap.get("11_prethreeyear")));
                        }
                        // developrate is the three columns summed by getRowSum.
                        row.put("developrate",this.getRowSum(row));
                    }
                    if("13".equals(developtype)){
                        Map<String, BigDecimal> entryToTransferMap = this.entryToTransferMap(developentryentity);
                        // Code 13 is outside the list above, so its developrate is set here.
                        // Example: (row 10 = 500 + row 12 = 800.00) × 0.8 = 1040.000, which is
                        // stored as 1040.00.
                        row.put("curryear",entryToTransferMap.get("10_curryear").add(entryToTransferMap.get("12_curryear")).multiply(ZERO_POINT_EIGHT).setScale(2,BigDecimal.ROUND_HALF_UP));
                        row.put("pretwoyear",entryToTransferMap.get("10_pretwoyear").add(entryToTransferMap.get("12_pretwoyear")).multiply(ZERO_POINT_EIGHT).setScale(2,BigDecimal.ROUND_HALF_UP));
                        row.put("prethreeyear",entryToTransferMap.get("10_prethreeyear").add(entryToTransferMap.get("12_prethreeyear")).multiply(ZERO_POINT_EIGHT).setScale(2,BigDecimal.ROUND_HALF_UP));
                        row.put("developrate",this.getRowSum(row));
                    }
                    if("14".equals(developtype)){
                        Map<String, BigDecimal> entryToTransferMap = this.entryToTransferMap(developentryentity);
                        // Row 14 adds rows 9 and 13 column by column. Its developrate is the sum
                        // of their developrates, not of its own columns.
                        row.put("curryear",entryToTransferMap.get("9_curryear").add(entryToTransferMap.get("13_curryear")));
                        row.put("pretwoyear",entryToTransferMap.get("9_pretwoyear").add(entryToTransferMap.get("13_pretwoyear")));
                        row.put("prethreeyear",entryToTransferMap.get("9_prethreeyear").add(entryToTransferMap.get("13_prethreeyear")));
                        row.put("developrate",entryToTransferMap.get("9_developrate").add(entryToTransferMap.get("13_developrate")));
                    }
                    if("16".equals(developtype)){
                        Map<String, BigDecimal> entryToTransferMap = this.entryToTransferMap(developentryentity);
                        // Only developrate is set on row 16, as the ratio of rows 14 and 15; its
                        // year columns stay as they were. The same ratio becomes keyrate3.
                        BigDecimal rate = bigDecimalDivide(entryToTransferMap.get("14_developrate"), entryToTransferMap.get("15_developrate") , 4, 4);
                        row.put("developrate",rate);
                        data.put("keyrate3",rate);
                    }
                }
            }
            // The check runs again on the derived values, which did not exist during beforeSave.
            boolean hasMaxValue = hasMaxValue(rowdata, logger, "1");
            if(hasMaxValue){
                it.remove();
                continue;
            }
            // Under override, the existing ledger's entry rows are cleared and saved once the
            // bill has passed hasMaxValue, so imported rows replace them instead of adding to them.
            if (Lists.newArrayList("override","overridenew").contains(importtype)){
                // Uses the year already moved to the first day of the year.
                DynamicObject object = highTechAccountService.queryOne(orgNumebr, data.getDate("year"));
                if(object != null){
                    object.getDynamicObjectCollection("incomeentryentity").clear();
                    object.getDynamicObjectCollection("developentryentity").clear();
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            }
            // completesItems also appended the missing rows to the original array, so data held
            // them unsorted until this line. A bill without development rows gets null here.
            data.put("developentryentity",developentryentity);
        }
    }
    /**
     * Flattens the rows into keys such as "7_curryear" or "14_developrate". A row missing a column
     * maps to null, and a repeated code would overwrite the earlier entry.
     */
    private Map<String, BigDecimal> entryToTransferMap(JSONArray developentryentity) {
        Map<String, BigDecimal> map = new HashMap<>(16);
        for (Object o : developentryentity) {
            JSONObject row = (JSONObject) o;
            String developtype = row.getString("developtype");
            ArrayList<String> columns = Lists.newArrayList("curryear", "pretwoyear", "prethreeyear","developrate");
            for (String column : columns) {
                BigDecimal bigDecimal = row.getBigDecimal(column);
                map.put(developtype + "_" + column,bigDecimal);
            }
        }
        return map;
    }

    /**
     * Example: 30 staff of 100 total passes 30 and 100 to bigDecimalDivide with 4 and 4.
     */
    private BigDecimal getPeopleRate(JSONObject data) {
        BigDecimal peoples = data.getBigDecimal("peoples");
        BigDecimal totalpeoples = data.getBigDecimal("totalpeoples");
        return bigDecimalDivide(peoples, totalpeoples, 4, 4);
    }

    /**
     * Used by recombine to build zero-amount filler rows for missing income codes.
     */
    public JSONObject createIncomeRow(String incometype, BigDecimal amount) {
        JSONObject row = new JSONObject();
        row.put("incometype",incometype);
        row.put("incomerate",amount);
        return row;
    }

    /**
     * The parameter named incometype fills the developtype field.
     */
    public JSONObject createDevelopRow(String incometype, BigDecimal curryear, BigDecimal pretwoyear, BigDecimal prethreeyear, BigDecimal developrate) {
        JSONObject row = new JSONObject();
        row.put("developtype",incometype);
        row.put("curryear",curryear);
        row.put("pretwoyear",pretwoyear);
        row.put("prethreeyear",prethreeyear);
        row.put("developrate",developrate);
        return row;
    }
    /**
     * Example: 100.5 + 200.25 + 0 = 300.75, set to scale 2 with HALF_UP.
     */
    public BigDecimal getRowSum(JSONObject jsonObject){
        return Lists.newArrayList("curryear", "pretwoyear", "prethreeyear")
                .stream().map(s -> jsonObject.getBigDecimal(s)).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2,BigDecimal.ROUND_HALF_UP);
    }
    /**
     * Adds a row built by rowFunction for each code 1..rows that is missing, then sorts by numeric
     * code and sets rowNum to the code.
     */
    public JSONArray completesItems(JSONArray entryentity,String type,int rows,Function<String,JSONObject> rowFunction){
        // Codes already present, kept in entry order.
        List<String> types = entryentity.stream().map(s -> ((JSONObject) s).getString(type)).collect(Collectors.toList());
        List<String> allTypes = IntStream.rangeClosed(1, rows).boxed().map(s -> String.valueOf(s)).collect(Collectors.toList());
        // Example: rows = 7 and present codes 1, 2, 4, 5 leave 3, 6 and 7 to add.
        allTypes.removeAll(types);
        if(allTypes != null && allTypes.size() > 0){
            for (String t : allTypes) {
                // The new rows are appended to the array passed in, so the caller's original array
                // changes too.
                entryentity.add(rowFunction.apply(t));
            }
        }
        // Sorts by the code as an integer, so 10 follows 9 rather than 1. A non-numeric code would
        // make getInteger fail.
        entryentity = entryentity.stream().sorted(Comparator.comparing(s -> ((JSONObject) s).getInteger(type))).collect(Collectors.toCollection(JSONArray::new));
        // rowNum becomes the code itself, so row 16 has rowNum 16.
        entryentity.stream().forEach(s -> ((JSONObject) s).put("rowNum", ((JSONObject) s).getInteger(type)));
        return entryentity;
    }

}
