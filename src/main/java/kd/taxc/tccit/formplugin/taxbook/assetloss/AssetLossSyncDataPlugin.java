/*
 * Starts a background job that builds the asset-loss pre-tax deduction ledger from a dialog where
 * the user picks a tax organization, an accounting period and a depreciation use. beforeF7Select
 * narrows the tax-organization picker. The OK click first looks up the org's default accounting
 * org. It then asks AssetLossTaskService to check that only one run exists for that org and
 * period, dispatches a realtime job and writes an operation log. The dialog closes only after all
 * of that succeeds; any exception is shown as a tip and leaves the dialog open.
 */
package kd.taxc.tccit.formplugin.taxbook.assetloss;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.taxbook.assetloss.AssetLossTaskService;
import kd.taxc.tccit.formplugin.taxbook.AssetLossPreTaxList;

/**
 * 资产损失税前扣除台账同步页面
 *
 */
public class AssetLossSyncDataPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Field keys on this dialog's data model; BTNOK is the confirm button's control key.
     */
    private static final String TAXORG = "taxorg";
    private static final String PERIOD = "period";
    private static final String DEPREUSE = "depreuse";
    private static final String BTNOK = "btnok";

    /**
     * One instance per plugin supplies both the single-run check and the job name, so both are
     * keyed on the same org id and period.
     */
    private AssetLossTaskService assetLossTaskService = new AssetLossTaskService();

    @Override
    public void registerListener(EventObject e) {
        // Only the btnok button is routed to click.
        this.addClickListeners(new String[]{BTNOK});
        BasedataEdit org = this.getView().getControl(TAXORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Candidates are taxpayer orgs that the current user has permission on for the asset-loss
        // pre-tax list form in the tccit app.
        long userId = RequestContext.get().getCurrUserId();
        List<Long> enableOrgs = TaxcCombineDataServiceHelper.queryTaxcOrgIdsByIsTaxpayerWithPerm(userId, "tccit", "tccit_asset_loss_pre_tax", "1JBQ2T90EV46").getData();
        Map<Long, Boolean> licenseMap = TaxcLicenseCheckDataServiceHelper.checkBatch(enableOrgs, "tccit").getData();
        Map<Long, Map<String, Boolean>> categoryMap = TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(enableOrgs).getData();
        List<Long> orgs = new ArrayList<>();

        // The loop walks licenseMap, so an org missing from it is never kept. An org is kept only
        // when its value is exactly Boolean.FALSE (null fails the equals check) and its category
        // map has "qysds" mapped to TRUE.
        for (Map.Entry<Long, Boolean> entry : licenseMap.entrySet()) {
            Long orgId = entry.getKey();
            if (Boolean.FALSE.equals(entry.getValue())) {
                if (EmptyCheckUtils.isNotEmpty(categoryMap.get(orgId)) && Boolean.TRUE.equals(categoryMap.get(orgId).get("qysds"))) {
                    orgs.add(orgId);
                }
            }
        }
        // setFilter replaces the list's filter instead of adding to it, so the picker shows only
        // these ids.
        QFilter idsFilter = new QFilter("id", "in", orgs);
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(idsFilter);
    }

    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();
        if (source.getKey().equals(BTNOK)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObject taxorg = dataEntity.getDynamicObject(TAXORG);
            Date period = dataEntity.getDate(PERIOD);
            DynamicObject depreuse = dataEntity.getDynamicObject(DEPREUSE);

            // The job needs a default accounting org for the tax org. Null or 0 means none is
            // maintained, so the user gets a tip and nothing is dispatched.
            Long accountOrgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxorg.getLong("id")).getData();
            if (accountOrgId == null || accountOrgId == 0) {
                getView().showTipNotification(ResManager.loadKDString("未找到税务组织对应的核算组织，请去业务单元协作中维护核算组织。",
                        "AssetLossSyncDataPlugin_0",
                        "taxc-tccit",
                        new Object[0]));
                return;
            }

            try {
                // This must come before dispatch: if it throws, the catch shows its message and no
                // job or log entry is created.
                assetLossTaskService.checkOnlyOneTaskRun(taxorg.getLong("id"), period);
                dispatch(taxorg, period, depreuse);
                //创建操作台账日志
                String operateName = ResManager.loadKDString("同步数据",
                        "AssetLossSyncDataPlugin_2",
                        "taxc-tccit",
                        new Object[0]);
                // %1$s takes the period formatted as a month by DateUtils.formatMonth, and %2$s
                // takes the depreciation use's name.
                String operateDescription = String.format(ResManager.loadKDString("同步【%1$s】会计期间、【%2$s】折旧用途的固定资产清理单",
                        "AssetLossSyncDataPlugin_3",
                        "taxc-tccit",
                        new Object[0]), DateUtils.formatMonth(period), depreuse.getString("name"));

                // The log entry is written only after dispatch returns without throwing.
                OperatorDialogUtils.operateDialog(
                        "qysds",
                        "tccit_asset_loss_syncdata",
                        operateName,
                        operateDescription,
                        taxorg.getLong("id"));


                // The dialog is closed only on success; on failure it stays open so the user can
                // read the message and retry.
                getView().close();
            } catch (Exception e) {
                getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * Builds a realtime job in the tccit app that runs as the current user and language. Every
     * parameter is passed as a string, including the ids and the period formatted by
     * DateUtils.format.
     */
    private void dispatch(DynamicObject org, Date period, DynamicObject depreuse) {
        String jobName = assetLossTaskService.getJobName(org.getLong("id"), period);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("tccit");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(jobName);
        // A random UUID makes each dispatch a distinct job, while the name from getJobName is the
        // same for every run on the same org and period.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.tccit.business.taxbook.assetloss.AssetLossTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", org.getString("id"));
        params.put("orgName", org.getString("name"));
        params.put("period", DateUtils.format(period));
        params.put("depreuseid", depreuse.getString("id"));
        params.put("depreusenumber", depreuse.getString("number"));
        params.put("depreusename", depreuse.getString("name"));
        params.put("jobname", jobName);
        jobInfo.setParams(params);
        // When the progress form closes, the callback is sent to AssetLossPreTaxList under the
        // action key "taskcloseback".
        CloseCallBack closeCallBack = new CloseCallBack(AssetLossPreTaxList.class.getName(), "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("资产损失税前扣除台账生成任务",
                "AssetLossSyncDataPlugin_1",
                "taxc-tccit",
                new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Lets the user send the running job to the background instead of waiting on the progress
        // form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName("kd.taxc.tccit.business.taxbook.assetloss.AssetLossTaskClick");
        // The job form opens on the parent view, so it is not tied to this dialog, which closes
        // right after a successful dispatch.
        JobForm.dispatch(jobFormInfo, getView().getParentView());
    }

}
