/*
 * Drives the annual corporate income tax declaration draft form on top of AbstractDraftPlugin,
 * switching panels, buttons and step pages by a declare type code ("311", "312" or any other
 * value). The declare type comes from a saved branch or confirm policy record for the org and
 * exact period, or else from DeclareCompanyTypeUtils. createCustomParams builds per-step page
 * parameters, checkBeforeNextStep validates before advancing, and runEngineBeforeNextStep either
 * dispatches a background recalculation or runs the branch engine in a transaction. The page cache
 * (orgid, skssqq, skssqz, focuspage, declarepageid, cache_billstatus, declaretype) is the state
 * shared by these methods. The dg bill's fetchstatus links them: the recalculation task's callback
 * sets it to "2", a reset sets it to "0", and only "0" triggers a new dispatch.
 */
package kd.taxc.tccit.formplugin.draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.YearCalcTask;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.engine.BranchTaxpayEngine;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 企业所得税年度申报主界面
 */
@SuppressWarnings("unchecked")
public class TccitMainPlugin extends AbstractDraftPlugin {

    /**
     * Written to only on the refetch failure path in taskEndCallBack.
     */
    private static Log logger = LogFactory.getLog(TccitMainPlugin.class);

    /**
     * Passed to queryDynamicObject by loadData and checkBeforeNextStep, and returned by
     * getTemplateType for status updates and the reset.
     */
    protected final static String TEMPLATE_TYPE = "draft_qysdsnb";
    public static final String DECLARETYPE = "declaretype";
    public static final String ORG_LIST = "orglist";
    public static final String CONTENT = "tabcontent";

    /**
     * A static list shared by every instance of this plugin, filled once with a single
     * BranchTaxpayEngine. runEngineBeforeNextStep iterates it on step page 7.
     */
    private final static List<IEngine> engineListyj = new ArrayList<>();
    /**
     * Maps focus pages "2", "3" and "4" to category codes for createCustomParams. It has no
     * entries for "6" or "7", so those pages get a null category.
     */
    private static final Map<String, String> STEP_CATEGORY;

    static {
        engineListyj.add(new BranchTaxpayEngine());

        // An anonymous HashMap subclass filled by an instance initializer. It declares
        // serialVersionUID because HashMap is Serializable.
        STEP_CATEGORY = new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("2", "qrlr");
                put("3", "sdstz");
                put("4", "sejs");
            }
        };
    }

    /**
     * Registers the yearly step page map with the base class before any page logic runs.
     */
    public TccitMainPlugin() {
        super.setDeclarePageMap(TaxStepsConstant.getTccitYear());
    }

    public String getTemplateType() {
        return TEMPLATE_TYPE;
    }

    /**
     * Reads the org from the page cache and picks the UI layout by declare type. "311" opens inner
     * page 6 with the fz panel. "312" shows an error that no independent declaration is needed and
     * disables the content. Any other value, including a null type, opens page 1 with the hz
     * panel.
     */
    protected void loadData(Date startDate, Date endDate) {
        String orgId = getPageCache().get("orgid");
        DynamicObject object = queryDynamicObject("1", TEMPLATE_TYPE, orgId, DateUtils.format(startDate), DateUtils.format(endDate));
        // Example: if neither policy table has a row for this org and period, the type is computed
        // from the org and the cached end date (skssqz).
        String declaretype = object != null ? object.getString(DECLARETYPE) : getDeclaretype();
        String focuspage = getPageCache().get("focuspage");
        if ("311".equals(declaretype)) {
            getView().setVisible(Boolean.TRUE, "fzflexap");
            getView().setEnable(Boolean.TRUE, "fzflexap");
            getView().setVisible(Boolean.FALSE, "hzflexap");
            getView().setEnable(Boolean.TRUE, "recalc", "refetch", CONTENT);
            showInnerTbPage("6", getPageCache().get("orgid"));
        } else if ("312".equals(declaretype)) {
            // The fz panel is hidden only when no focus page is cached yet, so an already open
            // step keeps its panel.
            if (null == focuspage) {
                getView().setVisible(Boolean.FALSE, "fzflexap");
            }
            getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需独立申报！", "TccitMainPlugin_0", "taxc-tccit", new Object[0]));
            // Hides the navigation, recalculation and report-generation buttons so the user cannot
            // advance for this declare type.
            getView().setVisible(Boolean.FALSE, "recalc", "refetch", "forward", "next", "createsbb");
            getView().setEnable(Boolean.FALSE, "hzflexap", CONTENT);
        } else {
            getView().setVisible(Boolean.FALSE, "fzflexap");
            getView().setVisible(Boolean.TRUE, "hzflexap");
            getView().setEnable(Boolean.TRUE, "hzflexap");
            getView().setEnable(Boolean.TRUE, "recalc", "refetch");
            showInnerTbPage("1", getPageCache().get("orgid"));
        }
    }

    /**
     * 根据当前所在登记页签创建查询参数
     *
     * @return
     */
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        // Builds the parameters for the inner page of the given step. When the recorded status is
        // behind the focus page, it adds a refresh flag.
        Map<String, Object> customParams = new HashMap<>();
        // 单据状态-记录步骤
        if (Integer.parseInt(status) < Integer.parseInt(focuspage)) {
            customParams.put("refresh", Boolean.TRUE.toString());
            if (Integer.parseInt(focuspage) != 2) {
                StatusUtils.updateStatus(getTemplateType(), orgId, startdate, enddate, focuspage, "nssb");
            }
        }
        // Steps 2 to 4 receive the tax org ids from the yearly policy's tree entries as orglist.
        if ("2".equals(focuspage) || "3".equals(focuspage) || "4".equals(focuspage)) {
            customParams.put("category", STEP_CATEGORY.get(focuspage));
            customParams.put("ParentCache", "true");
            //获取核辅组织的方案中汇总地直接下级机构
            Date startDate = DateUtils.stringToDate(startdate);
            Date endDate = DateUtils.stringToDate(enddate);
            List<String> orglist = new ArrayList<>();
            // When no policy exists or its tree has no entries, orglist falls back to a single
            // element, the current orgId.
            DynamicObject policy = YearPolicyService.getPolicy(Long.parseLong(orgId), startDate, endDate);
            if (policy != null) {
                DynamicObjectCollection treeentryentity = policy.getDynamicObjectCollection("treeentryentity");
                orglist = treeentryentity.stream()
                        .map(e -> e.getString("taxorg_id"))
                        .collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(orglist)) {
                orglist.add(orgId);
            }
            customParams.put("orglist", orglist);
        } else if ("5".equals(focuspage)) {
            customParams.put("templatetype", getTemplateType());
            customParams.put("ParentCache", "true");
        } else if ("6".equals(focuspage) || "7".equals(focuspage)) {
            customParams.put("category", STEP_CATEGORY.get(focuspage));
            customParams.put("ParentCache", "true");
            List<String> orglist = new ArrayList<>();
            orglist.add(orgId);
            customParams.put(ORG_LIST, orglist);
        }

        return customParams;
    }

    /**
     * Returns false after showing a notification for the first check that fails. Blank period
     * dates are rejected on every transition.
     */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        //日期检查
        if (StringUtil.isBlank(startdate) || StringUtil.isBlank(enddate)) {
            getView().showErrorNotification(ResManager.loadKDString("所属税期起或止不能为空。", "TccitMainPlugin_13", "taxc-tccit", new Object[0]));
            return false;
        }
        //状态1 且 进行中页面为2   状态6 且进行中页面为7 进入检查
        if (("1".equals(status) && "2".equals(focusPage)) || ("6".equals(status) && "7".equals(focusPage))) {
            //主体组织是否生效与可用
            DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
            // When the org field is empty, the tax-subject validity check is skipped.
            if (Objects.nonNull(org1) && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org1.getLong("id")).getData()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitMainPlugin_1", "taxc-tccit", new Object[0]));
                return false;
            }
            // The registration type and the policy tree are read from the inner declare page view
            // whose id is cached under declarepageid.
            IFormView policyview = this.getView().getView(getPageCache().get("declarepageid"));
            DynamicObject registertype = (DynamicObject)policyview.getModel().getValue("registertype");
            // Registration types whose long number starts with "400" are refused.
            if (Objects.nonNull(registertype) && registertype.getString("longnumber").startsWith("400")) {
                getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在基础资料修改企业登记注册类型", "TccitMainPlugin_2", "taxc-tccit", new Object[0]));
                return false;
            }
            //所得税申报类型是否为独立申报
            DynamicObject policy = queryDynamicObject("1", TEMPLATE_TYPE, orgId, startdate, enddate);
            String declaretype = policy != null ? policy.getString(DECLARETYPE) : getDeclaretype();
            if (!"311".equals(declaretype)) {
                //汇总组织为非纳税主体判断
                DynamicObjectCollection treeentryentity = policyview.getModel().getEntryEntity("treeentryentity");
                // Takes the first tree entry whose declaration is "2". It fails if that entry's
                // tax org is flagged istaxpayer "0".
                Optional<DynamicObject> first = treeentryentity.stream().filter(s -> "2".equals(s.get("declaration"))).findFirst();
                if (first.isPresent() && QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("id", QCP.equals, first.get().get("taxorg.id")),
                        new QFilter("istaxpayer", QCP.equals, "0")})) {
                    getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改汇总方案。", "TccitMainPlugin_3", "taxc-tccit", new Object[0]));
                    return false;
                }
                // 禁用的纳税主体
                DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg",
                        "status,org.name as name,org.id as id",
                        new QFilter[]{
                                new QFilter("id", QCP.in,
                                        treeentryentity.stream()
                                                .map(s -> s.get("taxorg.id"))
                                                .collect(Collectors.toList())),
                                new QFilter("status", QCP.equals, "0")});
                // Tree entries whose kdqjyqylx is "312" are exempt from the disabled-org check.
                List<Long> thirdOrgs = treeentryentity.stream()
                        .filter(e -> "312".equals(e.getString("kdqjyqylx")))
                        .map(s -> s.getLong("taxorg.id"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                    // Fails only if some disabled org is not exempt, but the message then lists
                    // every disabled org. Example: disabled A (exempt) and B (not exempt) give a
                    // message naming both A and B.
                    Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                    if (exists.isPresent()) {
                        StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "TccitMainPlugin_4", "taxc-tccit", new Object[0]));
                        for (DynamicObject object : bastaxTaxorgList) {
                            builder.append(String.format(ResManager.loadKDString("【%s】", "TccitMainPlugin_5", "taxc-tccit", new Object[0]), object.getString("name")));
                        }
                        builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先修改汇总方案后同步更新分支机构分摊台账", "TccitMainPlugin_7", "taxc-tccit", new Object[0]));
                        getView().showErrorNotification(builder.toString());
                        return false;
                    }
                }
            }
            // The branch share check runs last. A failure blocks the step. A success that carries
            // a message shows it as a tip and still lets the step proceed.
            DataResultVo dataResultVo = BranchTaxbookBusinessService.checkBrankShare(Long.parseLong(orgId), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            if (!dataResultVo.getSuccess()) {
                this.getView().showErrorNotification(dataResultVo.getMessage());
                return false;
            }
            if (StringUtil.isNotBlank(dataResultVo.getMessage())) {
                this.getView().showTipNotification(dataResultVo.getMessage());
            }
        }
        return true;
    }

    /**
     * Matches the org and exact start and end dates only; the focuspage and templateType arguments
     * are not part of the filter. A tccit_branch_confpolicy row wins, and tccit_policy_confirm is
     * queried only when none exists. Only id and declaretype are selected.
     */
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        QFilter[] filters = new QFilter[]{orgFilter, skssqqzFilter};
        DynamicObject object = Optional.ofNullable(QueryServiceHelper.queryOne("tccit_branch_confpolicy", "id,declaretype", filters))
                .orElseGet(() -> QueryServiceHelper.queryOne("tccit_policy_confirm", "id,declaretype", filters));
        return object;
    }

    /**
     * 重置草稿
     *
     * @param orgId
     * @param startdate
     * @param enddate
     */
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        DeleteServiceHelper.delete("tccit_branch_confpolicy", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tccit_policy_confirm", new QFilter[]{orgFilter, skssqqzFilter});
        QFilter typeFilter = new QFilter("templatetype", QCP.equals, templateType);
        // The dg bill stores its org in the "org" field, not "orgid", and is also filtered by
        // template type.
        DynamicObject dgobject = QueryServiceHelper.queryOne("tccit_year_dg_bill", "id",
                new QFilter[]{new QFilter("org", QCP.equals, Long.parseLong(orgId)), skssqqzFilter, typeFilter});
        if (dgobject != null) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dgobject.get("id"), "tccit_year_dg_bill");
            object.set("ismodified", 0);
            object.set("fetchstatus", "0");
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            entryentity.clear();
            SaveServiceHelper.save(new DynamicObject[]{object});
        }

        long orgid = Long.parseLong(orgId != null && !"".equals(orgId) ? orgId : "0");
        TemplateUtils.deleteReport(orgid, "qysdsnb_dg", DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), null);

    }

    /**
     * This draft supports only the yearly tax period.
     */
    protected String[] getTaxLimits() {
        return new String[]{"year"};
    }

    @Override
    protected void setButtonVisible(String focuspage) {
        if ("6".equals(focuspage)) {
            getView().setVisible(Boolean.FALSE, "forward", "edit", "submit", "createsbb", "save", "cancel");
            getView().setVisible(Boolean.TRUE, "next");
        } else if ("8".equals(focuspage)) {
            // On page 8, any non-blank status other than "A" hides the edit and recalculation
            // buttons and leaves report generation and back.
            if (!"A".equals(getPageCache().get("cache_billstatus")) && !StringUtils.isBlank(getPageCache().get("cache_billstatus"))) {
                getView().setVisible(Boolean.FALSE, "next", "submit", "edit", "save", "cancel", "recalc", "refetch");
                getView().setVisible(Boolean.TRUE, "createsbb", "forward");
            } else {
                getView().setVisible(Boolean.FALSE, "next");
                getView().setVisible(Boolean.TRUE, "submit", "recalc", "refetch", "createsbb");
            }
        } else if ("2".equals(focuspage)) {
            getView().setVisible(Boolean.TRUE, "forward");
            getView().setVisible(Boolean.TRUE, "next");
            getView().setVisible(Boolean.FALSE, "save");
            getView().setVisible(Boolean.FALSE, "cancel");
            getView().setVisible(Boolean.FALSE, "edit");
        } else if ("5".equals(focuspage)) {
            // On page 5, status "B" enables unsubmit and audit, and "C" enables only unaudit. Any
            // other non-A status gets only the visibility settings common to page 5.
            if (!"A".equals(getPageCache().get("cache_billstatus")) && !StringUtils.isBlank(getPageCache().get("cache_billstatus"))) {
                if ("B".equals(getPageCache().get("cache_billstatus"))) {
                    getView().setVisible(Boolean.TRUE, new String[]{"submit", "unsubmit", "audit", "unaudit"});
                    getView().setVisible(Boolean.FALSE, new String[]{"recalc", "refetch"});
                    getView().setEnable(Boolean.TRUE, "unsubmit", "audit");
                    getView().setEnable(Boolean.FALSE, "submit", "unaudit");
                } else if ("C".equals(getPageCache().get("cache_billstatus"))) {
                    getView().setVisible(Boolean.TRUE, new String[]{"submit", "unsubmit", "audit", "unaudit"});
                    getView().setVisible(Boolean.FALSE, new String[]{"recalc", "refetch"});
                    getView().setEnable(Boolean.TRUE, new String[]{"unaudit"});
                    getView().setEnable(Boolean.FALSE, new String[]{"submit", "unsubmit", "audit"});
                }
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"submit", "unsubmit", "recalc", "recalc", "refetch"});
                getView().setVisible(Boolean.FALSE, new String[]{"audit", "unaudit"});
                getView().setEnable(Boolean.TRUE, new String[]{"submit"});
                getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
            }
            getView().setVisible(Boolean.TRUE, new String[]{"createsbb", "forward"});
            getView().setVisible(Boolean.FALSE, new String[]{"edit", "next", "save", "cancel"});
        } else {
            super.setButtonVisible(focuspage);
        }
        // The cached status can be stale. When it says "B" or "C", the stored bill is reloaded
        // using the draftpurpose from the show parameters. If that bill is actually "A", the
        // workflow buttons are hidden again, and createsbb stays visible only on page 5.
        if ("B".equals(getPageCache().get("cache_billstatus")) || "C".equals(getPageCache().get("cache_billstatus"))) {
            getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String draftpurpose = (String) customParams.get("draftpurpose");
            DynamicObject object = StatusUtils.queryOne(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), draftpurpose);
            if (object != null) {
                String billstatus = object.getString("billstatus");
                if ("A".equals(billstatus)) {
                    getView().setVisible(Boolean.FALSE, new String[]{"submit", "unsubmit", "audit", "unaudit", "createsbb"});
                    if ("5".equals(focuspage)) {
                        getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        switch (itemKey) {
            case "unsubmit":
            case "unaudit":
                setBtnStatus();
                break;
        }
    }

    /**
     * On page 5 it restores the submit and recalculation buttons. On any other page it only hides
     * report generation.
     */
    private void setBtnStatus() {
        if ("5".equals(getPageCache().get("focuspage"))) {
            getView().setVisible(Boolean.TRUE, new String[]{"submit", "unsubmit", "recalc"});
            getView().setVisible(Boolean.FALSE, new String[]{"audit", "unaudit"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"createsbb"});
        }
    }

    /**
     * Name of the recalculation job, paired with YearCalcTask as the task class below.
     */
    protected String getJobName() {
        return ResManager.loadKDString("年报重新计算任务", "TccitMainPlugin_8", "taxc-tccit", new Object[0]);
    }

    protected String getTaskClassName() {
        return YearCalcTask.class.getName();
    }

    /**
     * Runs when the recalculation task ends and reads the org, period, calc type and focus page
     * from the task's JSON data. It marks the dg bill's fetchstatus "2" so runEngineBeforeNextStep
     * does not dispatch again.
     */
    public void taskEndCallBack(TaskInfo taskInfo) {
        String data = taskInfo.getData();
        Map<String, String> customs = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
        String calcType = customs.get("calcType");
        String orgId = customs.get("orgid");
        String startdate = customs.get("skssqq");
        String enddate = customs.get("skssqz");
        String focuspage = customs.get("focuspage");
        // The task data dates are parsed with stringToDate2, unlike the stringToDate used for page
        // cache strings elsewhere in this class.
        DynamicObject yearDgBill = DraftService.getYearDgBill(Long.parseLong(orgId), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
        yearDgBill.set("fetchstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{yearDgBill});
        // For a refetch, it refreshes the inner declare view in place. If that throws, it reloads
        // the task's focus page instead and logs the error.
        if ("refetch".equals(calcType)) {
            try {
                String pageid = getPageCache().get("declarepageid");
                IFormView childView = getView().getView(pageid);
                childView.invokeOperation("refresh");
            } catch (Exception e) {
                showInnerTbPage(focuspage, customs.get("orgid"));
                logger.error("发生异常", e);
            }
        } else {
            // Any other calc type returns the user to page 2.
            showInnerTbPage("2", customs.get("orgid"));
        }
        getView().showMessage(ResManager.loadKDString("取数完成", "TccitMainPlugin_10", "taxc-tccit", new Object[0]));

    }


    /**
     * The fetch status defaults to "0" when there is no dg bill or its fetchstatus is blank. A
     * status 1 to page 2 move with status "0" dispatches a background recalc. Page 7 runs the
     * branch engines synchronously.
     */
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
        String orgId = draftPluginDto.getOrgId();
        String startdate = draftPluginDto.getStartDate();
        String enddate = draftPluginDto.getEndDate();
        String status = draftPluginDto.getStatus();
        String focusPage = draftPluginDto.getFocusPage();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //明细底稿取数状态
        DynamicObject yearDgBill = DraftService.getYearDgBill(Long.parseLong(orgId), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
        String fetchstatus = Optional.ofNullable(yearDgBill).filter(s -> StringUtil.isNotBlank(s.getString("fetchstatus")))
                .map(s -> s.getString("fetchstatus"))
                .orElseGet(() -> "0");

        if (Integer.parseInt(status) == 1 && Integer.parseInt(focusPage) == 2 && "0".equals(fetchstatus)) {
            //底稿-取数，明细表重新取数
            String declaretype = getPageCache().get(DECLARETYPE);
            // Passes the declare type cached on the page, not the one resolved from policy
            // records.
            dispatch(orgId, startdate, enddate, declaretype, "recalc", Boolean.TRUE, focusPage);
        } else if (Integer.parseInt(focusPage) == 7) {
            // The show parameter's custom params map is written to directly, so these values stay
            // on the form after this call.
            customParams.put("orgid", orgId);
            customParams.put("skssqq", startdate);
            customParams.put("skssqz", enddate);
            ArrayList<Long> orglist = new ArrayList<>();
            orglist.add(Long.parseLong(orgId));
            customParams.put(ORG_LIST, orglist);
            customParams.put(DECLARETYPE, getPageCache().get(DECLARETYPE));
            EngineModel engineModel = createEngineModel(customParams, orgId, startdate, enddate);
            // Each engine deletes its earlier results before running so recalculation does not add
            // to them. Any Throwable marks the transaction for rollback and is rethrown.
            try (TXHandle h = TX.required()) {
                try {
                    for (IEngine engine : engineListyj) {
                        //重新计算前删除数据
                        engine.deleteData(engineModel);
                        engine.runEngine(engineModel);
                    }
                } catch (Throwable t) {
                    h.markRollback();
                    throw t;
                }
            }
        }
    }

    /**
     * 后台计算任务对象化
     *
     * @param customParams
     * @param orgid
     * @param startdate
     * @param enddate
     * @return
     */
    private EngineModel createEngineModel(Map<String, Object> customParams, String orgid, String startdate, String enddate) {
        // Copies only orglist and declaretype from the custom params into the model, next to the
        // org and period.
        EngineModel engineModel = new EngineModel(orgid, startdate, enddate);
        String declaretype = (String) customParams.get(DECLARETYPE);
        engineModel.addCustom(ORG_LIST, customParams.get(ORG_LIST));
        engineModel.addCustom(DECLARETYPE, declaretype);
        return engineModel;
    }

    /**
     * Builds the bill number prefix as "CIT-" plus the draft type for the form's org and period
     * end. Both form fields must be set, or this throws.
     */
    protected String getNumberPrefix() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date skssqz = (Date) getModel().getValue("skssqz");
        String billType = DeclareCompanyTypeUtils.getDgType(org.getString("id"), DateUtils.format(skssqz), "year");
        return "CIT-" + billType;
    }

    protected String getMsg() {
        return ResManager.loadKDString("重置底稿将导致原有底稿数据被清空且重新计算，是否要执行此操作？", "TccitMainPlugin_12", "taxc-tccit", new Object[0]);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = getPageCache().get("orgid");
            String startdate = getPageCache().get("skssqq");
            String enddate = getPageCache().get("skssqz");
            // Only the org is checked here; the cached period strings are used as they are.
            if (orgId == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TccitMainPlugin_11", "taxc-tccit", new Object[0]));
                return;
            }
            //重置草稿--清空所有历史草稿数据，清空生成的报表等
            String templateType = getTemplateType();
            // 删除计算过程中产生的数据
            EngineHandler handler = EngineHandlerFactory.createHandler(TemplateEnum.getEnumByDraftType(templateType).getDeclareType());
            EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
            engineModel.getCustom().put("remove_adjust_by_hand", Boolean.TRUE);
            handler.getEngineList().forEach(engine -> engine.deleteData(engineModel));
            deleteAllDraftData(templateType, orgId, startdate, enddate);
            // The declare type is recomputed from the company type, because deleteAllDraftData has
            // just removed the policy records that would otherwise supply it.
            String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgId, enddate);
            if ("311".equals(declaretype)) {
                getView().setVisible(Boolean.TRUE, "fzflexap");
                getView().setVisible(Boolean.FALSE, "hzflexap");
                // For "311", it also clears the seasonal calculation details and restarts at step
                // 6. Any other type restarts at step 1.
                deletefzdata(orgId, startdate, enddate);
                StatusUtils.updateStatus(templateType, orgId, startdate, enddate, "6", "nssb");
                showInnerTbPage("6", getPageCache().get("orgid"));
            } else {
                getView().setVisible(Boolean.FALSE, "fzflexap");
                getView().setVisible(Boolean.TRUE, "hzflexap");
                StatusUtils.updateStatus(templateType, orgId, startdate, enddate, "1", "nssb");
                showInnerTbPage("1", orgId);
            }
        } else {
            super.confirmCallBack(e);
        }
    }

    /**
     * Deletes tccit_seasonal_calc_det rows by the org, skssqq and skssqz fields, matching exact
     * dates.
     */
    private void deletefzdata(String orgId, String startdate, String enddate) {
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter endFilter = new QFilter("skssqz", QCP.equals, endDate);
        DeleteServiceHelper.delete("tccit_seasonal_calc_det", new QFilter[]{orgFilter, startFilter, endFilter});
    }

    /**
     * Fallback declare type from the cached org and period end, used when no policy record exists.
     */
    private String getDeclaretype() {
        String orgId = getPageCache().get("orgid");
        String enddate = getPageCache().get("skssqz");
        String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgId, enddate);
        return declaretype;
    }

    /**
     * Keys of the attachment field and panel on this form.
     */
    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    public String getAttachmentPanelName() {
        return "flexpanelapat";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }
}
