package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * Job 8: a head office (not sharing) with two branches, tax period 2025. The list makes one bill
 * per org of the scheme; the dialog collects each branch's 2024 factors from its standing-book
 * rules; the share is each factor's part of the total times its weight (35 / 35 / 30 %).
 */
public class BranchShareBillsTest {
    private static final String BILLS = "$.store.saved.tccit_branch_share_bill[*].";

    @Test
    public void sharesCollectedComputedAndChecked() {
        Map<String, Object> r = runWithoutError("jobs/branch-share-bills.json");
        assertEquals("HQ BRA BRB", at(r, BILLS + "org.number"));
        // (the head office has none) A: 2 500 000 + 3 500 000, 400 000 + 600 000, 4 000 000 + 0; B: its 2023 row is left out
        assertEquals("6000000 4000000", at(r, BILLS + "income"));
        assertEquals("1000000 1000000", at(r, BILLS + "salary"));
        assertEquals("4000000 6000000", at(r, BILLS + "asset"));
        // A: 0.6 * 35% + 0.5 * 35% + 0.4 * 30% = 0.21 + 0.175 + 0.12 = 0.505
        // B: 0.4 * 35% + 0.5 * 35% + 0.6 * 30% = 0.14 + 0.175 + 0.18 = 0.495
        assertEquals("0.5050000000 0.4950000000", at(r, BILLS + "sharerate"));
        // submitted before the rates were worked out: the scheme's rates add up to 0, not 1
        assertEquals("请选择所属税期 汇总方案<华东汇总方案>分配比例合计值为0，不等于1，请检查并修改分配比例明细数据 已重新计算分配比例",
                at(r, "$.forms[0].messages[*].text"));
        // collecting again asks before overwriting the collected branches
        assertEquals("分支机构A、分支机构B在2025年已生成数据，重新采集将会覆盖当前数据，是否需要重新采集？",
                at(r, "$.forms[3].messages[0].text"));
    }
}
