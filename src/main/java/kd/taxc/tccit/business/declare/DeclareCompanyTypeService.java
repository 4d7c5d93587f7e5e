/*
 * Looks up the latest approved corporate income tax organisation-group row for an organisation at
 * a period end date, and turns that row's declaration and share values into a three-digit
 * declaration type code. getOrgGroup is the one query that getDeclareCompanyType, lessCurrentApply
 * and isSmallType all build on, and each of them treats a null row as "not in a group".
 * noNeedApply, getBusinesstype and getDgType then combine those answers with the prepayment return
 * and the tax category settings. No state is kept between calls beyond the constants.
 */
package kd.taxc.tccit.business.declare;

import com.google.common.collect.Lists;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 纳税申报表-查询服务类
 *
 */
public class DeclareCompanyTypeService {

    /**
     * Serves two roles: it is the status value required by getOrgGroup's filter, and it is the
     * declaration value matched for the 210 and 220 types.
     */
    private static final String STATUS_SUMMARIZE = "2";// 汇总纳税

    private static final String STATUS_UNSUMMARIZE = "3";// 不汇总纳税

    /**
     * The working-paper codes come in pairs: getDgType returns the WP0x code when flag is "year"
     * and the WP1x code for any other flag.
     */
    private static final String WP01 = "WP01";

    private static final String WP11 = "WP11";

    private static final String WP02 = "WP02";

    private static final String WP12 = "WP12";

    private static final String WP03 = "WP03";

    private static final String WP13 = "WP13";

    private static final String WP04 = "WP04";

    private static final String WP14 = "WP14";

    /**
     * A fixed charset makes the byte comparisons in getDeclareCompanyType independent of the
     * platform default encoding.
     */
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * 获取接近企业所得税组织集团
     */
    public static DynamicObject getOrgGroup(String orgid, String endDate) {
        // 结束日期
        Date date1 = DateUtils.stringToDate(endDate);
        // 组织id 税种 纳税申报类型 汇总不汇总
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", Long.parseLong(StringUtil.isBlank(orgid) ? "0" : orgid));
        // A blank orgid has already been turned into 0 in the organisation filter above, so the
        // query still runs and simply finds nothing for a real group.
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", STATUS_SUMMARIZE);
        // Only rows whose bill status is C are considered.
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        // Returns at most one row, or null when no row matches all five filters, including the
        // validity filter that OrgUtils builds from the end date. The aliases declare, share,
        // orgid and parentid are the names that callers read.
        DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest",
                "effectdate,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.parentid as parentid,orgrow.orgname as orgname", new QFilter[]{taxtypeFilter, orgFilter, statusFilter, billstatusFilter, OrgUtils.getQFilter(date1)});
        return object;
    }

    /**
     * 组织集团申报类型（控制界面展示）
     */
    public static String getDeclareCompanyType(String orgid, String endDate) {
        // 报表所在所得税年度结束日期
        DynamicObject orgGroup = getOrgGroup(orgid, endDate);
        String declareType = "100";// 未加入组织集团时的默认类型
        if (orgGroup != null) {
            // Both values are dereferenced by getBytes below, so a group row is expected to carry
            // a declaration and a share value.
            String declaration = orgGroup.getString("declare");
            String share = orgGroup.getString("share");
            // declaration 2-汇总纳税 3-不汇总纳税
            if (MessageDigest.isEqual(STATUS_SUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("true".getBytes(UTF_8), share.getBytes(UTF_8))) {
                // Declaration "2" with share "true" gives 210. Declaration "2" with share "false"
                // gives 220, and declaration "3" gives 311 or 312 in the same way.
                declareType = "210";
            } else if (MessageDigest.isEqual(STATUS_SUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("false".getBytes(UTF_8), share.getBytes(UTF_8))) {
                declareType = "220";
            } else if (MessageDigest.isEqual(STATUS_UNSUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("true".getBytes(UTF_8), share.getBytes(UTF_8))) {
                declareType = "311";
            } else if (MessageDigest.isEqual(STATUS_UNSUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("false".getBytes(UTF_8), share.getBytes(UTF_8))) {
                // Any other pairing, for example declaration "3" with share "", falls through and
                // keeps the default 100.
                declareType = "312";
            }
        }
        return declareType;
    }

    /**
     * 组织集团生效日期早于当前申报表所在年度（控制界面展示）
     */
    public static Boolean lessCurrentApply(String orgid, String endDate) {
        DynamicObject orgGroup = getOrgGroup(orgid, endDate);
        if (orgGroup == null) {
            return false;
        }
        // 生效日期
        Date effectdate = orgGroup.getDate("effectdate");
        // 当年开始日期
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(DateUtils.stringToDate(endDate));
        // The comparison is strict, so an effective date on the first day of endDate's year
        // returns false; only a date in an earlier year returns true.
        if (effectdate.before(firstDateOfYear)) {
            return true;
        }
        return false;
    }

    /**
     * 是否小型微利企业
     */
    public static Boolean isSmallType(String orgid, String startDate, String endDate, Boolean isFz) {
        // Without a group row the check stops here, so an organisation that is not in a group is
        // never reported as small.
        DynamicObject orgGroup = getOrgGroup(orgid, endDate);
        if (orgGroup == null) {
            return false;
        }
        // 分支机构取上级组织
        Long id = isFz ? orgGroup.getLong("parentid") : orgGroup.getLong("orgid");
        // Only returns that are marked as declared are looked up.
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("declarestatus", "declared");
        // Looks up the qysdsjb prepayment return of the chosen organisation for the period,
        // passing -12 and the declared-status parameter through to YbnsrService.
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(String.valueOf(id), "qysdsjb", startDate, endDate, -12,extendParams);
        if (dynamicObject == null) {
            return false;
        }
        // 小微标识
        QFilter filter = new QFilter("sbbid", "=", dynamicObject.getString("id"));
        // Only row 1 of the A000000 sheet belonging to that return is checked.
        QFilter rowFilter = new QFilter("ewblxh", "=", "1");
        // The match is against the localized resource string, so the stored flag has to equal that
        // string in the current language.
        QFilter smallFilter = new QFilter("xxwlqy", "=", ResManager.loadKDString("是", "DeclareCompanyTypeService_0", "taxc-tccit", new Object[0]));
        DynamicObject object = QueryServiceHelper.queryOne("tccit_qysds_a000000", "xxwlqy", new QFilter[]{filter, rowFilter, smallFilter});
        if (object != null) {
            return true;
        }
        return false;
    }

    /**
     * 是否无需申请
     */
    public static Boolean noNeedApply(String declareCompanyType, String orgid, String startDate, String endDate) {
        // Type 312 answers true at once, without running the group or return queries below.
        if (declareCompanyType.equals("312")) {// 组织集团身份判断
            return true;
        }
        Boolean lessCurrentApply = lessCurrentApply(orgid, endDate);
        // Because 312 has already returned, isFz is true here only for 311, which makes
        // isSmallType check the parent organisation.
        Boolean isFz = declareCompanyType.equals("311") || declareCompanyType.equals("312");
        Boolean smallType = isSmallType(orgid, startDate, endDate, isFz);
        // The result is true only for a 311 organisation whose group took effect before the
        // current year and whose parent's return is flagged as small.
        return declareCompanyType.equals("311") && lessCurrentApply && smallType;
    }

    /**
     * 预缴申报表业务类型：
     * 1-居民企业独立申报（查询设置节点的所属组织）
     * 2-居民企业主体公司（查询设置节点的所属组织）
     * 3-跨省分支机构（查询设置节点的所属主体公司）
     */
    public static String getBusinesstype(String orgId, String startDate, String endDate) {
        String declareCompanyType = getDeclareCompanyType(orgId, endDate);
        // （查询设置节点的所属组织）
        if ("100".equals(declareCompanyType)
                || "220".equals(declareCompanyType)
                || "230".equals(declareCompanyType)) {
            // Types 100 and 220 use the organisation's own settings and map to "1".
            return "1";
        }
        // 是否居民企业主体公司
        else if ("210".equals(declareCompanyType)) {
            // A 210 organisation checks its own return (isFz false): if it is flagged as small it
            // is treated as independent ("1"), otherwise as the main company ("2").
            Boolean smallType = isSmallType(orgId, startDate, endDate, false);
            return smallType ? "1" : "2";
        }
        else if ("311".equals(declareCompanyType)) {
            return "3";
        }
        else {
            // Type 312, and any code not listed above, yields an empty business type.
            return "";
        }
    }

    /**
     * 按企税要素返回底稿类型：
     * 非居民企业 WP04/WP14，核定征收 WP03/WP13，
     * 查账征收按组织集团申报类型返回 WP01/WP11 或 WP02/WP12，其他返回 WP01/WP11
     *
     * @param orgId
     * @param endDate
     * @param flag year 取前者，否则取后者
     * @return
     */
    public static String getDgType(String orgId, String endDate, String flag) {
        // orgId has to parse as a long; the category is looked up for the qysds tax type.
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "qysds");
        // 未配置企税要素，则返回默认
        if (category == null) {
            return flag.equals("year") ? WP01 : WP11;
        }
        String residenttype = category.getString("residenttype");
        String levytype = category.getString("levytype");
        // The non-resident check comes before the levy-type checks, so a non-resident always gets
        // WP04/WP14, whatever its levy type.
        if ("fjmqy".equals(residenttype)) {
            return flag.equals("year") ? WP04 : WP14;
        } else if (levytype.equals("hdzs")) {
            return flag.equals("year") ? WP03 : WP13;
        } else if (levytype.equals("czzs")) {
            String declareCompanyType = getDeclareCompanyType(orgId, endDate);
            // With audit-based levy, types 100, 210 and 220 get WP01/WP11, while 311 and 312 fall
            // through to WP02/WP12.
            if (Lists.newArrayList("100","210","220","230").contains(declareCompanyType)) {
                return flag.equals("year") ? WP01 : WP11;
            }
            return flag.equals("year") ? WP02 : WP12;
        }
        // 其他情况返回默认
        return flag.equals("year") ? WP01 : WP11;
    }
}
