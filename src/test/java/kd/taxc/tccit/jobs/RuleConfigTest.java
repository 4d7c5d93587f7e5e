package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.message;
import static kd.taxc.tccit.jobs.JobScripts.rows;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 12: rule configuration. The org tree of either rule page is behind the licence check, so the
 * rule bills are opened as the pages open them once an org is taken.
 */
@SuppressWarnings("unchecked")
public class RuleConfigTest {

    /**
     * Quarterly: org 10's public rule "income from account 6001", edited to 6001 and 6051, shared to
     * org 20 by a sharing plan; org 20's own "other" and depreciation rules made in their bills;
     * then the quarter's draft engines for org 20.
     */
    @Test
    public void sharedRuleFeedsTheQuarterlyDraft() {
        Map<String, Object> report = runWithoutError("jobs/rule-config.json");

        // the tree's click and the add button both stop at the licence
        Map<String, Object> config = form(report, "tccit_rule_config");
        assertEquals("当前组织没有应用“tccit”的许可，请联系管理员。", message(config, 0));
        // The tree's click and the add button give the same refusal.
        assertEquals(message(config, 0), message(config, 1));
        // the field list asked for before a data source is chosen is refused
        assertEquals("请先选择数据源。", message(form(report, "tccit_profits_rule"), 0));

        // the rule as saved after the edit: org 10, public, the condition from the filter dialog
        Map<String, Object> rule = saved(report, "tccit_profits_rule").get(0);
        assertEquals("10 public 011", at(rule, "$.org.id") + " " + rule.get("ruletype") + " " + at(rule, "$.item.number"));
        assertEquals("account 等于 6001,6051", at(rule, "$.entryentity[0].filtercondition"));

        // the plan: saving without an org is refused, then org 20 and the rule are added
        assertEquals("方案（收入规则共享）配置有误，被共享组织为空，请至少选择一个被共享组织。", message(form(report, "tccit_rule_sharing"), 0));
        Map<String, Object> plan = ((List<Map<String, Object>>) saved(report, "tccit_rule_sharing").get(0).get("planentity")).get(0);
        // The expected value is built from the saved rule's id, so the test does not depend on how
        // ids are generated.
        assertEquals("20 profits " + rule.get("id"), at(plan, "$.orgentity[0].orgid.id") + " " + at(plan, "$.ruleentity[0].type")
                + " " + at(plan, "$.ruleentity[0].ruleid"));

        // the plan's rule list: its rule only, not org 30's enabled private rule 901; the picker
        // offers org 10's enabled public rules only
        assertEquals(String.valueOf(rule.get("id")), at(form(report, "tccit_rule_sharing"), "$.controls.profitslist.rows"));
        // The picker lists the same single rule as the plan.
        assertEquals(String.valueOf(rule.get("id")), at(form(report, "tccit_select_rule"), "$.controls.profitslist.rows"));

        // org 20's "other" and depreciation rules, made in their bills, keep their items: the
        // draft's 30101 takes May's 30000 of account 2203, JSZJ0010 is the depreciation row's type
        assertEquals("30101 30000", rows(report, "tccit_fdctdyw_mle", "itemnumber", "bqsrje"));
        assertEquals("JSZJ0010 固定资产加速折旧", rows(report, "tccit_assert_acce_total", "ewblxh", "ewblname"));

        // org 20 has no profit rule of its own; the shared one fetches its Q2 rows of 6001 and 6051:
        // 250000 (April) + 150000 (June) + 40000 (May) = 440000; March's 99000 is outside the period
        // and org 10's 700000 is not org 20's
        assertEquals("20 440000", rows(report, "tccit_yj_profits_accdet", "org", "amount"));
        // 440000 = 250000 + 150000 + 40000. Cost and profit are 0 because no rule fetches them for
        // org 20.
        assertEquals("income 440000, jcost 0, profit 0", rows(report, "tccit_profit_summary", "type", "bqfse"));
    }

    /**
     * Tax books: branch A's rule for the branch-share item 营业收入, made from the tax-book rule
     * query's add icon, takes account 6001; the 2025 branch share collection fetches A's 2024
     * income through it.
     */
    @Test
    public void taxBookRuleFeedsTheBranchShare() {
        Map<String, Object> report = runWithoutError("jobs/rule-config-taxbook.json");

        // the add icon, no card chosen, opens a new rule in the bill
        Map<String, Object> query = form(report, "tccit_tz_rule_query");
        // A null pkId with opened true means a new bill, not one of the listed cards.
        assertEquals("tccit_standbook_rule_item null true", at(query, "$.shown[0].formId") + " " + at(query, "$.shown[0].pkId")
                + " " + at(query, "$.shown[0].opened"));
        // the field list asked for before a data source is chosen is refused
        assertEquals("请先选择数据源。", message(form(report, "tccit_standbook_rule_item"), 0));
        // the rule as saved: org 20's own, enabled, its tax book and the condition from the dialog
        Map<String, Object> rule = saved(report, "tccit_standbook_rule_item").get(0);
        assertEquals("20 private true 2021-SWTZ-ZFJGSYS-0002 501 account 等于 6001", at(rule, "$.org.id") + " " + rule.get("ruletype")
                + " " + rule.get("enable") + " " + at(rule, "$.standingbooks.number") + " " + at(rule, "$.entryentity[0].table.id")
                + " " + at(rule, "$.entryentity[0].filtercondition"));

        // A's 2024 rows of account 6001: 300000 (March) + 200000 (September) = 500000; May's 40000
        // of 6051 fails the condition, December 2023's 90000 is outside the year, 700000 is org 10's
        assertEquals(rule.get("id") + " 2021-SWTZ-ZFJGSYS-0002 income 500000",
                rows(report, "tccit_branch_share_detail", "ruleid", "itemnumber", "entrytype", "amount"));
        // the branch's bill (declaration 3) takes it; the head office's (2) is not collected
        assertEquals("2 null, 3 500000", rows(report, "tccit_branch_share_bill", "declaration", "income"));
    }

    /**
     * Annual: the income rules page of org 10 lists its rules; a new rule for item 10101 is made
     * with two data sources and their conditions, the listed rule 801 is opened and its condition
     * widened.
     */
    @Test
    public void annualRulesAreMadeAndEdited() {
        Map<String, Object> report = runWithoutError("jobs/rule-config-year.json");

        // the licence refuses the org, so the rules page gets no org and refuses to add a rule
        assertEquals("当前组织没有应用“tccit”的许可，请联系管理员。", message(form(report, "tccit_year_rule_config"), 0));
        List<Map<String, Object>> pages = forms(report, "tccit_year_rule_entry");
        // The first entry page, opened without an org, refuses to add a rule; the second is the
        // one with org 10.
        assertEquals("请先在左边组织树上选择组织。", message(pages.get(0), 0));

        // org 10's income rules only (803 is a period rule, 802 org 20's), with the new one added
        // when its bill closed
        assertEquals("801 1000001", at(data(pages.get(1)), "$.entryentity[*].ruleid"));

        // the new rule: the dynamic entry of item 10101 (project type "profit") kept in the entry
        List<Map<String, Object>> saved = saved(report, "tccit_year_rule");
        // Saves are listed in order: the new rule first, then the edited 801.
        Map<String, Object> made = saved.get(0);
        assertEquals("10 income private 10101", at(made, "$.org.id") + " " + made.get("type") + " " + made.get("ruletype")
                + " " + at(made, "$.item.number"));
        assertEquals("profit 主营业务收入 account 等于 6001", at(made, "$.entryentity[0].projecttype") + " "
                + at(made, "$.entryentity[0].bizname") + " " + at(made, "$.entryentity[0].filtercondition"));
        // its second row's source, the R&D deduction sheet, takes its one amount field itself and
        // is refused without a condition the first time the rule is saved
        assertEquals("业务名称：【研发费用】数据源：【研发费用加计扣除优惠明细表】需要指定过滤条件\t\n",
                message(forms(report, "tccit_year_rule").get(0), 1));
        assertEquals("602 row.number 等于 2.1", at(made, "$.entryentity[1].amountfield.id") + " " + at(made, "$.entryentity[1].filtercondition"));
        // rule 801: its row opened in the dynamic entry with the stored condition (6051) and saved
        // with 6051 or 6052
        Map<String, Object> edited = saved.get(1);
        assertEquals("801 8011 account 等于 6051,6052", edited.get("id") + " " + at(edited, "$.entryentity[0].id") + " "
                + at(edited, "$.entryentity[0].filtercondition"));
    }
}
