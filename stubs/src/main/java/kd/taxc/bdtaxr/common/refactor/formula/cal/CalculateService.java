// Replacement of the base tax module: evaluates a formula whose terms have been replaced by values.
package kd.taxc.bdtaxr.common.refactor.formula.cal;

import java.util.Collections;

import kd.taxc.bdtaxr.common.util.calculate.CalculateUtil;

/** The expression language is that of {@link CalculateUtil}; the value comes back as text (a plain number, true/false or a text). */
public class CalculateService {

    public static String calculate(String expression) {
        return CalculateUtil.getCalResult(Collections.singletonMap("value", expression)).get("value");
    }
}
