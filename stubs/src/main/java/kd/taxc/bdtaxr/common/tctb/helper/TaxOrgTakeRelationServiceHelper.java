// Replacement of the base tax module: the accounting orgs a tax org takes its figures from in a period.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity {@code tctb_org_take_relation}: rows of {@code taxorg}, {@code accountorg} and the
 * validity {@code startdate} .. {@code enddate} (an empty end: still valid). A relation counts
 * for a period when its validity overlaps it.
 */
public class TaxOrgTakeRelationServiceHelper {
    public static final String ENTITY = "tctb_org_take_relation";

    /** The accounting org ids of the tax orgs, in relation order, without repeats. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date startDate, Date endDate) {
        List<Long> out = new ArrayList<>();
        for (List<Long> ids : getOrgRelationMapByTaxOrgs(taxOrgIds, startDate, endDate).values()) {
            for (Long id : ids) {
                if (!out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Tax org id (as text) -> its accounting org ids. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        QFilter period = new QFilter("startdate", "<=", endDate)
                .and(new QFilter("enddate", ">=", startDate).or(new QFilter("enddate", "is null", null)));
        Map<String, List<Long>> out = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "taxorg,accountorg",
                new QFilter[]{new QFilter("taxorg", "in", taxOrgIds), period}, "startdate")) {
            List<Long> ids = out.computeIfAbsent(row.getString("taxorg"), k -> new ArrayList<>());
            if (!ids.contains(row.getLong("accountorg"))) {
                ids.add(row.getLong("accountorg"));
            }
        }
        return out;
    }
}
