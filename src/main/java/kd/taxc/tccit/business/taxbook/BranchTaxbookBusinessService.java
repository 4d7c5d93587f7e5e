/*
 * Validates and looks up branch tax-sharing ledger rows ("tccit_branch_share_bill") against
 * summary schemes ("tctb_org_group_latest") of tax type "qysds". checkBrankShare is the central
 * check. It takes the latest scheme that covers an org and period, then returns ok, a blocking
 * failure or a warning. The outcome depends on whether the ledger exists, is newer than the
 * scheme, has complete rates summing to one, and matches the scheme's enabled taxpayer orgs.
 * filterEnableOrg and getNsztOrg supply its org sets; queryEnableOrgGroups also uses
 * filterEnableOrg, and getDefaultOrgGroup picks one scheme id from its result. The remaining
 * methods are year-bounded or id-based queries over the same two entities, and no method keeps
 * state between calls.
 */
package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * 分支机构税款分摊台账 业务服务
 *
 */
public class BranchTaxbookBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BranchTaxbookBusinessService.class);

    private static final String ORG_GROUP_ENTITY_NAME = "tctb_org_group_latest";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String PERIOD = "period";

    /**
     * 获取汇总方案、分支机构税款分摊台账的更新情况
     *
     * @param orgId     组织id
     * @param startdate 开始日期
     * @param enddate   结束日期
     * @return 报错消息
     */
    public static DataResultVo checkBrankShare(Long orgId, Date startdate, Date enddate) {
        // The four messages are loaded up front: MSG covers a missing or stale ledger, MSG1 a
        // mismatch of taxpayer orgs, MSG2 a blank rate and MSG3 a rate total other than one.
        String MSG = ResManager.loadKDString("汇总方案有变更，请先更新分支机构税款分摊台账。", "BranchTaxbookBusinessService_0", "taxc-tccit", new Object[]{});
        String MSG1 = ResManager.loadKDString("汇总方案存在组织状态变更，请先去同步到分支机构税款分摊台账。", "BranchTaxbookBusinessService_1", "taxc-tccit", new Object[]{});
        String MSG2 = ResManager.loadKDString("存在分摊比例为空的分支机构数据，请重新采集并计算分摊比例", "BranchTaxbookBusinessService_2", "taxc-tccit", new Object[]{});
        String MSG3 = ResManager.loadKDString("分摊比例合计值不等于1，请重新采集并计算分摊比例", "BranchTaxbookBusinessService_3", "taxc-tccit", new Object[]{});

        // A scheme qualifies when its validity overlaps the requested range: it takes effect no
        // later than enddate and expires no earlier than startdate, or has no expiry at all.
        QFilter dateFilter = new QFilter("effectdate", "<=", enddate)
                .and(new QFilter("invaliddate", ">=", startdate).or(new QFilter("invaliddate", "=", null)));
        QFilter orgidFilter = new QFilter("org", "=", orgId);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        QFilter statusFilter = new QFilter("status", "=", "2");
        // Restricts schemes to those whose org rows include orgId, whereas orgidFilter targets the
        // ledger's own org field.
        QFilter rowOrgFilter = new QFilter("orgrow.orgid","=",orgId);
        // 查询汇总方案
        DynamicObject[] orgGroups = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id,effectdate,modifytime,participation", new QFilter[]{statusFilter, taxtypeFilter, dateFilter, billstatusFilter, rowOrgFilter});
        // Ledger checks span the whole year(s) covering startdate and enddate, not just the
        // requested range, and the first day of the year is also the cut-off for deciding whether
        // an org is enabled.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(startdate);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(enddate);
        QFilter usableFilter = new QFilter("usable", "=", "1");

        QFilter periodFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        // Evaluated early but only consulted after a head org is confirmed enabled, so a missing
        // ledger is reported only when the scheme actually applies this year.
        boolean exists1 = QueryServiceHelper.exists("tccit_branch_share_bill", new QFilter[]{orgidFilter, periodFilter, usableFilter});

        // 汇总方案为空，则不报错
        Optional<DynamicObject> maxDateGroupOption = Arrays.stream(orgGroups).max(Comparator.comparing(e -> e.getDate("effectdate")));
        if (!maxDateGroupOption.isPresent()) {
            return DataResultVo.ok();
        }

        // 获取最新的汇总方案信息
        DynamicObject maxDateGroup = maxDateGroupOption.get();
        // Reloaded in full because the first load fetched only a few fields, while the rest of the
        // method reads name and every orgrow entry.
        DynamicObject orgGroup = BusinessDataServiceHelper.loadSingle(maxDateGroup.getLong("id"), ORG_GROUP_ENTITY_NAME);
        // 总分机构
        Optional<Long> totalOrgid = orgGroup.getDynamicObjectCollection("orgrow").stream().filter(e -> "2".equals(e.getString("declaration"))).map(e -> e.getDynamicObject("orgid").getLong("id")).findFirst();

        // 汇总方案没有总分机构， 则直接通过。
        if (!totalOrgid.isPresent()) {
            // Org rows with declaration "2" mark the head org, and only the first such row is
            // used; a scheme with no head org needs no ledger.
            return DataResultVo.ok();
        }

        // The name is used only in the warning text; the level-3 ids collected next decide later
        // whether disabled taxpayer orgs give just a warning or force a full ledger comparison.
        String orgGroupName = orgGroup.getString("name");

        // 三级组织id
        List<Long> thirdOrgList = orgGroup.getDynamicObjectCollection("orgrow").stream().filter(e -> "3".equals(e.getString("levelname"))).map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());

        //汇总方案中总分机构且是启用的
        List<Long> totalEnableGroupList = filterEnableOrg(Collections.singletonList(totalOrgid.get()), firstDateOfYear);
        // The head org must have registered before the first day of the year; otherwise the scheme
        // is not in force for this year and the check passes.
        if (totalEnableGroupList.size() <= 0) {
            return DataResultVo.ok();
        }

        // 判断当前组织在本年度是否存在分摊台账
        if (!exists1) {
            return DataResultVo.fail(MSG);
        }

        // 查询当前汇总方案下预缴期间的分摊比例
        // 包含以下字段的集合：tccit_branch_share_bill 的 id, org, sharerate, refreshtime, declaration, shareid, hbfnszt
        DynamicObjectCollection taxbookOrgs = QueryServiceHelper.query("tccit_branch_share_bill", "id,org,sharerate,refreshtime,declaration,shareid,hbfnszt"
                , new QFilter[]{new QFilter("sumscheme", "=", orgGroup.getLong("id")), periodFilter, usableFilter});

        // 分摊表为空 则报错
        if (taxbookOrgs.size() <= 0) {
            // Ledger rows are matched by scheme id rather than by orgId, so this holds every org's
            // row for the scheme in the year; none at all means the ledger was never built for
            // this scheme.
            return DataResultVo.fail(MSG);
        }

        // 比较时间大小，判断分摊表是否需要更新，更新时间<汇总方案修改时间，则报错
        Date modifytime = orgGroup.getDate("modifytime");
        // Only the first row's refresh time is compared with the scheme's modify time; a null
        // refresh time skips the check, and a scheme edited after the refresh fails with MSG.
        Date refreshtime = taxbookOrgs.get(0).getDate("refreshtime");
        if (Objects.nonNull(refreshtime) && modifytime.compareTo(refreshtime) > 0) {
            return DataResultVo.fail(MSG);
        }

        // 是否存在参与分享
        boolean participation = orgGroup.getBoolean("participation");
        // With participation every org row of the scheme takes part in sharing; without it only
        // rows with declaration "3" are used, and the ledger rows are filtered the same way.
        if (participation) {
            List<Long> rowOrgs = orgGroup.getDynamicObjectCollection("orgrow").stream()
                    .map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());

            // 获取 汇总方案下的所有纳税主体
            List<Long> groupNsztOrg = getNsztOrg(rowOrgs);

            List<Long> enableGroupList = filterEnableOrg(groupNsztOrg, firstDateOfYear);

            // 存在分摊比例为空的分支机构，则进行提示
            Optional<DynamicObject> sharerateIsEmpty = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid"))
                    .filter(e -> StringUtil.isBlank(e.getString("sharerate"))).findFirst();
            // Only rows flagged shareid count, and this blank check must run before the sum below,
            // which parses each rate with new BigDecimal and cannot parse a blank value.
            if (sharerateIsEmpty.isPresent()) {
                return DataResultVo.fail(MSG2);
            }
            // 分摊比例合计值不等于1，则进行提示
            BigDecimal sharerate = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid"))
                    .map(e -> new BigDecimal(e.getString("sharerate"))).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // compareTo ignores scale, so rates 0.40, 0.35 and 0.25 give 1.00 and pass, while
            // 0.40, 0.35 and 0.20 give 0.95 and fail; no flagged rows sum to zero and also fail.
            if (sharerate.compareTo(BigDecimal.ONE) != 0) {
                return DataResultVo.fail(MSG3);
            }

            // 获取汇总方案下不是启用状态的纳税主体
            List<Long> notEnableOrgList = groupNsztOrg.stream().filter(e -> !enableGroupList.contains(e)).collect(Collectors.toList());

            // notEnableOrgList 中存在非三级组织，则会影响分摊比例的值，需要提示更新
            Optional<Long> isContainsOtherOrg = notEnableOrgList.stream().filter(e -> !thirdOrgList.contains(e)).findFirst();
            // Disabled means not registered before the year's first day or absent from the
            // main-data result. If a disabled org outside level 3 exists, the ledger is compared
            // in full; if every disabled org is level 3, the method returns success carrying a
            // warning with the scheme name, so the caller is not blocked.
            if (isContainsOtherOrg.isPresent()) {
                // 分摊台账中的 纳税主体中
                List<Long> taxbookNsztOrg = taxbookOrgs.stream().filter(e -> "1".equals(e.getString("hbfnszt"))).map(e -> e.getLong("org")).collect(Collectors.toList());

                // 分摊台账中存在方案中已经没有的数据
                Optional<Long> first = taxbookNsztOrg.stream().filter(e -> !groupNsztOrg.contains(e)).findFirst();
                // 获取启用状态的纳税主体数与 台账主表中的纳税主体数量不一致
                if (enableGroupList.size() != taxbookNsztOrg.size() || first.isPresent()) {
                    // The count check catches enabled orgs missing from the ledger or extra ledger
                    // rows, and first catches ledger orgs (hbfnszt "1") no longer in the scheme;
                    // for example three enabled orgs against two ledger rows fails with MSG1.
                    return DataResultVo.fail(MSG1);
                }
            } else if (notEnableOrgList.size() > 0) {
                // 当前<XXX业务组织>方案下的三级税务组织状态存在更新变动，建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性
                return DataResultVo.success(String.format(ResManager.loadKDString("当前<%s>方案下的三级税务组织状态存在更新变动，建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性","BranchTaxbookBusinessService_4", "taxc-tccit", new Object[]{}),orgGroupName));
            }
        } else {
            // Without participation only declaration "3" rows feed the taxpayer set, so the head
            // org and other rows are left out of the enabled-org comparison.
            List<Long> rowOrgs = orgGroup.getDynamicObjectCollection("orgrow").stream().filter(e -> "3".equals(e.getString("declaration")))
                    .map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
            // 获取 汇总方案下所有的三级税务组织的 纳税主体
            List<Long> groupNsztOrg = getNsztOrg(rowOrgs);

            // 根据税款所属期开始时间来判断 纳税主体是否启用状态
            List<Long> enableGroupList = filterEnableOrg(groupNsztOrg, firstDateOfYear);

            // 存在分摊比例为空的分支机构，则进行提示
            Optional<DynamicObject> sharerateIsEmpty = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid")).filter(e -> "3".equals(e.getString("declaration"))).filter(e -> StringUtil.isBlank(e.getString("sharerate"))).findFirst();
            if (sharerateIsEmpty.isPresent()) {
                return DataResultVo.fail(MSG2);
            }

            // 分摊比例合计值不等于1，则进行提示
            Optional<BigDecimal> reduce = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid")).filter(e -> "3".equals(e.getString("declaration"))).map(e -> new BigDecimal(e.getString("sharerate"))).reduce(BigDecimal::add);
            // Unlike the participation branch, an empty stream is not turned into zero but treated
            // as a failure directly; both paths end in MSG3.
            if (!reduce.isPresent() || reduce.get().compareTo(BigDecimal.ONE) != 0) {
                return DataResultVo.fail(MSG3);
            }

            //获取汇总方案下的且状态不是启用的纳税主体
            List<Long> notEnableOrgList = groupNsztOrg.stream().filter(e -> !enableGroupList.contains(e)).collect(Collectors.toList());

            // notEnableOrgList 中存在非三级组织，则会影响分摊比例的值，需要提示更新
            Optional<Long> isContainsOtherOrg = notEnableOrgList.stream().filter(e -> !thirdOrgList.contains(e)).findFirst();
            if (isContainsOtherOrg.isPresent()) {
                // Both hbfnszt "1" and declaration "3" are required so that the ledger side
                // matches the declaration-3 set built above.
                List<Long> taxbookNsztOrg = taxbookOrgs.stream().filter(e -> "1".equals(e.getString("hbfnszt")))
                        .filter(e -> "3".equals(e.getString("declaration"))).map(e -> e.getLong("org")).collect(Collectors.toList());
                // 分摊台账中存在方案中已经没有的数据
                Optional<Long> first = taxbookNsztOrg.stream().filter(e -> !groupNsztOrg.contains(e)).findFirst();
                if (enableGroupList.size() != taxbookNsztOrg.size() || first.isPresent()) {
                    return DataResultVo.fail(MSG1);
                }
            } else if (notEnableOrgList.size() > 0) {
                // 当前<XXX业务组织>方案下的三级税务组织状态存在更新变动，建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性
                return DataResultVo.success(String.format(ResManager.loadKDString("当前<%s>方案下的三级税务组织状态存在更新变动，建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性","BranchTaxbookBusinessService_4", "taxc-tccit", new Object[]{}),orgGroupName));
            }
        }
        // Reached when every check passes, including when all taxpayer orgs are enabled.
        return DataResultVo.ok();
    }

    /**
     * @param hasPermOrgs 有权限的组织
     * @param period      征期
     * @description 获取各组织中启用的汇总方案, 根据税款所属期开始日期过滤启用的汇总方案
     */
    public static List<DynamicObject> queryEnableOrgGroups(List<Long> hasPermOrgs, Date period) {

        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");

        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");

        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        // The whole year of period is used: a scheme qualifies if its validity overlaps that year.
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);

        QFilter dateFilter = new QFilter("effectdate", "<=", lastDateOfYear)
                .and(new QFilter("invaliddate", ">=", firstDateOfYear).or(new QFilter("invaliddate", "=", null)));
        // The org condition is only built when permitted orgs are given; with an empty list no org
        // restriction is requested.
        if (hasPermOrgs.size() > 0)dateFilter.and(new QFilter("orgrow.orgid", "in", hasPermOrgs));

        // Loaded in descending invaliddate order, which decides which scheme is kept when a head
        // org appears in several schemes in the loop below.
        List<DynamicObject> enableOrgGroups = new ArrayList<>();
        // 获取所有汇总方案，根据失效日期 降序排序
        DynamicObject[] orgGroupList = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id,orgrow.orgid,orgrow.declaration,effectdate,name",
                new QFilter[]{taxtypeFilter, statusFilter, dateFilter, billstatusFilter}, "invaliddate desc");
        if (orgGroupList.length <= 0) {
            return enableOrgGroups;
        }
         String names  = Arrays.stream(orgGroupList).map(e->e.getString("name")).collect(Collectors.joining(","));
         LOGGER.info("未进行过滤的汇总方案数据：{}",names);
        // 总分机构对应的汇总方案 Map<组织id,DynamicObject>
        Map<Long, DynamicObject> filterOrgMap = new HashMap<>();

        // 汇总方案中的所有组织id
        List<Long> filterOrgids = new ArrayList<>();

        for (DynamicObject orgGrp : orgGroupList) {
            DynamicObjectCollection orgrow = orgGrp.getDynamicObjectCollection("orgrow");
            // Keys are head-org ids (declaration "2"), each mapped to the scheme it came from.
            Map<Long, DynamicObject> totalOrgMap = orgrow.stream().filter(e -> "2".equals(e.getString("declaration")))
                    .collect(Collectors.toMap(k -> k.getDynamicObject("orgid").getLong("id"), v -> orgGrp));
            // 同一组织出现在多个方案中时，后面的方案覆盖前面的
            filterOrgMap.putAll(totalOrgMap);

            List<Long> orgList = orgrow.stream().map(e -> e.getDynamicObject("orgid").getLong("id"))
                    .collect(Collectors.toList());
            // Every org id is checked for enablement, but only the head-org keys of filterOrgMap
            // are matched against the result, so only a head org's registration decides whether
            // its scheme is returned.
            filterOrgids.addAll(orgList);
        }

        List<Long> enableOrgList = filterEnableOrg(filterOrgids, firstDateOfYear);

        // 根据税款所属期 找出的启用的 总分机构（组织id），筛选出对应组织的汇总方案
        if (CollectionUtils.isEmpty(enableOrgList)) {
            return enableOrgGroups;
        }
        // A scheme is kept once for each enabled head org still mapped to it; a scheme whose head
        // orgs were all taken over by a later scheme drops out.
        enableOrgGroups = filterOrgMap.entrySet().stream()
                .filter(e -> enableOrgList.contains(e.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        return enableOrgGroups;
    }

    /**
     * @param loginOrgId      登录组织
     * @param enableOrgGroups 启用的汇总方案集合
     * @description 获取默认的汇总方案
     * @notice 优先顺序：包含登录组织的汇总方案  >  集合中第一个汇总方案 >  0
     */
    public static String getDefaultOrgGroup(Long loginOrgId, List<DynamicObject> enableOrgGroups) {
        String defaultOrgGroup;
        // Schemes are scanned in list order and the first whose org rows include loginOrgId wins;
        // its id is returned as a string.
        Optional<DynamicObject> first = enableOrgGroups.stream().filter(d -> {
            // 获取汇总方案中的orgrow
            DynamicObjectCollection orgrow = d.getDynamicObjectCollection("orgrow");
            Optional<Long> optional = orgrow.stream()
                    .map(e -> e.getLong("orgid.id"))
                    .filter(f -> f.equals(loginOrgId)).findFirst();
            return optional.isPresent();
        }).findFirst();

        if (first.isPresent()) {
            defaultOrgGroup = first.get().getString("id");
        } else {
            // "0" signals that there is no scheme to default to, returned for an empty list.
            defaultOrgGroup = EmptyCheckUtils.isNotEmpty(enableOrgGroups) ? enableOrgGroups.get(0).getString("id") : "0";
        }
        return defaultOrgGroup;
    }

    /**
     * @param filterOrgids 过滤的组织id
     * @param firstDateOfYear 税款期间开始日期
     * @description 获取在指定日期前已注册的组织id
     */
    public static List<Long> filterEnableOrg(List<Long> filterOrgids,Date firstDateOfYear){
        List<Long> enableOrgList = new ArrayList<>(filterOrgids.size());
        // A failed lookup or empty data leaves the result empty, so callers treat every org as not
        // enabled.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(filterOrgids);
        // before is strict, so an org registered on the year's first day itself is not enabled,
        // and one with no registration time is dropped; ids come from taxorg.id of the result, not
        // from the input list.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            //注册日期在税款期间开始日期之前的为启用的组织
            enableOrgList = result.getData().stream().filter(d -> d.getDate("registertime") != null && d.getDate("registertime").before(firstDateOfYear))
                    .map(d -> d.getLong("taxorg.id")).collect(Collectors.toList());
        }
        return enableOrgList;
    }

    /**
     * @param orgs 组织id集合
     * @description 获取组织id集合中所有纳税主体
     */
    public static List<Long> getNsztOrg(List<Long> orgs){
        // Keeps only orgs marked istaxpayer "1"; orgs without a bastax_taxorg record are dropped,
        // and order follows the query result.
        DynamicObjectCollection nsztOrgList = QueryServiceHelper.query(BASTAX_TAXORG, "org", new QFilter[]{
                new QFilter("org.id", "in", orgs),
                new QFilter("istaxpayer", "=", "1")});
        return nsztOrgList.stream().map(e -> e.getLong("org")).collect(Collectors.toList());
    }

    /**
     * @param period 征期
     * @description 获取预缴分摊台账的有效数据
     */
    public static DynamicObjectCollection getPeriodTaxbookData(Date period) {
        // Returns usable ledger rows of every scheme within period's calendar year.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        return QueryServiceHelper.query("tccit_branch_share_bill", "id,sumscheme,org,sharerate,refreshtime,declaration,shareid,hbfnszt"
                , new QFilter[]{dateFilter, usableFilter});
    }

    /**
     * @param period  征期
     * @param sumscheme  汇总方案
     * @description 获取某个汇总方案下，某一年度下的预缴分摊台账数据
     */
    public static DynamicObjectCollection getTaxbookData(Date period,Long sumscheme){
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        // Same year window as getPeriodTaxbookData, narrowed to one scheme.
        QFilter sumschemeFilter = new QFilter("sumscheme", "=", sumscheme);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        return QueryServiceHelper.query("tccit_branch_share_bill", "id,sumscheme,org,sharerate,refreshtime,declaration,shareid,hbfnszt"
                , new QFilter[]{dateFilter, sumschemeFilter, usableFilter});
    }

    /**
     * 根据多个id查询对应的汇总方案
     *
     * @param orgGroupId 汇总方案Id
     * @return org
     */
    public static DynamicObject[] queryOrgGroup(List<Long> orgGroupId) {
        // Null or empty input returns null rather than an empty array, so callers must check for
        // null.
        if (orgGroupId == null || orgGroupId.isEmpty()) {
            return null;
        }
        // Uses the same status "2" and billstatus "C" conditions as the other scheme queries here,
        // plus the orgrow fields needed by callers.
        DynamicObject[] org = BusinessDataServiceHelper.load("tctb_org_group_latest", "id,orgrow.orgid,orgrow.declaration,orgrow.shareid,participation",
                new QFilter[]{new QFilter("id", "in", orgGroupId), new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C")});
        return org;
    }
}
