package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.message;
import static kd.taxc.tccit.jobs.JobScripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 18: the app home page with its cards (declaration counts, current situation, tax calendar). */
@SuppressWarnings("unchecked")
public class AppHomeTest {

    @Test
    public void homePageAndCards() {
        Map<String, Object> report = run("jobs/app-home.json");
        assertNull(report.get("error"));
        Calendar now = Calendar.getInstance();

        // the default org A is kept; org B (no corporate income tax) is refused and A comes back
        Map<String, Object> home = form(report, "tccit_apphome");
        assertEquals(100000L, ((Map<String, Object>) data(home).get("org")).get("id"));
        assertEquals("该组织未启用此税种，请前往基础资料-税务信息进行启用。", message(home, 0));
        // the calendar's deadline for this month (the 1st) has passed: this month is the period
        assertEquals(new SimpleDateFormat("yyyy-MM").format(now.getTime()), ((Map<String, Object>) home.get("pageCache")).get("period_100000"));

        // A editing, B declared this month; counted only in a quarter's first month
        boolean counted = now.get(Calendar.MONTH) % 3 == 0;
        assertEquals(counted ? "2 1 1 1 0" : "0 0 0 0 0", labels(report, "tccit_organizationcorporate", "total", "total1", "doing", "done", "unstart"));

        // last quarter: 12345 payable on 500000 income; relief (100 + 90000) * 0.25 - 20000 + 3000 = 5525
        // against the quarter before's 60000 * 0.25 - 15000 + 1000 = 1000, in ten-thousands
        assertEquals("2.47% 1.23 0.45", labels(report, "tccit_currentsituation", "sfl", "depre_amount11", "depre_amount111"));

        // next month shown; its income tax deadline (the 1st) is marked, once
        Map<String, Object> calendar = form(report, "tccit_calendarincome");
        now.add(Calendar.MONTH, 1);
        now.set(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()), data(calendar).get("datefield"));
        List<Object> marked = new ArrayList<>();
        Map<String, Object> grid = (Map<String, Object>) ((Map<String, Object>) calendar.get("controls")).get("flexcontent");
        for (Map<String, Object> row : (List<Map<String, Object>>) grid.get("addedControls")) {
            for (Map<String, Object> cell : (List<Map<String, Object>>) row.get("items")) {
                Map<String, Object> label = ((List<Map<String, Object>>) cell.get("items")).get(0);
                if ("#FC8555".equals(label.get("backColor"))) {
                    marked.add(label.get("name"));
                }
            }
        }
        assertEquals(1, marked.size());
        assertEquals("01", marked.get(0));
    }

    private static String labels(Map<String, Object> report, String formId, String... keys) {
        Map<String, Object> controls = (Map<String, Object>) form(report, formId).get("controls");
        List<String> texts = new ArrayList<>();
        for (String key : keys) {
            texts.add((String) ((Map<String, Object>) controls.get(key)).get("text"));
        }
        return String.join(" ", texts);
    }
}
