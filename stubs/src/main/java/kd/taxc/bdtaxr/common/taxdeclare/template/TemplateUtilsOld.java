// Replacement of the base tax module: finds the declaration template of a type in force for a period.
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity {@code bdtaxr_template}: {@code id, number, name, templatetype} (e.g. "qysdsnb"), the
 * validity {@code startdate} .. {@code enddate} (empty end: still valid) and {@code content_tag}.
 */
public class TemplateUtilsOld {
    public static final String ENTITY = "bdtaxr_template";

    /** The latest template of the type whose validity holds the whole period, or null. */
    public static DynamicObject getTemplateObject(String templateType, Date startDate, Date endDate) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,number,name,templatetype,startdate,enddate", new QFilter[]{
                new QFilter("templatetype", "=", templateType), new QFilter("startdate", "<=", startDate),
                new QFilter("enddate", ">=", endDate).or(new QFilter("enddate", "is null", null))}, "startdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
