package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * Job 8: a head office (not sharing) with branches A and B, branch X outside the share, a
 * non-taxpayer department D and branch N registered in March, tax period 2025. The list makes one
 * bill per taxpayer of the scheme enabled at the year's start and one independent-department bill
 * under the head office for D; the dialog collects each shared bill's 2024 factors from its
 * standing-book rules; the share is each factor's part of the total times its weight (35 / 35 / 30 %).
 */
public class BranchShareBillsTest {
    /**
     * The prefix for one field of every saved share bill. `at` joins the values by spaces in saved
     * order (HQ, A, B, X, then D's bill), and a bill without the field adds nothing, so income
     * shows four values for five bills.
     */
    private static final String BILLS = "$.store.saved.tccit_branch_share_bill[*].";

    @Test
    public void sharesCollectedComputedAndChecked() {
        // Fails the test at once if the script's report holds an error, before any figure is
        // compared.
        Map<String, Object> r = runWithoutError("jobs/branch-share-bills.json");
        // HQ, A, B, X, then D's figures on an independent-department bill of the head office (none of D's own)
        assertEquals("HQ BRA BRB BRX HQ", at(r, BILLS + "org.number"));
        // hbfnszt '0' picks the independent-department bill; the taxpayers' bills carry '1', as
        // the last test filters.
        assertEquals("总机构（独立生产经营部门）", at(r, "$.store.saved.tccit_branch_share_bill[hbfnszt='0'][0].orgname"));
        // select-all collects the listed shared bills only: X is not listed, the head office is dropped quietly
        assertEquals("BRA BRB HQ 0", at(r, "$.forms[2].data.entryentity[*].org.number") + " " + at(r, "$.forms[2].messages.size()"));
        // the head office is zeroed, X is not collected; A: 2 500 000 + 3 500 000, 400 000 + 600 000,
        // 4 000 000 + 0; B: its 2023 row is left out; D: 2 500 000, 500 000, 2 500 000
        assertEquals("0 6000000 4000000 2500000", at(r, BILLS + "income"));
        assertEquals("0 1000000 1000000 500000", at(r, BILLS + "salary"));
        assertEquals("0 4000000 6000000 2500000", at(r, BILLS + "asset"));
        // totals 12 500 000, 2 500 000, 12 500 000
        // A: 0.48 * 35% + 0.4 * 35% + 0.32 * 30% = 0.168 + 0.14 + 0.096 = 0.404
        // B: 0.32 * 35% + 0.4 * 35% + 0.48 * 30% = 0.112 + 0.14 + 0.144 = 0.396
        // D: 0.2 * 35% + 0.2 * 35% + 0.2 * 30% = 0.07 + 0.07 + 0.06 = 0.2; the head office's is zeroed, X's cleared
        assertEquals("0 0.4040000000 0.3960000000 0.2000000000", at(r, BILLS + "initsharerate"));
        // the rate page, from the list's rate links, sums the scheme's usable 2025 bills (X's rate unset, 0):
        // A set to 0.5: 0 + 0.5 + 0.396 + 0 + 0.2 = 1.096 (10 places, as the calculated rates); then B to 0.3: 0 + 0.5 + 0.3 + 0 + 0.2 = 1
        assertEquals("0 0.5 0.3 0.2000000000", at(r, BILLS + "sharerate"));
        // Both messages of the rate page in the order shown: after A is set (sum 1.096) and after
        // B is set (sum 1).
        assertEquals("当前分配比例合计值为1.0960000000，不等于1，请检查并修改分配比例明细数据 当前分配比例合计值等于1，满足税法要求",
                at(r, "$.forms[4].messages[*].text"));
        // submitted before the rates were worked out: the scheme's rates add up to 0, not 1; the last click
        // on the scheme finds its bills as the scheme is (no "方案或税务组织状态存在更新变动")
        assertEquals("请选择所属税期 汇总方案<华东汇总方案>分配比例合计值为0，不等于1，请检查并修改分配比例明细数据 已重新计算分配比例",
                at(r, "$.forms[0].messages[*].text"));
        // collecting again asks before overwriting the collected branches
        assertEquals("分支机构A、分支机构B、独立生产经营部门在2025年已生成数据，重新采集将会覆盖当前数据，是否需要重新采集？",
                at(r, "$.forms[3].messages[0].text"));
        // N, a taxpayer not yet enabled, has the ledger's taxpayer branches counted: A, B, X enabled, A, B, X billed
        assertEquals("true", at(r, "$.call.success"));
    }

    @Test
    public void departmentOutOfTheShareLeavesItsBillUnusable() {
        // the non-taxpayer department no longer shares: opening the scheme's list for 2025 makes the
        // head office's independent-department bill 405 unusable and keeps the taxpayers' bills usable
        Map<String, Object> r = runWithoutError("jobs/branch-share-department-out.json");
        // Filtered by id, so the check holds whatever the bill's place in the saved list.
        assertEquals("0", at(r, "$.store.saved.tccit_branch_share_bill[id=405][0].usable"));
        assertEquals("1 1", at(r, "$.store.saved.tccit_branch_share_bill[hbfnszt='1'].usable"));
    }
}
