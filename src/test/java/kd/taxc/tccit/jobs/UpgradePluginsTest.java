package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.runWithoutError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** Job 19: the upgrade plug-ins of formplugin/upgrade: two steps of the upgrade runner and two upgrade forms. */
public class UpgradePluginsTest {

    /**
     * at() with a [*] path gives the matched values joined by single spaces, as the expected
     * strings here and the split in details() show.
     */
    @Test
    public void sqlStepsCopyRatesAndAdjustments() {
        // rows 1 and 2 get their old rates; 3 had no old share rate and gets 0; 4 was filled before
        Map<String, Object> r = runWithoutError("jobs/upgrade-branch-share-bill.json");
        assertEquals("三因素台账比例字段数据同步成功", at(r, "$.upgrade.before.log"));
        assertEquals("0.35 0.65 0 0.45", at(r, "$.upgrade.read[0][*].fnewsharerate"));
        // Only the init rate column is checked for this: row 3 keeps its old init rate 0.25 though
        // its share rate came out 0.
        assertEquals("0.4 0.6 0.25 0.55", at(r, "$.upgrade.read[0][*].fnewinitsharerate"));

        // 11 is copied as a manual adjustment of item "3_"; 12 was copied before, which the step reports
        r = runWithoutError("jobs/upgrade-draft-edit.json");
        assertEquals("年报抵扣应纳税所得额底稿下钻数据已升级过无需再次升级", at(r, "$.upgrade.before.log"));
        // One space-joined line of the first copied row's fields. The expected total is the amount
        // plus the adjustment: 120000 + (-20000) = 100000.
        assertEquals("11 bnxzdkdktze 120000 -20000 100000 10 2023-01-01 3_",
                at(r, "$.upgrade.read[0][0].fid") + " " + at(r, "$.upgrade.read[0][0].fentrytype") + " " + at(r, "$.upgrade.read[0][0].famount")
                + " " + at(r, "$.upgrade.read[0][0].fadjustamount") + " " + at(r, "$.upgrade.read[0][0].ftotalamount")
                + " " + at(r, "$.upgrade.read[0][0].forgid") + " " + at(r, "$.upgrade.read[0][0].fskssqq") + " " + at(r, "$.upgrade.read[0][0].fitemnumber"));
    }

    @Test
    public void upgradeFormsRebuildDraftsReportsAndRules() {
        // a click before an upgrade type is chosen is refused; then types 1 (draft), 2 (A200000), 3 (A201020)
        Map<String, Object> r = runWithoutError("jobs/upgrade-yj-assets.json");
        // Messages are checked in the order shown, so the refused first click must stay first.
        assertEquals("error success success success", at(r, "$.forms[0].messages[*].type"));
        assertEquals("请先选中升级类型", at(r, "$.forms[0].messages[0].text"));
        // codes from the rule's depreciation type, else mapped (keeping "_"); unknown 999 stays; 703 is not a depreciation row
        assertEquals("JSZJ0030 JSZJ1020_", at(r, "$.store.saved.tccit_depreciation_detail[*].itemnumber"));
        assertEquals("JSZJ0040 999", at(r, "$.store.saved.tccit_assert_acce_total[*].ewblxh"));
        assertEquals("JSZJ0030_ JSZJ0020", at(r, "$.store.saved.tccit_adjust_detail[*].itemnumber"));
        // relief items by trimmed name, 0 where the tree has none
        assertEquals("5001 5002 0", at(r, "$.store.saved.tccit_qysds_ext_dyn3[*].item"));
        // report 100's rows 1, 2 and 8 go to the three tables; the row without a report (sbbid 0) is left out
        String dyn = "$.store.saved.tccit_qysds_a201020_dyn";
        // dyn + "1" and dyn + "2" are the second and third tables' entity names, not indexes. Each
        // table gets one of report 100's rows.
        assertEquals("1000 600 400", at(r, dyn + "[*].zcyz") + " " + at(r, dyn + "1[*].zcyz") + " " + at(r, dyn + "2[*].zcyz"));
        assertEquals("1.1 7101 2.1 7102", at(r, dyn + "1[*].rownumber") + " " + at(r, dyn + "1[*].item") + " "
                + at(r, dyn + "2[*].rownumber") + " " + at(r, dyn + "2[*].item"));

        // profits (type 1): three rules per org, a detail per summary row; assets (type 2): rules 021/022,
        // details scaled by 10000 and summaries with the plain figures
        r = runWithoutError("jobs/upgrade-yj-profits.json");
        assertEquals("error success success", at(r, "$.forms[0].messages[*].type"));
        // Two orgs each get 011, 012 and 013, and then two orgs each get 021 and 022.
        assertEquals("011 012 013 011 012 013 021 022 021 022", at(r, "$.store.saved.tccit_profits_rule[*].item.number"));
        assertEquals("10:011:500000 20:012:120000 10:013:90000", details(r, "tccit_yj_profits_accdet"));
        // Asset details are the summary figures below times 10000: 1200.5 -> 12005000 and 320.25
        // -> 3202500.
        assertEquals("10:021:12005000 10:022:13500000 20:021:3000000 20:022:3202500", details(r, "tccit_yj_assets_accdet"));
        assertEquals("1200.5 1350 300 320.25", at(r, "$.store.saved.tccit_yj_assets_summary[*].bqamount"));
        // The match is literal, so the full-width brackets, commas and colons must stay as
        // written.
        assertTrue(at(r, "$.forms[0].controls.ksqltext.text").contains("create rule detail:【org:Org B，startdate:2024-01-01，enddate:2024-03-31，name:期末资产】"));
    }

    /**
     * Joins three parallel [*] lists by position into "org:item:amount", for example
     * "10:011:500000". This relies on every list having one value per saved row and on no value
     * holding a space. Otherwise the entries shift, or a shorter list throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String details(Map<String, Object> r, String entity) {
        String[] orgs = at(r, "$.store.saved." + entity + "[*].org").split(" ");
        String[] items = at(r, "$.store.saved." + entity + "[*].itemnumber").split(" ");
        String[] amounts = at(r, "$.store.saved." + entity + "[*].amount").split(" ");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < orgs.length; i++) {
            s.append(i == 0 ? "" : " ").append(orgs[i]).append(':').append(items[i]).append(':').append(amounts[i]);
        }
        return s.toString();
    }
}
