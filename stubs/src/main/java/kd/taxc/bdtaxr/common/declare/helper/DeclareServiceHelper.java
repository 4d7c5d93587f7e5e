// Replacement of the base tax module: new declaration ids and numbers, and the template of a declaration.
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A number is "X" + the day (yyyyMMdd) + a four-digit sequence counted per entity and day; the
 * caller puts its own prefix in place of the "X".
 */
public class DeclareServiceHelper {
    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    /** A new id for a declaration (from the one id counter). */
    public static Long generateSBBId(String table) {
        return DBServiceHelper.genGlobalLongId();
    }

    public static String generateSBBNo(String entity) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int seq = SEQUENCES.computeIfAbsent(entity + "#" + day, k -> new AtomicInteger()).incrementAndGet();
        return String.format("X%s%04d", day, seq);
    }

    /** The same numbering; the object and org do not change it. */
    public static String generateSBBNo(String entity, DynamicObject object, String orgId) {
        return generateSBBNo(entity);
    }

    /** The id of the template of the request's type in force for its period, or null. */
    public static Long getTemplateId(DeclareRequestModel request) {
        DynamicObject template = TemplateUtilsOld.getTemplateObject(request.getTemplateType(),
                DateUtils.stringToDate(request.getSkssqq()), DateUtils.stringToDate(request.getSkssqz()));
        return template == null ? null : template.getLong("id");
    }
}
