package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.message;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 3: the annual draft of 2025 fetches the ledgers through the annual rules (the recalculation
 * the draft starts on its first "next"), then each sheet of the adjustment and tax steps opens from
 * the draft's tree and works out its items. Revenue 2 000 000, cost 1 200 000: profit 800 000.
 * Assist rates: welfare 14%, union 2%, education 8%, advertising 15%, entertainment 0.5% and 60%,
 * donations 12%.
 */
@SuppressWarnings("unchecked")
public class AnnualAdjustmentScreensTest {

    @Test
    public void adjustmentScreensFromTheAnnualDraft() {
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-screens.json");

        // every sheet clicked in the tree opened (41 adjustment sheets, 10 tax sheets)
        int opened = 0;
        for (Map<String, Object> draft : forms(report, "tccit_draft_edit")) {
            for (Map<String, Object> shown : (List<Map<String, Object>>) draft.get("shown")) {
                opened += Boolean.TRUE.equals(shown.get("opened")) ? 1 : 0;
            }
        }
        assertEquals(51, opened);

        // salaries: book 1 000 000, paid 950 000 of which 50 000 not deductible: 900 000, adjust 100 000
        assertEquals("1000000 950000 50000 900000 100000", column(form(report, "tccit_salary_tz_list"), "entryentity", "salary"));
        // welfare: min(150 000, 140 000, 14% of 900 000 = 126 000), adjust 24 000; union: 2% = 18 000, adjust 2 000
        Map<String, Object> welfare = form(report, "tccit_b105014_list");
        assertEquals("150000 140000 900000 14% 126000 126000 24000", column(welfare, "entryentity", "zhigong"));
        assertEquals("20000 20000 900000 2% 18000 18000 2000", column(welfare, "entryentity", "gonghui"));
        // education: base 80 000 + 10 000 carried from 2024, limit 8% of 900 000 = 72 000; adjust 8 000, carry 18 000
        assertEquals("80000 80000 10000 90000 900000 8% 72000 72000 8000 18000",
                column(form(report, "tccit_b105014_3_list"), "entryentity", "amount"));
        // advertising: the sales income dialog starts at the revenue 2 000 000; a total of 2 100 000 typed is an
        // adjustment of 100 000; 400 000 less 10 000 = 390 000 over 15% of 2 100 000 = 315 000: adjust 10 000 + 75 000
        Map<String, Object> sales = forms(report, "tccit_detail_tz_dialog").get(1);
        assertEquals("2000000 2000000 100000 2100000", plain(data(sales).get("sumamount")) + " "
                + columns(sales, 0, "entryentitycard", "amount", "adjustamount", "totalamount"));
        assertEquals("400000 400000 10000 390000 2100000 15.00% 315000 75000 0 0 75000 0 0 85000",
                column(form(report, "tccit_advert_script_l"), "entryentity", "money"));
        // entertainment: min(28 000, 0.5% of 2 000 000 = 10 000, 60% of 28 000 = 16 800) = 10 000; adjust 30 000 - 10 000
        assertEquals("30000 28000 2000000 0.50% 10000 28000 60.00% 16800 10000 20000",
                column(form(report, "tccit_ywzdf_tz_list"), "entryentity", "amount"));
        // interest: paid 60 000 less 15 000 over the bank rate = 45 000, less 5 000 not paid in: 40 000; adjust 60 000 - 40 000
        assertEquals("60000 60000 15000 45000 5000 0 0 5000 40000 20000",
                column(form(report, "tccit_interest_tz_list"), "entryentity", "amount"));
        // depreciation and amortization, book less tax: machines 100 000 - 80 000, tools 30 000 - 36 000, software 24 000 - 20 000
        assertEquals("14000 20000 -6000 4000 4000 18000", column(form(report, "tccit_zczjtx_list"), "entryentity", "nstz"));
        // asset loss: base 80 000 - 30 000 = 50 000, less income 5 000 + 3 000: loss 42 000, book 50 000: adjust 8 000
        assertEquals("50000 42000 8000", columns(form(report, "tccit_assets_loss_list"), 0, "assetsbase", "assetslossamount", "nstzje"));

        // donations: the book 120 000 is cut by 20 000 in the dialog (a cut to -10 000 was refused): 100 000; paid 120 000
        // less 20 000 without receipts = 100 000 over 12% of 800 000 = 96 000: adjust 100 000 - 96 000, carried 4 000;
        // the non-public donation (5 000) is added back whole
        Map<String, Object> dialog = forms(report, "tccit_detail_tz_dialog").get(4);
        assertEquals("调整后合计金额不可为负数", message(dialog, 0));
        assertEquals("100000 120000 20000 100000 100000 800000 12.00% 96000 96000 96000 4000 4000 4000",
                rows(form(report, "tccit_b105021_list"), "treeentryentity", "money", 1, 2, 3, 4, 9, 11, 12, 13, 15, 20, 21, 22, 25));
        assertEquals("5000 5000", column(form(report, "tccit_b105019_list"), "entryentity", "nstz"));

        // R&D: people 300 000 + 60 000, materials 100 000 (the annual ledger, not the Q3 one); extra deduction 100%
        assertEquals("360000 460000 460000 460000 100% 460000",
                rows(form(report, "tccit_dev_jjkc_list"), "entryentity", "amount", 2, 1, 39, 49, 50, 51));

        // losses: income 800 000 + deductions (100 000 + 2 000 + 24 000 + 8 000 + 20 000 + 85 000 + 4 000 + 5 000
        // + 20 000) + assets (18 000 + 8 000) - R&D 460 000 = 634 000; the 2021 loss (200 000 - 50 000 used) is
        // offset first, the 2023 loss takes the remaining 484 000 and carries 116 000
        Map<String, Object> losses = form(report, "tccit_b105060_list");
        assertEquals("634000", plain(data(losses).get("bqjnynssde")));
        assertEquals("150000 484000 0 634000", column(losses, "entryentity", "syjnsdmb"));
        assertEquals("0 116000 0 116000", column(losses, "entryentity", "dnkjzyhndksje"));

        // the detail dialog of the salary paid shows the fetched ledger line, whose amount opens the source data;
        // 5 000 typed into its manual card (amount 0) gives 950 000 + 5 000 = 955 000
        Map<String, Object> salaryDetail = forms(report, "tccit_detail_tz_dialog").get(0);
        assertEquals("工资实发 950000", columns(salaryDetail, 0, "entryentitylist", "bizname", "fetchamount1"));
        assertEquals("0 5000 5000 955000", columns(salaryDetail, 1, "entryentitycard", "amount", "adjustamount", "totalamount")
                + " " + plain(data(salaryDetail).get("adjustsumamount")));
        Map<String, Object> source = ((List<Map<String, Object>>) salaryDetail.get("shown")).get(0);
        assertEquals("bdtaxr_datadetails 501 amount", source.get("formId") + " " + ((Map<String, Object>) source.get("params")).get("tableid")
                + " " + ((Map<String, Object>) source.get("params")).get("fieldname"));
    }

    /** The values of a field in an entry's rows, amounts without their link mark and separators. */
    private static String column(Map<String, Object> form, String entry, String field) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) data(form).get(entry)) {
            String v = plain(row.get(field));
            if (!v.isEmpty()) {
                out.add(v);
            }
        }
        return String.join(" ", out);
    }

    /** A field of the entry's rows at the given indexes. */
    private static String rows(Map<String, Object> form, String entry, String field, int... indexes) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data(form).get(entry);
        List<String> out = new ArrayList<>();
        for (int i : indexes) {
            out.add(plain(rows.get(i).get(field)));
        }
        return String.join(" ", out);
    }

    /** Fields of one row of "entryentity" (or of the entry named first). */
    private static String columns(Map<String, Object> form, int row, String... fields) {
        String entry = "entryentity";
        int from = 0;
        if (fields[0].startsWith("entry")) {
            entry = fields[0];
            from = 1;
        }
        Map<String, Object> r = ((List<Map<String, Object>>) data(form).get(entry)).get(row);
        List<String> out = new ArrayList<>();
        for (int i = from; i < fields.length; i++) {
            out.add(plain(r.get(fields[i])));
        }
        return String.join(" ", out);
    }

    private static String plain(Object v) {
        String s = v == null ? "" : String.valueOf(v).replace("<nolink>", "").replace(",", "");
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s).stripTrailingZeros().toPlainString() : s;
    }

    @Test
    public void fairValueSheetSkipsARuleWithoutItem() {
        // rule 901 (item 60106) has a book amount of 30 000 in its detail; rule 902 has no item and is left out
        // rather than stopping the calculation after the stored row was deleted: 30 000, adjust -30 000
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-fair-value.json");
        assertEquals("30000 -30000", columns(form(report, "tccit_gyjzbdsy_list"), 0, "zzje", "nstzje"));
        assertEquals("901 30000", JobScripts.rows(report, "tccit_gyjzbdsy_summary", "ruleid", "zzje"));
    }

    @Test
    public void researchDeductionBaseIsNotNegative() {
        // expenses 100 000 less special income 20 000 = 80 000 allowed; the products sold take 120 000:
        // the base this year is 0 and the 40 000 short is carried forward
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-rd-shortfall.json");
        List<String> out = new ArrayList<>();
        for (String item : new String[]{"yxkcyffydjtssr", "bnyxjjkcdyfjf", "xsyfhdxccpyhndkj"}) {
            for (Map<String, Object> row : JobScripts.saved(report, "tccit_dev_jjkc_summary")) {
                if (item.equals(row.get("itemtype"))) {
                    out.add(plain(row.get("amount")));
                }
            }
        }
        assertEquals("80000 0 40000", String.join(" ", out));
    }

    @Test
    public void assetExpenseTotalFromStoredRowsWithoutRecalculation() {
        // reopened after a confirmed save (no recalculation): the total row adds the two stored rows
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-asset-expense.json");
        assertEquals("合计 15000 15000 4000", columns(form(report, "tccit_zctz_expense_list"), 2, "name", "zzje", "taxamount", "nstzje"));
    }

    @Test
    public void insuranceCarriedForwardLessWhatIsUsedThisYear() {
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-insurance.json");
        // paid 30 000 within a limit of 1 000 000 x 5% = 50 000: 20 000 of last year's 40 000 carried
        // forward is used now, so 0 + 40 000 - 20 000 = 20 000 is carried on and the adjustment is -20 000
        assertEquals("40000 20000 20000 -20000", rows(form(report, "tccit_insurance_list"), "entryentity", "amount", 11, 12, 13, 14));
    }

    @Test
    public void softwareReliefFromTheMatchingMapEntryAndTheRatioInForce() {
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-soft-ic.json");
        Map<String, Object> form = form(report, "tccit_soft_ic_dg_list");
        // profit year 2023, period 2024: the map entry of the qualification's company type gives "110"
        // (the other company type's entry gives "210"); its ratio in force for 2024 is 1 (0.5 ended in
        // 2019), so the relief is 800 000 x 1
        assertEquals("110 一免", rows(form, "jbxxentity", "jmfs", 0));
        assertEquals("800000 1 800000", rows(form, "ygqkentity", "jesl", 14, 15, 16));
    }

    /** The loan-loss provision sheet gives the watch-list loans (row 4) and the substandard loans (row 5) each their own rate. */
    @Test
    public void loanLossWatchListAndSubstandardRates() {
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-loan-loss-rates.json");
        Map<String, Object> sheet = form(report, "tccit_spec_dksszbjtz_list");
        // watch-list 100 000 x 2% (SNZXQY-GZL) = 2 000, substandard 40 000 x 25% (SNZXQY-CJL) = 10 000;
        // row 3 adds them: 140 000 and 12 000
        assertEquals("0.02 2000", columns(sheet, 3, "jtbl", "jszbje"));
        assertEquals("0.25 10000", columns(sheet, 4, "jtbl", "jszbje"));
        assertEquals("140000 12000", columns(sheet, 2, "bnmdkzcye", "jszbje"));
    }

    /** The link of a rate cell whose adjustments add up to more than two decimals opens its dialog, the amount rounded. */
    @Test
    public void loanLossRateLinkRoundsTheOriginalAmount() {
        // the rate of row 9 has one adjustment record of 0.015: the dialog starts at 0.015 rounded half up, 0.02;
        // its manual card adds the saved adjustment 0: 0.02
        Map<String, Object> report = runWithoutError("jobs/annual-adjustment-loan-loss-rate-link.json");
        Map<String, Object> dialog = form(report, "tccit_detail_tz_dialog");
        assertEquals("0.02 0.02 0.02", plain(data(dialog).get("sumamount")) + " "
                + columns(dialog, 0, "entryentitycard", "amount", "totalamount"));
    }
}
