// Replacement of the base tax module: the assist parameters (rates, limits) valid in a period.
package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Reads tpo_tcvat_assist: "number" is the parameter code; each entryentity row holds a value
 * (fvalue1) valid from startdate to enddate (no enddate: still valid). A row counts when it is
 * valid over the whole period asked for. The parameters are the same for every org.
 */
public class AssistService {
    private static final String ENTITY = "tpo_tcvat_assist";

    /** The values of a parameter valid over [startDate, endDate] ("yyyy-MM-dd"), in stored order. */
    public static List<String> queryAssistParams(String code, String orgId, String startDate, String endDate) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : query(code, startDate, endDate)) {
            values.add(row.getString("value"));
        }
        return values;
    }

    /** Code to the first valid value, for each code that has one. */
    public static Map<String, String> queryAssistParams(List<String> codes, String orgId, String startDate, String endDate) {
        Map<String, String> values = new LinkedHashMap<>();
        for (DynamicObject row : query(codes, startDate, endDate)) {
            values.putIfAbsent(row.getString("number"), row.getString("value"));
        }
        return values;
    }

    private static List<DynamicObject> query(Object codes, String startDate, String endDate) {
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        QFilter number = codes instanceof List ? new QFilter("number", "in", codes) : new QFilter("number", "=", codes);
        QFilter from = new QFilter("entryentity.startdate", "<=", start);
        QFilter to = new QFilter("entryentity.enddate", ">=", end).or(new QFilter("entryentity.enddate", "is null", null));
        return QueryServiceHelper.query(ENTITY, "number,entryentity.fvalue1 as value",
                new QFilter[]{number, from, to}, "entryentity.startdate");
    }
}
