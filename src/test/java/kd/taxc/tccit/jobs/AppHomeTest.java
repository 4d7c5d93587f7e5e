package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.data;
import static kd.taxc.tccit.jobs.JobScripts.form;
import static kd.taxc.tccit.jobs.JobScripts.forms;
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
        // This uses run, not runWithoutError, so the error is checked here.
        Map<String, Object> report = run("jobs/app-home.json");
        assertNull(report.get("error"));
        // now is read once. It is moved to next month only after the period check, so that check
        // must stay above the calendar part.
        Calendar now = Calendar.getInstance();

        // the default org A; org B (no corporate income tax) is refused and A comes back; then org C is picked
        Map<String, Object> home = form(report, "tccit_apphome");
        assertEquals(100002L, ((Map<String, Object>) data(home).get("org")).get("id"));
        // Message 0 is org B's refusal; the org field then holds the default org again.
        assertEquals("该组织未启用此税种，请前往基础资料-税务信息进行启用。", message(home, 0));
        // the calendar's deadline for this month (the 1st) has passed: this month is the period
        assertEquals(new SimpleDateFormat("yyyy-MM").format(now.getTime()), ((Map<String, Object>) home.get("pageCache")).get("period_100000"));

        // three orgs; A editing, B declared in A's period; counted only in a quarter's first month
        boolean counted = now.get(Calendar.MONTH) % 3 == 0;
        assertEquals(counted ? "3 2 1 1 1" : "0 0 0 0 0", labels(report, 0, "tccit_organizationcorporate", "total", "total1", "doing", "done", "unstart"));

        // last quarter: 12345 payable on 500000 income; relief (100 + 90000) * 0.25 - 20000 + 3000 = 5525
        // against the quarter before's 60000 * 0.25 - 15000 + 1000 = 1000, in ten-thousands
        assertEquals("2.47% 1.23 0.45", labels(report, 0, "tccit_currentsituation", "sfl", "depre_amount11", "depre_amount111"));

        // the cards reload with the org picked last, C (same period, so the same counts): 30000 payable
        // on 600000 income; relief (4000 + 200000) * 0.25 - 50000 + 2000 = 3000 against
        // 80000 * 0.25 - 20000 = 0 the quarter before
        assertEquals(counted ? "3 2 1 1 1" : "0 0 0 0 0", labels(report, -1, "tccit_organizationcorporate", "total", "total1", "doing", "done", "unstart"));
        // 30 000 / 600 000 = 5.00%, 30 000 gives 3.00, and 3 000 - 0 gives 0.30.
        assertEquals("5.00% 3.00 0.30", labels(report, -1, "tccit_currentsituation", "sfl", "depre_amount11", "depre_amount111"));

        // next month shown; its income tax deadline (the 1st) is marked, once
        List<Map<String, Object>> calendars = forms(report, "tccit_calendarincome");
        Map<String, Object> calendar = calendars.get(calendars.size() - 1);
        // add before set: on 31 January, adding a month lands on 28 or 29 February, and setting
        // the date then gives 1 February.
        now.add(Calendar.MONTH, 1);
        now.set(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()), data(calendar).get("datefield"));
        List<Object> marked = new ArrayList<>();
        Map<String, Object> grid = (Map<String, Object>) ((Map<String, Object>) calendar.get("controls")).get("flexcontent");
        for (Map<String, Object> row : (List<Map<String, Object>>) grid.get("addedControls")) {
            for (Map<String, Object> cell : (List<Map<String, Object>>) row.get("items")) {
                Map<String, Object> label = ((List<Map<String, Object>>) cell.get("items")).get(0);
                // A cell counts as marked only by this back colour. The label name is the day of
                // the month.
                if ("#FC8555".equals(label.get("backColor"))) {
                    marked.add(label.get("name"));
                }
            }
        }
        assertEquals(1, marked.size());
        assertEquals("01", marked.get(0));
    }

    /** The label texts of the card opened at this index (from the end where negative). */
    private static String labels(Map<String, Object> report, int index, String formId, String... keys) {
        List<Map<String, Object>> cards = forms(report, formId);
        // A negative index counts from the end, so -1 is the card opened last.
        Map<String, Object> controls = (Map<String, Object>) cards.get(index < 0 ? cards.size() + index : index).get("controls");
        List<String> texts = new ArrayList<>();
        for (String key : keys) {
            texts.add((String) ((Map<String, Object>) controls.get(key)).get("text"));
        }
        return String.join(" ", texts);
    }
}
