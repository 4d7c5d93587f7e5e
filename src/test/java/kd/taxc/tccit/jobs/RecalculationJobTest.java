package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.message;
import static kd.taxc.tccit.jobs.JobScripts.run;
import static kd.taxc.tccit.jobs.JobScripts.saved;
import static kd.taxc.tccit.jobs.JobScripts.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Job 20: the annual recalculation task, dispatched from the draft's main page and from the job form. */
@SuppressWarnings("unchecked")
public class RecalculationJobTest {

    @Test
    public void recalculationFromMainPageAndJobForm() {
        Map<String, Object> report = run("jobs/recalculation-job.json");
        assertNull(report.get("error"));

        // the ledgers fetched by the rules: income 300000 + 450000, cost 350000; the rule whose
        // item no annual table holds (803) fetches nothing
        assertEquals("801:750000", detail(report, "tccit_profit_income_det"));
        assertEquals("802:350000", detail(report, "tccit_profit_cost_detail"));

        // the tax computation: profit 400000, tax 25% 100000, relief 80000, payable 20000
        assertEquals("13 400000, 15 100000, 16 80000, 23 20000", stored(report, "13", "15", "16", "23"));

        // the task ends, the progress form hands its info back, the draft is marked fetched
        Map<String, Object> progress = form(report, "sch_taskprogress");
        // taskinfo is a JSON string in the first returned value, and its "data" is a JSON string
        // again, parsed in turn.
        JSONObject task = JSON.parseObject((String) ((Map<String, Object>) ((List<?>) progress.get("returned")).get(0)).get("taskinfo"));
        assertEquals("COMPLETED", task.getString("status"));
        assertEquals("100000", JSON.parseObject(task.getString("data")).getString("orgid"));
        Map<String, Object> bill = saved(report, "tccit_year_dg_bill").get(0);
        assertEquals("2", bill.get("fetchstatus"));
        assertEquals("20000", String.valueOf(((List<Map<String, Object>>) bill.get("entryentity")).get(0).get("taxamount")));
        assertEquals("取数完成", message(form(report, "tccit_mainpage"), 0));

        // the job form dispatches the task without an org: nothing is computed, its data comes back
        assertEquals("{\"time\":80}", message(form(report, "tccit_jobdispatch"), 0));
    }

    private static String detail(Map<String, Object> report, String entity) {
        List<Map<String, Object>> rows = saved(report, entity);
        // Exactly one saved row, so the rule that fetches nothing (803) must save no row.
        assertEquals(1, rows.size());
        return rows.get(0).get("ruleid") + ":" + rows.get(0).get("amount");
    }
}
