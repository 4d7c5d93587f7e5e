package kd.taxc.tccit.business.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Directed graph of the annual calculation nodes: an edge leads from a node to each node that
 * depends on it. Only dependences between known nodes become edges.
 */
public class TaskGraph {

    private static final Log logger = LogFactory.getLog(TaskGraph.class);

    private final Map<String, NodeTask> nodes = new LinkedHashMap<>();

    /** Node id -> the ids of the nodes that depend on it. */
    private final Map<String, Set<String>> dependents = new LinkedHashMap<>();

    public void parseNodeTasksToGraph(Map<String, NodeTask> nodeTasks) {
        // Clearing first makes a second parse replace the graph instead of merging into it.
        nodes.clear();
        dependents.clear();
        nodes.putAll(nodeTasks);
        for (NodeTask node : nodes.values()) {
            // Every known node gets an entry, even with no dependents, so dependents.get never
            // returns null for it.
            dependents.put(node.getId(), new LinkedHashSet<>());
        }
        for (NodeTask node : nodes.values()) {
            for (String dependence : node.getDependences()) {
                // Dependences on unknown nodes are dropped without notice.
                if (nodes.containsKey(dependence)) {
                    dependents.get(dependence).add(node.getId());
                }
            }
        }
    }

    /**
     * The node and every node that depends on it, directly or not, each once, in an order where a
     * node comes after the nodes of this set it depends on. Where a cycle leaves no such order, it is
     * broken at the first of its nodes in the graph's order (head office before branch), and the
     * nodes that depend on the cycle still come after all of it.
     * A null or unknown node gives an empty list.
     */
    public List<String> getTopologicallys(NodeTask nodeTask) {
        List<String> result = new ArrayList<>();
        if (nodeTask == null || !nodes.containsKey(nodeTask.getId())) {
            return result;
        }
        // Breadth-first walk over the dependents. Reached marks each node as it is queued, so a
        // cycle is walked only once.
        Set<String> reached = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(nodeTask.getId());
        reached.add(nodeTask.getId());
        while (!queue.isEmpty()) {
            for (String next : dependents.get(queue.poll())) {
                if (reached.add(next)) {
                    queue.add(next);
                }
            }
        }
        // The start node is included, and with breakCycles every reached node is returned.
        result.addAll(sort(reached, true));
        return result;
    }

    /**
     * Whether the graph has no cycle, that is whether every node can be put in dependency order.
     */
    public boolean isDAGraph() {
        // Without breaking cycles, nodes on or behind a cycle never become ready, so the sorted
        // list comes up short.
        return sort(nodes.keySet(), false).size() == nodes.size();
    }

    /**
     * Logs each node with the nodes it depends on.
     */
    public void printAllDependentOn() {
        for (NodeTask node : nodes.values()) {
            logger.info(node.getId() + " <- " + node.getDependences());
        }
    }

    /**
     * The nodes of the set in dependency order (Kahn's algorithm on the edges inside the set). When
     * only nodes on or behind a cycle are left, they are either left out or, with breakCycles, a
     * node that waits only on nodes of its own cycle is taken next.
     */
    private List<String> sort(Set<String> ids, boolean breakCycles) {
        Map<String, Integer> inDegree = new HashMap<>();
        for (String id : ids) {
            // putIfAbsent keeps the counts that earlier nodes of the set have already added.
            inDegree.putIfAbsent(id, 0);
            for (String next : dependents.get(id)) {
                // Only edges inside the set are counted; a dependence outside it does not hold a
                // node back.
                if (ids.contains(next)) {
                    inDegree.merge(next, 1, Integer::sum);
                }
            }
        }
        Deque<String> ready = new ArrayDeque<>();
        for (String id : ids) {
            if (inDegree.get(id) == 0) {
                ready.add(id);
            }
        }
        List<String> sorted = new ArrayList<>();
        // With breakCycles the loop runs until every node is placed, taking a cycle node whenever
        // nothing is ready.
        while (!ready.isEmpty() || breakCycles && sorted.size() < ids.size()) {
            String id = ready.isEmpty() ? firstOnCycle(ids, sorted) : ready.poll();
            sorted.add(id);
            for (String next : dependents.get(id)) {
                // A node placed by firstOnCycle can still have a count above zero; the sorted
                // check keeps it from being queued a second time when that count reaches zero.
                if (ids.contains(next) && !sorted.contains(next) && inDegree.merge(next, -1, Integer::sum) == 0) {
                    ready.add(next);
                }
            }
        }
        return sorted;
    }

    /**
     * The first waiting node, in the graph's order, whose waiting dependences all depend on it in
     * turn: a node of a cycle that nothing outside the cycle holds back.
     */
    private String firstOnCycle(Set<String> ids, List<String> sorted) {
        // Walking the nodes in graph order makes the choice repeatable: of a cycle's nodes, the
        // earliest in graph order is placed first.
        for (String id : nodes.keySet()) {
            if (ids.contains(id) && !sorted.contains(id) && waitsOnlyOnItsCycle(id, ids, sorted)) {
                return id;
            }
        }
        return null;
    }

    private boolean waitsOnlyOnItsCycle(String id, Set<String> ids, List<String> sorted) {
        // Behind holds every node of the set reachable from this one, so a dependence found in it
        // lies on the same cycle.
        Set<String> behind = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(id);
        while (!queue.isEmpty()) {
            for (String next : dependents.get(queue.poll())) {
                if (ids.contains(next) && behind.add(next)) {
                    queue.add(next);
                }
            }
        }
        for (String dependence : nodes.get(id).getDependences()) {
            // A single waiting dependence that is not behind this node means something outside the
            // cycle still holds it back.
            if (ids.contains(dependence) && !sorted.contains(dependence) && !behind.contains(dependence)) {
                return false;
            }
        }
        return true;
    }
}
