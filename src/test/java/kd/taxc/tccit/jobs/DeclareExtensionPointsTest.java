package kd.taxc.tccit.jobs;

import static kd.taxc.tccit.jobs.JobScripts.run;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 15: the annual return's extension points as the base module's report page calls them. */
@SuppressWarnings("unchecked")
public class DeclareExtensionPointsTest {

    @Test
    public void openAndChangeAnnualReturn() {
        // `run`, not `runWithoutError`, so the report's error is checked explicitly on the next
        // line.
        Map<String, Object> report = run("jobs/declare-extension-points.json");
        assertEquals(null, report.get("error"));
        Map<String, Object> call = (Map<String, Object>) report.get("call");

        // the period's declaration is found; its parameters come from the tax main, the last
        // declared annual return (4000, not an undeclared one) and the tax org
        assertEquals(5000L, ((Number) ((Map<String, Object>) call.get("declaration")).get("id")).longValue());
        Map<String, Object> data = (Map<String, Object>) call.get("data");
        // The double space between 4000 and the date means preperiodsbbid is present and empty; an
        // absent value would print "null".
        assertEquals("2015 3 4000  2022-01-01 100 1 91310000MA1K000010", data.get("registyear") + " " + data.get("registmonth") + " "
                + data.get("preyearsbbid") + " " + data.get("preperiodsbbid") + " " + data.get("lastYearStartDate") + " "
                + data.get("companytype") + " " + data.get("advancepaymode") + " " + data.get("fzjgnsrsbh"));

        // sheet tree without the undeclared A107012; the asked node found whatever its case
        Map<String, Object> tree = (Map<String, Object>) call.get("tree");
        assertEquals("[A000000, A100000, A105000, A107010[A107011]]", nodes(tree));
        assertEquals("A107011", tree.get("selected"));
        // the two dynamic rows from row 3 are dates
        Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) call.get("fields");
        assertEquals("date", fields.get("tccit_qysds_a107011_dyn#4#btzlrfpqrjejdsj").get("fieldType"));
        // Only the two dynamic date fields are returned, and no other field.
        assertEquals(2, fields.size());

        // unchecking A107010 unchecks its child A107011; checking A107012 checks its parent again;
        // unchecking A105000 is refused while its sheet holds 1500.00
        List<Map<String, Object>> changes = (List<Map<String, Object>>) call.get("changes");
        assertEquals("{tccit_qysds_tab#A107011#tabname=0}", String.valueOf(changes.get(0).get("followed")));
        assertEquals("{tccit_qysds_tab#A107010#tabname=1}", String.valueOf(changes.get(1).get("followed")));
        assertEquals(false, changes.get(2).get("pass"));
        assertEquals("表单【A105000】存在数据，请先清空后再选择", changes.get(2).get("message"));
        assertEquals("[A000000, A100000, A105000, A107010[A107012]]", nodes((Map<String, Object>) call.get("treeAfter")));
    }

    /**
     * Renders the tree as node types with children in brackets, e.g. "A107010[A107011]".
     */
    private static String nodes(Map<String, Object> tree) {
        return String.valueOf(types((List<Map<String, Object>>) tree.get("treeData")));
    }

    private static List<String> types(List<Map<String, Object>> nodes) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> n : nodes) {
            List<Map<String, Object>> children = (List<Map<String, Object>>) n.get("children");
            // A node without children gets nothing appended, not "[]".
            out.add(n.get("type") + (children == null ? "" : String.valueOf(types(children))));
        }
        return out;
    }
}
