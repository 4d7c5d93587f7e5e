package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Job 5: the profit statement drafts of 2023 for a general enterprise (org 10), a bank (org 11)
 * and a public institution (org 12), each opened from its annual draft after the year's
 * calculation. The institution's period-expense rule is fetched, but the expense draft is not one
 * an institution fills, so nothing is computed from it.
 */
@SuppressWarnings("unchecked")
public class AnnualProfitDraftsTest {

    /**
     * The forms of one id are numbered in the order they were opened: index 0 is org 10's, 1 is
     * org 11's and 2 is org 12's.
     */
    @Test
    public void profitDraftsComputeFromTheLedgers() {
        Map<String, Object> report = runWithoutError("jobs/annual-profit-drafts.json");

        // org 10: sales 600 000 + 400 000 and royalties 150 000; gains 30 000
        assertEquals("001 1,150,000.00, 1010101 1,000,000.00, 1010103 150,000.00, 002 30,000.00",
                lines(report, "tccit_profit_income_list", 0, "001", "1010101", "1010103", "002"));
        assertEquals("001 700,000.00, 002 20,000.00", lines(report, "tccit_profit_cost_list", 0, "001", "002"));
        // The three expense totals sit on row 25. They are read directly rather than through
        // lines(), so they keep their "<nolink>" prefix.
        Map<String, Object> fees = rows(report, "tccit_profit_fees_list", 0).get(25);
        assertEquals("<nolink>50,000.00 <nolink>80,000.00 <nolink>10,000.00", fees.get("sellcost") + " " + fees.get("managecost") + " " + fees.get("financecost"));
        // 1 150 000 - 700 000 - 40 000 taxes - 50 000 - 80 000 - 10 000 + 25 000 investment = 295 000;
        // + 30 000 - 20 000 = 305 000
        assertEquals("002 295,000.00, 003 305,000.00", lines(report, "tccit_dg_a100000_1_list", 0, "002", "003"));
        // B105093: 500 000 x 15% = 75 000 less 8 000 taxes; 36 000 fetched less 3 000 turned back
        assertEquals("<nolink>67,000.00 <nolink>75,000.00 8,000.00 <nolink>33,000.00 <nolink>36,000.00 3,000.00 <nolink>34,000.00",
                column(rows(report, "tccit_dg_b105093_list", 0, "nstzentity"), "amount", 0, 2, 3, 4, 6, 7, 8));

        // org 11: interest 300 000 + fees 100 000; cost 120 000 + (50 000 - 10 000 written back) + securities
        // brokerage 45 000 (001_03); 400 000 - 205 000 + 5 000 - 2 000 = 198 000
        assertEquals("001 400,000.00, 002 5,000.00", lines(report, "tccit_dg_a101020_list", 0, "001", "002"));
        // 205 000 = 120 000 + 40 000 + 45 000, where 001_02 is 50 000 - 10 000 written back.
        assertEquals("001 205,000.00, 001_02 40,000.00, 001_03 45,000.00", lines(report, "tccit_dg_a102020_list", 0, "001", "001_02", "001_03"));
        assertEquals("003 198,000.00", lines(report, "tccit_dg_a100000_1_list", 1, "003"));
        // org 12: 200 000 + 10 000 other income, 120 000 spent; 200 000 - 120 000 + 10 000 = 90 000
        assertEquals("001 210,000.00, 003 120,000.00", lines(report, "tccit_dg_a103000_list", 0, "001", "003"));
        assertEquals("001_04 0.00, 003 90,000.00", lines(report, "tccit_dg_a100000_1_list", 2, "001_04", "003"));
        // A TreeSet sorts the org ids and drops repeats, so neither the save order nor several
        // rows per org changes the text. Org 12 must not appear.
        TreeSet<Object> feeOrgs = new TreeSet<>();
        saved(report, "tccit_profit_fees_summary").forEach(r -> feeOrgs.add(r.get("orgid")));
        assertEquals("[10, 11]", feeOrgs.toString());

        // a link opens the detail behind the line
        Map<String, Object> shown = ((List<Map<String, Object>>) forms(report, "tccit_profit_income_list").get(0).get("shown")).get(0);
        Map<String, Object> params = (Map<String, Object>) shown.get("params");
        assertEquals("tccit_detail_tz_dialog tccit_profit_income_det 1010101",
                shown.get("formId") + " " + params.get("entryname") + " " + params.get("itemnumber"));
    }

    /**
     * The entry name defaults to "entryentity", and only the first extra argument is used. index
     * selects the nth opened form with this id.
     */
    private static List<Map<String, Object>> rows(Map<String, Object> report, String formId, int index, String... entry) {
        return (List<Map<String, Object>>) data(forms(report, formId).get(index)).get(entry.length == 0 ? "entryentity" : entry[0]);
    }

    /**
     * Output follows row order, not the order of types, which only filter. Rows whose itemtype is
     * not listed are skipped.
     */
    private static String lines(Map<String, Object> report, String formId, int index, String... types) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows(report, formId, index)) {
            if (Arrays.asList(types).contains(row.get("itemtype"))) {
                // title lines are shown without a link ("<nolink>" before the text)
                out.add(row.get("itemtype") + " " + String.valueOf(row.get("amount")).replace("<nolink>", ""));
            }
        }
        return String.join(", ", out);
    }

    /**
     * Rows are picked by position. A missing field prints "null", and an index past the end
     * throws.
     */
    private static String column(List<Map<String, Object>> rows, String field, int... indexes) {
        List<String> out = new ArrayList<>();
        for (int i : indexes) {
            out.add(String.valueOf(rows.get(i).get(field)));
        }
        return String.join(" ", out);
    }
}
