/*
 * Validates and completes government-subsidy deferral bills during a batch import keyed by
 * organization and bill number. beforeSave checks each bill in a fixed order: organization, total
 * amount, contract dates, accounting method, then the received-subsidy rows and the
 * carry-forward-to-profit-and-loss rows. At the first stage that fails, it logs a failure against
 * the bill's row and removes the bill from the list it was given. recombine handles override
 * imports by emptying both entry collections of an already stored bill with the same organization
 * and bill number and saving it. It also writes three totals derived from the entry amounts into
 * each bill's data.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.taxbook.GovSubsidyDeferService;

/**
 * The shared service is used only by recombine, to look up an existing bill by organization number
 * and bill number.
 */
public class GovSubsidyDeferImportPlugin extends AbstractBatchImportPlugin {

    /**
     * Static, so one service instance is shared by every instance of this plugin.
     */
    private static GovSubsidyDeferService deferService = new GovSubsidyDeferService();

    @Override
    protected boolean isForceBatch() {
        // Always true, so this import is forced to run in batches.
        return true;
    }

    @Override
    public String getDefaultKeyFields() {
        // The same org/billno pair is what recombine passes to queryByUnionKey when replacing
        // existing entries.
        return "org,billno";
    }

    @Override
    public List<String> getDefaultLockUIs() {
        // Only the key-fields control is locked, so users cannot change the org,billno key set on
        // the import form.
        return Collections.singletonList("keyfields");
    }


    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        //补助收入递延明细表导入时批量检查补助收入,结转损益数据
        Iterator<ImportBillData> it = billdatas.iterator();
        // An explicit iterator is needed so a failing bill can be removed with it.remove() while
        // looping; a for-each removal would throw ConcurrentModificationException.
        while (it.hasNext()){
            ImportBillData billdata = it.next();
            // The bill's first row number, used for every bill-level log message.
            int index = billdata.getStartIndex();
            Map<String, String> allProperties = getAllProperties(billdata);
            try {
                JSONObject data = billdata.getData();

                // A missing org throws here; the catch block at the end logs the message and drops
                // the bill.
                String orgNumebr = Optional.ofNullable(data.get("org"))
                        .map(s -> ((JSONObject) s).getString("number"))
                        .orElseThrow(() -> new KDBizException("org number can not empty!"));
                //检查组织
                DataResultVo dataResultVo = checkOrg(orgNumebr,
                        "tccit_gov_subsidy_defer", "47156aff000000ac");
                if (!dataResultVo.getSuccess()) {
                    logger.log(index, dataResultVo.getMessage()).fail();
                    it.remove();
                    continue;
                }
                // An absent or non-numeric total becomes zero, so it then fails the positive check
                // below; for example "abc" gives 0 and the bill is rejected.
                BigDecimal totalamt = Optional.ofNullable(data.getString("totalamt"))
                        .filter(s -> isNumeric(s))
                        .map(BigDecimal::new).orElseGet(() -> {
                            return BigDecimal.ZERO;
                        });
                // The condition is true when totalamt is zero or negative; only strictly positive
                // totals pass.
                if (BigDecimal.ZERO.compareTo(totalamt) >= 0){
                    logger.log(index, String.format(ResManager.loadKDString("%s应为大于0的数值","GovSubsidyDeferImportPlugin_0","taxc-tccit", new Object[0]),
                            allProperties.get("totalamt"))).fail();
                    it.remove();
                    continue;
                }
                //检查日期
                Set<DataResultVo> collect1 = Lists.newArrayList(
                        "contractstart", "contractend")
                        .stream()
                        .map(s -> validDate(data.getString(s), allProperties.get(s),index))
                        .filter(s -> !s.getSuccess()).collect(Collectors.toSet());
                // Messages from both date checks are joined with commas, so both bad dates are
                // reported in one log entry.
                if (collect1 != null && collect1.size() > 0) {
                    String msg = collect1.stream().map(s -> s.getMessage())
                            .collect(Collectors.joining(","));
                    logger.log(index, msg).fail();
                    it.remove();
                    continue;
                }
                // These reads come only after validDate has accepted both strings.
                Date contractstart = data.getDate("contractstart");
                Date contractend = data.getDate("contractend");
                // after() is strict, so a contract that starts and ends on the same date is
                // accepted.
                if (contractstart.after(contractend)) {
                    logger.log(index,
                            ResManager.loadKDString("合同期间（止）的时间应晚于晚于合同期间（起）的时间","GovSubsidyDeferImportPlugin_1","taxc-tccit", new Object[0]))
                            .fail();
                    it.remove();
                    continue;
                }
                //核算方式校验
                String accountingmethod = data.getString("accountingmethod");
                // Only the codes "1" and "2" are accepted; a null or blank method also fails and
                // is echoed in the message.
                if (!Lists.newArrayList("1", "2").contains(accountingmethod)) {
                    logger.log(index, String.format(ResManager.loadKDString("核算方式匹配不到下拉选项：%s","GovSubsidyDeferImportPlugin_2","taxc-tccit", new Object[0]),
                            accountingmethod))
                            .fail();
                    it.remove();
                    continue;
                }
                JSONArray recSubsidy = data.getJSONArray("tccit_rec_subsidy");
                BigDecimal sumSAmount = BigDecimal.ZERO;
                if (recSubsidy != null) {
                    // Each entry row is logged at the bill's start row plus its position, assuming
                    // entries occupy consecutive rows.
                    int recSubIndex = index;
                    boolean recFlag = false;
                    // Every entry is checked even after one fails, so all entry errors are logged
                    // before the bill is removed once.
                    for (Object recSub : recSubsidy) {
                        JSONObject o = (JSONObject)recSub;
                        Set<String> collect = Lists.newArrayList(
                                "s_bookeddate",
                                "s_amount")
                                .stream()
                                .filter(s -> Objects.isNull(o.get(s))).collect(Collectors.toSet());


                        if (collect != null && collect.size() > 0) {
                            String msg = collect.stream()
                                    .map(s -> allProperties.get(s))
                                    .collect(Collectors.joining(","));
                            logger.log(recSubIndex, String.format(ResManager.loadKDString("%s尚未录入","GovSubsidyDeferImportPlugin_3","taxc-tccit", new Object[0]),msg)).fail();
                            recFlag = true;
                        }
                        // Short-circuit order matters: getBigDecimal runs only on numeric text.
                        // Zero is allowed and negatives are rejected.
                        if (!isNumeric(o.getString("s_amount"))
                                || BigDecimal.ZERO.compareTo(o.getBigDecimal("s_amount")) > 0){
                            logger.log(recSubIndex, String.format(ResManager.loadKDString("%s应为大于等于0的数值","GovSubsidyDeferImportPlugin_4","taxc-tccit", new Object[0]),
                                    allProperties.get("s_amount"))).fail();
                            recFlag = true;
                        }
                        //检查日期
                        DataResultVo dataResultVo1 =
                                validDate(o.getString("s_bookeddate"), allProperties.get("s_bookeddate"),recSubIndex);
                        if (!dataResultVo1.getSuccess()){
                            logger.log(recSubIndex, dataResultVo1.getMessage()).fail();
                            recFlag = true;
                        }
                        recSubIndex++;
                    }
                    if (recFlag) {
                        it.remove();
                        continue;
                    }
                    // Reached only when every row passed, so no amount is null here. Example: a
                    // total of 100 with rows of 60 and 50 sums to 110 and is rejected.
                    sumSAmount = recSubsidy.stream()
                            .map(s -> ((JSONObject) s).getBigDecimal("s_amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (sumSAmount.compareTo(totalamt) > 0) {
                        // recSubIndex now points one row past the last subsidy entry.
                        logger.log(recSubIndex,
                                ResManager.loadKDString("收到补助金额合计不得超过合同总金额","GovSubsidyDeferImportPlugin_5","taxc-tccit", new Object[0])
                                ).fail();
                        it.remove();
                        continue;
                    }
                }
                // The carry-forward rows get the same per-row checks as the subsidy rows.
                JSONArray carryFwdLoss = data.getJSONArray("tccit_carry_fwd_loss");
                if (carryFwdLoss != null) {
                    int carryIndex = index;
                    boolean carryFlag = false;
                    for (Object o : carryFwdLoss) {
                        JSONObject j = (JSONObject)o;
                        Set<String> collect = Lists.newArrayList(
                                "j_bookeddate",
                                "j_amount")
                                .stream()
                                .filter(s -> Objects.isNull(j.get(s))).collect(Collectors.toSet());
                        if (collect != null && collect.size() > 0) {
                            String msg = collect.stream()
                                    .map(s -> allProperties.get(s))
                                    .collect(Collectors.joining(","));
                            logger.log(carryIndex, String.format(ResManager.loadKDString("%s尚未录入","GovSubsidyDeferImportPlugin_3","taxc-tccit", new Object[0]),msg)).fail();
                            carryFlag = true;
                        }
                        if (!isNumeric(j.getString("j_amount"))
                                || BigDecimal.ZERO.compareTo(j.getBigDecimal("j_amount")) > 0){
                            logger.log(carryIndex, String.format(ResManager.loadKDString("%s应为大于等于0的数值","GovSubsidyDeferImportPlugin_4","taxc-tccit", new Object[0]),
                                    allProperties.get("j_amount"))).fail();
                            carryFlag = true;
                        }
                        //检查日期
                        DataResultVo dataResultVo1 =
                                validDate(j.getString("j_bookeddate"), allProperties.get("j_bookeddate"),carryIndex);
                        if (!dataResultVo1.getSuccess()){
                            logger.log(carryIndex, dataResultVo1.getMessage()).fail();
                            carryFlag = true;
                        }
                        carryIndex++;
                    }
                    if (carryFlag) {
                        it.remove();
                        continue;
                    }
                    BigDecimal sumJAmount = carryFwdLoss.stream()
                            .map(s -> ((JSONObject) s).getBigDecimal("j_amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The limit is the subsidy sum, not the total amount. Example: subsidies of 80
                    // with carry-forwards of 30 and 60 (90) are rejected. Without subsidy rows,
                    // sumSAmount stays 0, so any positive carry-forward fails.
                    if (sumJAmount.compareTo(sumSAmount) > 0) {
                        logger.log(index,
                                ResManager.loadKDString("结转损益金额合计不得超过收到补助金额合计数","GovSubsidyDeferImportPlugin_6","taxc-tccit", new Object[0])
                        ).fail();
                        it.remove();
                        continue;
                    }
                }
                // A true result drops the bill, like any other failed check.
                boolean hasMaxValue = hasMaxValue(billdata,logger,"1");
                if (hasMaxValue){
                    it.remove();continue;
                }
            } catch (Exception e) {
                // Any unexpected error, such as a non-object entry failing a cast, fails only this
                // bill; the loop continues with the next one.
                logger.log(index, e.getMessage()).fail();
                it.remove();
            }
        }
    }

    @Override
    public void recombine(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The import type decides whether stored entries are replaced.
        Map<String, Object> currentOption = getCurrentOption();
        String importtype = (String) currentOption.get("importtype");
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            String billno = (String) data.get("billno");
            String orgNumebr = Optional.ofNullable(data.get("org"))
                    .map(s -> ((JSONObject) s).getString("number"))
                    .orElseThrow(() -> new KDBizException("org number can not empty!"));
            // For both override modes, the stored bill's subsidy and carry-forward rows are
            // cleared and saved first, so the imported rows replace them instead of adding to
            // them. Unmatched bills are left untouched.
            if (Lists.newArrayList("override", "overridenew").contains(importtype)) {
                DynamicObject object = deferService.queryByUnionKey(orgNumebr, billno);
                if (object != null) {
                    DynamicObjectCollection subsidy =
                            object.getDynamicObjectCollection("tccit_rec_subsidy");
                    subsidy.clear();
                    DynamicObjectCollection fwdloss =
                            object.getDynamicObjectCollection("tccit_carry_fwd_loss");
                    fwdloss.clear();
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            }

            JSONArray recSubsidy = data.getJSONArray("tccit_rec_subsidy");
            BigDecimal sumSAmount = BigDecimal.ZERO;
            if (recSubsidy != null) {
                // Subsidy rows without an amount are skipped, so the sum counts only filled
                // amounts.
                sumSAmount = recSubsidy.stream()
                        .filter(s -> Objects.nonNull(((JSONObject) s).get("s_amount")))
                        .map(s -> ((JSONObject) s).getBigDecimal("s_amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            JSONArray carryFwdLoss = data.getJSONArray("tccit_carry_fwd_loss");
            BigDecimal sumJAmount = BigDecimal.ZERO;
            if (carryFwdLoss != null) {
                sumJAmount = carryFwdLoss.stream()
                        .map(s -> ((JSONObject) s).getBigDecimal("j_amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // Example: subsidies of 80 and carry-forwards of 30 store 80, 30 and a remaining 50.
            data.put("ljsdbzamount",sumSAmount);
            data.put("ljjzsyamount",sumJAmount);
            data.put("sywjzamount",sumSAmount.subtract(sumJAmount));

        }
    }
}
