package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.at;
import static kd.taxc.tccit.jobs.JobScripts.text;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Job 9: the asset-loss sync task builds the asset-loss ledger from audited clear bills. */
public class AssetLossTaskTest {
    private static final String LEDGER = "$.store.saved.tccit_asset_loss_pre_tax";

    @Test
    public void syncBuildsLedgerFromClearBills() {
        // The script is run directly. A missing error reads as the string "null" through at().
        Map<String, Object> r = standin.Host.run(script());
        assertEquals("null", at(r, "$.error"));
        // the sync form's org picker offers no org: the licence check refuses every org
        assertEquals("[id in []]", at(r, "$.actions[0].listFilters"));
        // dispatched behind it: CB-001 (loss type ...401: net 8000 = residual 8000) and CB-002 (...402);
        // CB-003's asset has no accounting/tax difference row and is not synced
        assertEquals("COMPLETED", at(r, "$.task.status"));
        // The helper joins the fields in a fixed order: loss type, the two difference amounts,
        // origin, accumulated depreciation, account org and name.
        assertEquals("CB-001 1063514984778160128 -7050 -7880 20000 11000 110 Lathe", ledger(r, "CB-001"));
        assertEquals("CB-002 1063515017871215616 800 300 15000 9500 120 Truck", ledger(r, "CB-002"));
        // Only two rows exist, so CB-003 was not synced.
        assertEquals("2", at(r, LEDGER + ".size()"));
        // the click class and then the list's close call back show the task's message
        String done = "固定资产税前扣除台账生成任务“TAX ORG A”在“2024-03”期间已完成";
        // The two messages, from the click class and from the list's close callback, are joined by
        // a space.
        assertEquals(done + " " + done, at(r, "$.forms[0].messages[*].text"));
    }

    @Test
    public void syncedBillsAreSkippedAndARunningSyncBlocks() {
        // CB-001's asset is already in the ledger for March: only CB-002 is synced
        JSONObject script = script();
        // Seeding a March ledger row for CB-001 makes the sync skip that bill.
        script.getJSONObject("data").put("tccit_asset_loss_pre_tax", JSON.parseArray(
                "[{\"id\": 990, \"org\": 100, \"upstreambillno\": \"CB-001\", \"assetno\": 901, \"cleanupdate\": \"2024-03-12\"}]"));
        Map<String, Object> r = standin.Host.run(script);
        assertEquals("CB-002", at(r, LEDGER + "[*].upstreambillno"));

        // a sync of the same org and month still running refuses another, naming its user
        r = standin.Host.run(JSON.parseObject("{\"data\": {\"bos_user\": [{\"id\": 7, \"name\": \"Zhang San\"}],"
                + "\"sch_job\": [{\"id\": \"j1\", \"runbyuserid\": 7}],"
                + "\"sch_task\": [{\"id\": \"t1\", \"job\": {\"id\": \"j1\", \"name\": \"资产损失税前扣除台账生成任务：【100】在【2024-03】期间\"}, \"status\": \"RUNNING\"}]},"
                + "\"call\": {\"class\": \"kd.taxc.tccit.business.taxbook.assetloss.AssetLossTaskService\", \"method\": \"checkOnlyOneTaskRun\", \"args\": [100, \"2024-03-01\"]}}"));
        assertEquals("用户Zhang San正在同步此数据，请稍后再试。", at(r, "$.error.message"));
    }

    private static String ledger(Map<String, Object> r, String billno) {
        // Takes the first ledger row whose upstream bill number matches.
        String row = LEDGER + "[upstreambillno='" + billno + "'][0].";
        StringBuilder s = new StringBuilder(billno);
        for (String f : new String[]{"assetlosstype.id", "zcsyzzje", "zcsyssje", "assetorigin", "ljjszjtxe", "accountorg.id", "name"}) {
            s.append(' ').append(at(r, row + f));
        }
        return s.toString();
    }

    private static JSONObject script() {
        return JSON.parseObject(text("jobs/asset-loss-task.json"));
    }
}
