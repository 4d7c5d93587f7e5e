// Replacement of the base tax module: finds the terms of a formula ({Q[cell]}, {P[param]}, {M[query]} ...).
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseUtils {
    private static final Pattern TERM = Pattern.compile("\\{[A-Za-z]+\\[[^\\]]*]}");

    /** The terms of the formula, each once, in the order they first appear. */
    public static List<String> parseformula(String formula) {
        List<String> terms = new ArrayList<>();
        Matcher m = TERM.matcher(formula == null ? "" : formula);
        while (m.find()) {
            if (!terms.contains(m.group())) {
                terms.add(m.group());
            }
        }
        return terms;
    }
}
