// Replacement of the base tax module: the filter dialog (bdtaxr_filtercondition) of a rule's data
// source. It edits one condition on the data source's entity (custom parameter entityNumber):
// the field "fieldname" equals the text "value" (several values separated by commas: one of
// them), opening on the first row of the condition it is given (filterJson). "btnok" returns the
// condition as the rule keeps it: "filtervalue" (the filter condition's JSON, as the rule engine
// reads it) and "filterdescription" (its readable text).
package kd.taxc.bdtaxr.formplugin.filter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FilterConditionPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object given = getView().getFormShowParameter().getCustomParam("filterJson");
        JSONArray rows = given == null || given.toString().trim().isEmpty() ? null : JSON.parseObject(given.toString()).getJSONArray("FilterRow");
        if (rows != null && !rows.isEmpty()) {
            JSONObject row = rows.getJSONObject(0);
            List<String> values = new ArrayList<>();
            row.getJSONArray("Value").forEach(v -> values.add(((JSONObject) v).getString("Value")));
            getModel().setValue("fieldname", row.getString("FieldName"));
            getModel().setValue("value", String.join(",", values));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String field = (String) getModel().getValue("fieldname");
        JSONArray values = new JSONArray();
        List<FilterValue> filterValues = new ArrayList<>();
        for (String v : String.valueOf(getModel().getValue("value")).split(",")) {
            JSONObject value = new JSONObject(true);
            value.put("Id", "");
            value.put("Value", v.trim());
            values.add(value);
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(v.trim());
            filterValues.add(filterValue);
        }
        JSONObject row = new JSONObject(true);
        row.put("FieldName", field);
        row.put("CompareType", "67");
        row.put("Value", values);
        row.put("Logic", "0");
        JSONObject condition = new JSONObject(true);
        condition.put("FilterRow", new JSONArray(java.util.Collections.singletonList(row)));
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.getFilterRow().add(new SimpleFilterRow("", "67", field, "", "0", filterValues));
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(
                (String) getView().getFormShowParameter().getCustomParam("entityNumber")), filterCondition);
        builder.buildFilter(false);
        Map<String, Object> result = new HashMap<>();
        result.put("filtervalue", condition.toJSONString());
        result.put("filterdescription", builder.getFilterObject().getFilter());
        getView().returnDataToParent(result);
        getView().close();
    }
}
