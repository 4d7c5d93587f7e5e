package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.message;
import static kd.taxc.tccit.jobs.JobScripts.run;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 6: a head office with two branches and its own production department, year 2024. The head
 * office summary takes the tax due less the prepaid quarters and splits it by the policy's rates;
 * the branch summary shares the branch part (3c) by each row's factor ratio; a branch's own page
 * works out its local reduction, refusing a reduction over 100%; its profit page comes from its
 * ledger through the profit rules.
 */
@SuppressWarnings("unchecked")
public class BranchApportionmentTest {

    @Test
    public void headOfficeBranchesAndBranchPages() {
        Map<String, Object> report = run("jobs/branch-apportionment.json");
        assertNull(report.get("error"));

        // 1 000 000 due; prepaid (Q3 + Q4): 2b 110 000, 2c 110 000, 2d 220 000 (the branches have
        // no returns of their own and add nothing); 3 = 560 000 split 0.25 / 0.25 / 0.5, so the
        // branches share 3c = 280 000 (below). Last, the user enters 2a = 100 000: 2 = 540 000,
        // 3 = 460 000 split again by the same fractions into 115 000 / 115 000 / 230 000, and
        // 5 = 3a + 3b + 3d (the production department's 60 900, below) = 290 900
        assertEquals("1000000 540000 100000 110000 110000 220000 0 460000 115000 115000 230000 60900 0 290900",
                column(form(report, "tccit_seft_hznsqy_list"), "entryentity", "amount"));

        // 3c 280 000 by ratio: 0.2175, 0.5, and the last row the rest
        Map<String, Object> branches = form(report, "tccit_seft_fzjg_list");
        // 280 000 x 0.2175 = 60 900 and 280 000 x 0.5 = 140 000. The last row takes 280 000 - 60
        // 900 - 140 000 = 79 100, so the shares add up to exactly 3c.
        assertEquals("60900 140000 79100", column(branches, "entryentity", "fpsdse"));
        // compareTo, because the stored scale may differ from 280000.
        assertEquals(0, new BigDecimal("280000").compareTo(num(data(branches).get("fzjgdydynssdse"))));
        // the production department's share goes back into the head office's 3d, kept by the edit
        assertEquals("60900 290900", stored(report, "tccit_seft_hznsqy_summary", "3d", "5"));

        // branch A: 150% is refused and rolled back; 50% of the local 40% of 140 000 is 28 000 off
        Map<String, Object> page = form(report, "tccit_branch_calc_page");
        assertEquals("请输入0~100以内的数值", message(page, 0));
        // 140 000 x 40% x 50% = 28 000 off, and 140 000 - 28 000 = 112 000.
        assertEquals("50 140000 50 28000 112000", column(page, "treeentryentity", "sumamount"));
        Map<String, Object> yearBill = saved(report, "tccit_year_dg_bill").get(0);
        assertEquals(0, new BigDecimal("112000").compareTo(num(((List<Map<String, Object>>) yearBill.get("entryentity")).get(0).get("bnybtsdse"))));

        // branch A's profit from its two ledger halves, and its row of the head office's annual return
        assertEquals("5000000 4100000 900000", column(form(report, "tccit_branch_year_profit"), "entryentity", "bqfse"));
        assertEquals("0.5", column(form(report, "tccit_branch_apport_list"), "entryentity", "rate"));
    }

    /**
     * The outer loop runs over items, so output follows the item order given. Every row matching
     * an item is appended.
     */
    private static String stored(Map<String, Object> report, String entity, String... items) {
        List<String> out = new ArrayList<>();
        for (String item : items) {
            for (Map<String, Object> row : saved(report, entity)) {
                if (item.equals(row.get("itemtype"))) {
                    out.add(num(row.get("amount")).toPlainString());
                }
            }
        }
        return String.join(" ", out);
    }

    private static String column(Map<String, Object> form, String entry, String field) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) data(form).get(entry)) {
            // stripTrailingZeros turns 60900.00 into 609E+2, and toPlainString keeps it reading
            // 60900 instead of 6.09E+4.
            out.add(num(row.get(field)).stripTrailingZeros().toPlainString());
        }
        return String.join(" ", out);
    }

    private static BigDecimal num(Object v) {
        // A null value becomes "null" and throws NumberFormatException.
        return new BigDecimal(String.valueOf(v));
    }

    @Test
    public void headOfficeInAGroupSchemeKeepsItsSchemeShareOnEdit() {
        Map<String, Object> report = run("jobs/branch-apportionment-scheme.json");
        assertNull(report.get("error"));

        // the head office takes part in the group scheme: 3a is its own allocated tax in the
        // quarterly branch tables (60 000), 3c the rest of row 3. After 2a = 100 000: 2 = 540 000,
        // 3 = 460 000, 3a = 60 000, 3b = 460 000 x 0.25 = 115 000, 3c = 460 000 - 60 000 = 400 000,
        // 5 = 3a + 3b = 175 000
        assertEquals("1000000 540000 100000 110000 110000 220000 0 460000 60000 115000 400000 0 0 175000",
                column(form(report, "tccit_seft_hznsqy_list"), "entryentity", "amount"));
        // 3c = 460 000 - 60 000 = 400 000, and 5 = 60 000 + 115 000 = 175 000.
        assertEquals("60000 400000 175000", stored(report, "tccit_seft_hznsqy_summary", "3a", "3c", "5"));
    }
}
