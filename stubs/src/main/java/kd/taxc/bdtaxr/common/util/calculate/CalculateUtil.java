// Replacement of the base tax module: evaluates formulas over declaration cell values.
package kd.taxc.bdtaxr.common.util.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A formula names cells as {Q[cellkey]} and combines them with numbers, 'texts' (or "texts"),
 * true/false, + - * /, comparisons (== = != &lt;&gt; &gt; &gt;= &lt; &lt;=), ! &amp;&amp; ||, parentheses and
 * if(condition, value, otherwise). Texts that are numbers compare as numbers. A division by zero gives zero.
 */
public class CalculateUtil {
    private static final Pattern CELL = Pattern.compile("\\{Q\\[([^\\]]+)]}");

    /** The cell keys a formula names, each once, in order. */
    public static List<String> getParamsKeyFromFormula(String formula) {
        Set<String> keys = new LinkedHashSet<>();
        Matcher m = CELL.matcher(formula == null ? "" : formula);
        while (m.find()) {
            keys.add(m.group(1));
        }
        return new ArrayList<>(keys);
    }

    /**
     * Each formula with its cells replaced by their values. A cell inside quotes gets its text as
     * it is (missing: empty); elsewhere a missing or blank cell is 0 and a text that is no number
     * or true/false is quoted.
     */
    public static Map<String, String> resetFormulas(Map<String, String> data, Map<String, String> formulas) {
        Map<String, String> result = new LinkedHashMap<>();
        formulas.forEach((name, formula) -> {
            Matcher m = CELL.matcher(formula);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String value = data.get(m.group(1));
                boolean quoted = m.start() > 0 && (formula.charAt(m.start() - 1) == '\'' || formula.charAt(m.start() - 1) == '"');
                String text;
                if (quoted) {
                    text = value == null ? "" : value;
                } else if (value == null || value.trim().isEmpty()) {
                    text = "0";
                } else if (isNumber(value.trim()) || "true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
                    text = value.trim();
                } else {
                    text = "'" + value + "'";
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(text));
            }
            m.appendTail(sb);
            result.put(name, sb.toString());
        });
        return result;
    }

    /** Each formula's value: "true"/"false", a plain number or a text. */
    public static Map<String, String> getCalResult(Map<String, String> formulas) {
        Map<String, String> result = new LinkedHashMap<>();
        formulas.forEach((name, formula) -> result.put(name, text(new Parser(formula).parse())));
        return result;
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        return String.valueOf(value);
    }

    private static boolean isNumber(String s) {
        return s.matches("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = String.valueOf(v).trim();
        return isNumber(s) ? new BigDecimal(s) : BigDecimal.ZERO;
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        return "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static int compare(Object a, Object b) {
        boolean numA = a instanceof BigDecimal || isNumber(String.valueOf(a).trim());
        boolean numB = b instanceof BigDecimal || isNumber(String.valueOf(b).trim());
        if (numA && numB) {
            return number(a).compareTo(number(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Recursive-descent evaluation of one formula. */
    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = or();
            skip();
            if (pos < s.length()) {
                throw new IllegalArgumentException("Unexpected '" + s.substring(pos) + "' in formula: " + s);
            }
            return v;
        }

        private Object or() {
            Object v = and();
            while (eat("||")) {
                Object r = and();
                v = truth(v) || truth(r);
            }
            return v;
        }

        private Object and() {
            Object v = not();
            while (eat("&&")) {
                Object r = not();
                v = truth(v) && truth(r);
            }
            return v;
        }

        private Object not() {
            skip();
            if (pos < s.length() && s.charAt(pos) == '!' && !s.startsWith("!=", pos)) {
                pos++;
                return !truth(not());
            }
            return comparison();
        }

        private Object comparison() {
            Object v = sum();
            String[] ops = {"==", "!=", "<>", ">=", "<=", ">", "<", "="};
            for (String op : ops) {
                if (eat(op)) {
                    int c = compare(v, sum());
                    switch (op) {
                        case "==":
                        case "=":
                            return c == 0;
                        case "!=":
                        case "<>":
                            return c != 0;
                        case ">=":
                            return c >= 0;
                        case "<=":
                            return c <= 0;
                        case ">":
                            return c > 0;
                        default:
                            return c < 0;
                    }
                }
            }
            return v;
        }

        private Object sum() {
            Object v = product();
            while (true) {
                if (eat("+")) {
                    Object r = product();
                    v = v instanceof String && !isNumber(((String) v).trim()) || r instanceof String && !isNumber(((String) r).trim())
                            ? String.valueOf(v) + r : number(v).add(number(r));
                } else if (eat("-")) {
                    v = number(v).subtract(number(product()));
                } else {
                    return v;
                }
            }
        }

        private Object product() {
            Object v = unary();
            while (true) {
                if (eat("*")) {
                    v = number(v).multiply(number(unary()));
                } else if (eat("/")) {
                    BigDecimal d = number(unary());
                    v = d.signum() == 0 ? BigDecimal.ZERO : number(v).divide(d, 10, RoundingMode.HALF_UP);
                } else {
                    return v;
                }
            }
        }

        private Object unary() {
            if (eat("-")) {
                return number(unary()).negate();
            }
            if (eat("+")) {
                return number(unary());
            }
            return primary();
        }

        private Object primary() {
            skip();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Formula ends too early: " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Object v = or();
                if (!eat(")")) {
                    throw new IllegalArgumentException("Missing ')' in formula: " + s);
                }
                return v;
            }
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed text in formula: " + s);
                }
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return text;
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(s.substring(start, pos));
            }
            while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
                pos++;
            }
            String word = s.substring(start, pos);
            if ("true".equalsIgnoreCase(word) || "false".equalsIgnoreCase(word)) {
                return Boolean.valueOf(word.toLowerCase());
            }
            if ("if".equalsIgnoreCase(word) && eat("(")) {
                boolean condition = truth(or());
                expect(",");
                Object then = or();
                expect(",");
                Object otherwise = or();
                expect(")");
                return condition ? then : otherwise;
            }
            throw new IllegalArgumentException("Unexpected '" + s.substring(start) + "' in formula: " + s);
        }

        private void expect(String token) {
            if (!eat(token)) {
                throw new IllegalArgumentException("Missing '" + token + "' in formula: " + s);
            }
        }

        private boolean eat(String token) {
            skip();
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }
}
