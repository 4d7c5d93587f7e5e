package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.join;
import static kd.taxc.tccit.jobs.JobScripts.num;
import static kd.taxc.tccit.jobs.JobScripts.rows;
import static kd.taxc.tccit.jobs.JobScripts.run;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 1 B: the quarterly draft page (tccit_declaration) for 2024 Q2: the policy step, "next"
 * running the engines (the accounts step), "next" again to the calculation page and its summary rows. Org 11's tax main record is not
 * audited, so its draft stops at the policy step. Then the annual main page and its draft page.
 */
@SuppressWarnings("unchecked")
public class SeasonalDraftScreensTest {

    @Test
    public void draftPagesCalculateTheQuarter() {
        Map<String, Object> report = run("jobs/seasonal-draft-screens.json");
        assertNull(report.get("error"));
        List<Map<String, Object>> drafts = forms(report, "tccit_declaration");

        // org 11: "next" is refused, nothing is computed for it
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", lastMessage(drafts.get(0)));
        // The page cache holds the step as a string. Here it stays at "1", the policy step,
        // because "next" was refused.
        assertEquals("1", ((Map<String, Object>) drafts.get(0).get("pageCache")).get("status"));
        // Only one calculation page exists, and it is org 10's. Org 11's refusal opened none.
        assertEquals(1, forms(report, "tccit_seasonal_calc_page").size());

        // org 10: past the accounts (step 2) to step 3, the policy's rules listed by type on the rule page
        assertEquals("3", ((Map<String, Object>) drafts.get(1).get("pageCache")).get("status"));
        Map<String, Object> rules = data(forms(report, "tccit_conf_tax_reduction").get(1));
        assertEquals(5, ((List<?>) rules.get("entryentity")).size());
        Map<String, Object> income = ((List<Map<String, Object>>) rules.get("entryentity1")).get(0);
        // String.valueOf makes the check hold whether the id is stored as a number or as text.
        assertEquals("111", String.valueOf(((Map<String, Object>) income.get("income")).get("id")));

        // the calculation page: averages over Q1's declaration and this policy (people 1840/4,
        // assets 3300/4 in ten thousands: not a small enterprise), then the rows from the engines'
        // drafts: profit 390000 less exempt income 60000 = 330000, tax 82500, the high-tech
        // qualification's relief 330000 x 10% = 33000, Q1 paid 22500, payable 27000
        Map<String, Object> calc = data(forms(report, "tccit_seasonal_calc_page").get(0));
        // The averages are worked out as 1840 / 4 = 460 people and 3300 / 4 = 825 ten-thousands of
        // assets.
        assertEquals("460 825 1 false", join(Collections.singletonList(calc), "peopleavg", "assetsavg", "businesstype", "matchsmall"));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) calc.get("treeentryentity");
        assertEquals(33, lines.size());
        // Row 9 is 390000 - 60000 = 330000, and row 11 is 330000 x 25% = 82500. Row 15 is 82500 -
        // 33000 - 22500 = 27000.
        assertEquals("1 900000, 2 570000, 3 390000, 6 60000, 6a(1) 60000, 9 330000, 11 82500, 12(1) 33000, 13 22500, 15 27000",
                join(only(lines, "1", "2", "3", "6", "6a(1)", "9", "11", "12(1)", "13", "15"), "itemno", "sumamount"));
        // the user's edits of row 20 (the local share's reduction rate): 1.5 is refused and rolled
        // back; 0.4 takes 27000 x 40% x 0.4 = 4320 off, leaving 22680, without repeating any row
        assertEquals("请输入0~1以内的数值", lastMessage(forms(report, "tccit_seasonal_calc_page").get(0)));
        // The reduction is 27000 x 40% x 0.4 = 4320, leaving 27000 - 4320 = 22680.
        assertEquals("20 0.4, 21 4320, 22 22680", join(only(lines, "20", "21", "22"), "itemno", "sumamount"));
        assertEquals("GXJSQYLX HT001 33000", rows(report, "tccit_jmsd_midd_apitude", "parentcode", "code", "sumamount"));
        // the rows saved for the period, and the draft bill with the amount payable
        assertEquals(33, rows(report, "tccit_seasonal_calc_det", "itemno").split(", ").length);
        Map<String, Object> bill = saved(report, "tctb_draft_main").get(0);
        assertEquals("3", bill.get("status"));
        // The bill carries the edited 22680 from row 22, not the 27000 of row 15.
        assertEquals("22680 390000", join((List<Map<String, Object>>) bill.get("entryentity"), "bqybtse", "profitamount"));

        // the annual main page: "next" shows the draft page's tree of the policy's sheets (the
        // public-institution sheet left out); a click on A100000-1 before the year's calculation
        // has ended opens nothing, a click on A101010 opens its sheet
        Map<String, Object> edit = forms(report, "tccit_draft_edit").get(0);
        Map<String, Object> tree = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) edit.get("controls")).get("customcontrolap")).get("data");
        assertEquals("A101010 一般企业收入明细表, A102010 一般企业成本支出明细表", join((List<Map<String, Object>>) tree.get("treeData"), "type", "text"));
        List<Map<String, Object>> opened = (List<Map<String, Object>>) edit.get("shown");
        // The only form shown is A101010's, which confirms that the click on A100000-1 opened
        // nothing.
        assertEquals(1, opened.size());
        assertEquals("tccit_profit_income_list", opened.get(0).get("formId"));
        assertEquals("A101010", ((Map<String, Object>) opened.get(0).get("params")).get("sheetname"));
    }

    /**
     * Assumes the form has at least one message. An empty list throws IndexOutOfBoundsException,
     * and a missing one throws NullPointerException.
     */
    private static Object lastMessage(Map<String, Object> form) {
        List<Map<String, Object>> messages = (List<Map<String, Object>>) form.get("messages");
        return messages.get(messages.size() - 1).get("text");
    }

    /**
     * Keeps the lines in their own order, not in the order of itemnos. contains uses equals, so an
     * itemno stored as a number would never match.
     */
    private static List<Map<String, Object>> only(List<Map<String, Object>> lines, String... itemnos) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            if (Arrays.asList(itemnos).contains(line.get("itemno"))) {
                out.add(line);
            }
        }
        return out;
    }

    @Test
    public void assessedLevyReliefOnlyForSmallEnterprises() {
        Map<String, Object> report = run("jobs/seasonal-draft-hdzs.json");
        // Row 8 is 25% of the taxable 100000, which is 25000.
        assertNull(report.get("error"));
        // income 1000000 at the assessed rate 0.1 gives 100000 taxable, 25% of it 25000 due; with 400 people on
        // average (over 300) the org is no small low-profit enterprise: no relief in row 9, all of 25000 in row 11
        assertEquals("6 100000, 8 25000, 9 0, 11 25000",
                join(only(saved(report, "tccit_seasonal_calc_det"), "6", "8", "9", "11"), "itemno", "sumamount"));
    }

    @Test
    public void fourthQuarterAverageOfACompanyOpenedInTheThird() {
        // registered 2024-08-15: Q4's average headcount is the Q3 declaration's start and end
        // (20 + 30, its rows 5 and 6) plus this quarter's policy (40 + 60), over 4 = 37.5
        Map<String, Object> report = runWithoutError("jobs/seasonal-average-q4.json");
        // The sum is 20 + 30 + 40 + 60 = 150, and 150 / 4 = 37.5. The divisor stays 4 even though
        // the company existed for only two of the year's quarters.
        assertEquals("37.5", num(report.get("call")));
    }
}
