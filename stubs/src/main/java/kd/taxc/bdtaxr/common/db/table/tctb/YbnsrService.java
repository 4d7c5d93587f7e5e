// Replacement of the base tax module: looks up declaration records (tcvat_nsrxx) of an org, template type and period.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * tcvat_nsrxx holds one record per declaration: org, type (the template type, e.g. qysdsjb,
 * qysdsnb), skssqq, skssqz, billno, billstatus, declarestatus, paystatus. Dates come as
 * "yyyy-MM-dd". A month offset moves the period by that many months (the end to its month end)
 * before the lookup, e.g. -12 gives the same period a year earlier.
 */
public class YbnsrService {
    private static final String ENTITY = "tcvat_nsrxx";
    private static final String FIELDS = "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus,paystatus";

    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, Map<?, ?> extendParams) {
        return queryYbnsr(orgId, type, startDate, endDate, 0, extendParams);
    }

    /** The declaration of the period moved by {@code monthOffset}; extendParams are further field = value conditions. */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, int monthOffset, Map<?, ?> extendParams) {
        Date start = DateUtils.addMonth(DateUtils.stringToDate(startDate), monthOffset);
        Date end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endDate), monthOffset));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.trunc(start)));
        filters.add(new QFilter("skssqz", "=", end));
        if (extendParams != null) {
            extendParams.forEach((k, v) -> filters.add(new QFilter(String.valueOf(k), "=", v)));
        }
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, filters.toArray(new QFilter[0]));
    }

    /** The id of the declaration of the period {@code monthOffset} months earlier or later; empty when there is none. */
    public static String queryYbnsrPre(String orgId, String type, String startDate, String endDate, int monthOffset) {
        DynamicObject row = queryYbnsr(orgId, type, startDate, endDate, monthOffset, null);
        return row == null ? "" : row.getString("id");
    }

    /**
     * The declarations of the orgs and type lying within [startDate, endDate] whose own period is one
     * month ("month") or one season ("season"), by period start.
     */
    public static DynamicObjectCollection querySbbs(List<String> orgIds, String type, String taxLimit, String startDate, String endDate) {
        List<Long> orgs = new ArrayList<>();
        for (String orgId : orgIds) {
            orgs.add(Long.parseLong(orgId));
        }
        QFilter[] filters = {new QFilter("org", "in", orgs), new QFilter("type", "=", type),
                new QFilter("skssqq", ">=", DateUtils.stringToDate(startDate)),
                new QFilter("skssqz", "<=", DateUtils.stringToDate(endDate))};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filters, "skssqq");
        rows.removeIf(r -> !DateUtils.getTaxLimit(r.getDate("skssqq"), r.getDate("skssqz")).equals(taxLimit));
        return rows;
    }
}
