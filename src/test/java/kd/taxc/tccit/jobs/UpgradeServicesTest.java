package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** Job 19: the upgrade services of business/upgrade, run as the host's upgrade runner runs them. */
public class UpgradeServicesTest {

    @Test
    public void sqlStepsFillAmountsAndMoveFetchRules() {
        // accrued tax totals come from the matching accrual bills; 103 has none and stays 0, 104 was filled before
        Map<String, Object> r = runWithoutError("jobs/upgrade-jtynse.json");
        assertEquals("101 102 103 104", at(r, "$.upgrade.read[0][*].fid"));
        assertEquals("1250.75 830 0 66.5", at(r, "$.upgrade.read[0][*].fjtynsesum"));

        // salary rules (901 deduction, 902 accounting) and cross-period rules (903, 904) move to the new
        // ledger's sources; the source renamed to an unknown business name (503) is not used; 905 is another source's
        r = runWithoutError("jobs/upgrade-salary-intededuct.json");
        assertEquals("工资薪金台账取数规则升级成功 AND 跨期扣除台账取数规则升级成功", at(r, "$.upgrade.before.log"));
        // Rules 901 to 904 now point at the new sources 501 and 502. 905 keeps 777 because it
        // belongs to another source.
        assertEquals("502 501 502 501 777", at(r, "$.upgrade.read[0][*].ftable"));
        assertEquals("5021 5011 5021 5011 7771", at(r, "$.upgrade.read[0][*].famountfield"));
        String filters = at(r, "$.upgrade.read[0][*].ffiltercondition");
        // The first argument is the failure message. " +" accepts one or more spaces between the
        // joined filters, and ".*" skips the rest of the first filter's text.
        assertTrue(filters, filters.matches("核算类型 等于 实际支付 .*本年计提本年支付工资薪金 +核算类型 等于 不可税前扣除 +"
                + "核算类型 等于 实际支付 +核算类型 等于 账面计提 +other source"));
        String json = at(r, "$.upgrade.read[0][0].ffconditionjson");
        // The first rule's JSON must name salarypaytype with value "1" and no longer hold val1.
        assertTrue(json.contains("\"Value\":\"1\"") && json.contains("salarypaytype") && !json.contains("val1"));
    }

    @Test
    public void storeStepsMigrateLedgersRulesAndDivisions() {
        // each unmigrated salary row gives its actual pay and each non-zero other amount; 203 was migrated before
        Map<String, Object> r = runWithoutError("jobs/upgrade-salary-account.json");
        assertEquals("工资薪金台账数据迁移成功", at(r, "$.upgrade.before.log"));
        assertEquals("201 202", at(r, "$.store.saved.tccit_salary_account[*].id"));
        assertEquals("50000 3000 1200 700 20000 450", at(r, "$.store.saved.tccit_salary_intededuct[*].money"));
        assertEquals("1 2 3 1", at(r, "$.store.saved.tccit_salary_intededuct[*].salarypaytype"));
        // Actual-pay rows are sjzf and non-deductible rows are bksqkc, in the same order as the
        // money values above.
        assertEquals("sjzf sjzf sjzf bksqkc sjzf bksqkc", at(r, "$.store.saved.tccit_salary_intededuct[*].accounttype"));

        // depreciation rules under the asset nodes get the new field names; 803 needs none, 804 is another node's
        r = runWithoutError("jobs/upgrade-year-report-rule.json");
        assertEquals("801 802", at(r, "$.store.saved.tccit_year_rule[*].id"));
        // The expected text is compared exactly, including its two consecutive spaces.
        assertEquals("swzclb 等于 房屋、建筑物  assetdata.assetstatus 等于 1 并且 acceleratedepretype 等于 2",
                at(r, "$.store.saved.tccit_year_rule[*].entryentity[*].filtercondition"));
        // The depreciation rule's condition must have dropped its cleandate part.
        assertFalse(at(r, "$.store.saved.tccit_year_rule[0].entryentity[0].conditionjson").contains("cleandate"));

        // Shenzhen is a listed city below its province, Nanjing falls back to Jiangsu; org 40 is in no group
        r = runWithoutError("jobs/upgrade-yj-admindivision.json");
        assertEquals("update yj admindivision success!", at(r, "$.upgrade.before.log"));
        assertEquals("8101 8102 8103", at(r, "$.store.saved.tccit_qysds_zb[*].id"));
        // Three rows are saved but [*] yields only two divisions, so the third row is checked by
        // index.
        assertEquals("3010 3100", at(r, "$.store.saved.tccit_qysds_zb[*].admindivision"));
        // Org 40 is in no group, so its row is saved with no division and reads as "null".
        assertEquals("null", at(r, "$.store.saved.tccit_qysds_zb[2].admindivision"));
    }
}
