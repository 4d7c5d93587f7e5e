// Replacement of the base tax module: the rule engine: fetches the amounts a tax rule's data sources give for an org and period.
package kd.taxc.bdtaxr.business.bizservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

/**
 * Each row of the rule's data-source entry gives one detail row (of the request's detail
 * entity). A row names its data source {@code table} (a {@code tctb_datasource}: the entity in
 * {@code entityname}, or {@code name}; a non-child source's {@code subname} when set), its amount
 * field {@code amountfield.fieldname}, a condition {@code conditionjson} (a filter condition as
 * the filter dialog saves it), {@code datatype} with {@code vatrate} and {@code absolute}. The
 * amount is the sum of the field over the source rows of the tax org and its accounting orgs
 * ({@code org}) lying in the period ({@code skssqq} .. {@code skssqz}), that meet the condition and
 * the fixed filters of the source and rule item; then: "jsflqs" amount / (1 + rate), "cysldsqs"
 * amount * rate, absolute: its absolute value. A detail row keeps the rule ({@code rule},
 * {@code ruleid}), its item's number ({@code itemnumber}) and the row's {@code projecttype} (the
 * column it fills) as {@code entrytype}, by which the summaries read the details.
 */
public class RuleEnginService {

    public List<DynamicObject> getRuleEnginData(RuleEngineDto dto) {
        List<DynamicObject> details = new ArrayList<>();
        if (dto.getRuleEntries() == null) {
            return details;
        }
        List<Long> orgs = orgs(dto);
        Object rule = dto.getRule() != null ? dto.getRule() : dto.getRuleEntries().getParent();
        String item = itemNumber(rule);
        for (DynamicObject entry : dto.getRuleEntries()) {
            DynamicObject table = entry.getDynamicObject("table");
            DynamicObject amountField = entry.getDynamicObject("amountfield");
            if (table == null || amountField == null) {
                continue;
            }
            String source = source(table);
            String field = amountField.getString("fieldname");
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "in", orgs));
            filters.add(new QFilter("skssqq", ">=", dto.getStartDate()));
            filters.add(new QFilter("skssqz", "<=", dto.getEndDate()));
            QFilter condition = condition(source, entry.getString("conditionjson"));
            if (condition != null) {
                filters.add(condition);
            }
            Map<String, List<QFilter>> fixed = dto.getRuleFilterMap() == null ? null : dto.getRuleFilterMap().get(source);
            if (fixed != null && item != null && fixed.get(item) != null) {
                filters.addAll(fixed.get(item));
            }
            BigDecimal fetched = BigDecimal.ZERO;
            for (DynamicObject row : QueryServiceHelper.query(source, field, filters.toArray(new QFilter[0]))) {
                fetched = fetched.add(row.getBigDecimal(field));
            }
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(dto.getEntityType());
            detail.set("org", dto.getOrgId());
            detail.set("taxorg", dto.getTaxOrgId());
            detail.set("skssqq", dto.getStartDate());
            detail.set("skssqz", dto.getEndDate());
            detail.set("taxaccountserialno", dto.getTaxaccountserialno());
            detail.set("rule", rule);
            detail.set("ruleid", rule instanceof DynamicObject ? ((DynamicObject) rule).getPkValue() : null);
            detail.set("itemnumber", item);
            detail.set("entrytype", entry.getString("projecttype"));
            detail.set("bizname", entry.getString("bizname"));
            detail.set("table", table);
            detail.set("amountfield", amountField);
            detail.set("conditionjson", entry.getString("conditionjson"));
            detail.set("datatype", entry.getString("datatype"));
            detail.set("fetchamount", fetched);
            detail.set("amount", convert(fetched, entry));
            details.add(detail);
        }
        return details;
    }

    private static List<Long> orgs(RuleEngineDto dto) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(dto.getTaxOrgId());
        Object relations = dto.getCxtMap() == null ? null : dto.getCxtMap().get("orgRelationMap");
        List<Long> accounting = relations instanceof Map
                ? castList(((Map<?, ?>) relations).get(String.valueOf(dto.getTaxOrgId())))
                : TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(dto.getTaxOrgId()), dto.getStartDate(), dto.getEndDate());
        if (accounting != null) {
            orgs.addAll(accounting);
        }
        return orgs;
    }

    @SuppressWarnings("unchecked")
    private static List<Long> castList(Object list) {
        return (List<Long>) list;
    }

    /** The rule item's number: the rule's, or the number of the rule that owns the entry. */
    private static String itemNumber(Object owner) {
        if (owner instanceof DynamicObject && ((DynamicObject) owner).getDynamicObject("item") != null) {
            return ((DynamicObject) owner).getDynamicObject("item").getString("number");
        }
        return null;
    }

    private static String source(DynamicObject table) {
        String name = table.getString("entityname").isEmpty() ? table.getString("name") : table.getString("entityname");
        if ("false".equals(table.getString("ischild")) && !table.getString("subname").isEmpty()) {
            name = table.getString("subname");
        }
        return name;
    }

    private static QFilter condition(String source, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONArray rows = JSON.parseObject(json).getJSONArray("FilterRow");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        List<SimpleFilterRow> filterRows = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            List<FilterValue> values = new ArrayList<>();
            for (Object v : row.getJSONArray("Value")) {
                FilterValue value = new FilterValue();
                value.setId(((JSONObject) v).getString("Id"));
                value.setValue(((JSONObject) v).getString("Value"));
                values.add(value);
            }
            filterRows.add(new SimpleFilterRow(row.getString("LeftBracket"), row.getString("CompareType"), row.getString("FieldName"),
                    row.getString("RightBracket"), row.getString("Logic"), values));
        }
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(filterRows);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(source), condition);
        builder.buildFilter(false);
        return builder.getFilterObject().getQFilter();
    }

    private static BigDecimal convert(BigDecimal amount, DynamicObject entry) {
        BigDecimal rate = entry.getBigDecimal("vatrate");
        String dataType = entry.getString("datatype");
        if ("jsflqs".equals(dataType)) {
            amount = amount.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        } else if ("cysldsqs".equals(dataType)) {
            amount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        return entry.getBoolean("absolute") ? amount.abs() : amount;
    }
}
