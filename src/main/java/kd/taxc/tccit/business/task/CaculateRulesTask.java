package kd.taxc.tccit.business.task;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.tccit.business.rule.RuleQueryService;

/**
 * Counts, for each item node of the annual rule tree, the rules of the org under that node
 * (children of every type, including disabled rules when asked), and writes the count into the
 * node's rulesnum. The nodes are counted in parts of ten.
 */
public class CaculateRulesTask extends Task<List<DynamicObject>> {

    private static final int PART_SIZE = 10;

    private final DynamicObjectCollection collection;

    private final DynamicObject org;

    private final boolean showdisable;

    public CaculateRulesTask(DynamicObjectCollection collection, DynamicObject org, boolean showdisable) {
        this.collection = collection;
        this.org = org;
        this.showdisable = showdisable;
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        // Lists.partition gives consecutive views of up to ten nodes; the last one may be shorter
        // (25 nodes give parts of 10, 10 and 5). An empty collection gives no parts, so executor
        // is never called.
        return Lists.partition(collection, PART_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> part) {
        for (DynamicObject node : part) {
            List<Long> children = RuleQueryService.getChildList(node.getString("id"), null);
            // rulesnum is stored as a string. The node is changed in place, so the returned part
            // holds the same objects as the collection.
            node.set("rulesnum", String.valueOf(RuleQueryService.getrules(children, org, showdisable).size()));
        }
        return part;
    }
}
