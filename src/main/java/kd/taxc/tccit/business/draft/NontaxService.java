package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The middle table of the quarterly preferential items (免税收入、减计收入、所得减免、加计扣除): one row per
 * discount type of a section (type), holding the cumulative total of that type's summary rows.
 * Rows are numbered (serialno) from beginSeq in the order the discount types first appear; the
 * total is rounded half up to the given scale, and with nonNegative a negative total is kept as
 * zero.
 */
public class NontaxService {

    /**
     * Negative totals are kept as they are; the overload with nonNegative can clamp them to zero.
     */
    public static List<DynamicObject> getHandleSummaryMiddleResult(List summaryList, String type, String totalField, int scale,
            int beginSeq, String middleEntity) {
        return getHandleSummaryMiddleResult(summaryList, type, totalField, scale, false, beginSeq, middleEntity);
    }

    /**
     * Builds the middle rows of the section from its summary rows, without saving them.
     */
    public static List<DynamicObject> getHandleSummaryMiddleResult(List summaryList, String type, String totalField, int scale,
            boolean nonNegative, int beginSeq, String middleEntity) {
        // The LinkedHashMap keeps discount types in the order they first appear, and that order
        // fixes the serial numbers.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (Object row : summaryList) {
            DynamicObject summary = (DynamicObject) row;
            // A null discount type forms its own group, like any other key.
            groups.computeIfAbsent(summary.getString("discounttype"), k -> new ArrayList<>()).add(summary);
        }
        // An empty summary list gives an empty result, and then nothing is saved.
        List<DynamicObject> result = new ArrayList<>(groups.size());
        int seq = beginSeq;
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            // Org, period and rule come from the group's first row; the other rows of the group
            // are not checked against it.
            DynamicObject first = group.getValue().get(0);
            BigDecimal total = group.getValue().stream().map(s -> s.getBigDecimal(totalField))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(scale, RoundingMode.HALF_UP);
            if (nonNegative && total.signum() < 0) {
                // The zero gets the same scale, so clamped and unclamped totals share one scale.
                total = BigDecimal.ZERO.setScale(scale);
            }
            Object org = first.get("org");
            DynamicObject item = getItem(first);
            DynamicObject middle = new DynamicObject(EntityMetadataCache.getDataEntityType(middleEntity));
            // The org may come as a loaded object or as its id; the middle row always stores the
            // id.
            middle.set("org", org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org);
            middle.set("type", type);
            middle.set("skssqq", first.getDate("skssqq"));
            middle.set("skssqz", first.getDate("skssqz"));
            middle.set("discounttype", group.getKey());
            middle.set("rulename", item == null ? "" : item.getString("name"));
            middle.set("item", item == null ? null : item.getPkValue());
            middle.set("nontaxtotal", total);
            // Serial numbers run on from beginSeq: with beginSeq 5 and three discount types they
            // are 5, 6 and 7.
            middle.set("serialno", seq++);
            result.add(middle);
        }
        return result;
    }

    public static List<DynamicObject> handleSummaryMiddle(List<DynamicObject> summaryList, String type, String totalField, int scale,
            int beginSeq, String middleEntity) {
        return handleSummaryMiddle(summaryList, type, totalField, scale, false, beginSeq, middleEntity);
    }

    /**
     * Builds the middle rows of the section from its summary rows and saves them.
     */
    public static List<DynamicObject> handleSummaryMiddle(List<DynamicObject> summaryList, String type, String totalField, int scale,
            boolean nonNegative, int beginSeq, String middleEntity) {
        List<DynamicObject> middles = getHandleSummaryMiddleResult(summaryList, type, totalField, scale, nonNegative, beginSeq, middleEntity);
        // The rows are saved as built; middle rows already stored for the period are not removed
        // here.
        SaveServiceHelper.save(middles.toArray(new DynamicObject[0]));
        return middles;
    }

    /**
     * The preferential item (itemchoicename) of the summary row's rule, or null.
     */
    private static DynamicObject getItem(DynamicObject summary) {
        DynamicObject rule = summary.getDynamicObject("rule");
        return rule == null ? null : rule.getDynamicObject("itemchoicename");
    }
}
