// Replacement of the base tax module: what a declaration template says of its cells, and working
// them out.
package kd.taxc.bdtaxr.common.declare.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.calculate.CalculateUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * The template's content is JSON in {@code content_tag}:
 * <ul>
 * <li>"cells": {cell: formula}, the cells worked out by formulas. Besides the terms of
 * {@link CalculateUtil} ({Q[cell]}, if(...)), a formula may hold {P[name]} (a parameter of the
 * declaration), {M[select field from entity where a = 'x' and b &gt;= '#name' ...]} (the field of the
 * stored objects found: their sum where they are numbers, else the first one's value; '#name' is a
 * parameter) and {C[class]} (the answer of a get-value plug-in over the cells);</li>
 * <li>"dynrows": [{"dynRowNo": "entity#1", "startRow": n, "plugin": class, "columns": {column: key}}],
 * the dynamic blocks, whose rows are the cells entity#(startRow + i)#column. A block's data plug-in
 * gives its first rows (column from the row's key); rows entered by hand come besides;</li>
 * <li>"formulaplugins": [class], custom formula plug-ins, which build formulas from the blocks' rows;</li>
 * <li>"checks": {cell: {"formula": ..., "message": ...}}, a change of the cell is refused with the
 * message when the formula, worked out with the new value, is false.</li>
 * </ul>
 */
public class DeclareTemplate {
    private static final Pattern QUERY = Pattern.compile("\\{M\\[([^\\]]*)]}");
    private static final Pattern CODE = Pattern.compile("\\{C\\[([^\\]]*)]}");
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(\\S+)\\s+from\\s+(\\S+)(?:\\s+where\\s+(.+))?");
    private static final Pattern CONDITION = Pattern.compile("(?s)\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(?:'([^']*)'|(\\S+))\\s*");
    private static final Pattern PARAM = Pattern.compile("#(\\w+)");

    private final JSONObject content;

    private DeclareTemplate(JSONObject content) {
        this.content = content;
    }

    /** The template of that id; one with no content (or none) says nothing of its cells. */
    public static DeclareTemplate of(Long templateId) {
        DynamicObject template = templateId == null ? null : BusinessDataServiceHelper.loadSingle(templateId, TemplateUtilsOld.ENTITY);
        String text = template == null ? "" : template.getString("content_tag");
        return new DeclareTemplate(text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text));
    }

    private JSONArray blocks() {
        JSONArray blocks = content.getJSONArray("dynrows");
        return blocks == null ? new JSONArray() : blocks;
    }

    private static String entity(JSONObject block) {
        return block.getString("dynRowNo").split("#")[0];
    }

    /** The rows the blocks' data plug-ins give for the request's org and period. */
    public void fillRows(DeclareRequestModel request, Map<String, String> data) {
        for (Object b : blocks()) {
            JSONObject block = (JSONObject) b;
            if (block.getString("plugin") == null) {
                continue;
            }
            String prefix = entity(block) + "#";
            BussinessParamsVo params = new BussinessParamsVo();
            params.setOrgId(String.valueOf(request.getOrgId()));
            params.setStartDate(DateUtils.stringToDate(request.getSkssqq()));
            params.setEndDate(DateUtils.stringToDate(request.getSkssqz()));
            AbstractDynamicListBasePlugin plugin = TypesContainer.createInstance(block.getString("plugin"));
            List<Map<String, Object>> rows = plugin.query(params);
            JSONObject columns = block.getJSONObject("columns");
            for (int i = 0; i < rows.size(); i++) {
                for (String column : columns.keySet()) {
                    Object value = rows.get(i).get(columns.getString(column));
                    data.put(prefix + (block.getIntValue("startRow") + i) + "#" + column, text(value));
                }
            }
        }
    }

    /**
     * The saved cells of the declaration in the sheets that the cells named and the blocks use
     * (all their fields, the rows entered by hand among them); the declaration's own record is not
     * a sheet.
     */
    public Map<String, String> savedCells(Object sbbid, Collection<String> cells) {
        java.util.Set<String> sheets = new java.util.LinkedHashSet<>();
        cells.stream().filter(k -> k.split("#").length == 3).forEach(k -> sheets.add(k.split("#")[0]));
        blocks().forEach(b -> sheets.add(entity((JSONObject) b)));
        sheets.remove(QueryOrSaveDeclareHandler.DECLARE_MAIN);
        Map<String, String> saved = new LinkedHashMap<>();
        for (String sheet : sheets) {
            for (DynamicObject row : BusinessDataServiceHelper.load(sheet, "id", new QFilter[]{new QFilter("sbbid", "=", sbbid)})) {
                row.values().forEach((field, value) -> {
                    if (!"id".equals(field) && !"sbbid".equals(field) && !"ewblxh".equals(field)) {
                        saved.put(sheet + "#" + row.getString("ewblxh") + "#" + field, text(value));
                    }
                });
            }
        }
        return saved;
    }

    /** Every block with the rows it holds in the data (from its start row on, while there are any). */
    public List<DynamicRowModel> dynList(Map<String, String> data) {
        List<DynamicRowModel> list = new ArrayList<>();
        for (Object b : blocks()) {
            JSONObject block = (JSONObject) b;
            DynamicRowModel model = new DynamicRowModel();
            model.setDynRowNo(block.getString("dynRowNo"));
            model.setStartRow(block.getIntValue("startRow"));
            for (int row = model.getStartRow(); ; row++) {
                String prefix = entity(block) + "#" + row + "#";
                Map<String, String> cells = new LinkedHashMap<>();
                data.forEach((k, v) -> {
                    if (k.startsWith(prefix)) {
                        cells.put(k.substring(prefix.length()), v);
                    }
                });
                if (cells.isEmpty()) {
                    break;
                }
                model.getRowList().add(cells);
            }
            list.add(model);
        }
        return list;
    }

    /** The template's formulas and those its custom formula plug-ins build from the blocks' rows. */
    public Map<String, String> formulas(Map<String, String> data) {
        Map<String, String> formulas = new LinkedHashMap<>();
        JSONObject cells = content.getJSONObject("cells");
        if (cells != null) {
            cells.forEach((k, v) -> formulas.put(k, String.valueOf(v)));
        }
        JSONArray plugins = content.getJSONArray("formulaplugins");
        List<DynamicRowModel> dynList = dynList(data);
        for (Object name : plugins == null ? Collections.emptyList() : plugins) {
            AbstractDynamicCustomFormulaPlugin plugin = TypesContainer.createInstance(String.valueOf(name));
            for (FormulaVo vo : plugin.query(dynList).values()) {
                // an empty formula (no rows to build it from) leaves the cell as it is
                if (vo.getFormula() != null && !vo.getFormula().trim().isEmpty()) {
                    formulas.put(vo.getFormulaKey(), vo.getFormula());
                }
            }
        }
        return formulas;
    }

    /**
     * Works the formulas out over the data and puts their values in it, again until the values
     * settle (a chain of formulas at most as long as there are formulas); the cells given keep
     * their values.
     */
    public void calculate(Map<String, String> data, Map<String, String> formulas, Collection<String> given) {
        for (int i = 0; i <= formulas.size(); i++) {
            boolean settled = true;
            for (Map.Entry<String, String> f : formulas.entrySet()) {
                if (given.contains(f.getKey())) {
                    continue;
                }
                String value = evaluate(f.getValue(), data);
                settled &= value.equals(data.get(f.getKey()));
                data.put(f.getKey(), value);
            }
            if (settled) {
                break;
            }
        }
    }

    /** Why the change of the cell (its new value already in the data) is refused; null when it is not. */
    public String refusal(String cell, Map<String, String> data) {
        JSONObject checks = content.getJSONObject("checks");
        JSONObject check = checks == null ? null : checks.getJSONObject(cell);
        if (check == null || !"false".equals(evaluate(check.getString("formula"), data))) {
            return null;
        }
        return check.getString("message");
    }

    /** The value of one formula over the data. */
    public static String evaluate(String formula, Map<String, String> data) {
        String cells = formula.replace("{P[", "{Q[");
        String queried = replace(cells, QUERY, m -> literal(query(m, data), cells, m));
        String coded = replace(queried, CODE, m -> {
            AbstractCodeGetValueBasePlugin plugin = TypesContainer.createInstance(m.group(1));
            plugin.setContext(new AbstractCodeGetValueBasePlugin.Context(new LinkedHashMap<>(data)));
            return literal(plugin.query(new LinkedHashMap<>()), queried, m);
        });
        return CalculateUtil.getCalResult(CalculateUtil.resetFormulas(data, Collections.singletonMap("v", coded))).get("v");
    }

    private interface Term {
        String value(Matcher m);
    }

    private static String replace(String formula, Pattern pattern, Term term) {
        Matcher m = pattern.matcher(formula);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(term.value(m)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** A term's value in the formula: as it is inside quotes, else a number, true/false or a quoted text. */
    private static String literal(Object value, String formula, Matcher m) {
        String text = text(value);
        boolean quoted = m.start() > 0 && (formula.charAt(m.start() - 1) == '\'' || formula.charAt(m.start() - 1) == '"');
        if (quoted || text.matches("[-+]?\\d*\\.?\\d+") || "true".equals(text) || "false".equals(text)) {
            return text;
        }
        return "'" + text + "'";
    }

    /** The field of the objects a {M[select ...]} finds. */
    private static Object query(Matcher term, Map<String, String> data) {
        Matcher params = PARAM.matcher(term.group(1));
        StringBuffer text = new StringBuffer();
        while (params.find()) {
            String value = data.get(params.group(1));
            params.appendReplacement(text, Matcher.quoteReplacement(value != null ? value : params.group()));
        }
        params.appendTail(text);
        Matcher select = SELECT.matcher(text);
        if (!select.matches()) {
            throw new IllegalArgumentException("query not known: " + text);
        }
        List<QFilter> filters = new ArrayList<>();
        if (select.group(3) != null) {
            for (String condition : select.group(3).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(condition);
                if (!c.matches()) {
                    throw new IllegalArgumentException("condition not known: " + condition);
                }
                String op = "<>".equals(c.group(2)) ? "!=" : c.group(2);
                filters.add(new QFilter(c.group(1), op, c.group(3) != null ? c.group(3) : c.group(4)));
            }
        }
        String field = select.group(1);
        Object first = null;
        BigDecimal sum = BigDecimal.ZERO;
        boolean numbers = true;
        for (DynamicObject row : QueryServiceHelper.query(select.group(2), field, filters.toArray(new QFilter[0]))) {
            Object v = row.get(field);
            first = first == null ? v : first;
            numbers &= v instanceof Number;
            sum = v instanceof Number ? sum.add(new BigDecimal(v.toString())) : sum;
        }
        return first != null && numbers ? sum : first;
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        return value instanceof java.util.Date ? DateUtils.format((java.util.Date) value) : String.valueOf(value);
    }
}
