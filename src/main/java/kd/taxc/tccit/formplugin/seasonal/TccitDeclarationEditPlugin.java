/*
 * Runs the quarterly corporate income tax declaration form. It picks the template type from the
 * organisation's qysds card, blocks saving or declaring when an organisation fails its checks, and
 * fills the summary fields from the saved report when the client calls back. The page cache is the
 * shared state. Most methods read orgid, skssqq, skssqz, templateid and cache_sbbid from it, and
 * calStaticData writes declareCompanyType into it. Summary values are looked up by template id
 * first, then in the current report found through YbnsrService. For company type "311" some values
 * come from the parent organisation's report. The chosen amount is finally written to bqybtse of
 * the tctb_declare_main record.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.sbb.SbbQueryService;

public class TccitDeclarationEditPlugin extends AbstractDeclareReportPluginNew {


    /**
     * Template type stored in the type field of tcvat_nsrxx for the default form. It is also the
     * only type that getParentSbbid searches for.
     */
    private static final String TEMPLATE_TYPE = "qysdsjb";

    /**
     * Template type chosen when the organisation's levytype is "hdzs". While it is active,
     * organisations whose residenttype is "fjmqy" are rejected in propertyChanged.
     */
    private static final String TEMPLATE_TYPE_HDZS = "qysds_hdzs_jb";

    /**
     * For the company types in this set, setVisibleOrHide shows the 30/32/34 panels and
     * getBqynssde reads sjlre on the old template. Every other type, including "311", shows the
     * 31/33/35 panels instead.
     */
    private static final Set<String> LIST = Sets.newHashSet("100", "210", "220", "230");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // orgid and skssqz come from the page cache. The company type they give decides which
        // panel set a new form shows.
        String orgid = this.getPageCache().get("orgid");
        String endDate = this.getPageCache().get("skssqz");
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, endDate);
        this.setVisibleOrHide(declareCompanyType);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only the save item is checked. A null org skips the check, so the save goes ahead.
        if("save".equals(key)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(null != org){
                // getData() is unboxed straight into the condition. Cancelling the event is what
                // stops the save.
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                    //当前组织未审核/不可用，无法执行当前操作
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitDeclarationEditPlugin_0", "taxc-tccit", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        // Only org changes are handled, and only the first entry of the change set is read.
        if(e.getProperty().getName().equals("org")){
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            String templateType = getTemplateType();
            if(TEMPLATE_TYPE_HDZS.equals(templateType)){
                // A null new value is looked up as id "0".
                DynamicObject qysdsCard = OrgGroupService.getQysdsCard(newValue != null ? ((DynamicObject) newValue).getString("id") : "0");
                // 非居民企业不可选，恢复原组织
                if(qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))){
                    this.getModel().setValue("org",oldValue);
                }
            }

        }
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {

        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
        // Organisations with residenttype "fjmqy" fail before any other check, with a tip rather
        // than an error.
        if(qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))){
            this.getView().showTipNotification(ResManager.loadKDString("非居民企业申报表模板尚未维护，暂不支持申报。", "TccitDeclarationEditPlugin_1", "taxc-tccit", new Object[0]));
            return false;
        }
        //判断零申报参数配置
        boolean zerodeclare=SystemParamUtil.getZeroDeclareParameter("tccit","zerodeclare",Long.parseLong(orgid));
        // Zero declaration is refused only when the parameter is on, a card exists and its
        // levytype is "hdzs". In every other case the base class checks decide. Long.parseLong
        // throws on a non-numeric orgid.
        if(zerodeclare&&qysdsCard!=null) {
            if ("hdzs".equals(qysdsCard.getString("levytype"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织当前征收方式不支持核定零申报。", "TccitDeclarationEditPlugin_2", "taxc-tccit", new Object[0]));
                return false;
            }
        }
        return super.checkOrgTaxConfig(orgid, skssqq, skssqz);
    }


    @Override
    protected String[] getTaxLimits(){

        // A missing orgid becomes "0", so DeadlineService always receives an id.
        String orgId = this.getPageCache().get("orgid") != null ? this.getPageCache().get("orgid") : "0";

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // draftpurpose falls back to "nssb" when the form was opened without it.
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");

        // A true flag limits the period to a season; false limits it to a month.
        Boolean isAjflag = DeadlineService.getDeadline(orgId, draftpurpose);
        if(isAjflag){
            return new String[] {"season"};
        }
        return new String[] {"month"};
    }

    @Override
    public String getTemplateType() {
        String templateType = TEMPLATE_TYPE;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // recalc must be a Boolean when present; an absent value counts as false.
        boolean recalc = (boolean)customParams.getOrDefault("recalc", false);
        // New forms, and history forms being recalculated, take the type from the org card. Other
        // history forms reuse the templatetype parameter, falling back to qysdsjb. Example: from
        // "history", recalc false and templatetype "qysds_hdzs_jb" returns "qysds_hdzs_jb" without
        // reading the card.
        if (!"history".equals(customParams.get("from")) || recalc){
            String orgid = this.getPageCache().get("orgid");
            // 如果orgid为空，则直接返回qysdsjb
            if (StringUtil.isEmpty(orgid)) {
                return templateType;
            }

            DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);

            // With a card, a levytype other than "hdzs" keeps qysdsjb. With no card the code falls
            // through to the last return, which also gives qysdsjb.
            if(qysdsCard != null){
                String levytype = qysdsCard.getString("levytype");
                if("czzs".equals(levytype)){
                    templateType = TEMPLATE_TYPE;
                }else if("hdzs".equals(levytype)){
                    templateType = TEMPLATE_TYPE_HDZS;
                }
                return templateType;
            }
        }else{
            templateType = (String)customParams.getOrDefault("templatetype", templateType);
        }
        return templateType;
    }

    @Override
    public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {

        // Matches the exact period start and end dates and either template type. Long.valueOf
        // throws on a non-numeric orgid, and the type argument is not used.
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("type", "=", TEMPLATE_TYPE).or("type", "=", TEMPLATE_TYPE_HDZS);
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus,billno,zerodeclare", new QFilter[]{q1, q2, q3, q4});
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap,
        String sheetid) {
        // Every client callback recomputes all summary fields, whatever the sheet or data map
        // holds.
        calStaticData();
    }

    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        // All arguments are ignored; the period comes from the base class initStartAndEndDate with
        // true.
        this.initStartAndEndDate(true);
    }

    /**
     * 初始化静态数据
     */
    protected void calStaticData() {

        // Every input is read from the page cache, so it must be filled before the client calls
        // back.
        String cache_sbbid = this.getPageCache().get("cache_sbbid");
        String templateid = this.getPageCache().get("templateid");
        String orgid = this.getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, endDate);
        // Cached so the declare company type stays available to the page after this computation.
        this.getPageCache().put("declareCompanyType", declareCompanyType);
        Boolean noNeedApply = DeclareCompanyTypeUtils.noNeedApply(declareCompanyType, orgid, startDate, endDate);

        // The summary and tab content are shown only when the company must declare. Otherwise an
        // error is shown and no field is set.
        this.getView().setVisible(!noNeedApply, "summary1", "tabcontent");
        if (noNeedApply){
            this.getView().showErrorNotification(ResManager
                .loadKDString("当前组织为不就地预缴所得税的分支机构，无需独立填报申报表！", "TccitDeclarationEditPlugin_3", "taxc-tccit",
                    new Object[0]));
            return;
        }
        DynamicObject orgGroup = DeclareCompanyTypeUtils.getOrgGroup(orgid, endDate);
        String parentId = "";
        String orgname = "";

        // Without an org group, parentId and orgname stay empty. Only type "311" uses them,
        // through getYnssde, getFpbl and getParentSbbid.
        if(orgGroup != null) {
            parentId = orgGroup.getString("parentid");
            long fzorgId = orgGroup.getLong("orgid");
            // The branch organisation's taxpayer name becomes orgname, which getFpbl passes along
            // with the parent report id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bastax_taxorg", new QFilter[]{new QFilter("org", "=", fzorgId)});
            orgname = dynamicObject.getString("taxpayer");
        }
        // The order of the setValue calls below does not matter for the results, because each
        // value is computed from cached ids and not from model fields.
        BigDecimal bqybtse = getBqybtse(orgid, declareCompanyType, templateid, cache_sbbid);
        this.getModel().setValue("bqybtse", bqybtse);

        this.getModel().setValue("ynssde", getYnssde(parentId, declareCompanyType));

        this.getModel().setValue("bqjmse", getBqjmse(orgid, declareCompanyType, templateid, cache_sbbid));

        this.getModel().setValue("fpbl", getFpbl(parentId, declareCompanyType, orgname));

        this.getModel().setValue("bqynssde", getBqynssde(orgid, declareCompanyType, templateid, cache_sbbid));
        
        BigDecimal fpsdse = getFpsdse(orgid, declareCompanyType, orgname);
        this.getModel().setValue("fpsdse", fpsdse);

        this.setVisibleOrHide(declareCompanyType);

        // Type "311" writes back the allocated tax fpsdse; every other type writes bqybtse.
        // Example: type "100" with bqybtse 1200 sends 1200.
        BigDecimal amount = declareCompanyType.equals("311") ? fpsdse : bqybtse;
        this.updateTaxDeclareMain(orgid, amount);
    }

    /**
     * 将金额回写到申报主表的本期应补(退)税额
     *
     * @param orgid
     * @param bqjmse
     */
    private void updateTaxDeclareMain(String orgid, BigDecimal bqjmse) {
        // Month 0 is passed to the report lookup. An empty id or "0" means there is no report for
        // the period, so nothing is saved.
        String sbbid = getCurrentSbbid(orgid, 0);
        String defaultSbbid = "0";
        if (StringUtil.isEmpty(sbbid) || defaultSbbid.equals(sbbid)) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tctb_declare_main");
        if (object != null) {
            // Only bqybtse is changed before the loaded record is saved again.
            object.set("bqybtse", bqjmse);
            SaveServiceHelper.save(new DynamicObject[] { object });
        }
    }

    private BigDecimal getFpsdse(String orgid, String declareCompanyType, String name) {
        // Only type "311" reads fsjybsdse from its own current report; the name argument is
        // unused.
        if (declareCompanyType.equals("311")) {
            String sbbid = getCurrentSbbid(orgid, 0);
            return SbbQueryService.getQysdsZb(sbbid, "fsjybsdse");
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getFpbl(String parentId, String declareCompanyType, String name) {
        // For type "311", sums fpbl from the parent's qysdsjb report in this period, passing the
        // branch taxpayer name. Other types get zero.
        if (declareCompanyType.equals("311")) {
            String sbbid = getParentSbbid(parentId);
            return SbbQueryService.getSumQysdsZjgxx(sbbid, "fpbl", name);
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getYnssde(String parentId, String declareCompanyType) {
        if (declareCompanyType.equals("311")) {
            // Reads ynsdse from the parent's report; parentId must be numeric here.
            String sbbid = getParentSbbid(parentId);
            BigDecimal ynsdse = SbbQueryService.getQysdsZjgxx(sbbid, "ynsdse");

            return ynsdse;
        }
        return BigDecimal.ZERO;
    }


    /**
     * 本期应纳税所得额
     */
    private BigDecimal getBqynssde(String orgid, String declareCompanyType, String templateid, String cache_sbbid) {
        // 2015版模板
        if(isQysdsJb2015Template(templateid)) {
            // On the 2015 template, byynsdse is returned unless it is zero, in which case sjlre is
            // returned; a missing record gives zero. Example: byynsdse 0 and sjlre 500 gives 500.
            DynamicObject qysdsZb2015 = SbbQueryService.getQysdsZb2015(cache_sbbid);
            return qysdsZb2015 == null? BigDecimal.ZERO:(qysdsZb2015.getBigDecimal("byynsdse").compareTo(BigDecimal.ZERO) == 0 ? qysdsZb2015.getBigDecimal("sjlre"):qysdsZb2015.getBigDecimal("byynsdse"));
        }
        if(isQysdsHDCITQR2020Template(templateid)){
            // The 2020 template reads ynssde from the cached report whatever the company type.
            return SbbQueryService.getHdzs2018Zb(cache_sbbid,"ynssde");
        }
        // 老模板
        String sbbid = getCurrentSbbid(orgid, 0);
        // Other templates read sjlre from the current report only for types in LIST; any other
        // type gives zero.
        if(LIST.contains(declareCompanyType)) {
            return SbbQueryService.getQysdsZb(sbbid, "sjlre");
        }
        return BigDecimal.ZERO;
    }


    private boolean isQysdsJb2015Template(String templateid) {
        // 2015版的模板id
        String TEMPLATE_ID =  "895435166112038912";
        // Compares against one fixed id; a null templateid gives false.
        if (TEMPLATE_ID.equals(templateid)) {
            return true;
        }
        return false;
    }

    private boolean isQysdsHDCITQR2020Template(String templateid) {
        // 2020版的模板id
        String TEMPLATE_ID =  "935447447721750528";
        // Compares against one fixed id; a null templateid gives false.
        if (TEMPLATE_ID.equals(templateid)) {
            return true;
        }
        return false;
    }

    private String getCurrentSbbid(String orgid, int month) {
        String startdate = this.getPageCache().get("skssqq");
        String enddate = this.getPageCache().get("skssqz");
        // Uses the current template type, so the org card is read again on each call.
        return YbnsrService.queryYbnsrPre(orgid, getTemplateType(), startdate, enddate, month);
    }

    private String getParentSbbid(String orgid) {
        String startdate = this.getPageCache().get("skssqq");
        String enddate = this.getPageCache().get("skssqz");
        // Keeps only qysdsjb reports whose period lies within the cached skssqq and skssqz, with
        // the end date passed through DateUtils.getDayLast.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter typeFilter = new QFilter("type", "=", TEMPLATE_TYPE);
        QFilter skssqqfilter = new QFilter("skssqq", ">=",
            DateUtils.stringToDate(startdate));
        QFilter skssqzfilter = new QFilter("skssqz", "<=",
            DateUtils.getDayLast(DateUtils.stringToDate(enddate)));
        QFilter[] qFilterArr = {orgFilter, typeFilter, skssqqfilter, skssqzfilter};
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", " * ", qFilterArr);
        // The first matching row wins. With no match an empty id is returned and passed to
        // SbbQueryService.
        if (null != temp && temp.size() > 0){
            return temp.get(0).getString("id");
        }
        return "";
    }


    /**
     * 本期减免所得税
     */
    private BigDecimal getBqjmse(String orgid, String declareCompanyType, String templateid, String cache_sbbid) {
        if(isQysdsJb2015Template(templateid)) {
            // The 2015 template returns the relief detail total, or zero when the record is
            // missing.
            DynamicObject qysdsFbJmmx2015 = SbbQueryService.getQysdsFbJmmx2015(cache_sbbid);
            return qysdsFbJmmx2015 == null? BigDecimal.ZERO:qysdsFbJmmx2015.getBigDecimal("total");
        }
        if(isQysdsHDCITQR2020Template(templateid)){
            // The 2020 template reads jfhtjxxwlqy from the cached report.
            return SbbQueryService.getHdzs2018Zb(cache_sbbid,"jfhtjxxwlqy");
        }
        String sbbid = getCurrentSbbid(orgid, 0);
        // Other templates read jmsdse from the current report whatever the company type.
        return SbbQueryService.getQysdsZb(sbbid, "jmsdse");
    }

    /**
     * 本期应补(退)所得税额
     */
    private BigDecimal getBqybtse(String orgid, String declareCompanyType, String templateid, String cache_sbbid) {
        if(isQysdsJb2015Template(templateid)) {
            DynamicObject qysdsZb2015 = SbbQueryService.getQysdsZb2015(cache_sbbid);
            // Type "100" takes byswjgqdyjsde unless it is zero, then bysjynsdse unless it is zero,
            // then bysjybsdse. Example: 0, 0 and 800 give 800; 0 and 300 give 300.
            if(declareCompanyType.equals("100")){
                return qysdsZb2015 == null? BigDecimal.ZERO:(qysdsZb2015.getBigDecimal("byswjgqdyjsde").compareTo(BigDecimal.ZERO) == 0 ?
                    (qysdsZb2015.getBigDecimal("bysjynsdse").compareTo(BigDecimal.ZERO) == 0 ? qysdsZb2015.getBigDecimal("bysjybsdse"):qysdsZb2015.getBigDecimal("bysjynsdse"))
                    :qysdsZb2015.getBigDecimal("byswjgqdyjsde"));
            }else if(Lists.newArrayList("210", "220").contains(declareCompanyType)){
                // Types "210" and "220" add zjgstsdse, czjzfpsdse and zjgdlscjybmyftsdse.
                return qysdsZb2015 == null? BigDecimal.ZERO: qysdsZb2015.getBigDecimal("zjgstsdse").add(qysdsZb2015.getBigDecimal("czjzfpsdse")).add(qysdsZb2015.getBigDecimal("zjgdlscjybmyftsdse"));
            }else if(Lists.newArrayList("311", "312").contains(declareCompanyType)){
                // Types "311" and "312" take jgfpsdse; any other type gets zero on this template.
                return qysdsZb2015 == null? BigDecimal.ZERO:qysdsZb2015.getBigDecimal("jgfpsdse");
            }else {
                return BigDecimal.ZERO;
            }
        }

        if(isQysdsHDCITQR2020Template(templateid)){
            // The 2020 template reads bqsjybsdse from the cached report for every company type.
            return SbbQueryService.getHdzs2018Zb(cache_sbbid,"bqsjybsdse");
        }
        String sbbid = getCurrentSbbid(orgid, 0);
        // Other templates read fsjybsdse from the current report found by period and template
        // type.
        return SbbQueryService.getQysdsZb(sbbid, "fsjybsdse");
    }

    /**
     * 根据申报企业类型切换对应面板的显示
     * @param declareCompanyType 申报企业类型
     */
    private void setVisibleOrHide(String declareCompanyType){
        // The two panel sets are exclusive: one trio is shown and the other hidden.
        if(LIST.contains(declareCompanyType)){
            this.getView().setVisible(Boolean.TRUE, "flexpanelap30", "flexpanelap32", "flexpanelap34");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap31", "flexpanelap33", "flexpanelap35");
        }else{
            this.getView().setVisible(Boolean.FALSE, "flexpanelap30", "flexpanelap32", "flexpanelap34");
            this.getView().setVisible(Boolean.TRUE,"flexpanelap31", "flexpanelap33", "flexpanelap35");
        }
    }

    @Override
    public void init() {

    }

    @Override
    public String getTaxType() {
        // No tax type is supplied.
        return null;
    }

    @Override
    public Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate,
        String endDate) {
        // Each status stays an empty string when no report matches. In that case taxPayerType in
        // the cache is left unchanged, and the type argument is not used.
        Map<String, Object> map = new HashMap(16);
        DynamicObject dyo = getDeclareMain(orgid, startDate, endDate);
        String declareStatus = "", billstatus ="", datatype = "";
        if(null != dyo){
            declareStatus = dyo.getString("declarestatus");
            billstatus = dyo.getString("billstatus");
            datatype = dyo.getString("datatype");
            // The matched report's template type is cached as taxPayerType.
            this.getPageCache().put("taxPayerType", dyo.getString("type"));
        }
        map.put("declarestatus", declareStatus);
        map.put("billstatus", billstatus);
        map.put("datatype", datatype);
        return map;
    }

    /**
     * Selects declarestatus, datatype and type, which chooseDeclareFormByDataType reads. The
     * instance overload selects zerodeclare instead and matches the types with an or filter.
     */
    public static DynamicObject getDeclareMain(String orgid, String startDate, String endDate) {

        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("type", "in", Arrays.asList(TEMPLATE_TYPE, TEMPLATE_TYPE_HDZS));
        return QueryServiceHelper.queryOne("tcvat_nsrxx",
            "id,billstatus,declarestatus,datatype,type", new QFilter[]{q1, q2, q3, q4});
    }
}
