package kd.taxc.tccit.business.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.policy.YearPolicyService;

/**
 * Background recalculation of the annual draft. The task parameters name the org and period
 * (orgid, skssqq, skssqz as strings, optionally declaretype). The ledger details are cleared,
 * fetched and saved again by YearAccEngine, which reports progress from 10 to 70 through this task, then
 * every annual summary is recomputed. The parameters are fed back as the task's custom data, which
 * is what the dispatching form reads when the task ends. Without an org nothing is computed.
 */
public class YearCalcTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Progress 0 is reported even without an org, so the progress form always starts at zero.
        customfeedbackProgress(0, ResManager.loadKDString("开始重新计算", "YearCalcTask_0", "taxc-tccit", new Object[0]), null);
        Object orgId = params.get("orgid");
        // Without an org the task skips straight to 100 and still feeds back its parameters.
        if (orgId != null) {
            String orgid = String.valueOf(orgId);
            String skssqq = String.valueOf(params.get("skssqq"));
            String skssqz = String.valueOf(params.get("skssqz"));
            // The org list is built once, before the engine runs, so the engine and the summaries
            // work on the same orgs.
            List<String> orglist = getOrgList(orgid, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
            EngineModel model = new EngineModel(orgid, skssqq, skssqz);
            model.addCustom("orglist", orglist);
            model.addCustom("declaretype", params.get("declaretype"));
            YearAccEngine yearAccEngine = new YearAccEngine(this);
            // Old details are deleted before the engine saves fresh ones; in the reverse order the
            // new rows would be deleted.
            yearAccEngine.deleteData(model);
            yearAccEngine.runEngine(model);
            // 80 follows the engine's own range of 10 to 70.
            customfeedbackProgress(80, ResManager.loadKDString("正在汇总底稿数据", "YearCalcTask_1", "taxc-tccit", new Object[0]), null);
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("orgid", orgid);
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            customParams.put("orglist", orglist);
            customParams.put("declaretype", params.get("declaretype"));
            // The policy is looked up again here, separately from the lookup in getOrgList.
            customParams.put("policy", YearPolicyService.getPolicy(Long.parseLong(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
            new CalcSummery().notifyObservers(customParams);
        }
        customfeedbackProgress(100, ResManager.loadKDString("重新计算完成", "YearCalcTask_2", "taxc-tccit", new Object[0]), null);
        // A copy of the original task parameters is fed back, not customParams, so the dispatching
        // form reads the keys it sent.
        feedbackCustomdata(new HashMap<>(params));
    }

    /**
     * Progress callback for the engines that run inside this task.
     */
    public void customfeedbackProgress(int progress, String desc, Map<String, Object> data) {
        feedbackProgress(progress, desc, data);
    }

    /**
     * The tax orgs of the annual policy's summary tree, or the org alone when there is none.
     */
    private List<String> getOrgList(String orgid, Date skssqq, Date skssqz) {
        List<String> orglist = new ArrayList<>();
        DynamicObject policy = YearPolicyService.getPolicy(Long.parseLong(orgid), skssqq, skssqz);
        if (policy != null) {
            orglist = policy.getDynamicObjectCollection("treeentryentity").stream()
                    .map(e -> e.getDynamicObject("taxorg")).filter(Objects::nonNull)
                    .map(t -> String.valueOf(t.getPkValue())).collect(Collectors.toList());
        }
        // Tree rows without a tax org are skipped; if none remain, the org stands alone, so the
        // list is never empty.
        if (orglist.isEmpty()) {
            orglist.add(orgid);
        }
        return orglist;
    }
}
