/*
 * Drives the branch organization's annual income tax return page. calStaticData fills the taxable
 * income, allocation ratio and allocated tax from queried return records and writes the period's
 * payable amount back to the declaration main record, while viewDraft opens the tax working draft
 * or offers to go and build it. Both read orgid, skssqq and skssqz from the page cache, so those
 * entries must be in place before either runs. The period is annual, the template is qysdsnb_fzjg,
 * and any client callback simply recalculates.
 */
package kd.taxc.tccit.formplugin.branch;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tccit.business.sbb.SbbQueryService;

/**
 * @desc :  分支机构年报申报表
 */
public class TccitBranchDeclarationPlugin extends AbstractDeclareReportPlugin {

    private static final String TYPE = "type";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void viewDraft() {
        String orgid = this.getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        // Long.valueOf fails if orgid is missing from the page cache or is not numeric.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
        // The draft lookup uses the annual draft template draft_qysdsnb, matched on the exact
        // period start and end.
        QFilter templateFilter = new QFilter("templatetype", QCP.equals, "draft_qysdsnb");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", "id,type",
                new QFilter[]{orgFilter,templateFilter,startFilter, endFilter});
        // With no draft yet, a confirm box asks whether to go and build one; the answer comes back
        // to this plugin under the viewdraft callback id.
        if (dynamicObject == null) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("viewdraft", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
                    "TccitBranchDeclarationPlugin_0", "taxc-tccit", new Object[0])
            );
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",
                    "TccitBranchDeclarationPlugin_1", "taxc-tccit", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // Falls back to an empty name when the org field is empty, so the message still
            // formats.
            String orgName = "";
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) orgName = org.getString("name");
            String msg = String.format(ResManager.loadKDString("【%s】尚未编制计税底稿，是否前往编制？",
                    "TccitBranchDeclarationPlugin_2", "taxc-tccit", new Object[0]),
                    orgName);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            // With a draft present, the main page opens in a new tab carrying the period, the
            // draft's type and the branch return template.
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("orgid", orgid);
            customParams.put("skssqq", startDate);
            customParams.put("skssqz", endDate);
            customParams.put("type", dynamicObject.getString("type"));
            customParams.put("templatetype", "qysdsnb_fzjg");
            PageShowCommon.showForm(
                    ShowType.MainNewTabPage,
                    "tccit_mainpage",
                    this.getView(), customParams, this);
        }
    }

    @Override
    protected void calStaticData() {
        String orgid = this.getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        // Identifies the declaration for this period and template; its main record receives the
        // final amount at the end.
        String sbbid = SbbQueryService.getSbbidStr(skssqq, skssqz, orgid, "qysdsnb_fzjg");
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, startDate);
        getPageCache().put("declareCompanyType", declareCompanyType);
        // A branch that does not file its annual return locally gets an error notice, the summary
        // and tab content are hidden, and nothing is calculated or written back.
        if (DeclareCompanyTypeUtils.noNeedApply(declareCompanyType, orgid, startDate, endDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需独立填报申报表。",
                    "TccitBranchDeclarationPlugin_3", "taxc-tccit", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"summary1", "tabcontent"});
            return;
        }
        // Each getter runs its own query and yields zero when no record or no value is found.
        this.getModel().setValue("ynssde", getYnssde(orgid, skssqq, skssqz));
        this.getModel().setValue("fpbl", getFpbl(orgid, skssqq, skssqz));
        this.getModel().setValue("fpsdse", getFpsdse(orgid, skssqq, skssqz));

        BigDecimal ybtsdse = getYbtsdse(orgid, skssqq, skssqz);
        BigDecimal sjsdse = getSjsdse(orgid, skssqq, skssqz);
        // The sjsdse figure wins unless it is exactly zero: with sjsdse 80 and ybtsdse 120 the
        // result is 80, with sjsdse 0 it is 120. compareTo makes 0.00 count as zero too.
        BigDecimal bqybtse = sjsdse.compareTo(BigDecimal.ZERO) == 0 ? ybtsdse : sjsdse;
        SbbQueryService.updateTaxDeclareMainBySbbid(sbbid, bqybtse);
    }

    /**
     * Reads fpse from the record returned by queryBranchObjects; getFpbl reads fpbl from a second,
     * separate call to the same query.
     */
    private BigDecimal getFpsdse(String orgid, Date skssqq, Date skssqz) {
        // Optional.map also yields empty when the field is null, so both a missing record and an
        // empty field give zero.
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq,skssqz,orgid))
                .map(s -> s.getBigDecimal("fpse")).orElseGet(() -> BigDecimal.ZERO);
    }

    private BigDecimal getFpbl(String orgid, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq,skssqz,orgid))
                .map(s -> s.getBigDecimal("fpbl")).orElseGet(() -> BigDecimal.ZERO);

    }


    /**
     * Reads ynsdse from the record returned by queryZjgObjects, zero if absent.
     */
    private BigDecimal getYnssde(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZjgObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("ynsdse")).orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * Reads fzjgbqftybtsdse from the record returned by queryZbObjects; getSjsdse reads fsjybsdse
     * from a second call to the same query.
     */
    private BigDecimal getYbtsdse(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fzjgbqftybtsdse")).orElseGet(() -> BigDecimal.ZERO);
    }
    private BigDecimal getSjsdse(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fsjybsdse")).orElseGet(() -> BigDecimal.ZERO);
    }

    @Override
    protected String[] getTaxLimits() {
        return new String[]{"year"};
    }

    @Override
    public void init() {

    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        return "qysdsnb_fzjg";
    }


    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        calStaticData();
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        initStartAndEndDate(true);
    }
}
