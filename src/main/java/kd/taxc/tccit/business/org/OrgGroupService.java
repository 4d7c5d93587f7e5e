package kd.taxc.tccit.business.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Reads of the org groups (summary schemes, tctb_org_group_latest) and of an org's tax main
 * record. A group counts when it is summarized (status "2") and audited (billstatus "C") for the
 * tax type and in effect: effective on or before the date and not invalid before it. In a group
 * row, declaration "2" is the head office and "3" a branch, collectorg is the org the row is
 * collected to and levelname its level ("1" for the head office).
 */
public class OrgGroupService {

    private static final String ORG_GROUP = "tctb_org_group_latest";

    /**
     * Tax type code of corporate income tax. isFzjg and getOrgIds always filter on it; the other
     * reads take the tax type from the caller.
     */
    private static final String QYSDS = "qysds";

    /**
     * The tax main record of the org, or null.
     */
    public static DynamicObject loadTaxMainByOrgId(String orgId) {
        // The id must be numeric, since Long.parseLong throws NumberFormatException otherwise.
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
    }

    /**
     * The corporate income tax category row of the org's tax main record (levytype,
     * residenttype, deadline), or null.
     */
    public static DynamicObject getQysdsCard(String orgId) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(
                Collections.singletonList(Long.parseLong(orgId)));
        // A failed lookup, no data, or an org without a tax main record all give null rather than
        // an exception.
        if (!result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
            return null;
        }
        // Only the first tax main record and its first category row are read. Any further rows are
        // ignored.
        DynamicObjectCollection categories = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        return categories.isEmpty() ? null : categories.get(0);
    }

    /**
     * The levy type ("czzs", "hdzs") of the org's corporate income tax category, or null.
     */
    public static String getLevyType(Long orgId) {
        DynamicObject card = getQysdsCard(String.valueOf(orgId));
        return card == null ? null : card.getString("levytype");
    }

    /**
     * Whether the org is a branch (declaration "3") of a corporate income tax group in effect at
     * the date.
     */
    public static boolean isFzjg(Long orgId, Date endDate) {
        QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, orgId);
        QFilter branchFilter = new QFilter("orgrow.declaration", QCP.equals, "3");
        // Start and end are both the date, so the group must be effective on it and not invalid
        // before it.
        return QueryServiceHelper.exists(ORG_GROUP, new QFilter[]{groupFilter(QYSDS, "2", endDate, endDate), orgFilter, branchFilter});
    }

    /**
     * The head office (declaration "2" at the given level) of the group the org belongs to for the
     * whole period, or null.
     */
    public static String queryzjgOrgIdForAggregator(String taxType, String levelName, String orgId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, Long.parseLong(orgId));
        // Start and end differ here. The group must be effective by the start and still valid at
        // the end, so it covers the whole period.
        DynamicObjectCollection groups = QueryServiceHelper.query(ORG_GROUP, "id",
                new QFilter[]{groupFilter(taxType, "2", startDate, endDate), orgFilter});
        // No order is given to the query, so when several groups qualify, the first one with a
        // matching head office wins.
        for (DynamicObject group : groups) {
            // This is a separate query per group. The org's row and the head office row are
            // different rows of one group, and a single query filtering on both orgid and
            // declaration would need one row to match both.
            DynamicObject head = QueryServiceHelper.queryOne(ORG_GROUP, "orgrow.orgid as orgid", new QFilter[]{
                    new QFilter("id", QCP.equals, group.getLong("id")),
                    new QFilter("orgrow.declaration", QCP.equals, "2"),
                    new QFilter("orgrow.levelname", QCP.equals, levelName)});
            if (head != null) {
                return head.getString("orgid");
            }
        }
        return null;
    }

    /**
     * The group rows collected to the org (collectorg) in groups of the tax type in effect at the
     * end date, with the collected org as "orgid".
     */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String taxType, String orgId, String endDate) {
        Date date = DateUtils.stringToDate(endDate);
        QFilter collectFilter = new QFilter("orgrow.collectorg", QCP.equals, orgId);
        return QueryServiceHelper.query(ORG_GROUP,
                "id,orgrow.orgid as orgid,orgrow.declaration as declaration,orgrow.shareid as shareid,orgrow.levelname as levelname",
                new QFilter[]{groupFilter(taxType, "2", date, date), collectFilter});
    }

    /**
     * The rows of the groups the org collects (its summary tree), in row order: orgrow.id,
     * orgrow.pid, orgrow.orgid, share, declare and kdqjyqylx.
     */
    public static DynamicObjectCollection getOrgGroupDynamicObjects(String orgId, String endDate, String taxType, String status) {
        Date date = DateUtils.stringToDate(endDate);
        QFilter collectFilter = new QFilter("orgrow.collectorg", QCP.equals, orgId);
        // status comes from the caller here, unlike the other reads. Rows are ordered by
        // orgrow.seq so the tree keeps its entry order.
        return QueryServiceHelper.query(ORG_GROUP,
                "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx",
                new QFilter[]{groupFilter(taxType, status, date, date), collectFilter}, "orgrow.seq asc");
    }

    /**
     * The org and the orgs collected to it in corporate income tax groups covering the period.
     */
    public static List<Long> getOrgIds(Long orgId, Date startDate, Date endDate) {
        List<Long> orgIds = new ArrayList<>();
        // The org itself comes first and is returned even when it collects nothing.
        orgIds.add(orgId);
        QFilter collectFilter = new QFilter("orgrow.collectorg", QCP.equals, String.valueOf(orgId));
        DynamicObjectCollection rows = QueryServiceHelper.query(ORG_GROUP, "orgrow.orgid as orgid",
                new QFilter[]{groupFilter(QYSDS, "2", startDate, endDate), collectFilter});
        for (DynamicObject row : rows) {
            long id = row.getLong("orgid");
            // Keeps first-seen order and adds an org only once when it is collected in more than
            // one group or row.
            if (!orgIds.contains(id)) {
                orgIds.add(id);
            }
        }
        return orgIds;
    }

    /**
     * Groups of the tax type with the status, audited, effective by the start and not invalid
     * before the end.
     */
    private static QFilter groupFilter(String taxType, String status, Date startDate, Date endDate) {
        // A null invaliddate means the group never lapses. For example, a group that is effective
        // from the first quarter and invalid from mid-year passes a query for the first quarter
        // but fails one for the whole year.
        return new QFilter("taxtype", QCP.equals, taxType)
                .and(new QFilter("status", QCP.equals, status))
                .and(new QFilter("billstatus", QCP.equals, "C"))
                .and(new QFilter("effectdate", QCP.less_equals, startDate))
                .and(new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", QCP.large_equals, endDate)));
    }
}
