package kd.taxc.tccit.jobs;

import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

/** The helpers the job tests share: running a script of src/test/resources and reading its report. */
@SuppressWarnings("unchecked")
final class JobScripts {

    private JobScripts() {
    }

    /** A classpath resource as text. */
    static String text(String resource) {
        // Returns null for a missing resource, and the Scanner then fails with a
        // NullPointerException instead of a clear message.
        InputStream in = JobScripts.class.getClassLoader().getResourceAsStream(resource);
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // "\\A" matches only at the input's start, so next() returns the whole text. An empty
            // resource makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    /** The report of the script at a classpath resource. */
    static Map<String, Object> run(String resource) {
        // The script is parsed as one JSON object, and Host.run returns the whole report as nested
        // maps and lists.
        return standin.Host.run(JSON.parseObject(text(resource)));
    }

    /** The report of the script at a classpath resource, which must have ended without an error. */
    static Map<String, Object> runWithoutError(String resource) {
        Map<String, Object> report = run(resource);
        assertNull(report.get("error"));
        return report;
    }

    /** The reports of the forms opened with this form id, in the order opened. */
    static List<Map<String, Object>> forms(Map<String, Object> report, String formId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : (List<Map<String, Object>>) report.get("forms")) {
            // Compared this way round, so a form without a "form" entry is skipped rather than
            // failing.
            if (formId.equals(f.get("form"))) {
                out.add(f);
            }
        }
        return out;
    }

    /** The report of the first form opened with this form id. */
    static Map<String, Object> form(Map<String, Object> report, String formId) {
        List<Map<String, Object>> found = forms(report, formId);
        if (found.isEmpty()) {
            throw new AssertionError("no form " + formId);
        }
        return found.get(0);
    }

    static Map<String, Object> data(Map<String, Object> form) {
        return (Map<String, Object>) form.get("data");
    }

    /** The text of a form's message, counted from 0. */
    static Object message(Map<String, Object> form, int index) {
        // An index past the form's messages throws IndexOutOfBoundsException; a form without
        // "messages" throws NullPointerException.
        return ((List<Map<String, Object>>) form.get("messages")).get(index).get("text");
    }

    /** The saved rows of an entity. */
    static List<Map<String, Object>> saved(Map<String, Object> report, String entity) {
        // Returns null when the entity has nothing saved, and `rows` and `stored` then fail with a
        // NullPointerException.
        Map<String, Object> saved = (Map<String, Object>) ((Map<String, Object>) report.get("store")).get("saved");
        return (List<Map<String, Object>>) saved.get(entity);
    }

    /** The saved rows of an entity, each as its fields' values joined by spaces, rows by ", ". */
    static String rows(Map<String, Object> report, String entity, String... fields) {
        return join(saved(report, entity), fields);
    }

    static String join(List<Map<String, Object>> rows, String... fields) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            List<String> values = new ArrayList<>();
            for (String f : fields) {
                values.add(String.valueOf(row.get(f)));
            }
            out.add(String.join(" ", values));
        }
        return String.join(", ", out);
    }

    /** The values at a path of the report, joined by spaces. */
    static String at(Map<String, Object> report, String path) {
        Object v = JSONPath.eval(report, path);
        // A single value, null included, prints through String.valueOf: an unmatched path gives
        // "null", and an empty match list gives "".
        if (!(v instanceof Collection)) {
            return String.valueOf(v);
        }
        List<String> out = new ArrayList<>();
        for (Object o : (Collection<?>) v) {
            out.add(String.valueOf(o));
        }
        return String.join(" ", out);
    }

    /** The annual calculation summary's saved amounts of these item numbers, as "item amount", joined by ", ". */
    static String stored(Map<String, Object> report, String... items) {
        List<String> out = new ArrayList<>();
        for (String item : items) {
            // Items form the outer loop, so the output follows the order asked for. Each matching
            // row adds an entry, so a repeated item number appears once per row.
            for (Map<String, Object> row : saved(report, "tccit_calc_summary_detail")) {
                if (item.equals(row.get("itemno"))) {
                    out.add(item + " " + num(row.get("curyearamount")));
                }
            }
        }
        return String.join(", ", out);
    }

    /** A number without trailing zeros. */
    static String num(Object value) {
        // Goes through the string form, so "100000.00" and 1E+5 both print "100000", and
        // toPlainString avoids exponent notation.
        return new java.math.BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
    }
}
