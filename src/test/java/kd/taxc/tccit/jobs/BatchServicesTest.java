package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.run;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static kd.taxc.tccit.jobs.JobScripts.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.BatchServiceFactory;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;

/** Job 16: batch draft, declare and accrual: the licence refusal at the entry, the handlers' work behind it. */
@SuppressWarnings("unchecked")
public class BatchServicesTest {
    private static final String NO_DRAFT_LICENCE = "没有性能分组“tcdrs”的许可，请联系管理员。";
    private static final String NO_APP_LICENCE = "当前组织没有应用“tccit”的许可，请联系管理员。";

    @Test
    public void licenceRefusalThroughTheFactory() {
        Map<String, Object> report = run("jobs/batch-licence.json");
        // call() asserts that there is no error before each read.
        assertEquals(false, call(report).get("success"));
        assertEquals(NO_DRAFT_LICENCE, call(report).get("message"));

        // the handler of each registered pair, as the batch gets it, is refused before any work
        String[][] refused = {{"qysdsjb", "draft", NO_DRAFT_LICENCE}, {"qysdsnb", "draft", NO_DRAFT_LICENCE},
                {"qysdsjb", "declare", NO_APP_LICENCE}, {"qysdsnb", "declare", NO_APP_LICENCE}};
        // Draft handlers fail on the draft licence and declare handlers on the app licence,
        // whether quarterly or annual.
        for (String[] pair : refused) {
            DataResultVo result = BatchServiceFactory.createHandler(pair[0], pair[1]).checkBeforeRun("10", pair[0], pair[1]);
            assertFalse(result.getSuccess());
            assertEquals(pair[2], result.getMessage());
        }
        // accrual has no licence step: the org, taxpayer and tax-card checks pass for this org
        assertTrue(BatchServiceFactory.createHandler("qysdsjb", "sjjt").checkBeforeRun("10", "qysdsjb", "sjjt").getSuccess());
        // fail throws an AssertionError, which is not a RuntimeException, so the catch cannot
        // swallow it.
        try {
            BatchServiceFactory.createHandler("qysdsnb", "sjjt");
            fail("no annual accrual handler");
        } catch (RuntimeException e) {
            assertEquals("对应的接口没有实现", e.getMessage());
        }
    }

    @Test
    public void quarterlyDraftPolicyAndDraftBill() {
        Map<String, Object> report = run("jobs/batch-yj-draft.json");
        assertEquals("企业所得税预缴申报底稿政策运维数据创建成功", call(report).get("message"));
        // The second quarter of 2024.
        assertEquals("2024-04-01 2024-06-30", ((Map<String, Object>) call(report).get("data")).get("skssqq") + " "
                + ((Map<String, Object>) call(report).get("data")).get("skssqz"));
        Map<String, Object> policy = saved(report, "tccit_seasonal_policy").get(0);
        // headcount: 48 declared at the end of Q1, 52 counted at the end of Q2
        assertEquals("48 52 nssb", policy.get("sospersonnum") + " " + policy.get("eospersonnum") + " " + policy.get("draftpurpose"));
        // the software qualification ended in 2023: only the high-tech one is taken over
        assertEquals("[gxjs]", column(policy, "apitudeentryentity", "companytype").toString());
        assertEquals("1", policy.get("suittype"));
        // two income rules: their items by number prefix (MSSR exempt 1, JJSR reduced 2), the rules by type
        assertEquals("[801, 802] [1, 2]", column(policy, "itemchoiceentity", "itemchoiceid") + " " + column(policy, "itemchoiceentity", "type"));
        assertEquals("[7001, 7002] [income, income]", column(policy, "ruleentryentity", "ruleid") + " " + column(policy, "ruleentryentity", "itemtype"));
        Map<String, Object> bill = saved(report, "tctb_draft_main").get(0);
        assertEquals("A 2 WP11 draft_qysdsjb", bill.get("billstatus") + " " + bill.get("status") + " " + bill.get("type") + " " + bill.get("templatetype"));
        assertTrue(String.valueOf(bill.get("billno")).startsWith("CIT-WP11"));
        assertEquals("DRAFT SAVE", saved(report, "bdtaxr_mq_message").get(0).get("type") + " " + saved(report, "bdtaxr_mq_message").get(0).get("event"));
    }

    @Test
    public void quarterlyDraftRunComputesFromLedgers() {
        Map<String, Object> report = run("jobs/batch-yj-run.json");
        assertEquals(null, report.get("error"));
        // exempt income 30000 + 20000 (the March row lies outside the quarter), halved income 8000 * 0.5
        assertEquals("[50000, 4000]", column(saved(report, "tccit_nontax_summary"), "nontaxpresent").toString());
        StringBuilder rows = new StringBuilder();
        for (String item : new String[]{"1", "2", "3", "6", "9", "11", "12(1)", "15"}) {
            rows.append(item).append('=').append(amount(saved(report, "tccit_seasonal_calc_det"), item)).append(' ');
        }
        // profit 300000 - 54000 = 246000; tax 25% = 61500; small-profit relief 246000 * (0.25 - 0.05) = 49200
        assertEquals("1=1200000 2=800000 3=300000 6=54000 9=246000 11=61500 12(1)=49200 15=12300 ", rows.toString());
        Map<String, Object> bill = saved(report, "tctb_draft_main").get(0);
        assertEquals("3", bill.get("status"));
        assertEquals("12300", ((List<Map<String, Object>>) bill.get("entryentity")).get(0).get("bqybtse").toString());
    }

    @Test
    public void annualDraftPolicyConfirmationAndRun() {
        Map<String, Object> report = run("jobs/batch-hj-draft.json");
        assertEquals(null, report.get("error"));
        Map<String, Object> batch = (Map<String, Object>) report.get("batch");
        assertEquals("企业所得税年度申报底稿政策运维数据创建成功", ((Map<String, Object>) batch.get("initData")).get("message"));
        assertEquals(true, batch.get("runTask"));
        Map<String, Object> policy = saved(report, "tccit_policy_confirm").get(0);
        assertEquals("2023-01-01 2023-12-31 100", policy.get("startdate") + " " + policy.get("enddate") + " " + policy.get("declaretype"));
        // two shareholders hold 85%: the rest (15) is added as one row
        assertEquals("[甲投资有限公司, 乙控股有限公司, 其余股东合计] [60, 25, 15]",
                column(policy, "gdentryentity", "gdname") + " " + column(policy, "gdentryentity", "investrate"));
        // the returns of the mandatory tables, without the basic information table (22000001)
        assertEquals("[22000003, 22000004]", column(policy, "entryentity", "declareid").toString());
        Map<String, Object> bill = saved(report, "tctb_draft_main").get(0);
        assertEquals("draft_qysdsnb 5 2 WP01", bill.get("templatetype") + " " + bill.get("status") + " " + bill.get("fetchstatus") + " " + bill.get("type"));
        assertTrue(String.valueOf(bill.get("billno")).startsWith("CIT-WP01"));
        // runTask on initData's data and the run's org list: the 2023 rules fetch income 350000.25 + 450000.25
        // (the 2024 row lies outside) and cost 300000.50
        assertEquals("800000.5 300000.5", saved(report, "tccit_profit_income_det").get(0).get("amount") + " "
                + saved(report, "tccit_profit_cost_detail").get(0).get("amount"));
        // profit 800000.50 - 300000.50 = 500000 (row 1, taxable row 13); tax 25% 125000; small low-profit relief
        // 500000 * 25% - 500000 * 5% = 100000 (16a, 16); payable 125000 - 100000 = 25000 (21, 23), also on the bill
        assertEquals("1 500000, 13 500000, 15 125000, 16a 100000, 16 100000, 21 25000, 23 25000",
                stored(report, "1", "13", "15", "16a", "16", "21", "23"));
        Map<String, Object> due = ((List<Map<String, Object>>) bill.get("entryentity")).get(0);
        assertEquals("25000 25000", due.get("taxamount") + " " + due.get("bnybtsdse"));
    }

    @Test
    public void accrualPolicyAndAccrualBill() {
        Map<String, Object> report = run("jobs/batch-accrual.json");
        assertEquals("企业所得税计提底稿政策运维数据创建成功", call(report).get("message"));
        Map<String, Object> policy = saved(report, "tccit_seasonal_policy").get(0);
        // head office of the group: end headcount over its three orgs 52 + 20 + 15 (the May count is not the quarter's end)
        assertEquals("80 87 sjjt", policy.get("sospersonnum") + " " + policy.get("eospersonnum") + " " + policy.get("draftpurpose"));
        // Reads the saved policy back for the same period and purpose.
        assertEquals("210", SeasonalPolicyService.getPolicy(10L, DateUtils.stringToDate("2024-04-01"), DateUtils.stringToDate("2024-06-30"), "sjjt").getString("declaretype"));
        assertEquals("[10, 11, 12]", column(policy, "treeentryentity", "taxorg").toString());
        // the share bill gives the head office 0.4, the branches the rest
        assertEquals(0, new BigDecimal("0.4").compareTo(new BigDecimal(policy.get("zjgftbl").toString())));
        assertEquals(0, new BigDecimal("0.6").compareTo(new BigDecimal(policy.get("qbfzjgftbl").toString())));
        assertEquals("[1, 3]", column(policy, "itemchoiceentity", "type").toString());
        Map<String, Object> bill = saved(report, "tpo_declare_main_tsd").get(0);
        assertEquals("110 2 WP11 sjjt", bill.get("accountorg") + " " + bill.get("status") + " " + bill.get("type") + " " + bill.get("draftpurpose"));
        assertTrue(String.valueOf(bill.get("billno")).startsWith("EITACCURE"));
        assertEquals("ACCRUAL", saved(report, "bdtaxr_mq_message").get(0).get("type"));
    }

    private static Map<String, Object> call(Map<String, Object> report) {
        assertEquals(null, report.get("error"));
        return (Map<String, Object>) report.get("call");
    }

    private static List<Object> column(Map<String, Object> head, String entry, String field) {
        return column((List<Map<String, Object>>) head.get(entry), field);
    }

    /**
     * A Map value is a base-data reference and is replaced by its "id", so references compare by
     * id.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String field) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object v = row.get(field);
            out.add(v instanceof Map ? ((Map<String, Object>) v).get("id") : v);
        }
        return out;
    }

    /**
     * Returns the first row with this item number. With none it returns null, which prints "null"
     * in the joined text.
     */
    private static Object amount(List<Map<String, Object>> rows, String itemno) {
        for (Map<String, Object> row : rows) {
            if (itemno.equals(row.get("itemno"))) {
                return row.get("sumamount");
            }
        }
        return null;
    }

    @Test
    public void accrualShareRateStoredAsPercent() {
        Map<String, Object> report = run("jobs/batch-accrual-percent.json");
        Map<String, Object> policy = saved(report, "tccit_seasonal_policy").get(0);
        // the share bill's "40%" is 40 percent: 0.40 for the head office, 1 - 0.40 = 0.60 for the branches
        assertEquals(0, new BigDecimal("0.40").compareTo(new BigDecimal(policy.get("zjgftbl").toString())));
        assertEquals(0, new BigDecimal("0.60").compareTo(new BigDecimal(policy.get("qbfzjgftbl").toString())));
    }
}
