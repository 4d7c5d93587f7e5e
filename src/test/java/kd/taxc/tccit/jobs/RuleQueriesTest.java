package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 13: the annual, quarterly and tax-book rule queries of org 10. Each lists org 10's own
 * rules and those org 20 shares with it, by item, counting them on the item tree.
 */
@SuppressWarnings("unchecked")
public class RuleQueriesTest {

    /**
     * The expected trees are written root first, with each node's count in brackets after its
     * text. A node's count is the sum of its children's counts, so 1001's 3 is 2 + 1, and the
     * root's 5 is 3 + 1 + 1.
     */
    @Test
    public void queriesCountAndListTheOrgsRules() {
        Map<String, Object> report = runWithoutError("jobs/rule-queries.json");

        // annual, disabled rules shown: 101 has 804 (disabled) and 805 (org 20's, shared), 102 has
        // 801, 201 has 806 (808 is org 20's), 5001 has 807: 2 + 1 + 1 + 1 = 5
        Map<String, Object> annual = form(report, "tccit_n_rule_query");
        assertEquals("[0 全部(5) [1001 收入成本(3) [101 主营业务收入(2), 102 其他业务收入(1)], 2001 期间费用(1) [201 销售费用(1)], 5001 免税收入(1)]]",
                tree(annual));
        // the node 收入成本 lists its items' rules; the first, opened, shows read-only
        assertEquals("804 805 801", at(data(annual), "$.entity[*].ruleid"));
        Map<String, Object> rule = form(report, "tccit_year_rule");
        // Three values are joined by spaces and checked in one string: the opened rule's id, the
        // enabled state of its name field, and the visibility of its save button.
        assertEquals("804 false false", data(rule).get("id") + " " + at(rule, "$.enable.name") + " " + at(rule, "$.visible.bar_save"));

        // quarterly, enabled only: 营业收入 121 and the shared 123, 营业成本's 122 is disabled, one
        // benefit and one depreciation rule, 151 is org 20's: 2 + 0 + 1 + 1 + 0 = 4
        Map<String, Object> quarterly = form(report, "tccit_yj_rule_query");
        assertEquals("[0 全部(4) [11 营业收入(2), 12 营业成本(0), 701 国债利息收入免征企业所得税(1), 31 固定资产加速折旧(1), 41 房地产开发特定业务(0)]]",
                tree(quarterly));
        // Only two of the root's four rules are listed. In the single-child test below, all five
        // of the root's rules are listed.
        assertEquals("121 123", at(data(quarterly), "$.entity[*].ruleid"));
        // the second card, org 20's shared rule, opens read-only in its own bill
        Map<String, Object> shared = form(report, "tccit_profits_rule");
        // The org id 20 shows that the bill opened is the sharing org's, not org 10's.
        assertEquals("123 20 false false", data(shared).get("id") + " " + at(data(shared), "$.org.id") + " "
                + at(shared, "$.enable.entryentity") + " " + at(shared, "$.visible.bar_save"));

        // tax books, disabled shown: 2102 has 161, 2103 has 162 and the shared 163
        List<Map<String, Object>> books = forms(report, "tccit_tz_rule_query");
        assertEquals("[0 全部(3) [2101 总分机构分摊台账(3) [2102 分支机构分摊比例(1), 2103 分支机构营业收入(2)]]]", tree(books.get(0)));
        // The root counts 3, but 161 of 2102 is not in the list.
        assertEquals("162 163", at(data(books.get(0)), "$.entity[*].ruleid"));
        // the second card, org 20's shared rule, opens in its bill; the bill's plug-in shows it
        // read-only only when opened from the quarterly query, so nothing is disabled or hidden
        Map<String, Object> book = form(report, "tccit_standbook_rule_item");
        // Both state maps have size 0, which means the bill did not disable or hide any control.
        assertEquals("163 20 0 0", data(book).get("id") + " " + at(data(book), "$.org.id") + " "
                + at(book, "$.enable.size()") + " " + at(book, "$.visible.size()"));
        // the org cleared by mistake: no rules are counted or listed, nothing fails
        assertEquals("[0 全部(0) [2101 总分机构分摊台账(0) [2102 分支机构分摊比例(0), 2103 分支机构营业收入(0)]]]", tree(books.get(1)));
        // A path that matches no rows yields the empty string here, not null.
        assertEquals("", at(data(books.get(1)), "$.entity[*].ruleid"));
    }

    /**
     * Renders the tree control as nested lists. A leaf prints as "101 主营业务收入(2)", and a node with
     * children adds " [child, child]". List.toString supplies the brackets and the ", "
     * separators.
     */
    private static String tree(Map<String, Object> form) {
        return String.valueOf(nodes((List<Map<String, Object>>) at2(form)));
    }

    /**
     * Assumes the form has controls.treeviewap. If either key is missing, the chained Map.get
     * returns null and the next call throws a NullPointerException.
     */
    private static Object at2(Map<String, Object> form) {
        return ((Map<String, Object>) ((Map<String, Object>) form.get("controls")).get("treeviewap")).get("nodes");
    }

    /**
     * Depth first, in the order the nodes are held. A null children list marks a leaf and adds
     * nothing, while an empty list still prints " []".
     */
    private static List<String> nodes(List<Map<String, Object>> nodes) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> n : nodes) {
            List<Map<String, Object>> children = (List<Map<String, Object>>) n.get("children");
            out.add(n.get("id") + " " + n.get("text") + (children == null ? "" : " " + nodes(children)));
        }
        return out;
    }

    /**
     * The quarterly query of org 10 with a profit item 营业外收入 (13) whose only child 131 has one
     * leaf, 1311, holding rule 124: the item counts its leaf's rule, and after the org is set the
     * root stays the current node, so all the org's rules are listed.
     */
    @Test
    public void quarterlyQueryCountsTheLeafBelowASingleChild() {
        Map<String, Object> report = runWithoutError("jobs/rule-queries-yj-leaf.json");
        Map<String, Object> quarterly = form(report, "tccit_yj_rule_query");
        // 营业收入 121 and the shared 123, 营业成本 none enabled, 营业外收入 124 on 1311, one
        // benefit and one depreciation rule, 151 is org 20's: 2 + 0 + 1 + 1 + 1 + 0 = 5
        assertEquals("[0 全部(5) [11 营业收入(2), 12 营业成本(0), 13 营业外收入(1) [131 营业外收入明细(1) [1311 政府补助(1)]],"
                + " 701 国债利息收入免征企业所得税(1), 31 固定资产加速折旧(1), 41 房地产开发特定业务(0)]]", tree(quarterly));
        // The five ids listed match the root's count of 5.
        assertEquals("121 123 124 131 141", at(data(quarterly), "$.entity[*].ruleid"));
    }
}
