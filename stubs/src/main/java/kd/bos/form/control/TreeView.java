// Stand-in of the host platform: a tree of nodes; it keeps the nodes added and the focused node,
// and a click on a node goes to the node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    /** Fires the click on a node to each node-click listener. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    /** A user's click on a node: the node (when added) gets the focus, then the click is fired. */
    public void nodeClick(String nodeId, String parentId) {
        for (TreeNode root : nodes) {
            TreeNode found = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                focusNode = found;
                if (parentId == null) {
                    parentId = found.getParentid();
                }
                break;
            }
        }
        treeNodeClick(parentId, nodeId);
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        r.put("nodes", nodes);
        r.put("focusNode", focusNode == null ? null : focusNode.getId());
        return r;
    }
}
