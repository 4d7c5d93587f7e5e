/*
 * Reads and deletes the quarterly initialization records kept in the tccit_seasonal_policy entity,
 * and builds the default values for a new quarter's initialization. initSeasonalPolicy is the main
 * path. It reads the restricted-industry flag and the first levy type from the org's tax main
 * record, then takes the previous quarter's headcount from a filed declaration, falling back to
 * that quarter's stored record. It also checks whether a previous draft exists, then sums
 * quarter-end headcounts over the org's group, or over the org alone. Every method is a static
 * query with no shared state besides the entity key.
 */
package kd.taxc.tccit.business.policy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;

/**
 * @Description 季初始化过程数据服务类
 **/
public class SeasonalPolicyService {

    /**
     * Entity key used by both getPolicy variants, getPolicyByDateRange and delete.
     */
    public static final String SEASONAL_POLICY="tccit_seasonal_policy";

    /**
     * 根据组织id 和所属期 获取草稿页面
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    public static DynamicObject getPolicy(Long orgid,Date startDate,Date endDate,String draftpurpose){
        QFilter q3 = new QFilter("orgid", QCP.equals,orgid);
        QFilter q1 = new QFilter("startdate", QCP.equals, startDate);
        QFilter q2 = new QFilter("enddate", QCP.equals, endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose",QCP.equals,draftpurpose);
        // All four filters are exact matches, so a record is found only when its start and end
        // dates equal the arguments exactly. No match gives null. Unlike the end-date-only
        // variant, this select list carries levytype but not the period dates.
        return QueryServiceHelper.queryOne(SEASONAL_POLICY, "id,declaretype,levytype,draftpurpose,illegal,sospersonnum,eospersonnum,eosassets,zjgftbl,czjzfpbl,qbfzjgftbl",
                new QFilter[]{ q1, q2, q3 ,draftpurposeFilter});
    }

    /**
     * 获取所属期止为queryEnd的申报中的从业人数
     * @param orgId
     * @param queryEnd
     * @param monthOfDate
     * @return
     */
    private static BigDecimal getLastSeasonPersonNum(Long orgId, Date queryEnd, int monthOfDate) {
        QFilter org = new QFilter("org", "=", orgId);
        QFilter skssqz = new QFilter("skssqz", "=", queryEnd);
        QFilter type = new QFilter("type", "in", Arrays.asList("qysdsjb","qysds_hdzs_jb"));
        // Finds the declaration header whose period end equals queryEnd and whose type is either
        // of the two listed declaration types. Its id links to the quarterly detail rows.
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{skssqz, org,type});
        // Without a header the result is null, which the caller treats the same as a missing
        // headcount.
        if (object!=null) {
            String id = object.getString("id");
            QFilter sbbid = new QFilter("sbbid", QCP.equals, id);
            // The detail table holds one row per quarter, chosen by the month in which the quarter
            // ends.
            QFilter ewblxh = new QFilter("ewblxh", QCP.equals, getEwblxh(monthOfDate));
            DynamicObject personObject = QueryServiceHelper.queryOne("tccit_qysds_jdtbxx", "cyrs", new QFilter[]{sbbid,ewblxh});
            if (personObject!=null){
                return personObject.getBigDecimal("cyrs");
            }
        }
        return null;
    }

    /**
     * Maps a quarter-end month to a row sequence: 3 gives "2", 6 gives "4", 9 gives "6" and 12
     * gives "8".
     */
    private static String getEwblxh(int monthOfDate) {
        String ewblxh = "2";
        switch (monthOfDate){
            case 3:
                ewblxh="2";
                break;
            case 6:
                ewblxh="4";
                break;
            case 9:
                ewblxh="6";
                break;
            case 12:
                ewblxh="8";
                break;
            // Any other month keeps the initial "2", so a non-quarter-end month reads the same row
            // as March.
            default:
                break;
        }
        return ewblxh;
    }

    /**
     * 根据组织id 和所属期 获取草稿页面
     * @param orgid
     * @param endDate
     * @return
     */
    public static DynamicObject getPolicy(Long orgid,Date endDate,String draftpurpose){
        QFilter q3 = new QFilter("orgid", QCP.equals,orgid);
        QFilter q2 = new QFilter("enddate", QCP.equals, endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose",QCP.equals,draftpurpose);
        // Matches on end date only and returns startdate and enddate, so initSeasonalPolicy can
        // reuse the stored period of the previous quarter.
        return QueryServiceHelper.queryOne(SEASONAL_POLICY, "id,startdate,enddate,declaretype,illegal,sospersonnum,eospersonnum,eosassets,zjgftbl,czjzfpbl,qbfzjgftbl",
                new QFilter[]{ q2, q3 ,draftpurposeFilter});
    }

    /**
     * 根据组织id 和所属期 获取草稿页面
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    public static DynamicObject getPolicyByDateRange(Long orgid,Date startDate,Date endDate,String draftpurpose){
        QFilter q3 = new QFilter("orgid", QCP.equals,orgid);
        QFilter q1 = new QFilter("startdate", QCP.large_than_or_equals, startDate);
        // Start and end are bounds, not exact values, so any record whose period lies inside the
        // given range can match.
        QFilter q2 = new QFilter("enddate", QCP.less_than_or_equals, endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose",QCP.equals,draftpurpose);
        return QueryServiceHelper.queryOne(SEASONAL_POLICY, "id,declaretype,illegal,sospersonnum,eospersonnum,eosassets,zjgftbl,czjzfpbl,qbfzjgftbl",
                new QFilter[]{ q1, q2, q3, draftpurposeFilter});
    }

    /**
     * 季度初始化过程填报
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static InitSeasonalPolicyVo initSeasonalPolicy(Long orgId, Date startDate, Date endDate, String draftpurpose) {

        InitSeasonalPolicyVo initSeasonalPolicyVo = new InitSeasonalPolicyVo();
        // 涉及限制行业
        DynamicObject object = OrgGroupService.loadTaxMainByOrgId(String.valueOf(orgId));
        // A missing tax main record gives false.
        initSeasonalPolicyVo.setIllegal(object != null ? object.getBoolean("restrictbanindustry") : false);
        // 征收方式 设置为第一行的征收方式
        initSeasonalPolicyVo.setLevytype(object != null ? ( object.getDynamicObjectCollection("categoryentryentity").size()>0 ? object.getDynamicObjectCollection("categoryentryentity").get(0).getString("levytype"):"") : "");
        // 从业人数
        Date currentSeasonalStart = DateUtils.getFirstDateOfSeason(startDate);

        // 上一季度
        Date queryStart = DateUtils.addMonth(currentSeasonalStart,-3);
        // Example: a startDate in May gives a season start in April. Moving back three months
        // lands in January, whose season ends at the end of March. Truncation drops the time part
        // so it matches the stored date-only skssqz, and month 3 then selects row "2".
        Date queryEnd = DateUtils.trunc(DateUtils.getLastDateOfSeason(queryStart));

        BigDecimal lastSeasonPersonNum = getLastSeasonPersonNum(orgId, queryEnd, DateUtils.getMonthOfDate(queryEnd));
        // 初始化值
        DynamicObject policy = getPolicy(orgId,  queryEnd, draftpurpose);
        // A declared count is rounded to zero decimals and parsed as an int; a value past int
        // range makes parseInt throw. If the count is missing, zero or negative, the previous
        // record's eospersonnum is used instead, or 0 when that record is also missing.
        if (lastSeasonPersonNum!=null) {
            initSeasonalPolicyVo.setSospersonnum(Integer.parseInt(BigDecimalUtil.setScale(lastSeasonPersonNum,0).toString()));
        }
        //没有上期从业人数，或者人数小于等于0
        if(lastSeasonPersonNum==null||lastSeasonPersonNum.compareTo(BigDecimal.ZERO)<=0)
            initSeasonalPolicyVo.setSospersonnum(policy != null ? policy.getInt("eospersonnum") : 0);
        // 是否有上期草稿
        DynamicObject bill = null;
        // The stored record's own dates replace the computed ones, so the draft lookup uses
        // exactly the period that record was saved with.
        if (policy!=null){
            queryStart = policy.getDate("startdate");
            queryEnd = policy.getDate("enddate");
            bill = StatusUtils.queryOne("draft_qysdsjb", String.valueOf(orgId), DateUtils.format(queryStart), DateUtils.format(queryEnd),draftpurpose);
        }
        // Because && binds tighter than ||, this is true when a previous record has a matching
        // draft, or whenever a declared headcount was found, even with no draft.
        initSeasonalPolicyVo.setExistsPreviousDraft(policy != null && bill != null || lastSeasonPersonNum != null ? Boolean.TRUE : Boolean.FALSE);
        // 季末从业人数
        DynamicObject eospersonnum = getEospersonnum(orgId,  startDate, endDate);
        // A missing sum row or a sum of 0 both fall back to the start-of-quarter headcount. For
        // example, a group whose members report no headcount at endDate gets sospersonnum.
        int totaleospersonnum = eospersonnum == null ? initSeasonalPolicyVo.getSospersonnum() : (eospersonnum.getInt("totaleospersonnum") == 0 ? initSeasonalPolicyVo.getSospersonnum() : eospersonnum.getInt("totaleospersonnum"));
        initSeasonalPolicyVo.setEospersonnum(totaleospersonnum);
        return initSeasonalPolicyVo;
    }

    /**
     * 查找季末从业人数
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    private static DynamicObject getEospersonnum(Long orgId, Date startDate, Date endDate) {
        DynamicObject eospersonnum;
        // 获取关联组织
        DynamicObject orgGroup = getOrgGroup(orgId, startDate, endDate);
        if (orgGroup != null) {
            DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
            // The group's orgrow entries supply the member org ids, so the quarter-end headcount
            // covers every member, not just orgId.
            List<Long> orgids = orgrow.stream().map(e -> e.getLong("orgid_id")).collect(Collectors.toList());
            eospersonnum = getEospersonnum(orgids, endDate);
        } else {
            // Outside any qualifying group, only the org's own headcount is summed.
            eospersonnum = getEospersonnum(Collections.singletonList(orgId), endDate);
        }
        return eospersonnum;
    }

    /**
     * 获取组织
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    private static DynamicObject getOrgGroup(Long orgId, Date startDate, Date endDate) {
        // Matches a group that lists orgId in its orgrow entries.
        QFilter orgFilter = new QFilter("orgrow.orgid","=",orgId);
        QFilter taxTypeFilter = new QFilter("taxtype","=","qysds");
        QFilter effectDateFilter = new QFilter("effectdate",QCP.less_than_or_equals,startDate);
        // A group must be effective on or before startDate and not expire before endDate; a group
        // with no invalid date also passes.
        QFilter invalidDateFilter = new QFilter("invaliddate",QCP.large_than_or_equals,endDate).or(new QFilter("invaliddate","is null",null));
        QFilter statusFilter = new QFilter("status","=","2");
        QFilter declaretypeFilter = new QFilter("orgrow.declaration","=","2");
        QFilter billstatusFilter = new QFilter("billstatus","=","C");
        DynamicObject query = QueryServiceHelper.queryOne("tctb_org_group_latest", "id", new QFilter[]{
            orgFilter,
            taxTypeFilter,
            effectDateFilter,
            invalidDateFilter,
            statusFilter,
            declaretypeFilter,
            billstatusFilter
        });
        if (query == null) {
            return null;
        } else {
            // The query returns only the id, so the full object is loaded to get the orgrow entry
            // collection that the caller reads.
            MainEntityType type = EntityMetadataCache.getDataEntityType("tctb_org_group_latest");
            DynamicObject[] ids = BusinessDataServiceHelper.load(new Long[]{query.getLong("id")}, type);
            if (ids.length > 0){
                return ids[0];
            }
        }
        return null;
    }

    /**
     * 查找季末从业人数
     * @param orgids
     * @param endDate
     * @return
     */
    private static DynamicObject getEospersonnum(List<Long> orgids, Date endDate) {
        QFilter orgFilter = new QFilter("org","in",orgids);
        QFilter countDateFilter = new QFilter("countdate","=",endDate);
        // Adds up headcount over all listed orgs whose count date equals endDate, giving one
        // aggregate row.
        return QueryServiceHelper.queryOne("tdm_employee_count", "sum(headcount) as totaleospersonnum", new QFilter[]{orgFilter,countDateFilter});
    }

    /**
     * 删除草稿页面
     * @param orgid
     */
    public static void delete(String orgid, String startDate,String endDate,String draftpurpose){
        // The org id and dates arrive as strings; a non-numeric orgid makes parseLong throw before
        // anything is deleted. Every record that matches all four values is removed.
        QFilter q1 = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter q2 = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("draftpurpose", QCP.equals, draftpurpose);
        DeleteServiceHelper.delete(SEASONAL_POLICY, new QFilter[]{q1, q2, q3, q4});
    }

}
