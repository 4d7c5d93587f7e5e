package kd.taxc.tccit.business.graph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node of the annual calculation graph, named by the simple class name of its engine, with the
 * names of the nodes it depends on (which must be calculated before it).
 */
public class NodeTask {

    private final String id;

    /**
     * The set drops duplicate dependences and keeps the order in which they were added.
     */
    private final Set<String> dependences = new LinkedHashSet<>();

    public NodeTask(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addDependence(String nodeId) {
        dependences.add(nodeId);
    }

    public Set<String> getDependences() {
        // The live set is returned, so an addition through it changes the node.
        return dependences;
    }
}
