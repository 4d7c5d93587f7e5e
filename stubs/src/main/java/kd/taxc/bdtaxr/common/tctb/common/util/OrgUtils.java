// Replacement of the base tax module: org helpers: the org tree, org status, org groups (summary schemes).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Orgs are {@code bos_org} ({@code id, name, number, parent}); an org's tax-org record is
 * {@code bastax_taxorg} with the same id ({@code status} "1" enabled, "0" disabled). Org groups
 * are {@code tctb_org_group_latest}: {@code taxtype}, {@code status} ("2" in force),
 * {@code billstatus} ("C" audited), {@code effectdate}/{@code invaliddate} and the rows
 * {@code orgrow} ({@code orgid, collectorg, declaration, shareid, levelname, ...}).
 */
public class OrgUtils {
    private static final String GROUP = "tctb_org_group_latest";

    /** Groups in force on the date: taking effect by then and not invalid before it. */
    public static QFilter getQFilter(Date date) {
        return new QFilter("effectdate", "<=", date)
                .and(new QFilter("invaliddate", ">=", date).or(new QFilter("invaliddate", "is null", null)));
    }

    /** The tax-org status of the org: "1" enabled, "0" disabled, null when it is no tax org. */
    public static String getOrgStatusById(String orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bastax_taxorg", "status", new QFilter[]{new QFilter("id", "=", orgId)});
        return row == null ? null : row.getString("status");
    }

    /** Shows every org as a tree (node type: its tax-org status) and caches it under the tree's key. */
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache cache) {
        Map<Long, String> status = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bastax_taxorg", "id,status", null)) {
            status.put(row.getLong("id"), row.getString("status"));
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,parent", null, "number")) {
            TreeNode node = new TreeNode(org.getLong("parent") == 0L ? null : org.getString("parent"), org.getString("id"), org.getString("name"));
            node.setType(status.getOrDefault(org.getLong("id"), "0"));
            nodes.add(node);
        }
        TreeUtils.build(treeView, nodes, cache, false);
        TreeUtils.expand(treeView, cache, 1);
    }

    /** The org structure view the org hierarchy is read in; there is one here. */
    public static Long getLocalDefaultViewId() {
        return 1L;
    }

    /**
     * The orgs among {@code orgIds}, without repeats, that have the org function {@code type}:
     * "3" is the tax-org function, held by the orgs that have a {@code bastax_taxorg} record.
     */
    public static List<Long> mergeOrgIds(List<Long> orgIds, String type) {
        List<Long> distinct = orgIds.stream().distinct().collect(Collectors.toList());
        if (!"3".equals(type)) {
            return distinct;
        }
        Set<Long> taxOrgs = QueryServiceHelper.query("bastax_taxorg", "id", new QFilter[]{new QFilter("id", "in", distinct)})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        return distinct.stream().filter(taxOrgs::contains).collect(Collectors.toList());
    }

    /**
     * The org at level {@code levelName} (e.g. "1", the top) of the group of the tax type that
     * {@code orgId} belongs to for the whole period; null when it is in no such group.
     */
    public static String queryOrgGroupDetailForAggregator(String taxType, String levelName, String orgId, Date startDate, Date endDate) {
        DynamicObject member = QueryServiceHelper.queryOne(GROUP, "id", new QFilter[]{
                new QFilter("taxtype", "=", taxType), new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C"),
                new QFilter("orgrow.orgid", "=", orgId), new QFilter("effectdate", "<=", startDate),
                new QFilter("invaliddate", ">=", endDate).or(new QFilter("invaliddate", "is null", null))});
        if (member == null) {
            return null;
        }
        DynamicObject top = QueryServiceHelper.queryOne(GROUP, "orgrow.orgid as orgid", new QFilter[]{
                new QFilter("id", "=", member.get("id")), new QFilter("orgrow.levelname", "=", levelName)});
        return top == null ? null : top.getString("orgid");
    }

    /** The rows of the groups of the tax type in force at {@code endDate} that {@code orgId} collects. */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String taxType, String orgId, String endDate) {
        return QueryServiceHelper.query(GROUP,
                "id,orgrow.orgid as orgid,orgrow.collectorg as collectorg,orgrow.declaration as declaration,orgrow.shareid as shareid",
                new QFilter[]{new QFilter("taxtype", "=", taxType), new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C"),
                        new QFilter("orgrow.collectorg", "=", orgId), getQFilter(DateUtils.stringToDate(endDate))}, "orgrow.seq");
    }
}
