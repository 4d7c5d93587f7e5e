/*
 * Calculates and stores the yearly share rates of the organizations in a summary group, and writes
 * operation log entries for data collection, viewing a summary scheme and calculating shares.
 * doCalcShare loads the group, takes the first row whose declaration is "2" as the organization
 * for the permission and enablement checks and the log, then splits the group's rows into bills to
 * recalculate and bills whose rates are cleared. updateEntry weights each bill's income, salary
 * and asset against their totals by three per-organization assist parameters, keeps each rate
 * within [0,1], adds any gap from 1 to the largest rate and saves. Each log helper resolves a
 * localized name and description before calling OperatorDialogUtils.
 */
package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class BranchShareServiceHelper {
    private static final String TCCIT_BRANCH_SHARE = "tccit_branch_share";
    private static final String PERIOD = "period";
    /**
     * Node id of the tree root, which is not a concrete summary scheme and is rejected by
     * doCalcShare.
     */
    private static final String ROOT_NODE_ID = "0";

    /**
     * 数据采集 记录日志
     */
    public static void addDataCollectLog(List<DynamicObject> showBillList) {
        // One log entry per bill, keyed by that bill's organization; an empty list writes nothing.
        for (DynamicObject object : showBillList) {
            String opName = getDataCollectOpName();
            String opDescription = getDataCollectOpDescription();
            OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, object.getLong("org.id"));
        }
    }

    /**
     * 查看汇总方案 记录日志
     */
    public static void addViewSumSchemeLog(String currentNode) {
        // currentNode must parse as a long, otherwise Long.parseLong throws before any query runs.
        TaxResult<List<DynamicObject>> result = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIds(Collections.singletonList(Long.parseLong(currentNode)), "2");
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject orgGroup = result.getData().get(0);
            DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
            // Only the first row with declaration "2" is used; when no row has it, no log is
            // written.
            Optional<Long> optional = orgrow.stream().filter(d -> "2".equals(d.getString("declaration"))).map(d -> d.getLong("orgid.id")).findFirst();
            if (optional.isPresent()) {
                String opName = getViewSumSchemeOpName();
                String opDescription = getViewSumSchemeOpDescription(orgGroup);
                OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, optional.get());
            }
        }
    }

    /**
     * 计算分配比例 记录日志
     */
    private static void addCalcShareLog(Long orgId, String orgGroupName) {
        String opName = getCalcShareOpName();
        String opDescription = getCalcShareOpDescription(orgGroupName);
        OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, orgId);
    }

    private static String getDataCollectOpName() {
        return ResManager.loadKDString("数据采集", "BranchShareServiceHelper_0", "taxc-tccit", new Object[0]);
    }

    private static String getDataCollectOpDescription() {
        return ResManager.loadKDString("打开数据采集弹窗", "BranchShareServiceHelper_1", "taxc-tccit", new Object[0]);
    }

    private static String getViewSumSchemeOpName() {
        return ResManager.loadKDString("查看汇总方案", "BranchShareServiceHelper_2", "taxc-tccit", new Object[0]);
    }

    private static String getViewSumSchemeOpDescription(DynamicObject orgGroup) {
        return String.format(ResManager.loadKDString("查看【%s】汇总方案", "BranchShareServiceHelper_3", "taxc-tccit", new Object[0]), orgGroup.getString("name"));
    }

    private static String getCalcShareOpName() {
        return ResManager.loadKDString("计算分配比例", "BranchShareServiceHelper_4", "taxc-tccit", new Object[0]);
    }

    private static String getCalcShareOpDescription(String orgGroupName) {
        return String.format(ResManager.loadKDString("计算【%s】汇总方案的分配比例", "BranchShareServiceHelper_5", "taxc-tccit", new Object[0]), orgGroupName);
    }

    /**
     * 执行计算分配比例
     */
    public static void doCalcShare(IFormView view, String nodeId, Date period) {
        // Rejects an empty node and the root before anything is queried.
        if(EmptyCheckUtils.isEmpty(nodeId) || ROOT_NODE_ID.equals(nodeId)){
            throw new KDBizException(ResManager.loadKDString("请选择需要计算分配比例的具体汇总方案", "BranchSharePlugin_5", "taxc-tccit", new Object[0]));
        }
        // 查询汇总方案
        TaxResult<List<DynamicObject>> result = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIds(Collections.singletonList(Long.parseLong(nodeId)), "2");
        // An unknown group ends the call silently, with no save and no log.
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            return;
        }
        DynamicObject orgGroup = result.getData().get(0);
        DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
        Optional<Long> optional = orgrows.stream().filter(d -> "2".equals(d.getString("declaration"))).map(d -> d.getLong("orgid.id")).findFirst();
        // Stays 0 when no row has declaration "2", so the checks and the log then use organization
        // 0.
        Long hzOrgId = 0L;
        if (optional.isPresent()) {
            hzOrgId = optional.get();
        }
        // 当前组织权限校验
        if (OrgCheckUtil.orgAuth(String.valueOf(hzOrgId), view, null, false)) {
            throw new KDBizException(ResManager.loadKDString("当前用户无计算分配比例权限，无法完成计算", "BranchSharePlugin_7", "taxc-tccit", new Object[0]));
        }
        // 是否启用校验
        if (OrgCheckUtil.orgEnable(view, hzOrgId, true)) {
            return;
        }

        boolean participation = orgGroup.getBoolean("participation");

        List<Long> orgIdList = new ArrayList<>(orgrows.size());
        List<Long> updateOrgList = new ArrayList<>(orgrows.size());
        for (DynamicObject orgrow : orgrows) {
            long orgId = orgrow.getLong("orgid.id");
            String dc = orgrow.getString("declaration");
            String shareid = orgrow.getString("shareid");
            // When participation is false only rows with declaration "3" are kept; when it is true
            // every row is kept.
            if (!"3".equals(dc) && !participation) {
                continue;
            }
            // shareid is compared as text: "true" sends the organization to recalculation,
            // anything else, null included, sends it to clearing. Example: rows with declaration
            // "3" and shareid "true", "true", "false" with participation false give two
            // recalculated and one cleared.
            if ("true".equals(shareid)) {
                orgIdList.add(orgId);
            } else {
                updateOrgList.add(orgId);
            }
        }
        QFilter  usableFilter = new QFilter("usable", "=", "1");
        if (orgIdList.size() > 0) {
            // 有效的分支机构和总机构
            QFilter orgFilter = new QFilter("org", "in", orgIdList).or(new QFilter("org", "=", hzOrgId).and(new QFilter("hbfnszt", "=", "0")));
            // 期间所属年度
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
            Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
            // Covers bills from the first to the last date of the year of period, as DateUtils
            // computes them, not just the single period.
            QFilter periodFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
            // Sorting by id fixes the loop order in updateEntry, which decides which bill wins a
            // tie for the largest rate.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tccit_branch_share_bill", "id,org,income,salary,asset,sharerate,initsharerate,operator,operatetime",
                    new QFilter[]{orgFilter, periodFilter, usableFilter}, "id");
            updateEntry(dynamicObjects, period, view);
        }
        if (updateOrgList.size() > 0) {
            QFilter orgFilter = new QFilter("org", "in", updateOrgList);
            // 期间所属年度
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
            Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
            QFilter periodFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tccit_branch_share_bill", "id,sharerate,initsharerate",
                    new QFilter[]{orgFilter, periodFilter, usableFilter});
            // The bills are kept and only their two rate fields are set to null.
            Arrays.stream(dynamicObjects).forEach(bill -> {
                bill.set("sharerate", null);
                bill.set("initsharerate", null);
            });
            SaveServiceHelper.update(dynamicObjects);
        }
        // Logged only after both the recalculation and the clearing have been saved.
        addCalcShareLog(hzOrgId, orgGroup.getString("name"));
    }

    private static void updateEntry(DynamicObject[] entryentity, Date period, IFormView view) {
        // Totals over all loaded bills; an empty array gives zero for each.
        BigDecimal totalIncome = Arrays.stream(entryentity).map(e -> e.getBigDecimal("income")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal totalSalary = Arrays.stream(entryentity).map(e -> e.getBigDecimal("salary")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal totalAsset = Arrays.stream(entryentity).map(e -> e.getBigDecimal("asset")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal hundred = new BigDecimal(100);
        BigDecimal totalRate = BigDecimal.ZERO;
        DynamicObject maxRateDyo = null;
        String date = DateUtils.formatHMS(new Date());
        for (DynamicObject bill : entryentity) {
            String orgId = bill.getString("org.id");
            BigDecimal income = bill.getBigDecimal("income");
            BigDecimal salary = bill.getBigDecimal("salary");
            BigDecimal asset = bill.getBigDecimal("asset");
            // Each weight comes from an assist parameter for this organization and year, and is 0
            // when none is found.
            BigDecimal rateA = getRate(period, "FZJGYYSR", orgId);
            BigDecimal rateB = getRate(period, "FZJGZGXC", orgId);
            BigDecimal rateC = getRate(period, "FZJGZCZE", orgId);
            BigDecimal a = BigDecimal.ZERO;
            // A zero total skips that factor, leaving it 0, so no division by zero occurs.
            if (totalIncome.compareTo(BigDecimal.ZERO) != 0) {
                // Share of the total times the weight, divided by 100. Example: income 300 of 1000
                // with weight 35 gives 0.3 × 35 / 100 = 0.105.
                a = income.divide(totalIncome, 10, RoundingMode.HALF_UP).multiply(rateA).divide(hundred, 10, RoundingMode.HALF_UP);
            }
            BigDecimal b = BigDecimal.ZERO;
            if (totalSalary.compareTo(BigDecimal.ZERO) != 0) {
                b = salary.divide(totalSalary, 10, RoundingMode.HALF_UP).multiply(rateB).divide(hundred, 10, RoundingMode.HALF_UP);
            }
            BigDecimal c = BigDecimal.ZERO;
            if (totalAsset.compareTo(BigDecimal.ZERO) != 0) {
                c = asset.divide(totalAsset, 10, RoundingMode.HALF_UP).multiply(rateC).divide(hundred, 10, RoundingMode.HALF_UP);
            }
            // 结果
            BigDecimal rate = a.add(b).add(c).setScale(10, RoundingMode.HALF_UP);
            // Any rate below 0 or above 1 aborts the whole call; nothing is saved because the save
            // follows the loop.
            if (BigDecimal.ZERO.compareTo(rate) > 0 || BigDecimal.ONE.compareTo(rate) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s（税务组织）当前分配比例超出数值范围[0,1]，请检查并修改分配比例明细数据。", "BranchShareServiceHelper_6", "taxc-tccit", new Object[0]), bill.getString("org.name")));
            }
            // 分配比例最大的记录
            if (maxRateDyo == null) {
                maxRateDyo = bill;
            }else {
                // The current largest bill was already given its sharerate in an earlier pass, so
                // its stored value is what the new rate is compared with.
                String sharerate = maxRateDyo.getString("sharerate");
                if (StringUtils.isNotBlank(sharerate)) {
                    // Only a strictly greater rate replaces the current largest, so ties keep the
                    // earlier bill in id order.
                    if (rate.compareTo(new BigDecimal(sharerate)) > 0) {
                        maxRateDyo = bill;
                    }
                }
            }
            totalRate = totalRate.add(rate);

            RequestContext context = RequestContext.get();
            // toPlainString stores the rate without exponent notation, so the string can be parsed
            // back later.
            bill.set("sharerate", rate.toPlainString());
            bill.set("initsharerate", rate.toPlainString());
            bill.set("operator", context.getUserName());
            // Every bill in one call gets the same timestamp, taken once before the loop.
            bill.set("operatetime", date);
        }
        // 合计不为1时，差额计入分配比例最大的记录
        if (maxRateDyo != null && totalRate.compareTo(BigDecimal.ONE) != 0) {
            String sharerateStr = maxRateDyo.getString("sharerate");
            if (StringUtils.isNotBlank(sharerateStr)) {
                BigDecimal sharerate = new BigDecimal(sharerateStr);
                // Adds 1 minus the total, which raises the rate when the sum is short and lowers
                // it when the sum exceeds 1.
                sharerate = sharerate.add(BigDecimal.ONE).subtract(totalRate);
                maxRateDyo.set("sharerate", sharerate.toPlainString());
                maxRateDyo.set("initsharerate", sharerate.toPlainString());
            }
        }
        // A single save writes all recalculated bills together, including the adjusted largest
        // rate.
        SaveServiceHelper.save(entryentity);
    }

    /**
     * Reads the assist parameter with code number for orgId across the year of period; only the
     * first returned value is used, and a value that is not numeric makes new BigDecimal throw.
     */
    private static BigDecimal getRate(Date period, String number, String orgId) {
        Date startDate = DateUtils.getFirstDateOfYear(period);
        Date endDate = DateUtils.getLastDateOfYear(period);
        // The start and end of the year are passed as formatted strings, which is the form
        // queryAssistParams takes.
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        List<String> deductionRateList = AssistService.queryAssistParams(number, orgId, skssqq, skssqz);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }
}
