package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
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
 * Job 14: the policy pages of a head office (quarterly and annual) and of its branch, each opened
 * as the step page of its draft, filled from the org's tax main record (the qualifications in
 * force in the period, of three on record), its group and its earlier policies, then edited.
 */
@SuppressWarnings("unchecked")
public class PoliciesTest {

    @Test
    public void seasonalYearAndBranchPolicies() {
        Map<String, Object> report = run("jobs/policies.json");
        assertNull(report.get("error"));

        // Q4: two qualifications in force, the group's two orgs, 80 people at the start (Q3's
        // return) and 70 + 25 at the end; Q3's rates carried over; 1.2 refused and rolled back,
        // the branches' part follows the financial part (1 - 0.3 - 0.25); saved
        Map<String, Object> seasonal = data(form(report, "tccit_seasonal_policy"));
        assertEquals("1 4", column(seasonal, "apitudeentryentity", "apitudetype"));
        assertEquals("10 20", column(seasonal, "treeentryentity", "taxorg"));
        assertEquals("210 80 95", seasonal.get("declaretype") + " " + seasonal.get("sospersonnum") + " " + seasonal.get("eospersonnum"));
        assertEquals("请输入0~1以内的数值", message(form(report, "tccit_declaration"), 0));
        assertEquals("0.3 0.25 0.45", rates(seasonal, "qbfzjgftbl"));
        Map<String, Object> savedSeasonal = saved(report, "tccit_seasonal_policy").get(0);
        assertEquals("0.3 0.25 0.45 true", rates(savedSeasonal, "qbfzjgftbl") + " " + savedSeasonal.get("illegal"));

        // the year: last year's rates and items; the returns follow the qualifications (high-tech,
        // software: RJ001, not IC001 that ended in 2019), the head office type (A109000/A109010) and
        // the items left ticked (A105080 gone with "asset1"); 0.85 + 0.2 is refused; the dividend
        // shared 60 / 30 / the other 10
        Map<String, Object> year = data(form(report, "tccit_policy_confirm"));
        assertEquals("1 4 RJ001", column(year, "apitudeentryentity", "apitudetype") + " " + year.get("softtype"));
        String returns = "A000000 A100000 A105000 A107041 A107042 A109000 A109010";
        assertEquals(returns, column(year, "entryentity", "declareid"));
        assertEquals(returns, column(saved(report, "tccit_policy_confirm").get(0), "entryentity", "declareid"));
        assertEquals("总机构分摊比例、财政集中分配比例、分支机构分摊比例相加大于1", message(form(report, "tccit_mainpage"), 0));
        assertEquals("0.3 0.2 0.5", rates(year, "fzjgftbl"));
        assertEquals("600000 300000 100000", column(year, "gdentryentity", "curryeardividend"));

        // the branch (311): its own two qualifications, one of them a software one, so the
        // applicable type is asked for; the prepayment type is saved at once
        Map<String, Object> branch = form(report, "tccit_branch_confpolicy");
        assertEquals("1 2 311 true", column(data(branch), "apitudeentryentity", "apitudetype") + " "
                + data(branch).get("declaretype") + " " + ((Map<String, Object>) branch.get("visible")).get("suittype"));
        assertEquals("1", saved(report, "tccit_branch_confpolicy").get(0).get("prepaytype"));
        assertEquals("保存成功。", message(forms(report, "tccit_mainpage").get(1), 0));
    }

    /**
     * The branch's annual policy, changed and saved on step 6 of its annual draft, which had
     * reached step 7: the annual draft and the wizard go back to step 6, the policy's own step.
     */
    @Test
    public void branchPolicyChangeSetsTheAnnualDraftBackToItsStep() {
        Map<String, Object> report = run("jobs/policies-branch-step.json");
        assertNull(report.get("error"));
        Map<String, String> main = (Map<String, String>) form(report, "tccit_mainpage").get("pageCache");
        assertEquals("6 6", main.get("status") + " " + main.get("focuspage"));
        assertEquals("6", saved(report, "tctb_draft_main").get(0).get("status"));
    }

    private static String rates(Map<String, Object> policy, String branchRate) {
        return num(policy.get("zjgftbl")) + " " + num(policy.get("czjzfpbl")) + " " + num(policy.get(branchRate));
    }

    private static String column(Map<String, Object> data, String entry, String field) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) data.get(entry)) {
            Object v = row.get(field);
            out.add(v instanceof Map ? String.valueOf(((Map<String, Object>) v).getOrDefault("number", ((Map<String, Object>) v).get("id"))) : num(v));
        }
        return String.join(" ", out);
    }

    private static String num(Object v) {
        return v instanceof Number ? new BigDecimal(String.valueOf(v)).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }
}
