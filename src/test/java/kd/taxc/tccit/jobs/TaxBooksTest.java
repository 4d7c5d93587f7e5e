package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * Job 7: the tax books. Each script makes new bills as a user does (fields filled, the fields the
 * plug-ins compute, one mistake they refuse), saves them and finds them in their lists; the
 * licence-checked forms show the refusal.
 */
public class TaxBooksTest {
    /**
     * This is the JSONPath prefix into the saved store. The trailing dot lets a form id, and then
     * a selector or field name, be appended directly.
     */
    private static final String SAVED = "$.store.saved.";

    @Test
    public void assetLossBillFromTheAssetAndLossTypeFromTheList() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-asset-loss.json");
        // the asset picker needs an accounting org first; the accounting orgs are tax org 100's two relations
        assertEquals("请先录入核算组织", at(r, "$.forms[0].messages[0].text"));
        // The picker's restriction appears under listFilters, while the next action's restriction
        // appears under filters. Each key is read as the action records it.
        assertEquals("[id in [110, 120]]", at(r, "$.actions[1].listFilters"));
        assertEquals("[taxorg.number = ACC-A1]", at(r, "$.actions[2].filters"));
        // asset 901 (ZC-001, tax org 110): the card's cleaning date, the rest from org 110's depreciation difference
        String bill = SAVED + "tccit_asset_loss_pre_tax[billno='AL-002'][0].";
        // The name "Lathe (tax books)" contains spaces, so the six joined values are only
        // meaningful when compared as a whole string.
        assertEquals("2024-03-12 20000 11000 sjzj Lathe (tax books) jqsb", at(r, bill + "cleanupdate") + " " + at(r, bill + "assetorigin") + " "
                + at(r, bill + "ljjszjtxe") + " " + at(r, bill + "jszjqc") + " " + at(r, bill + "name") + " " + at(r, bill + "zctype"));
        // the list: no row ticked, then both rows get loss type 401 and its record type
        assertEquals("请选择要执行的数据", at(r, "$.forms[1].messages[0].text"));
        // The assertion fixes the order: AL-002 comes before AL-001.
        assertEquals("AL-002 AL-001", at(r, SAVED + "tccit_asset_loss_pre_tax[*].billno"));
        // Both bills carry loss type 401 and record type 1, so the action applied to every ticked
        // row.
        assertEquals("401 1 401 1", at(r, SAVED + "tccit_asset_loss_pre_tax[0].assetlosstype.id") + " " + at(r, SAVED + "tccit_asset_loss_pre_tax[0].recordtype")
                + " " + at(r, SAVED + "tccit_asset_loss_pre_tax[1].assetlosstype.id") + " " + at(r, SAVED + "tccit_asset_loss_pre_tax[1].recordtype"));
    }

    @Test
    public void investmentIncomeValueChangeAndDisposal() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-investments.json");
        // holding income: the asset picker needs the org; investment type 202 allows income type 2 only;
        // 2022-05-01 is before asset TZ-002's first detail date 2022-07-01 and is cleared
        assertEquals("请先选择税务组织 确认持有收益的时间不应早于该资产的取得时间", at(r, "$.forms[0].messages[0:2].text"));
        assertEquals("[org.number = TAX-A, assetstatus = 0]", at(r, "$.actions[1].filters"));
        assertEquals("[2=合伙企业分配收入]", at(r, "$.forms[0].controls.cysytype.comboItems"));
        String cysy = SAVED + "tccit_invest_cysy[0].entryentity[*].";
        // There are two rows, and their dates are followed by their amounts. 6000 is booked on
        // 2022-12-31 and 4000 on 2023-06-30, both after the asset's 2022-07-01.
        assertEquals("2022-12-31 2023-06-30 6000 4000", at(r, cysy + "bizdate") + " " + at(r, cysy + "qrsrje"));
        // its list: the type filters offer the definitions under parents 1 and 2; type 22 lists the new
        // bill only; TZ-009 is deleted by its number
        assertEquals("[21=Resident enterprise equity, 22=Partnership]", at(r, "$.forms[1].filterPanel['investtype.projectname']"));
        // The new bill's id must be the first row the type-22 list shows.
        assertEquals(at(r, SAVED + "tccit_invest_cysy[0].id"), at(r, "$.forms[1].controls.billlistap.rows[0]"));
        assertEquals("801", at(r, "$.store.deleted.tccit_invest_cysy"));
        // value change: -500 under type 1 is set back to 0 (row 1), 2023-01-01 is before 2023-02-01 and cleared
        assertEquals("1: 当价值变动类型=【资产减值损失】时，入账金额必须≥0", at(r, "$.forms[3].messages[0].text"));
        String jzbd = SAVED + "tccit_invest_asset_jzbd[0].tccit_invest_jzbd_detail[*].";
        // There are two entry rows, with amounts 1200 and -300, booked on 2023-12-31 and
        // 2024-06-30. The cleared 2023-01-01 is not among them.
        assertEquals("1200 -300 2023-12-31 2024-06-30", at(r, jzbd + "amount") + " " + at(r, jzbd + "bookedtime"));
        // disposal: the asset's accumulated cost 50000; a save with a negative book value is refused;
        // tax amount -2000 gives gain/loss code 2
        assertEquals("处置资产账面价值应为大于等于0的数值", at(r, "$.forms[4].messages[1].text"));
        String dispose = SAVED + "tccit_invest_dispose[0].";
        assertEquals("50000 42000 2", at(r, dispose + "ljtzcbrzje") + " " + at(r, dispose + "tccit_invest_cz_ent[0].czzczmjz") + " "
                + at(r, dispose + "tccit_invest_cz_ent[0].swczsyss"));
        assertEquals("811", at(r, "$.store.deleted.tccit_invest_dispose"));
        assertEquals(at(r, dispose + "id"), at(r, "$.forms[5].controls.billlistap.rows[0]"));
    }

    @Test
    public void zeroRatingLedgerBalancesAndYearlyRecords() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-zero-rating.json");
        // 120000 is over the fiscal funds 100000 and rolled back; 2028-01-31 is past 2022-03-15's five years
        assertEquals("不征税收入金额不得为负数且不得超过财政性资金 业务日期应在收入日期五年内，请修改", at(r, "$.forms[0].messages[0:2].text"));
        // balance 80000 - 30000 - 10000 - 5000 = 35000
        String bill = SAVED + "tccit_zero_rating_inout[0].";
        // The balance is 80000 - 30000 - 10000 - 5000 = 35000.
        assertEquals("50000 30000 10000 5000 35000", at(r, bill + "sumregisterincome") + " " + at(r, bill + "sumregisterpay") + " "
                + at(r, bill + "sumfinancial") + " " + at(r, bill + "sumincludedtaxable") + " " + at(r, bill + "balanceamount"));
        // 2022..2027: 80000, less 30000 paid (2023), 10000 to the treasury (2024), 5000 taxed (2025)
        assertEquals("2022 2023 2024 2025 2026 2027", at(r, SAVED + "tccit_zero_rating_middle[*].year"));
        // The yearly balances are 80000, 80000 - 30000 = 50000, 50000 - 10000 = 40000, 40000 -
        // 5000 = 35000, and then 35000 unchanged for 2026 and 2027. That gives one record for each
        // year from 2022 to 2027.
        assertEquals("80000 50000 40000 35000 35000 35000", at(r, SAVED + "tccit_zero_rating_middle[*].balanceamount"));
        // deleted from the list (org TAX-A's bills) with its yearly records, logged
        assertEquals(at(r, bill + "id"), at(r, "$.forms[1].controls.billlistap.rows"));
        assertEquals("850 851 852", at(r, "$.store.deleted.tccit_zero_rating_inout") + " " + at(r, "$.store.deleted.tccit_zero_rating_middle"));
        assertEquals("台账编码为ZR-000的不征税收入及支出台账已删除", at(r, SAVED + "bos_operationlog[0].opdescription"));
    }

    @Test
    public void lossLedgerAndItsSyncFromTheAnnualReturn() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-loss-carryforward.json");
        // 2020-06-30 is before the loss year 2021: shown when typed and again when the save is refused
        assertEquals("ML-2021: 弥补亏损年度应不早于亏损的发生年度 ML-2021: 弥补亏损年度应不早于亏损的发生年度 true",
                at(r, "$.forms[0].messages[0:2].text") + " " + at(r, "$.forms[0].messages[2].success"));
        // expiry 2021 + 5; offsets 30000 + 20000, the 20000 row deleted: 30000; still to offset -90000 + 30000
        String own = SAVED + "tccit_mbyqks_acc[billno='ML-2021'][0].";
        // The expiry is 2021 + 5 = 2026. Only the 30000 row remains, and -90000 + 30000 = -60000.
        assertEquals("2026-01-01 30000 -60000", at(r, own + "ksdqnd") + " " + at(r, own + "ljmbzcksje") + " " + at(r, own + "jydmbje"));
        // the dialog: no org, then 2023's return, synced twice: ML-2020 gets 2023's offset 40000 once (30000 + 40000
        // = 70000, -100000 + 70000 = -30000); 2023's own loss -60000 becomes a ledger of 5 years (rule CIT-KSJZ01)
        assertEquals("请选择需要数据同步的组织", at(r, "$.forms[1].messages[0].text"));
        String synced = SAVED + "tccit_mbyqks_acc[billno='ML-2020'][0].";
        // Two entries are checked, with their years first and then their amounts. The second sync
        // added no further 40000 row.
        assertEquals("2021-01-01 2023-01-01 30000 40000 70000 -30000", at(r, synced + "entryentity[*].mbnd") + " "
                + at(r, synced + "entryentity[*].mbzcksje") + " " + at(r, synced + "ljmbzcksje") + " " + at(r, synced + "jydmbje"));
        // 2019 has two ledgers: ML-2019Z gets its working paper's 18000 once (10000 + 18000 = 28000, -40000 + 28000)
        String shared = SAVED + "tccit_mbyqks_acc[billno='ML-2019Z'][0].";
        assertEquals("2022-01-01 2023-01-01 10000 18000 28000 -12000", at(r, shared + "entryentity[*].mbnd") + " "
                + at(r, shared + "entryentity[*].mbzcksje") + " " + at(r, shared + "ljmbzcksje") + " " + at(r, shared + "jydmbje"));
        String added = SAVED + "tccit_mbyqks_acc[happenyear='2023-01-01'][0].";
        // The new ledger expires at 2023 + 5 = 2028.
        assertEquals("jnsd -60000 5 2028-01-01 3101", at(r, added + "losstype") + " " + at(r, added + "lossmoney") + " "
                + at(r, added + "yjjznx") + " " + at(r, added + "ksdqnd") + " " + at(r, added + "lossqiyetype.id"));
        // The sync dialog ends closed.
        assertEquals("true", at(r, "$.forms[1].closed"));
    }

    @Test
    public void softwareLedgerWithOtherIndicatorAndOnePerYear() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-soft-ic.json");
        // 250 graduates of 200 staff is cleared; three indicator rows, the second filled in its dialog
        assertEquals("具有大学专科以上学历职工人数不能超过企业本年月平均职工总人数", at(r, "$.forms[0].messages[0].text"));
        String bill = SAVED + "tccit_soft_ic_qyyh[0].";
        // 150 graduates out of 200 staff passes the check that cleared 250.
        assertEquals("200 150 60", at(r, bill + "bnypjzgzrs") + " " + at(r, bill + "jydxzkysxlzgrs") + " " + at(r, bill + "yjkfryrs"));
        assertEquals("其他指标1 其他指标2 其他指标3", at(r, bill + "entryentity[*].cdtitle"));
        // The indicator name contains spaces, so the name and its value are compared as one
        // string.
        assertEquals("Own software income share 0.75", at(r, bill + "entryentity[1].zbname") + " " + at(r, bill + "entryentity[1].zbz"));
        // a second ledger of org A in 2023 (seeded RJ-2023) is refused
        assertEquals("Tax org A在2023年已存在《软件、集成电路企业优惠情况台账》，请勿重复建立台账", at(r, "$.forms[2].messages[0].text"));
        // The store holds only the one bill, so the refused duplicate added nothing.
        assertEquals("1", at(r, SAVED + "tccit_soft_ic_qyyh.size()"));
    }

    @Test
    public void highTechLedgerRatesFromItsRows() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-high-tech.json");
        assertEquals("当前组织2023年已经存在高新技术企业优惠情况台账，请勿重复新建台账。", at(r, "$.forms[0].messages[0].text"));
        String bill = SAVED + "tccit_high_tech_account[0].";
        String dev = bill + "developentryentity";
        // last year's defaults: type 1 from the 2023 return's line 17, type 2 from the 2023 ledger
        assertEquals("300000 250000 120000 90000", at(r, dev + "[0].pretwoyear") + " " + at(r, dev + "[0].prethreeyear") + " "
                + at(r, dev + "[1].pretwoyear") + " " + at(r, dev + "[1].prethreeyear"));
        // staff 30 / 120 = 0.25; income 8000000 + 2000000 = 10000000, 12000000 - 500000 = 11500000,
        // 10000000 / 11500000 = 0.8696; 13000000 (more than the total) was refused
        assertEquals("0.25 10000000 11500000 0.8696 0.8696", at(r, bill + "peoplerate") + " " + at(r, bill + "incomeentryentity[2].incomerate") + " "
                + at(r, bill + "incomeentryentity[5].incomerate") + " " + at(r, bill + "incomeentryentity[6].incomerate") + " " + at(r, bill + "keyrate2"));
        assertEquals("本年不征税收入不能大于本年收入总额，请修改。", at(r, "$.forms[0].messages[1].text"));
        // type 8 = min(600000 x 0.2 / 0.8 = 150000, type 7 80000) = 80000; type 9 = 600000 + 80000; last years'
        // type 9 = 300000 + 120000 + min(105000, 0), 250000 + 90000 + 0; type 14 = 680000 + 420000 + 340000 + 0;
        // ratio 1440000 / 9000000 = 0.16
        assertEquals("80000 680000 420000 340000 1440000 0.16 0.16", at(r, dev + "[7].curryear") + " " + at(r, dev + "[8].curryear") + " "
                + at(r, dev + "[8].pretwoyear") + " " + at(r, dev + "[8].prethreeyear") + " "
                + at(r, dev + "[13].developrate") + " " + at(r, dev + "[15].developrate") + " " + at(r, bill + "keyrate3"));
        // each rate is at least its parameter (10%, 60%, 5%) and shown as a percent
        assertEquals("true true true", at(r, "$.forms[0].visible.match1") + " " + at(r, "$.forms[0].visible.match2") + " "
                + at(r, "$.forms[0].visible.match3"));
        // The shown texts are keyed by row index (6 and 15), the same rows as the stored rates.
        // Each rate is shown with two decimals: 0.8696 as 86.96% and 0.16 as 16.00%.
        assertEquals("86.96% 16.00%", at(r, "$.forms[0].controls.incomeentryentity.shownTexts.6.incomerate") + " "
                + at(r, "$.forms[0].controls.developentryentity.shownTexts.15.developrate"));
    }

    @Test
    public void researchDeductionLedgerCarriesItsRowsToTheDeduction() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-rd-deduction.json");
        // 2024-06-15 is no month end; overseas part 50000 over the overseas total 0 is set back to 0;
        // expensed 400000 alone does not make the subtotal 440000 until the capitalised 40000 is typed
        assertEquals("业务期间止只能为2024年度内月末最后一天 该金额应小于等于【委托境外机构进行研发活动发生的费用】 "
                + "【其中：本年费用化金额】+【其中：本年资本化金额】应等于年度研发费用小计，请检查数据", at(r, "$.forms[0].messages[0:3].text"));
        String bill = SAVED + "tccit_develop_jjkc[0].";
        // staff 300000 + 60000 = 360000; subtotal 360000 + 100000 x 0.8 = 440000; deductible 400000 - 0 - 15000
        // (last year's line 52) = 385000; the 100% type's rate 100 (75 before it was chosen): 385000 x 100 / 100
        assertEquals("360000 440000 15000 385000 100 385000 1", at(r, bill + "ryrgfy") + " " + at(r, bill + "ndyffyxj") + " "
                + at(r, bill + "yqxsyfzjxccpdclbf") + " " + at(r, bill + "bnyxjjkcdyfjf") + " " + at(r, bill + "jjkcbl") + " "
                + at(r, bill + "bndyffyjjkcze") + " " + at(r, bill + "ismanufacturerate"));
        // The business period spans the whole of 2024.
        assertEquals("2024-01-01 2024-12-31", at(r, bill + "busstartdate") + " " + at(r, bill + "busenddate"));
        // from 2023 the rows 12, 13, 16 and 17 are left out; the 2022 ledger opens with all 18 from its fields
        assertEquals("14 18", at(r, bill + "yffyjjkcjejsentity.size()") + " " + at(r, "$.forms[1].data.yffyjjkcjejsentity.size()"));
        // Index 14 refers to the 2022 ledger's full 18 rows, not to the 14 kept from 2023 onwards.
        assertEquals("200000 150000", at(r, "$.forms[1].data.yffyjjkcjejsentity[0].yffyjjkcjejsamount") + " "
                + at(r, "$.forms[1].data.yffyjjkcjejsentity[14].yffyjjkcjejsamount"));
    }

    @Test
    public void realEstateLedgerSumsPerYear() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-real-estate.json");
        // January to February is no month, quarter or year: the end is rolled back
        assertEquals("所选期间必须为自然月、自然季、自然年，请重新选择！", at(r, "$.forms[0].messages[0].text"));
        String bill = SAVED + "tccit_spec_bus_real_dev[0].";
        // The row keeps January to March, a natural quarter, after the February end was rolled
        // back.
        assertEquals("2023-01-01 2023-03-31", at(r, bill + "entryentity[0].nofinishperiodstart") + " " + at(r, bill + "entryentity[0].nofinishperiodend"));
        // per year: 2023 unfinished 150000, 2024 finished 100000: 150000 - 0, 0 - 100000
        assertEquals("2023-01-01 2024-01-01 150000 -100000", at(r, bill + "entryentity2[*].period") + " " + at(r, bill + "entryentity2[*].specbusrealdevnstz"));
        // the list: the creation time and status filters are taken away; item FC-01 lists the new bill
        assertEquals("[org.name, itemno, billno, itemname]", String.valueOf(((Map<?, ?>) com.alibaba.fastjson.JSONPath.eval(r, "$.forms[1].filterPanel")).keySet()));
        assertEquals(at(r, bill + "id"), at(r, "$.forms[1].controls.billlistap.rows"));
    }

    @Test
    public void contributionPaidAmountAndOrgCheck() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-contribute-pay.json");
        assertEquals("请先选择业务日期", at(r, "$.forms[0].messages[0].text"));
        // the orgs offered: the tax main ones (B's record is not audited)
        assertEquals("[id in [100]]", at(r, "$.actions[1].filters"));
        // the accounts: the seven numbers, valid on the business date
        assertEquals("[number in [3010401, 3010403, 301040201, 301040202, 301040203, 301040204, 301040205] and (start <= 2024-06-30)"
                + " and (end >= 2024-06-30 or (end is null))]", at(r, "$.actions[2].listFilters"));
        // paid follows the first booked amount 5000 only
        assertEquals("6000 5000", at(r, SAVED + "tccit_contribute_pay[0].zhangzaiamount") + " " + at(r, SAVED + "tccit_contribute_pay[0].actualpayamount"));
        // Only one bill is saved, so the unaudited org's save stored nothing.
        assertEquals("当前组织不可用或未审核 1", at(r, "$.forms[1].messages[0].text") + " " + at(r, SAVED + "tccit_contribute_pay.size()"));
    }

    @Test
    public void depreciationLedgerSyncKeepsTheUsersMarks() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-asset-depreciation.json");
        assertEquals("请至少选中一条数据", at(r, "$.forms[0].messages[0].text"));
        assertEquals("zcajust", at(r, "$.actions[0].params.type"));
        // orgs 110 and 120 synced: one row per asset of their differences (ZC-001's two are one), ZC-001
        // keeps the mark given before and its purchase date; ZC-009 has no differences and is gone
        String ledger = SAVED + "tccit_hjzczjtx_account";
        assertEquals("bzsrxcdzc 1 2019-05-20", at(r, ledger + "[assetsnumber='ZC-001'][0].glqtnstzsx") + " "
                + at(r, ledger + "[assetsnumber='ZC-001'][0].yfxcdwxzc") + " " + at(r, ledger + "[assetsnumber='ZC-001'][0].buytime"));
        assertEquals("110 120", at(r, ledger + "[assetsnumber='ZC-002'][0].org.id") + " " + at(r, ledger + "[assetsnumber='ZC-003'][0].org.id"));
        // Three rows remain (ZC-001, ZC-002 and ZC-003), and two are deleted (960 and 961).
        assertEquals("3 960 961", at(r, ledger + ".size()") + " " + at(r, "$.store.deleted.tccit_hjzczjtx_account"));
        // The slice [1:3] takes the two progress messages that follow the first refusal.
        assertEquals("数据同步开始，请稍候 数据同步完成", at(r, "$.forms[0].messages[1:3].text"));
    }

    @Test
    public void licenceRefusesAndOnlyWhatTheCodeAllowsRuns() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-licence.json");
        String refused = "当前组织没有应用“tccit”的许可，请联系管理员。";
        // the reduction ledger's default org is refused and cleared; the ratio does not check the licence:
        // project type 5, 2024 - 2022 = 2 years, 100%; period cost 10000 x 0.3
        assertEquals(refused + " null", at(r, "$.forms[0].messages[0].text") + " " + at(r, "$.forms[0].data.org"));
        // 100% is held as 1, and the period cost is 10000 x 0.3 = 3000.
        assertEquals("1 3000", at(r, "$.forms[0].data.entryentity[0].dnyhbl") + " " + at(r, "$.forms[0].data.entryentity[0].qjfyfte"));
        // the interest form: the org typed is refused and cleared
        assertEquals(refused + " null", at(r, "$.forms[1].messages[0].text") + " " + at(r, "$.forms[1].data.org"));
        // the standing book: the first node, the node clicked, the card and the refresh are refused; no org is
        // current, so no rule card is loaded
        assertEquals(String.join(" ", refused, refused, refused, refused, "请先在左边组织树上选择组织。"), at(r, "$.forms[2].messages[*].text"));
        // The saved store is an empty map, so none of the refused steps stored anything.
        assertEquals("null {}", at(r, "$.forms[2].data.entryentity") + " " + at(r, "$.store.saved"));
    }

    @Test
    public void rdDeductionRateFromTheEntryOfTheYear() {
        Map<String, Object> r = runWithoutError("jobs/taxbook-rd-deduction-rates.json");
        // YFFY-JJKC is 75 for 2018-2022 and 100 from 2023: the 2024 ledger takes 100 (item 14 and the rate field)
        assertEquals("100 100", at(r, "$.forms[0].data.yffyjjkcjejsentity[yffyjjkcjejsitemtype='14'][0].yffyjjkcjejsamount") + " "
                + at(r, "$.forms[0].data.jjkcbl"));
    }
}
