package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.num;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static kd.taxc.tccit.jobs.JobScripts.stored;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Job 4: the annual draft of org 10 for 2023. "next" from the policy step runs the year's
 * calculation (ledgers fetched by the rules, then every draft recomputed); the summary pages,
 * opened from the draft's tree, collect the adjustment drafts' totals. Profit: sales 1 000 000 less
 * cost 600 000 = 400 000. The third regional qualification is not in effect and is skipped.
 */
@SuppressWarnings("unchecked")
public class AnnualSummariesTest {

    @Test
    public void summaryPagesCollectTheAdjustments() {
        Map<String, Object> report = runWithoutError("jobs/annual-summaries.json");

        // income: sales discounts 20 000 booked - 5 000 deductible; other income 80 000 taxed -
        // 50 000 booked = 30 000 (its rule row and total row, halved)
        assertEquals("9 15000, 10 30000, 11 45000", items(report, "tccit_income_adjust_list", "amount", "9", "10", "11"));
        // deductions: period costs 9 000 - 4 000 paid (rule row and total row, halved); other 12 000 - 9 000
        assertEquals("19 5000, 30 3000, 31 8000", items(report, "tccit_deduct_adjust_list", "amount", "19", "30", "31"));
        // assets: reserves 8 000; other assets 12 000 booked - 2 000 taxed
        assertEquals("2 8000, 4 10000, 5 18000", items(report, "tccit_asset_adjust_list", "amount", "2", "4", "5"));
        // special items: unfinished sales 200 000 x 15% - 5 000 taxes (B105093 line 003); other 7 000
        assertEquals("6 25000, 9 7000, 10 32000", items(report, "tccit_hzdg_tssxtz_list", "amount", "6", "9", "10"));
        assertEquals("1 6000, 2 4000, 3 10000", items(report, "tccit_hzdg_qttz_list", "amount", "1", "2", "3"));
        // exempt income: dividend 50 000; transfer: min(undistributed 30 000, proceeds 40 000)
        assertEquals("1 50000, 2 30000, 5 80000", items(report, "tccit_hzdg_msjj_list", "amount", "1", "2", "5"));
        // 400 000 + 45 000 + 8 000 + 18 000 + 32 000 + 10 000 - 80 000 = 433 000
        assertEquals("1 400000, 2 45000, 3 8000, 5 18000, 6 32000, 7 10000, 8 80000, 9 433000",
                items(report, "tccit_domestic_adjust_lis", "amount", "1", "2", "3", "5", "6", "7", "8", "9"));

        // tax: 433 000 x 25% = 108 250; two regional reductions of 10% each (the third is not in
        // effect): 86 600; 21 650 less the Q4 return's 12 000 + 3 000 prepaid = 6 650
        assertEquals("1 433000, 3 108250, 4 86600, 6 21650, 9 21650, 10 15000, 11 6650",
                items(report, "tccit_setz_sejs_list", "amount", "1", "3", "4", "6", "9", "10", "11"));
        assertEquals("{amount=25.00%}", String.valueOf(((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) form(report,
                "tccit_setz_sejs_list").get("controls")).get("entryentity")).get("shownTexts")).get("1")));
        assertEquals("1 433000, 3 108250, 4 0, 6 86600, 7 21650",
                items(report, "tccit_setz_jmyhhz_list", "amountorratio", "1", "3", "4", "6", "7"));
        // Sorted so the order of the reduction rows does not matter. Each row is 433 000 x 0.1 =
        // 43 300, and the third qualification has no row.
        TreeSet<String> reductions = new TreeSet<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) data(form(report, "tccit_jmyhhz_dg_list")).get("entryentity")) {
            reductions.add(row.get("companytype") + " " + num(row.get("ftsde")) + " " + num(row.get("jmrate")) + " " + num(row.get("jmse")));
        }
        assertEquals("[961 433000 0.1 43300, 962 433000 0.1 43300]", reductions.toString());

        // the calculation summary: 3 = 3j 15 000 + 3k 30 000; 4 = the deductions' total 8 000: 4c(4) the
        // period costs' total row 5 000, 4c(7) other 3 000, 4c(8) total line 31 less 4c(1)-4c(7) = 0; 6 = tssx 32 000 + other 10 000, 6b 0 (the loan-loss summaries
        // seeded are org 11's and 2022's), so 6f = 42 000 - 25 000 (6c) - 6 000 (6e) = 11 000
        assertEquals("1 400000, 3 45000, 3j 15000, 4 8000, 4c(4) 5000, 4c(7) 3000, 4c(8) 0, 5 18000, 6 42000, 6b 0, 6f 11000, 7 50000, 9 433000, 13 433000, 15 108250, 16 86600, 22 15000, 23 6650",
                stored(report, "1", "3", "3j", "4", "4c(4)", "4c(7)", "4c(8)", "5", "6", "6b", "6f", "7", "9", "13", "15", "16", "22", "23"));
        Map<String, Object> bill = ((List<Map<String, Object>>) saved(report, "tccit_year_dg_bill").get(0).get("entryentity")).get(0);
        assertEquals("21650 15000 6650", num(bill.get("taxamount")) + " " + num(bill.get("sumpaytaxamount")) + " " + num(bill.get("bnybtsdse")));

        // the headline amounts collected from the summaries
        Map<String, Object> collected = (Map<String, Object>) ((List<?>) report.get("actions")).get(0);
        assertEquals("400000 45000 80000", num(collected.get("lrze")) + " " + num(collected.get("nstzzje")) + " " + num(collected.get("msjjjjkc")));

        // special items' line 6 leads to B105093, whose link on 001_03 opens the detail of 8010502
        Map<String, Object> shown = ((List<Map<String, Object>>) form(report, "tccit_dg_b105093_list").get("shown")).get(0);
        Map<String, Object> params = (Map<String, Object>) shown.get("params");
        assertEquals("tccit_detail_tz_dialog 8010502 sjfsdyysjjfjtdzzs",
                shown.get("formId") + " " + params.get("itemnumber") + " " + params.get("entrytype"));
    }

    /**
     * Amounts go through num, so the stored scale does not affect the text. Rows keep their order
     * in the form.
     */
    private static String items(Map<String, Object> report, String formId, String field, String... types) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) data(form(report, formId)).get("entryentity")) {
            if (Arrays.asList(types).contains(row.get("itemtype"))) {
                out.add(row.get("itemtype") + " " + num(row.get(field)));
            }
        }
        return String.join(", ", out);
    }
}
