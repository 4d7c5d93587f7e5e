package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.join;
import static kd.taxc.tccit.jobs.JobScripts.message;
import static kd.taxc.tccit.jobs.JobScripts.rows;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 2 B: edits on the quarterly account pages of org 10, 2024 Q2, after the calculation page has
 * summed the draft ("forward" back to the accounts). The profit page's dialog saves an adjustment
 * (refused first without its explanation) and the page merges it; the real-estate page takes typed
 * amounts (one of 14 digits refused) and a 30103 income; both recompute the loss recovery and its
 * summary row, as do the technology-transfer and exempt-income pages' dialogs. The loss page's
 * dialog lowers the loss carried from Q1 and passes row 9 on to the summary row, which the
 * calculation page shows again with the adjusted exempt income.
 */
@SuppressWarnings("unchecked")
public class QuarterlyAccountEditsTest {

    @Test
    public void editsChangeTheLossRecoveryAndTheSummary() {
        Map<String, Object> report = runWithoutError("jobs/quarterly-account-edits.json");
        // the summary's loss row before the edits: item 9 of the drafted recovery; item 4 = exempt
        // (6111 40000 + 20000, cumulative with Q1's 25000) 85000 + 8000 + 75000 = 168000, so 7 =
        // 390000 - 35000 - 168000 - 20000 - 90000 = 77000; min(77000, 300000)
        assertEquals("8 77000", join(only(data(form(report, "tccit_seasonal_calc_page")), "8"), "itemno", "sumamount"));

        // the profit dialog: rule 103's 240000 less 40000, saved once its explanation is given; the
        // transfer dialog: rule 114's 40000 plus 10000; the exempt dialog: rule 111's 60000 less 10000
        List<Map<String, Object>> dialogs = forms(report, "tccit_detail_tz_dialog");
        assertEquals("第1行已调整，请填写调整说明。", message(dialogs.get(0), 0));
        assertEquals("profits 013 -40000 200000, profits 013_ 0 0, incredpresent 114 10000 50000, incredpresent 114_ 0 0, nontaxincome 111 -10000 50000, nontaxincome 111_ 0 0, recoup_deficit_amount null_ -200000 100000",
                rows(report, "tccit_adjust_detail", "entrytype", "itemnumber", "adjustamount", "totalamount"));
        assertEquals("013 0 -40000, 114 0 10000, 111 0 -10000, null_ 0 -200000", rows(report, "tccit_adjust_record", "itemnumber", "preadjust", "postadjust"));
        // the page (shown again by "forward") refreshed: the quarter's profit is the adjusted total, the year's adds Q1's
        // 150000; the adjusted cell is marked
        Map<String, Object> profit = forms(report, "tccit_taxpay_account").get(1);
        assertEquals("profit 200000 350000", join(only(data(profit), "profit"), "type", "bqfse", "bqlje"));
        assertEquals("[2/bqfse: #DCFAE4]", String.valueOf(((Map<String, Object>) ((Map<String, Object>) profit.get("controls")).get("entryentity")).get("cellStyles")));

        // real estate: 14 digits are refused; 001 120000 + Q1 200000; 002 50000 gives 004 = 002 -
        // 003 and 009 = 004 - 008; 005 is the 30103 income typed, 40000, + Q1 50000
        assertEquals("数据保存失败,金额整数位长度不能超过13位", message(form(report, "tccit_fdctdyw_account"), 0));
        assertEquals("001 120000 320000, 002 50000 50000, 003 0 0, 004 50000 50000, 005 40000 90000, 006 0 0, 007 0 0, 008 0 0, 009 50000 50000",
                rows(report, "tccit_fdctdyw_nstz", "itemnumber", "bqje", "bnljje"));

        // the exempt page (opened again): income 50000, present 50000 x 100%, cumulative + Q1's 25000;
        // its type 1 middle row holds the cumulative
        Map<String, Object> nontax = forms(report, "tccit_nontax_account").get(1);
        assertEquals("50000 50000 75000", join((List<Map<String, Object>>) data(nontax).get("entryentity"), "nontaxincome", "nontaxpresent", "nontaxtotal"));
        assertEquals("[0/nontaxincome: #DCFAE4]", String.valueOf(((Map<String, Object>) ((Map<String, Object>) nontax.get("controls")).get("entryentity")).get("cellStyles")));
        assertEquals("1 75000", join(only(saved(report, "tccit_nontax_summary_m"), "1"), "serialno", "nontaxtotal"));

        // loss recovery: 1 = 350000, 2 = 009's 50000, 3 = 35000, 4 = exempt 75000 + 8000 + 75000,
        // 5 = 20000, 6 = 50000 (6302) + the transfer's 40000 + 10000, 7 = 350000 + 50000 - 313000 =
        // 87000; the loss dialog makes 8 300000 - 200000, so 9 = min(87000, 100000) and 10 = 0
        assertEquals("item1 350000, item2 50000, item3 35000, item4 158000, item5 20000, item6 100000, item7 87000, item8 100000, item9 87000, item10 0",
                rows(report, "tccit_recoup_deficit", "item", "amount"));
        // the calculation page shown again: 6a follows the exempt page's 75000; the loss row holds
        // item 9 as the loss page's merge passed it on
        assertEquals("6a 75000", join(only(data(forms(report, "tccit_seasonal_calc_page").get(1)), "6a"), "itemno", "sumamount"));
        assertEquals("8 87000", join(only(saved(report, "tccit_seasonal_calc_det"), "8"), "itemtype", "sumamount"));
    }

    /**
     * A profit adjustment whose loss recovery is refused (a recomputed amount of 14 digits) keeps
     * the period's recovery rows as they were.
     */
    @Test
    public void refusedLossRecoveryKeepsThePeriodsRows() {
        Map<String, Object> report = runWithoutError("jobs/quarterly-account-recoup-too-long.json");
        // the manual card, 0 + 200000, replaces the quarter's profit; the year's is Q1's 150000 + 200000
        assertEquals("profit 200000 350000", rows(report, "tccit_profit_summary", "type", "bqfse", "bqlje"));
        // the recovery recomputed: 1 = 350000, 2 to 6 = 0, 7 = 350000, 8 = Q1's 10000000000000 (14
        // digits, over 13), 9 = 350000, 10 = 0: refused, so the rows 221 and 222 stay, none saved
        assertEquals("数据保存失败,弥补以前年度亏损底稿金额整数位长度不能超过13位", message(form(report, "tccit_taxpay_account"), 0));
        assertEquals("{} null", at(report, "$.store.deleted") + " " + saved(report, "tccit_recoup_deficit"));
    }

    private static List<Map<String, Object>> only(Map<String, Object> data, String key) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (data.containsKey("treeentryentity") ? data.get("treeentryentity") : data.get("entryentity"));
        return only(rows, key);
    }

    private static List<Map<String, Object>> only(List<Map<String, Object>> rows, String key) {
        rows.removeIf(r -> !key.equals(r.get("itemno")) && !key.equals(r.get("type")) && !key.equals(r.get("itemtype")));
        return rows;
    }
}
