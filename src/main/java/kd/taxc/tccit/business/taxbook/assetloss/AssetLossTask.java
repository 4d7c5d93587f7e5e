/*
 * Runs as a scheduled task that creates one month's pre-tax asset-loss ledger records for one tax
 * org and one depreciation use. It reads the task parameters, resolves the org's accounting orgs,
 * and loads the accounting-difference rows and the default depreciation use. It then asks
 * ClearBillService for unsynced clear-bill groups, reserves one bill number per group, and
 * translates and saves records in batches. Progress goes out through feedbackProgress. The final
 * or error text goes out through feedbackCustomdata under "message", which AssetLossTaskClick
 * shows once the task ends.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssetLossTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(AssetLossTask.class);
    public static final String PARAM_JOB_NAME = "jobname";
    public static final String PARAM_ORG_ID = "orgId";
    public static final String PARAM_ORG_NAME = "orgName";
    public static final String PARAM_PERIOD = "period";
    public static final String PARAM_DEPREUSE_ID = "depreuseid";
    public static final String PARAM_DEPREUSE_NUMBER = "depreusenumber";
    public static final String PARAM_DEPREUSE_NAME = "depreusename";
    /**
     * Number of groups processed between saves, not the number of records saved.
     */
    private static final int batchsize = 200;
    private ClearBillService clearBillService = new ClearBillService();
    private AssetLossService assetLossService = new AssetLossService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "AssetLossTask_0", "taxc-tccit", new Object[0]), null);
        // Parameters are parsed through their string form, before the try block. A missing orgId
        // or depreuseid therefore throws here, without the error feedback below.
        long taxOrgId = Long.parseLong(String.valueOf(params.get(PARAM_ORG_ID)));
        Date period = DateUtils.stringToDate2(String.valueOf(params.get(PARAM_PERIOD)));
        Long depreuse = Long.parseLong(String.valueOf(params.get(PARAM_DEPREUSE_ID)));
        try {
            List<Long> accountOrgs = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId).getData();
            //会计与税法差异表数据
            Map<String, DynamicObject> accDiffMap = assetLossService.queryAccDiff(accountOrgs, period);
            //查询默认折旧用途
            DynamicObject defaultDepreuse = clearBillService.queryDefaultDepreuse();
            // Without a default use there is nothing to translate, because translate reads its
            // base amounts from the default-use row.
            if (defaultDepreuse == null) {
                feedbackCustomdata(ResManager.loadKDString("未查找到默认折旧用途卡片，请先维护一张默认折旧用途卡片（固定资产->基础设置->折旧用途）", "AssetLossTask_4", "taxc-tccit", new Object[0]));
                return;
            }
            long defaultDepreuseId = defaultDepreuse.getLong("id");
            //查询清理单，查找规则：已审核的清理单，会计主体为税务组织的下级，且在所选期间内，折旧用途为：（默认用途||选择的用途），且与会计与税法差异单对应存在，且没有同步过的数据（根据清理单号和资产编码）
            Map<String, List<DynamicObject>> clearBillMap = clearBillService.queryUnSyncedData(accDiffMap, taxOrgId, accountOrgs, period, depreuse, defaultDepreuseId);
            if (EmptyCheckUtils.isEmpty(clearBillMap)) {
                feedbackCustomdata(ResManager.loadKDString("尚未找到满足条件的清理单，请再次确认。", "AssetLossTask_1", "taxc-tccit", new Object[0]));
                return;
            }
            DynamicObject assetLoss = BusinessDataServiceHelper.newDynamicObject(AssetLossService.ASSET_LOSS_PRE_TAX);
            //根据组织id按编码规则批量取单据编号
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(AssetLossService.ASSET_LOSS_PRE_TAX, assetLoss, String.valueOf(taxOrgId), clearBillMap.size());

            //数据翻译并保存
            int total = clearBillMap.size();
            int progress = 0;
            List<DynamicObject> accounts = new ArrayList<>();
            for (Map.Entry<String, List<DynamicObject>> entry : clearBillMap.entrySet()) {
                List<DynamicObject> clearbills = entry.getValue();
                // The stop request is checked once per group, before that group is translated, so
                // batches already saved stay saved.
                if (isStop()) {
                    stop();
                }
                // numbers and the map iteration advance together through progress, which counts
                // groups, so numbers[progress] stays in range.
                DynamicObject account = assetLossService.translate(numbers[progress], accDiffMap, clearbills, taxOrgId, depreuse, defaultDepreuseId);
                if (account != null) {
                    accounts.add(account);
                }
                progress++;
                // Every 200 groups, the collected records are saved and the list is cleared. For
                // example, 450 groups give saves after groups 200 and 400, then a final save of
                // the last 50.
                if (progress % batchsize == 0) {
                    SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
                    accounts.clear();
                }
                // Integer percent of groups done, e.g. 50 of 200 gives 25. total is at least 1
                // here, because an empty map has already returned.
                feedbackProgress(progress * 100  / total, String.valueOf(params.get(PARAM_JOB_NAME)), null);
            }
            // Saves whatever is left after the last full batch, which can be an empty array.
            SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));

            String orgname = String.valueOf(params.get(PARAM_ORG_NAME));
            String yearmonth = DateUtils.formatMonth(period);
            String successMsg = String.format(ResManager.loadKDString("固定资产税前扣除台账生成任务“%1$S”在“%2$S”期间已完成", "AssetLossTask_2", "taxc-tccit", new Object[0]), orgname, yearmonth);
            feedbackCustomdata(successMsg);
            // The logged count is the number of groups processed, including groups that produced
            // no record.
            log.info(String.format("固定资产税前扣除台账“%1$S”在“%2$S”期间已同步%3$s条数据", orgname, yearmonth, progress));
        } catch (Exception e) {
            String orgname = String.valueOf(params.get(PARAM_ORG_NAME));
            String yearmonth = DateUtils.formatMonth(period);
            String errorMsg = String.format(ResManager.loadKDString("固定资产税前扣除台账生成任务“%1$S”在“%2$S”期间失败", "AssetLossTask_3", "taxc-tccit", new Object[0]), orgname, yearmonth);
            log.error(errorMsg, e);
            feedbackCustomdata(errorMsg);
        }
    }

    /**
     * Wraps the text under the "message" key, the key AssetLossTaskClick reads from the finished
     * task's data.
     */
    private void feedbackCustomdata(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", message);
        feedbackCustomdata(result);
    }
}
