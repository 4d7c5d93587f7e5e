/*
 * Builds a rule tree for an organization and queries the rules hung on tree items. getNodeList
 * gathers item rows from tpo_tccit_yearitems and tpo_discount_items and passes them to a
 * CaculateRulesTask on the shared thread pool. It waits for the results through getFutureList and
 * turns each returned row into a TreeNode under its parent id. A root node "0" is then added,
 * whose count comes from getChildList feeding getrules. getrules merges the rules shared with the
 * organization through tccit_sharing with its private rules in tccit_year_rule, with or without
 * disabled ones. The two map helpers resolve item ids to project names.
 */
package kd.taxc.tccit.business.rule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tccit.business.task.CaculateRulesTask;

public class RuleQueryService {
    private static Log logger = LogFactory.getLog(RuleQueryService.class);

    /**
     * 构建规则树节点
     */
    public static List<TreeNode> getNodeList(DynamicObject org, boolean showdisable) {
        List<TreeNode> nodeList = new ArrayList<>();
        // Collects rows from three query groups in order: income items sorted by project number,
        // then each type in firstnode in list order, then discount items. Every query uses the
        // same aliases (id, projname, parentid, rulesnum) so the task sees uniform rows; discount
        // items take rulesnum from description instead of costcollect.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // 根节点：全部
        TreeNode root = new TreeNode();
        // The root is added to nodeList last, after all item nodes, and its id "0" is the entry id
        // passed to getChildList for its count.
        root.setId("0");

        // 主营业务收入
        QFilter qFilter = new QFilter("subtable.typecopy", "=", "income");
        DynamicObjectCollection income = QueryServiceHelper.query(
                "tpo_tccit_yearitems",
                "subtable.id as id, subtable.projname as projname, subtable.parentid as parentid,"
                        + "subtable.costcollect as rulesnum", new QFilter[]{qFilter}, "subtable.projnumber");
        collection.addAll(income);
        // 其他项目
        ArrayList<String> firstnode = Lists.newArrayList("period", "ajust", "dsale", "zcajust", "srajust", "tssx", "other");
        // Runs one query per type, seven in all, with no sort order, so rows within each group
        // come in the order the query returns them.
        for (String node : firstnode) {
            QFilter qFilter1 = new QFilter("subtable.typecopy", "in", node);
            DynamicObjectCollection other = QueryServiceHelper.query("tpo_tccit_yearitems",
                    "subtable.id as id, subtable.projname as projname, subtable.parentid as parentid," +
                            "subtable.costcollect as rulesnum", new QFilter[]{qFilter1});
            collection.addAll(other);
        }
        // 税收优惠项目
        QFilter qFilter2 = new QFilter("subtable.typecopy", "=", "ssyh");
        DynamicObjectCollection ssyh = QueryServiceHelper.query(
                "tpo_discount_items",
                "subtable.id as id, subtable.projname as projname,subtable.parentid as parentid," +
                        "subtable.description as rulesnum", new QFilter[]{qFilter2});
        collection.addAll(ssyh);

        // The task gets the gathered rows together with org and showdisable. getFutureList then
        // blocks on each returned future until it completes.
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(new CaculateRulesTask(collection, org, showdisable));
        try {
            List<DynamicObject> List = getFutureList(futures);
            for (DynamicObject entry : List) {
                String Id = entry.getString("id");
                String name = entry.getString("projname");
                String parentid = entry.getString("parentid");
                String num = entry.getString("rulesnum");
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(parentid);
                leftRoot.setId(Id);
                // The label is the item name followed by the row's rulesnum value in parentheses,
                // for example "Sales(3)" for projname Sales and rulesnum 3.
                leftRoot.setText(name + "(" + num + ")");
                nodeList.add(leftRoot);
            }
        } catch (Exception e) {
            // Only the message is logged. Nodes already added stay in the list, and the root is
            // still appended below, so a failing task leaves a tree with just the root and any
            // nodes built before the failure.
            logger.error(e.getMessage());
        }
        // Type is null here, so every child of entry 0 is counted whatever its type. When org is
        // null, getrules returns an empty collection and the root shows 0.
        int sumchild = getrules(getChildList("0", null), org, showdisable).size();
        root.setText(String.format(ResManager.loadKDString("全部(%s)", "RuleQueryService_0", "taxc-tccit"), sumchild));
        nodeList.add(root);

        return nodeList;
    }

    public static List<Long> getChildList(String id, String type) {
        // Reads child ids of one entry from tccit_rule_nbchild. A null type returns every child,
        // "ssyh" only children of that type, and any other value every child except ssyh ones. For
        // example, getChildList("0", "period") returns the non-ssyh children of entry 0. The id
        // must parse as a long, or Long.parseLong throws NumberFormatException.
        ArrayList<Long> list = new ArrayList<>();
        DynamicObjectCollection dyos = null;
        Long currentid = Long.parseLong(id);
        QFilter qFilter = new QFilter("entryid", "=", currentid);
        QFilter qFilter1 = new QFilter("type", "=", "ssyh");
        QFilter qFilter2 = new QFilter("type", "!=", "ssyh");
        if (type == null) {
            dyos = QueryServiceHelper.query("tccit_rule_nbchild", "childid", new QFilter[]{qFilter});
        } else {
            if (type.equals("ssyh")) {
                dyos = QueryServiceHelper.query("tccit_rule_nbchild", "childid", new QFilter[]{qFilter,qFilter1});
            }else {
                dyos = QueryServiceHelper.query("tccit_rule_nbchild", "childid", new QFilter[]{qFilter,qFilter2});
            }
        }
        for (DynamicObject dyo : dyos) {
            long childid = dyo.getLong("childid");
            list.add(childid);
        }
        return list;
    }

    /**
     * 规则列表查询
     */
    public static DynamicObjectCollection getrules(List<Long> number, DynamicObject org, boolean showdisable) {
        // Stays empty when org is null. Otherwise it first collects the ids of rules shared with
        // the org whose sharing type is in yearlist, then runs one query on tccit_year_rule per
        // item id in number and appends the rows in that order.
        DynamicObjectCollection rules = new DynamicObjectCollection();
        if (null != org) {
            ArrayList<String> yearlist = Lists.newArrayList("remincome", "remperiod", "remajust", "srajust", "zcajust",
                    "dsale", "other", "ssyh", "tssx");
            ArrayList<Long> ruleids = new ArrayList<>();
            // 共享规则
            QFilter qFilter1 = new QFilter("orgentity.orgid", "=", org.get("id"));
            QFilter qFilter2 = new QFilter("ruleentity.type", "in", yearlist);
            DynamicObjectCollection sharingRules = QueryServiceHelper.query(
                    "tccit_sharing",
                    "ruleentity.ruleid as ruleid",
                    new QFilter[]{qFilter1, qFilter2});
            for (DynamicObject sharingRule : sharingRules) {
                Long ruleid = sharingRule.getLong("ruleid");
                ruleids.add(ruleid);
            }

            for (Long id : number) {
                QFilter qFilter3 = new QFilter("org", "=", org.get("id"));
                QFilter qFilter4 = new QFilter("ruletype", "=", "private");
                QFilter qFilter5 = new QFilter("item", "=", id);
                QFilter qFilter6 = new QFilter("enable", "in", "1");
                QFilter qFilter7 = new QFilter("id", "in", ruleids);
                if (showdisable) {
                    // 包含禁用
                    QFilter[] allfilter = {qFilter3.and(qFilter4).and(qFilter5).or(qFilter7.and(qFilter5))};
                    DynamicObjectCollection rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", allfilter);
                    rules.addAll(rule);
                } else {
                    // 启用
                    QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7.and(qFilter5).and(qFilter6))};
                    DynamicObjectCollection rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", enalbefilter);
                    rules.addAll(rule);
                }
            }
        }
        return rules;
    }

    public static List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        // Waits on the futures in list order and casts each result to a collection of
        // DynamicObject. An interruption, a task failure or a wrong result type surfaces as an
        // exception to the caller; getNodeList catches it and logs it.
        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            list.addAll((Collection<? extends DynamicObject>) future.get());
        }
        return list;
    }

    public static Map<Long, String> getYearItemRules(List<Long> ruleIds) {
        // Null or empty input returns an empty map without querying. When several rows share an
        // id, the merge function keeps the first projname, so rows (5, "A") and (5, "B") give
        // {5="A"}.
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ruleIds)) {
            return result;
        }
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_tccit_yearitems",
                "subtable.id as id,subtable.projname as projname", new QFilter[]{new QFilter("subtable.id", QCP.in, ruleIds)});

        return objects.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getString("projname"), (x, y) -> x));
    }

    public static Map<Long, String> getDiscountItemRules(List<Long> ruleIds) {
        // Works like getYearItemRules but reads tpo_discount_items; it also returns an empty map
        // for empty input and keeps the first name on duplicate ids.
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ruleIds)) {
            return result;
        }
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_discount_items",
                "subtable.id as id,subtable.projname as projname", new QFilter[]{new QFilter("subtable.id", QCP.in, ruleIds)});

        return objects.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getString("projname"), (x, y) -> x));
    }
}
