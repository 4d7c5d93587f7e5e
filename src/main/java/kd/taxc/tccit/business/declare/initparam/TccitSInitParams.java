/*
 * Builds the string parameter map used to initialise corporate income tax declarations, starting
 * from the parent's map and adding values derived from the request's org id and period bounds
 * (skssqq start, skssqz end). buildBizParam is the single entry point, and it calls the private
 * helpers in turn. Each helper runs its own queries against tax main data, org group plans, tax
 * org records, earlier declaration headers and administrative divisions. When a lookup finds
 * nothing, most helpers fall back to a fixed string such as "", "0" or "1", so each key still gets
 * a value.
 */
package kd.taxc.tccit.business.declare.initparam;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

/**
 * 企业所得税初始化信息
 *
 */
public class TccitSInitParams extends DefaultInitParams {
    /**
     * Used only by getNumberByName to log a failed integer read.
     */
    private  static Log logger = LogFactory.getLog(TccitSInitParams.class);
    /**
     * 主表对应的申报类型
     */
    public  static final String QYSDSYB="qysdsyb";
    /**
     * 主表对应的申报类型
     */
    public  static final String QYSDSJB="qysdsjb";
    /**
     * These constants are keys in the map returned by buildBizParam; "moth", "lastSeasonEndDate",
     * "registeraddress" and "isSzHasGroup" are written as literals instead.
     */
    private  static final String REGISTYEAR ="registyear";//设立年度
    private  static final String ADVANCE_PAY_MODE ="advancepaymode";//预缴方式
    private  static final String BUSINESS_TYPE ="businesstype";//经营类型
    private  static final String REGISTMONTH ="registmonth";//设立年度月份
    private  static final String DECLARE_COMPANY_TYPE ="companytype";//企业类型
    private  static final String PREYEARSBBID ="preyearsbbid";// 上一年度年申报id
    private  static final String PREPERIODSBBID ="preperiodsbbid";// 上期申报id
    private  static final String LASTYEAR_STARTDATE ="lastYearStartDate";// 上一年度开始日期
    private  static final String LASTYEAR_ENDDATE ="lastYearEndDate";// 上一年度结束日期
    private  static final String BEGINYEAR ="beginYear";// 所属年度开始日期
    private  static final String ENDYEAR ="endYear";// 所属年度结束日期
    private  static final String YJ_FZJGMC ="yj_fzjgmc";// 预缴总机构名称
    private  static final String FZJGMC ="fzjgmc";// 分支机构名称
    private  static final String YJ_FZJGNSRSBH ="yj_fzjgnsrsbh";// 预缴总机构纳税人识别号
    private  static final String FZJGNSRSBH ="fzjgnsrsbh";// 分支机构纳税人识别号
    private  static final String IS_FANGDICHAN_COMPANY ="isfangdichan";// 是否房地产企业
    private  static final String ZJG_SBBID ="zjgSbbid";// 总机构申报表id
    /**
     * The value stored under this key is a quarter string from "1" to "4" produced by
     * getBusRegistrationQuarter, not a date.
     */
    private  static final String REGISTERTIME ="registertime";// 注册时间

    @Override
    public   Map<String,String> buildBizParam(DeclareRequestModel requestModel) {
        // Entries from the parent map are kept, and a later put with the same key overwrites them.
        Map<String, String> param = super.buildBizParam(requestModel);
        Map<String, Object> extendParams = new HashMap<>();
        //只查询已申报的数据
        extendParams.put("declarestatus", "declared");
        // The prior-year start is derived from skssqq and the prior-year end from skssqz; each
        // moves back one year and snaps to that year's bounds. A period in any month of year Y
        // gives the first of January and the thirty-first of December of Y-1.
        String preStartData = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.addYear(DateUtils.stringToDate
                (requestModel.getSkssqq()), -1)));
        String preEndData = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.addYear(DateUtils.stringToDate
                (requestModel.getSkssqz()), -1)));
        // 查询上一季度
        String lastSeasonEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate
                (requestModel.getSkssqz()), -3)));

        // This looks up an annual return of type "qysdsnb" in the prior-year range, restricted by
        // extendParams to declared records; null here turns into an empty PREYEARSBBID below.
        DynamicObject preYear = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), "qysdsnb", preStartData,
                preEndData, 0, extendParams);

        String beginYear = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(requestModel.getSkssqq())));
        String endYear = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.stringToDate(requestModel.getSkssqz())));

        // registertime stays null when the lookup fails or returns no data, and then both the year
        // and the month are written as empty strings.
        Date registertime = null;
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(requestModel.getOrgId());
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject taxMain = taxResult.getData();
            registertime = taxMain.getDate("registertime");
        }
        param.put(REGISTYEAR,  registertime != null ? String.valueOf(DateUtils.getYearOfDate(registertime)) : "");
        param.put(REGISTMONTH,  registertime != null ? String.valueOf(DateUtils.getMonthOfDate(registertime)) : "");

        param.put(ADVANCE_PAY_MODE,
                getAdvancePayMode(requestModel.getTemplateType(),requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
        param.put(BUSINESS_TYPE,
                DeclareCompanyTypeService.getBusinesstype(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
        param.put(DECLARE_COMPANY_TYPE,
                DeclareCompanyTypeService.getDeclareCompanyType(requestModel.getOrgId().toString(),  requestModel.getSkssqz()));
        param.put(PREYEARSBBID,  preYear!=null?preYear.getString("id"):"");
        param.put(PREPERIODSBBID,  getPrePeriodSbbid(requestModel.getOrgId().toString(),requestModel.getSkssqq(),requestModel.getSkssqz()));
        // 取上一年度日期查询
        param.put(LASTYEAR_STARTDATE,  preStartData);
        param.put(LASTYEAR_ENDDATE,  preEndData);
        // 取该年度日期
        param.put(BEGINYEAR,  beginYear);
        param.put(ENDYEAR,  endYear);
        // Date.getMonth is zero-based, so one is added; a period starting in April stores "4".
        param.put("moth",String.valueOf(DateUtils.stringToDate(requestModel.getSkssqq()).getMonth()+1));
        param.put("lastSeasonEndDate",lastSeasonEndDate);
        // 预缴总机构
        DynamicObject fzjgInfos = getFzjgInfos(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
        param.put(YJ_FZJGMC, Optional.ofNullable(fzjgInfos).map(s->s.getString("taxpayer")).orElseGet(()-> ""));
        param.put(YJ_FZJGNSRSBH, Optional.ofNullable(fzjgInfos).map(s->s.getString("unifiedsocialcode")).orElseGet(()-> ""));
        // 是否房地产企业
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(requestModel.getOrgId()).getData();
        param.put(IS_FANGDICHAN_COMPANY,getIsFangdichanCompany(taxMain));
        // 总机构申报表id
        param.put(ZJG_SBBID, getZjgSbbid(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz())));
        // Unlike the YJ_ keys, these two values always come from the request org's own tax org
        // record, and it is queried once per key.
        param.put(FZJGMC,  Optional.ofNullable(getBastaxTaxorgInfo(requestModel.getOrgId())).map(s -> s.getString("taxpayer")).orElseGet(() -> ""));
        param.put(FZJGNSRSBH,  Optional.ofNullable(getBastaxTaxorgInfo(requestModel.getOrgId())).map(s -> s.getString("unifiedsocialcode")).orElseGet(() -> ""));
        param.put("registeraddress", getRegisteraddressId(requestModel.getOrgId().toString(),requestModel.getSkssqq(),requestModel.getSkssqz()));
        // The && short-circuits, so OrgGroupService.isFzjg is only called when the registration
        // address check is true.
        Boolean isSzHasGroup = isSzHasGroup(requestModel.getOrgId()) && OrgGroupService.isFzjg(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqz()));
        param.put("isSzHasGroup",isSzHasGroup.toString());
        // 企业申报表基础信息注册日期
        param.put(REGISTERTIME, getBusRegistrationQuarter(requestModel.getOrgId().toString(), requestModel.getSkssqq()));
        return  param;
    }

    /**
     * 获取工商注册登记季度（1-4季度）
     * @param orgId
     * @param startDate
     * @return
     */
    private String getBusRegistrationQuarter(String orgId, String startDate) {
        // Every fallback returns "1". Only a registration date in the same year as startDate, read
        // from its first four characters, yields the date's own quarter. For example, registration
        // in August of that year gives "quarter3" and then "3".
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            String year = startDate.substring(0,4);
            DynamicObject taxMain = taxResult.getData();
            Date registertime = taxMain.getDate("registertime");
            if (registertime == null) {
                return "1";
            }
            int yearOfDate = DateUtils.getYearOfDate(registertime);
            if (yearOfDate == Integer.parseInt(year)) {
                // The registration date is passed as both range bounds so that getQuarter
                // classifies that single day.
                String quarter = DateRangeUtils.getQuarter(DateUtils.format(registertime), DateUtils.format(registertime));
                if ("quarter2".equals(quarter)) {
                    return "2";
                } else if ("quarter3".equals(quarter)) {
                    return "3";
                } else if ("quarter4".equals(quarter)) {
                    return "4";
                } else {
                    return "1";
                }
            } else {
                return "1";
            }
        } else {
            return "1";
        }
    }

    /**
     * 获取汇总纳税的总机构申报表id
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    private String getZjgSbbid(Long orgId,java.util.Date startDate,java.util.Date endDate){
        // 先判断是否汇总纳税
        DynamicObject declarePlan = getOrgDeclarePlan(orgId, startDate, endDate);
        // Only a matching plan with declaration "3" continues. Its id is a group id, which leads
        // to the group's org row with declaration "2" and then to that org's declaration header
        // for the same period. Anything else yields "0".
        if(declarePlan != null && "3".equals(declarePlan.getString("declaration"))){
            // 查询总机构组织id
            long groupId = declarePlan.getLong("id");
            long zjgOrgid = getGroupZjgOrg(groupId);
            return getZjgDeclareId(zjgOrgid,startDate,endDate);
        }
        return "0";
    }

    /**
     * 获取总机构申报表ID
     * @param zjgOrgid
     * @param startDate
     * @param endDate
     * @return
     */
    private String  getZjgDeclareId(long zjgOrgid, java.util.Date startDate,java.util.Date endDate){
        // Both bounds must match exactly, so the head org's record must cover the identical period
        // with type "qysdsjb".
        QFilter q1 = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        QFilter q2 = new QFilter("type", "=","qysdsjb");
        QFilter org = new QFilter("org", "=", zjgOrgid);
        DynamicObject objects = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{q1, org, q2});
        return Objects.isNull(objects) ? "0" : objects.getString("id");
    }

    /**
     * 根据分组id获取总机构
     * @param groupId
     * @return
     */
    private long  getGroupZjgOrg(long groupId) {
        QFilter q1 = new QFilter("id", "=", groupId);
        QFilter q2 = new QFilter("orgrow.declaration", "=","2");
        // This selects the orgid of the group row whose declaration is "2"; the group id comes
        // from getOrgDeclarePlan.
        DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest", "orgrow.orgid as orgid", new QFilter[]{q1, q2});
        return object.getLong("orgid");
    }

    /**
     * 获取预缴总机构
     * @param
     * @return
     */
    private DynamicObject getFzjgInfos(Long orgid, Date startDate, Date endDate) {
        // 先判断是否汇总纳税
        DynamicObject declarePlan = getOrgDeclarePlan(orgid, startDate, endDate);
        // With declaration "2" the org's own tax org record is returned. With "3" the collectorg
        // id is used, and an empty value or the literal text "null" becomes 0L. Any other
        // declaration, or no matching plan, gives null.
        if (declarePlan != null) {
            String declaration = declarePlan.getString("declaration");
            if ("2".equals(declaration)) {
                return getBastaxTaxorgInfo(orgid);
            } else if ("3".equals(declaration)) {
                String collectorg = declarePlan.getString("collectorg");
                Long id = (!StringUtil.isNotEmpty(collectorg) || "null".equals(collectorg)) ? 0L : Long.parseLong(collectorg);
                return getBastaxTaxorgInfo(id);
            }
        }
        return null;
    }
    /**
     * 获取组织的税务组织信息（统一社会信用代码、纳税人名称）
     * @param orgid
     * @return
     */
    private DynamicObject getBastaxTaxorgInfo(Long orgid) {
        // 根据组织查出税务组织信息
        QFilter q1 = new QFilter("org", "=", orgid);
        // Returns null when the org has no bastax_taxorg row, and callers map that to empty
        // strings.
        DynamicObject object = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode, taxpayer", new QFilter[]{q1});
        return object;
    }

    /**
     * 查找组织在申报期限是否存在汇总纳税的关系
     * @param startDate
     * @param endDate
     * @return
     */
    public  DynamicObject getOrgDeclarePlan(Long orgid, Date startDate, Date endDate) {
        // 1.判断当前组织是否存在汇总纳税关系
        QFilter q0 = new QFilter("status", "=", "2");
        // The org only has to appear in one of the group's rows; the selected orgrow fields carry
        // that row's declaration and collectorg.
        QFilter q1 = new QFilter("orgrow.orgid", "=", orgid);
        QFilter q2 = new QFilter("taxtype", "=", "qysds");
        // 匹配生效日期和失效日期
        QFilter q4 = new QFilter("effectdate", "<=", startDate);
        // Together with q4, this means the plan must be in effect for the whole period: it must
        // take effect on or before the start and either have no invalid date or stay valid until
        // on or after the end.
        QFilter q5 = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        return QueryServiceHelper.queryOne("tctb_org_group_latest", "id,orgrow.orgid as orgid,orgrow.collectorg as collectorg,orgrow.declaration as declaration", new QFilter[]{q0, q1, q2, q4, q5});
    }
    /**
     * 通过月季度年的纳税申报表数据获取上期预缴方式
     *
     * @param type 申报鉴定类型
     * @param orgId
     * @param startDate 本期申报开始日期
     * @param endDate   本期申报结束日期
     * @return
     */
    private String getAdvancePayMode(String type, String orgId, String startDate, String endDate) {
        // Only "qysdsyb" (offset -1) and "qysdsjb" (offset -3) look up an earlier declaration id.
        // Any other type leaves sbbid empty, and the query below then filters on an empty id.
        String sbbid = "";
        if (QYSDSYB.equals(type)) {
            sbbid = YbnsrService.queryYbnsrPre(orgId, QYSDSYB, startDate, endDate, -1);
        } else if(QYSDSJB.equals(type)){
            // 上一季度的纳税申报id
            sbbid = YbnsrService.queryYbnsrPre(orgId, QYSDSJB, startDate, endDate, -3);
        }
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        // Only the main table row whose ewblxh is "1" holds the advance-pay mode that is read.
        QFilter qFilterRow = new QFilter("ewblxh", "=", "1");
        DynamicObject dynamiczb = QueryServiceHelper.queryOne("tccit_qysds_zb", "advancepaymode", new QFilter[]{qFilterRow, qFilter});
        // "1" is the default when no earlier main table row is found.
        return   dynamiczb != null ? dynamiczb.getString("advancepaymode") : "1";
    }
    /**
     * 获取上期申报id
     */
    private String getPrePeriodSbbid(String orgId,String startDate,String endDate){
        // A period starting on the first day of its year has no earlier period in that year, so
        // the result is "". The check is a string comparison, so startDate must use the same
        // format that DateUtils.format produces.
        if(Objects.equals(startDate, DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(startDate))))){
            return "";
        }
        // Only the first two entries of the returned list are used, as the previous period's start
        // and end. They are formatted and parsed again before filtering.
        List<Date> dateList = DateUtils.getPreDate(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        QFilter q1 = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(dateList.get(0)))).and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
        // The type filter is fixed to "qysdsjb" whatever the request's template type is, and the
        // first matching id is returned.
        QFilter q2 = new QFilter("type", "=","qysdsjb");
        QFilter org = new QFilter("org", "=", Long.parseLong(orgId));
        DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{q1, org, q2});
        if (CollectionUtils.isEmpty(objects)){
            return "";
        }
        return objects.get(0).getString("id");
    }
    /**
     * 处理是否房地产企业
     * @param taxMain
     * @return
     */
    private  String  getIsFangdichanCompany(DynamicObject taxMain){
        // The integer id is compared as decimal text: 7012 starts with "70" and gives "true",
        // while the fallback 0 gives "false".
        String isfangdichan = String.valueOf(getNumberByName(taxMain, "codeandname.id"));
        if (isfangdichan.startsWith("70")) {
            return Boolean.TRUE.toString();
        }
        return Boolean.FALSE.toString();
    }

    /**
     * Returns 0 for a null record, or when getInt throws; in that case the exception is logged and
     * not rethrown.
     */
    private int getNumberByName(DynamicObject taxMain, String column) {
        int number = 0;
        if (taxMain == null) {
            return number;
        }
        try {
            number = taxMain.getInt(column);
        }catch (Exception e) {
            logger.error("getNumberByName异常", e);
        }
        return number;
    }
    // 注册地址的二级行政区划是否为SZS
    private Boolean isSzHasGroup(Long orgId) {
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // The data is checked for emptiness here, so a successful but empty result gives false.
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject taxMain = taxResult.getData();
            // A value of 0 skips the division lookup and returns false.
            long registeraddress = taxMain.getLong("registeraddress");
            if (registeraddress != 0L){
                DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(registeraddress), "bd_admindivision");
                if (object != null){
                    String longnumber = object.getString("longnumber");
                    // The division's longnumber is split on dots, and the second segment is looked
                    // up as a division number. For "A.B.C" the code queries number "B", and the
                    // result is true only if that division's simplespell is "SZS". With fewer than
                    // two segments the result is false.
                    String[] split = longnumber.split("\\.");
                    if (split.length > 1){
                        String level2Number = split[1];
                        DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,name,simplespell", new QFilter[]{new QFilter("number", "=", level2Number)});
                        return ((Objects.nonNull(level2) && "SZS".equals(level2.getString("simplespell")))? Boolean.TRUE:Boolean.FALSE);
                    }
                }
            }
        }
        return Boolean.FALSE;
    }
    //获取注册登记地址id
    private String getRegisteraddressId(String orgId,String startdate,String enddate){
        //判断是否汇总纳税
        String zjgOrgId = OrgGroupService.queryzjgOrgIdForAggregator("qysds", "1", orgId,
                DateUtils.stringToDate(startdate),DateUtils.stringToDate(enddate));
        if(EmptyCheckUtils.isNotEmpty(zjgOrgId)){
            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(zjgOrgId));
            if (taxResult.isSuccess()) {
                DynamicObject taxMain = taxResult.getData();
                DynamicObject taxoffice   = taxMain.getDynamicObject("taxoffice");
                if (taxoffice==null){
                    return "0";
                }
                // The tax office id leads to the tax organ record, whose taxorganaddress id names
                // the administrative division.
                DynamicObject object     = BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "taxorganaddress", new QFilter[]{new QFilter("id", "=", taxoffice.get("id"))});
                long registeraddressId =   object.getLong("taxorganaddress");
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingle(Long.valueOf(registeraddressId), "bd_admindivision");
                     String longnumber    = admindivision.getString("longnumber");
                String[]   split          = longnumber.split("\\.");
                String   rootnumber       = split[0];
                String   level2number     = null;
                if(split.length > 1){
                    level2number = split[1];
                    DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,name,simplespell", new QFilter[]{new QFilter("number", "=", level2number)});
                    // If the second-level division's simplespell is one of these five codes, that
                    // division's id is returned. Otherwise the code falls through to the root
                    // segment: for "R.X" it returns X's id when X matches and R's id when it does
                    // not.
                    if(Objects.nonNull(level2)&&Lists.newArrayList("SZS","DLS","QDS","NBS","XMS").contains(level2.getString("simplespell"))){
                        return level2.getString("id");
                    }
                }
                DynamicObject root = QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("number", "=", rootnumber)});
                return root.getString("id");
            }
        }
        return  "0";
    }
}
