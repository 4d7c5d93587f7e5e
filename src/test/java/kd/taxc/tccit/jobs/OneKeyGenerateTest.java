package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.run;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 17: one-key generation of the quarterly and annual drafts through the handler factory. */
@SuppressWarnings("unchecked")
public class OneKeyGenerateTest {

    @Test
    public void quarterlyAndAnnualDrafts() {
        Map<String, Object> report = run("jobs/onekey-generate.json");
        assertEquals(null, report.get("error"));
        // One result per generation call, in call order: 0–2 are A, B and C quarterly, 3 is B
        // again, and 4–6 are the annual runs.
        List<Map<String, Object>> results = (List<Map<String, Object>>) report.get("call");

        // quarterly: A and B get a numbered WP11 draft at step 3; the branch C is refused, without a draft
        assertEquals(true, results.get(0).get("success"));
        assertTrue(((String) results.get(0).get("billno")).startsWith("CIT-WP11"));
        assertEquals("3", results.get(1).get("status"));
        assertEquals(false, results.get(2).get("success"));
        assertEquals("当前组织为分支机构，无需编制底稿", results.get(2).get("message"));
        assertFalse(results.get(2).containsKey("billno"));
        // B again: the existing draft is reused and keeps its number
        assertEquals(true, results.get(3).get("success"));
        // The repeated run returns the same bill number, which shows the draft was reused and not
        // created again.
        assertEquals(results.get(1).get("billno"), results.get(3).get("billno"));

        // A: income 400 + 650.50 (6001 in the quarter) on Q1's 1000; profit 120 + 80 on Q1's 300;
        // tax 500 * 25% = 125, small-enterprise relief 500 * (25% - 5%) = 100, payable 25
        assertEquals("2050.5 500 125 100 25", calc(report, 10L, "1", "3", "11", "12(1)", "15"));
        // B: income 250, profit 40: tax 10, relief 8, payable 2
        assertEquals("250 40 10 8 2", calc(report, 20L, "1", "3", "11", "12(1)", "15"));

        // annual: the draft is made at the last step (7); the period's old data is cleared
        assertEquals("7", results.get(4).get("status"));
        assertEquals(true, results.get(5).get("success"));
        Map<String, Object> store = (Map<String, Object>) report.get("store");
        Map<String, Object> deleted = (Map<String, Object>) store.get("deleted");
        assertEquals("[1301]", String.valueOf(deleted.get("tccit_tz_a100000_1")));
        assertTrue(((List<Object>) deleted.get("tccit_policy_confirm")).contains(1401L));

        // A, run twice: the rules fetch income 300000 + 450000 (2023 only) and cost 350000; the second
        // run clears the first run's details and saves its own once
        assertEquals(results.get(4).get("billno"), results.get(6).get("billno"));
        List<Map<String, Object>> income = saved(report, "tccit_profit_income_det");
        assertEquals(1, income.size());
        assertEquals("750000", String.valueOf(income.get(0).get("amount")));
        // The single deleted detail is the first run's, and the single saved one the second's.
        assertEquals(1, ((List<Object>) deleted.get("tccit_profit_income_det")).size());
        assertEquals("350000", String.valueOf(saved(report, "tccit_profit_cost_detail").get(0).get("amount")));
        // every summary is recomputed: profit 750000 - 350000 = 400000, tax 25% 100000, small-enterprise
        // relief 400000 * (25% - 5%) = 80000, payable 20000; then the period's policy is made
        Map<String, String> calc = new HashMap<>();
        for (Map<String, Object> row : saved(report, "tccit_calc_summary_detail")) {
            // Compared as strings so the check holds whether orgid is kept as a number or as text.
            if ("10".equals(String.valueOf(row.get("orgid")))) {
                calc.put((String) row.get("itemno"), String.valueOf(row.get("curyearamount")));
            }
        }
        // Tax 400000 × 25% = 100000, relief 400000 × 20% = 80000, payable 100000 − 80000 = 20000.
        assertEquals("400000 100000 80000 20000", calc.get("13") + " " + calc.get("15") + " " + calc.get("16") + " " + calc.get("23"));
        assertEquals(2, saved(report, "tccit_policy_confirm").size());
        // adjustments are zeroed, except the hand-entered one and the excluded item (both unsaved)
        List<Map<String, Object>> adjust = saved(report, "tccit_adjust_detail");
        assertEquals(1, adjust.size());
        assertEquals(1201L, ((Number) adjust.get(0).get("id")).longValue());
        // signum compares by value, so "0" and "0.00" both pass.
        assertEquals(0, new BigDecimal(String.valueOf(adjust.get(0).get("amount"))).signum());
    }

    private static String calc(Map<String, Object> report, long org, String... items) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            for (Map<String, Object> row : saved(report, "tccit_seasonal_calc_det")) {
                Object o = row.get("org");
                // The org may be saved as a reference with an id or as the bare id; both are
                // compared as text.
                Object id = o instanceof Map ? ((Map<String, Object>) o).get("id") : o;
                if (item.equals(row.get("itemno")) && String.valueOf(org).equals(String.valueOf(id))) {
                    // Trailing zeros are stripped so 650.50 sums compare as "2050.5". The values
                    // follow the order of the items asked for.
                    out.append(out.length() == 0 ? "" : " ").append(new BigDecimal(String.valueOf(row.get("sumamount"))).stripTrailingZeros().toPlainString());
                }
            }
        }
        return out.toString();
    }
}
