package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
import static kd.taxc.tccit.jobs.JobScripts.join;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 2 C: the account tree of a head office (declaration type 210, read only) with the
 * apportionment page of its drafted shares, and the fetch-detail screens of drafted reliefs by
 * serial number: org 10 files quarterly, org 11 monthly. One screen is opened with a serial
 * number of another detail table and stays empty. Last, the head office's carried loss is saved
 * from an editable tree with a note alone.
 */
@SuppressWarnings("unchecked")
public class QuarterlyAccountDetailsTest {

    @Test
    public void apportionmentAndFetchDetailsShowTheirDrafts() {
        Map<String, Object> report = runWithoutError("jobs/quarterly-account-details.json");

        // the summary declaration's tree ends in the apportionment and the data of assets
        Map<String, Object> tree = (Map<String, Object>) ((Map<String, Object>) form(report, "tccit_account_select").get("controls")).get("treeviewap");
        // The tree has a single root; its children are the account nodes in display order.
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) ((List<Map<String, Object>>) tree.get("nodes")).get(0).get("children");
        assertEquals("利润总额, 不征税收入, 加计扣除, 弥补以前年度亏损, 减免所得税额, 总分机构分摊, 资产总额及从业人数", join(nodes, "text"));
        // the read-only tree's first page is locked
        assertEquals(false, ((Map<String, Object>) form(report, "tccit_taxpay_account").get("enable")).get("entryentity"));

        // Q2's shares only (Q1's row left out): the taxpayer of each tax org; the department
        // without a tax org keeps the drafted name
        Map<String, Object> apportion = form(report, "tccit_apportion_account");
        // The shares add up to 1: 0.5 + 0.2 + 0.3.
        assertEquals("总机构有限公司 2000000 0.5, 总机构（独立生产经营部门） 1000000 0.2, 总机构有限公司A分公司 1500000 0.3",
                join((List<Map<String, Object>>) data(apportion).get("entryentity"), "orgname", "income", "rate"));
        assertEquals(false, ((Map<String, Object>) apportion.get("enable")).get("entryentity"));

        // the fetched rows of a serial number, labelled by quarter or by month as the org files
        assertEquals("2024年1季度 30000 科目 等于 6302, 2024年1季度 20000 科目 等于 6312", rows(form(report, "tccit_incred_accdetail")));
        List<Map<String, Object>> transfers = forms(report, "tccit_techtrans_accdetail");
        // The screen opened with another table's serial number has no entry at all (null), not an
        // empty list.
        assertNull(data(transfers.get(0)).get("entryentity"));
        assertEquals("2024年1季度 40000 科目 等于 6304", rows(transfers.get(1)));
        assertEquals("2024年5月 80000 科目 等于 6303, 2024年5月 5000 科目 等于 6313", rows(form(report, "tccit_treduced_accdetail")));

        // the carried loss (row 8, no rules) saved with a note alone keeps its 400 000: 400 000 + 0;
        // row 9 = min(row 7 250 000, 400 000) = 250 000, row 10 = 250 000 - 250 000 = 0
        assertEquals("400000 0 400000 上年亏损经核对无误", join(saved(report, "tccit_adjust_detail"), "amount", "adjustamount", "totalamount", "adjustexplain"));
        List<Map<String, Object>> loss = (List<Map<String, Object>>) data(form(report, "tccit_recoup_account")).get("entryentity");
        // subList(6, 10) takes rows 7 to 10, since index 6 is row 7.
        assertEquals("250000, 400000, 250000, 0", join(loss.subList(6, 10), "amount"));
    }

    /**
     * One "period amount condition" string per fetched row, with the rows separated by ", ".
     */
    private static String rows(Map<String, Object> form) {
        return join((List<Map<String, Object>>) data(form).get("entryentity"), "taxperiod", "fetchamount", "filtercondition");
    }
}
