package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/** Job 10: each import checks its rows, saves the good ones as its plug-in completes them and logs the bad one. */
public class ImportsTest {

    @Test
    public void developJjkc() {
        Map<String, Object> r = runWithoutError("jobs/import-develop-jjkc.json");
        String bill = "$.store.saved.tccit_develop_jjkc[0]";
        // HQ, annual: staff 300 000 + 60 000 + 40 000 = 400 000, depreciation 50 000 + 50 000 = 100 000,
        // R&D total 500 000; row 6 = 2 + 4 + 5 = 500 000, 8 = 6 - 7, 11 = 8 - 9 - 10, rate 100, 15 = 500 000
        assertEquals("400000 100000 500000 500000 500000 100 500000", at(r, bill
                + "['ryrgfy','zjfy','ndyffyxj','yxkcdyffy','bnyxjjkcdyfjf','jjkcbl','bndyffyjjkcze']"));
        // the method number 110 is the R&D deduction's, not the other definition's of that number
        assertEquals("1101", at(r, bill + ".jjkcbljjsff.id"));
        // BRA, prepaid: no calculation rows given, its total is 100 000 + 20 000
        assertEquals("120000", at(r, "$.store.saved.tccit_develop_jjkc[1].ndyffyxj"));
        assertEquals("JJKC011", at(r, "$.store.saved.tccit_develop_jjkc[1].yjdeductiontype.number"));
        assertEquals("2 金额列输入数值要大于等于0", at(r, "$.import.log[0]['row','message']"));
    }

    @Test
    public void govSubsidyDefer() {
        Map<String, Object> r = runWithoutError("jobs/import-gov-subsidy.json");
        // BZ-001: received 600 000 + 300 000, carried 300 000, left 600 000; BZ-002: 200 000, 100 000 + 50 000, 50 000
        assertEquals("900000 200000", at(r, "$.store.saved.tccit_gov_subsidy_defer[*].ljsdbzamount"));
        assertEquals("300000 150000", at(r, "$.store.saved.tccit_gov_subsidy_defer[*].ljjzsyamount"));
        assertEquals("600000 50000", at(r, "$.store.saved.tccit_gov_subsidy_defer[*].sywjzamount"));
        // BZ-003 carries 150 000 of 100 000 received
        assertEquals("2 结转损益金额合计不得超过收到补助金额合计数", at(r, "$.import.log[0]['row','message']"));
    }

    @Test
    public void highTechAccount() {
        Map<String, Object> r = runWithoutError("jobs/import-high-tech.json");
        // the template offers the current leaf scopes only
        assertEquals("GX0101 GX0102", at(r, "$.import.template.hightechscope"));
        // HQ: 30 / 120 = 0.25; (8 000 000 + 2 000 000) / (15 000 000 - 500 000) = 0.6897;
        // this year: rows 1-6 = 1 500 000, row 8 = min(1 500 000 * 0.2 / 0.8 = 375 000, row 7 = 100 000),
        // 9 = 1-6 + 8 = 1 600 000, 12 = min(..., row 11 = 0); over the three years 14 = 9 + 13 =
        // 1 600 000 + 1 300 000 + 1 000 000 = 3 900 000, 16 = 3 900 000 / 48 000 000 = 0.0813
        // BRA: 10 / 50, 3 000 000 / 5 000 000, 600 000 / 12 000 000
        assertEquals("0.25 0.2", at(r, "$.store.saved.tccit_high_tech_account[*].keyrate1"));
        assertEquals("0.6897 0.6", at(r, "$.store.saved.tccit_high_tech_account[*].keyrate2"));
        assertEquals("0.0813 0.05", at(r, "$.store.saved.tccit_high_tech_account[*].keyrate3"));
        String rows = "$.store.saved.tccit_high_tech_account[0].developentryentity";
        assertEquals("100000 1600000 0", at(r, rows + "[7,8,11].curryear"));
        assertEquals("3900000", at(r, rows + "[13].developrate"));
        assertEquals("2 本年不征税收入不能大于本年收入总额", at(r, "$.import.log[0]['row','message']"));
    }

    @Test
    public void highTechAccountIncomeRowsGivenOutOfOrder() {
        Map<String, Object> r = runWithoutError("jobs/import-high-tech-unsorted.json");
        // all seven codes given, totals first (3, 1, 2, 6, 4, 5, 7): sorted, 3 = 7 000 000 + 500 000 = 7 500 000,
        // 6 = 9 300 000 - 300 000 = 9 000 000, 7 = 7 500 000 / 9 000 000 = 0.8333
        assertEquals("0.8333", at(r, "$.store.saved.tccit_high_tech_account[0].keyrate2"));
        assertEquals("7000000 500000 7500000 9300000 300000 9000000 0.8333",
                at(r, "$.store.saved.tccit_high_tech_account[0].incomeentryentity[*].incomerate"));
    }

    @Test
    public void highTechAccountOverrideRefusedOverTheMaximumKeepsTheLedger() {
        Map<String, Object> r = runWithoutError("jobs/import-high-tech-override-over.json");
        // HQ 2024 exists; row 15 = 4 000 000 000 000 + 3 000 000 000 000 + 3 000 000 000 000 = 10 000 000 000 000
        // once summed, over the maximum: the bill is refused and the ledger keeps its rows, nothing is saved
        assertEquals("0 developrate超出最大值9999999999999.99", at(r, "$.import.log[0]['row','message']"));
        assertEquals("1 4", at(r, "$.call.incomeentryentity[*].incometype"));
        assertEquals("15", at(r, "$.call.developentryentity[*].developtype"));
        assertEquals("{}", at(r, "$.store.saved"));
    }

    @Test
    public void branchShare() {
        Map<String, Object> r = runWithoutError("jobs/import-branch-share.json");
        // the two branches' bills are updated with the imported factors, marked as imported
        assertEquals("401 402", at(r, "$.import.saved"));
        assertEquals("800000 1200000", at(r, "$.store.saved.tccit_branch_share_bill[*].salary"));
        assertEquals("3 3", at(r, "$.store.saved.tccit_branch_share_bill[*].datasource"));
        assertEquals("职工薪酬：金额不可为负数\n 税务组织HQ为总机构，无需引入数据\n", at(r, "$.import.log[*].message"));
    }

    @Test
    public void contributePay() {
        Map<String, Object> r = runWithoutError("jobs/import-contribute-pay.json");
        assertEquals("HQ BRA", at(r, "$.store.saved.tccit_contribute_pay[*].org.number"));
        assertEquals("2 组织BRB未维护已审核、可用的税务信息", at(r, "$.import.log[0]['row','message']"));
    }

    @Test
    public void branchShareWithAnEmptySalaryCell() {
        // 401's salary cell is empty: its row is imported with the rest, and so is 402's
        Map<String, Object> r = runWithoutError("jobs/import-branch-share-empty-salary.json");
        assertEquals("401 402", at(r, "$.import.saved"));
        assertEquals("5000000 3000000", at(r, "$.store.saved.tccit_branch_share_bill[*].income"));
        assertEquals("", at(r, "$.import.log[*].message"));
    }

    @Test
    public void developJjkcRejectedBillOverTheMaximumAfterCalculation() {
        Map<String, Object> r = runWithoutError("jobs/import-develop-jjkc-over.json");
        // HQ: staff 6 000 000 000 000 + 5 000 000 000 000 = 11 000 000 000 000 (over the maximum once
        // summed) is row 1, less than rows 2 + 3 = 9 000 000 000 000 + 3 000 000 000 000: refused
        // once, and the import goes on to BRA's bill, 100 000 + 20 000
        assertEquals("0", at(r, "$.import.log[*].row"));
        assertEquals("【其中：本年费用化金额】+【其中：本年资本化金额】应等于年度研发费用小计（人员人工费用+直接投入费用+折旧费用+无形资产摊销费用+新产品设计费用等+经限额调整后的其他相关费用+（一）委托境内机构或个人进行研发活动所发生的费用*80%+其中：允许加计扣除的委托境外机构进行研发活动发生的费用）",
                at(r, "$.import.log[0].message"));
        assertEquals("BRA 120000", at(r, "$.store.saved.tccit_develop_jjkc[*].org.number") + " "
                + at(r, "$.store.saved.tccit_develop_jjkc[*].ndyffyxj"));
    }

    @Test
    public void investmentDisposalTakesTheAssetOfItsOrg() {
        Map<String, Object> r = runWithoutError("jobs/import-investments.json");
        // TZ-001 of org TAX-A is asset 702 (type 102), not org TAX-B's TZ-001; tax amount 100 + 20 - 80 = 40, code 1
        String bill = "$.store.saved.tccit_invest_dispose[0]";
        assertEquals("702 12 40 1", at(r, bill + ".name.id") + " " + at(r, bill + "['assettype.id']") + " "
                + at(r, bill + ".tccit_invest_cz_ent[0].ssje") + " " + at(r, bill + ".tccit_invest_cz_ent[0].swczsyss"));
        // TZ-002 has no disposal income: the row is refused, the import goes on
        assertEquals("1 资产处置收入应为大于等于0的数值", at(r, "$.import.log[0]['row','message']"));
    }
}
