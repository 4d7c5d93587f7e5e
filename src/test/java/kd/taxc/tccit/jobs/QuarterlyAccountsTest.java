package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.join;
import static kd.taxc.tccit.jobs.JobScripts.message;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 2 A: the quarterly account screens of org 10, 2024 Q2. "Next" on the draft runs the engines
 * on the ledger and shows the account tree (step 2); each node shows its page with the drafted
 * rows, and a page's link opens the adjustment dialog with the rule's fetched amount. The loss
 * page's dialog refuses a negative total.
 */
@SuppressWarnings("unchecked")
public class QuarterlyAccountsTest {

    @Test
    public void accountPagesShowTheDraftsAndTheirDetails() {
        Map<String, Object> report = runWithoutError("jobs/quarterly-accounts.json");

        // the tree: the fixed nodes, the nodes of the org's rules (other, depreciation, the four
        // preferential types), the last two of the non-summary declaration; the first one shown
        Map<String, Object> tree = (Map<String, Object>) controls(form(report, "tccit_account_select")).get("treeviewap");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) ((List<Map<String, Object>>) tree.get("nodes")).get(0).get("children");
        // join separates nodes with ", ". Replacing that with a space keeps the expected list on
        // one line; the node names hold no ", " of their own.
        assertEquals("利润总额 特定业务计算的应纳税所得额 不征税收入 资产加速折旧、摊销（扣除）调减额 免税收入 减计收入 加计扣除 所得减免 "
                + "技术转让所得减免 弥补以前年度亏损 减免所得税额 资产总额及从业人数", join(nodes, "text").replace(", ", " "));

        // profit: this quarter's ledger (6001 300000 + 200000, 6401 320000, 4103 240000) and the
        // year to date with Q1's 400000, 250000, 150000
        assertEquals("income 500000 900000, jcost 320000 570000, profit 240000 390000", rows(report, "tccit_taxpay_account", "entryentity", "type", "bqfse", "bqlje"));
        // real estate: 2203 100000 + Q1 200000, 6051 30000 + Q1 50000; the gross-profit rows
        assertEquals("001 <nolink>100,000.00 300000, 005 <nolink>30,000.00 80000",
                only(rows(report, "tccit_fdctdyw_account", "nstzentity", "nstzitem", "bqje", "bnljje"), "001", "005"));
        assertEquals("30101 100000, 30103 30000", rows(report, "tccit_fdctdyw_account", "mleentity", "mleitem", "bqsrje"));
        // zero-rated income: registered 50000 less the paid 10000 (type 2 only) less the 5000 balance
        assertEquals("50000 10000 5000 35000", rows(report, "tccit_zeroratingin_account", "entryentity", "incomeregammount", "payregammount", "balanceregamount", "zeroratinginamount"));
        // depreciation: original 1601, book 1602, quick 1603; adjustment 50000 - 30000
        assertEquals("Org A Co., Ltd. 1200000 30000 50000 20000", rows(report, "tccit_assert_acce_account", "entryentity", "taxpayer", "zcyz", "zzzjje", "xsjszjyhjsdzjje", "currentadjustamount"));
        // reduced income 80000 x 10%; R&D 100000 x 75%; income relief 50000 x 100%; technology transfer 40000
        assertEquals("80000 8000 8000", rows(report, "tccit_treduced_account", "entryentity", "treducedincome", "treducedpresent", "treducedtotal"));
        assertEquals("100000 0.75 75000", rows(report, "tccit_add_deduct_account", "entryentity", "income", "jjkcpercent", "bnyffyjjkcze"));
        // 50000 x 100% = 50000.
        assertEquals("50000 100% 50000 50000", rows(report, "tccit_incred_account", "entryentity", "incredincome", "reductratio", "incredpresent", "incredtotal"));
        assertEquals("40000 40000", rows(report, "tccit_techtrans_account", "entryentity", "incredpresent", "incredtotal"));
        assertEquals("75000", String.valueOf(data(form(report, "tccit_techtrans_account")).get("amount10")));
        // the qualification FTA003: the whole share, relief rate 25%; assets in ten thousands
        assertEquals("953 Org A Co., Ltd. 1 0.25", rows(report, "tccit_yjqyyh_account", "entryentity", "companytype", "taxorgname", "ftrate", "jmrate"));
        // Assets are kept in ten thousands: 900 here is the 9000000 shown on the 022 dialog card.
        assertEquals("021 800 800, 022 900 900", rows(report, "tccit_yj_assets_account", "entryentity", "type", "bqamount", "bjamount"));
        // loss recovery: 1 profit 390000, 3 zero-rated 35000, 4 exempt 60000 + reduced 8000 + R&D
        // 75000, 5 depreciation 20000, 6 relief 50000 + transfer 40000; 7 = 102000; 8 Q1's 300000;
        // 9 = min(7, 8); 10 = 7 - 9. Only row 8 is left a link
        assertEquals("item1 390000, item2 0, item3 35000, item4 143000, item5 20000, item6 90000, item7 102000, item8 300000, item9 102000, item10 0",
                rows(report, "tccit_recoup_account", "entryentity", "item", "amount"));
        Map<String, Object> shown = (Map<String, Object>) ((Map<String, Object>) controls(form(report, "tccit_recoup_account")).get("entryentity")).get("shownTexts");
        // shownTexts is keyed by row index as a string: "6" is item 7, overridden as plain text;
        // "7" is item 8, which has no override and so stays a link.
        assertEquals("{amount=<nolink>102,000.00} null", shown.get("6") + " " + shown.get("7"));

        // each link's dialog: the rule's card with the fetched amount, then the manual card
        List<String> cards = new ArrayList<>();
        for (Map<String, Object> dialog : forms(report, "tccit_detail_tz_dialog")) {
            cards.add(join((List<Map<String, Object>>) data(dialog).get("entryentitycard"), "itemnumber", "totalamount"));
        }
        // The last dialog, the loss one, has only the manual card: 300000 - 400000 = -100000.
        assertEquals("013 240000, 013_ 0 | 121 100000, 121_ 0 | 113 80000, 113_ 0 | 115 100000, 115_ 0 | 112 50000, 112_ 0 | "
                + "114 40000, 114_ 0 | JSZJ0010 50000, JSZJ0010_ 0 | 022 9000000, 022_ 0 | null_ -100000", String.join(" | ", cards));
        // the loss dialog: Q1's 300000 less 400000 is refused, nothing saved
        Map<String, Object> loss = forms(report, "tccit_detail_tz_dialog").get(8);
        // The ninth dialog (index 8) is the loss one.
        assertEquals("调整后合计金额不可为负数", message(loss, 0));
        // null means nothing was saved, not an empty list.
        assertNull(saved(report, "tccit_adjust_detail"));
    }

    private static Map<String, Object> controls(Map<String, Object> form) {
        return (Map<String, Object>) form.get("controls");
    }

    /**
     * Joins the given fields of an entry on one form, the fields space-separated and the rows ",
     * "-separated.
     */
    private static String rows(Map<String, Object> report, String formId, String entry, String... fields) {
        return join((List<Map<String, Object>>) data(form(report, formId)).get(entry), fields);
    }

    /**
     * Keeps the rows whose first field equals one of firsts, in their original order. The trailing
     * space stops "001" from matching a row like "0010 ...".
     */
    private static String only(String rows, String... firsts) {
        List<String> out = new ArrayList<>();
        for (String row : rows.split(", ")) {
            for (String first : firsts) {
                if (row.startsWith(first + " ")) {
                    out.add(row);
                }
            }
        }
        return String.join(", ", out);
    }

    @Test
    public void depreciationDialogAfterANonAdjustableColumnIsAdjustableAgain() {
        Map<String, Object> report = runWithoutError("jobs/quarterly-account-relinks.json");

        // the "1" column opens the book depreciation 30000 read only, without the manual card; the
        // book column of the same row then opens it with the manual card again
        List<String> cards = new ArrayList<>();
        for (Map<String, Object> dialog : forms(report, "tccit_detail_tz_dialog")) {
            cards.add(join((List<Map<String, Object>>) data(dialog).get("entryentitycard"), "itemnumber", "totalamount"));
        }
        // The first dialog is read only and has one card; the second shows the manual card again.
        assertEquals("JSZJ0010 30000 | JSZJ0010 30000, JSZJ0010_ 0", String.join(" | ", cards));
    }

    @Test
    public void transferAdjustmentStoredWithRuleZeroCounts() {
        Map<String, Object> report = runWithoutError("jobs/quarterly-account-rule0.json");

        // the manual card of rule 114 stored with rule id 0 (total 45000) replaces the drafted
        // 40000; no Q1 row, so the cumulative amount is the same 45000
        assertEquals("45000 45000", rows(report, "tccit_techtrans_account", "entryentity", "incredpresent", "incredtotal"));
    }

    @Test
    public void reducedIncomeAdjustmentStoredWithRuleZeroCounts() {
        Map<String, Object> report = runWithoutError("jobs/quarterly-account-treduced-rule0.json");

        // the manual card of rule 113 stored with rule id 0 (total 90000) replaces the drafted
        // 80000; reduced by 10% gives 9000, and with no Q1 row the cumulative amount is the same
        assertEquals("90000 9000 9000", rows(report, "tccit_treduced_account", "entryentity", "treducedincome", "treducedpresent", "treducedtotal"));
    }
}
