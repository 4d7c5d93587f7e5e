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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

/**
 * Job 15: the declaration pages. Each shows its report, worked out from the template for the org
 * and period: cells from the computed draft, the dynamic rows, the custom formula plug-ins' cells.
 */
@SuppressWarnings("unchecked")
public class DeclarationReportsTest {

    /**
     * Quarterly, head office 10 (type 210), 2024 Q2: the draft engines run on its ledger, then the
     * declaration page, the branch table entered, saved and submitted.
     */
    @Test
    public void quarterlyReturnOfAHeadOffice() {
        // Each script runs from scratch, so the org numbers and ids asserted below are the ones in
        // its resource.
        Map<String, Object> report = runWithoutError("jobs/declare-seasonal.json");
        // The declare pages in the order opened: get(0) is org 30's refused page, get(1) the saved
        // one.
        List<Map<String, Object>> pages = forms(report, "tccit_seasonal_declare");
        // org 30 is a non-resident enterprise: no report
        assertEquals("非居民企业申报表模板尚未维护，暂不支持申报。", message(pages.get(0), 0));

        // from the draft: income 300000 + 200000, cost 320000, profit 240000; tax 240000 x 25% =
        // 60000, less 10000 prepaid (the Q1 return's, found by its end 2024-03-31) = 50000, the
        // head office table's tax; the head office shares
        // in the group's bill, so its part is its own row's rate 0.25 x 50000 = 12500, and its
        // production department (same number, other name) keeps its 7500: 20000 payable
        List<Map<String, Object>> reports = forms(report, "tpo_declare_report");
        // The report's cells keyed "sheet#row#field", parsed from the page cache's declare_data.
        Map<String, String> cells = cells(reports.get(0));
        // The keys' order fixes the expected order. The head-office share follows: 0.25 × 50000 =
        // 12500, and 12500 + 7500 = 20000 payable.
        assertEquals("500000 320000 240000 60000 50000 0.25 50000 12500 7500 20000", values(cells, "tccit_qysds_zb#1#yysr",
                "tccit_qysds_zb#1#yycb", "tccit_qysds_zb#1#lrze", "tccit_qysds_zb#1#ynsdse", "tccit_qysds_zb#1#ybtsdse",
                "tccit_qysds_zb#1#zjgftbl", "tccit_qysds_zjgxx#1#ynsdse", "tccit_qysds_zb#1#zjgftybtsdse",
                "tccit_qysds_zb#1#zjgztscjybmftsdse", "tccit_qysds_zb#1#fsjybsdse"));

        // saved: the page's figures from the saved sheets, the payable on the declaration; then
        // submitted, shown again for viewing, where a change is refused
        assertEquals("20000 240000", at(data(pages.get(1)), "$.bqybtse") + " " + at(data(pages.get(1)), "$.bqynssde"));
        assertEquals("qysdsjb B declaring 20000 甲集团有限公司", rows(report, "tcvat_nsrxx", "type", "billstatus", "declarestatus", "bqybtse", "nsrmc"));
        // `rows` separates rows with ", ". Dropping the commas leaves "ewblxh fpbl" pairs, and the
        // rates add up to 1: 0.25 + 0.15 + 0.6.
        assertEquals("1 0.25 2 0.15 3 0.6", rows(report, "tccit_qysds_fzjgxx_dyn", "ewblxh", "fpbl").replace(",", ""));
        assertEquals("申报表当前为查看状态，不能修改。", message(reports.get(1), 0));
        // The second report form is the viewing one. Its prepaid cell is Q1's 10000.
        assertEquals("10000", cells(reports.get(1)).get("tccit_qysds_zb#1#yyjsdse"));
    }

    /**
     * Annual, 2024: head office 10 with its year draft, the branch table from the draft's branch
     * summary, the dividend rows entered; org 40 pre-selected from its 2023 return; the sheet page
     * of org 10; branch 20's page. Org 25 does not declare on its own.
     */
    @Test
    public void annualReturnsOfAGroup() {
        Map<String, Object> report = runWithoutError("jobs/declare-annual.json");
        List<Map<String, Object>> pages = forms(report, "tccit_main_sbb");
        assertEquals("当前组织为不就地年报所得税的分支机构，无需独立申报！", message(pages.get(0), 0));

        // the draft's summary: income 5000000, taxable 800000, tax 200000, paid 150000, due 50000
        List<Map<String, Object>> reports = forms(report, "tpo_declare_report");
        Map<String, String> cells = cells(reports.get(0));
        // The taxable 800000 × 25% = 200000 is both the tax and the actual tax; 200000 − 150000
        // paid = 50000 due.
        assertEquals("5000000 200000 200000 150000 50000", values(cells, "tccit_qysds_a100000#1#yysr", "tccit_qysds_a100000#1#ynsdse",
                "tccit_qysds_a100000#1#sjynsdse", "tccit_qysds_a100000#1#bnljsjyyjsdse", "tccit_qysds_a100000#1#bnybtsdse"));
        // the branch rows: Guangzhou (Q3 only: not in the Q4 return) and Shanghai (in Q4, with
        // its 0.4 ethnic-region relief of 2024)
        assertEquals("91440000BR0000025Z 0 1000000 0.4 0, 91310000BR0000020Y 1 3000000 0.6 0.4",
                rows(report, "tccit_qysds_a109010_dyn", "fzjgnsrsbh", "sfhznszjg", "yysr", "fpbl", "xsmzdfyhfd"));
        // dividends by kind: (632) 100000 + (633) 20000 = 120000, (634) 30000, the others none
        assertEquals("120000 30000 0 0 0", values(cells, "tccit_qysds_a107011#9#hj", "tccit_qysds_a107011#10#hj",
                "tccit_qysds_a107011#11#hj", "tccit_qysds_a107011#12#hj", "tccit_qysds_a107011#13#hj"));
        // A105120 refused for industry 6411
        assertEquals("A105120仅适用于房地产开发经营企业（行业代码66开头），请先核对基础信息表中的所属行业。", message(reports.get(0), 0));
        // The refused sheet leaves no tabname cell at all, so the lookup yields null, not "0".
        assertEquals(null, cells.get("tccit_qysds_tab#A105120#tabname"));
        // saved: paid 200000, 150000 paid before, 50000 due, 200000 / 5000000 = 4.00%
        assertEquals("200000 150000 50000 4.00%", at(data(pages.get(1)), "$.bqybtse") + " " + at(data(pages.get(1)), "$.ynssde") + " "
                + at(data(pages.get(1)), "$.bqjmse") + " " + at(data(pages.get(1)), "$.fpbl"));

        // org 40: no draft, its 2023 return declared: asked, then its sheets ticked as then
        assertEquals("填报表单预勾选完成。", message(pages.get(2), 1));
        // 1 = ticked, 0 = not, as in the 2023 return.
        assertEquals("1 1 0", values(cells(reports.get(1)), "tccit_qysds_tab#A105000#tabname", "tccit_qysds_tab#A107011#tabname",
                "tccit_qysds_tab#A105080#tabname"));

        // the sheet page: the policy's sheets; the saved sheet's figures as on the main page
        Map<String, Object> show = form(report, "tccit_declare_show");
        // The sheet tree's top-level node types, in tree order.
        assertEquals("A000000 A100000 A109010", at(show, "$.controls.customcontrolap.data.treeData[*].type"));
        assertEquals("200000 4.00%", at(data(show), "$.bqybtse") + " " + at(data(show), "$.fpbl"));

        // branch 20: the head office's tax 200000, its rate 0.6 and share 36000 from the Q4 return;
        // nothing paid of its own, so the share is due; no draft of its own yet
        Map<String, Object> branch = form(report, "tccit_branch_declaration");
        assertEquals("200000 0.6 36000", at(data(branch), "$.ynssde") + " " + at(data(branch), "$.fpbl") + " " + at(data(branch), "$.fpsdse"));
        // One declaration row per saved return, in save order: the head office's annual return and
        // branch 20's.
        assertEquals("qysdsnb 50000, qysdsnb_fzjg 36000", rows(report, "tcvat_nsrxx", "type", "bqybtse"));
        assertEquals("【上海分公司】尚未编制计税底稿，是否前往编制？", message(branch, 0));
    }

    /**
     * The double cast only gets past the generic check. No value is converted, so callers read the
     * cells through String.valueOf or equals.
     */
    private static Map<String, String> cells(Map<String, Object> reportForm) {
        return (Map<String, String>) (Map<?, ?>) JSON.parseObject(((Map<String, String>) reportForm.get("pageCache")).get("declare_data"));
    }

    /**
     * A missing key prints "null", so an expected "null" means the cell is absent.
     */
    private static String values(Map<String, String> cells, String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            out.add(String.valueOf(cells.get(key)));
        }
        return String.join(" ", out);
    }
}
