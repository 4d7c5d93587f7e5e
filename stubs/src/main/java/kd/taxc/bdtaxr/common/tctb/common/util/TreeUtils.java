// Replacement of the base tax module: builds trees of nodes, shows them in a tree view and keeps them in the page cache.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A built tree is kept in the page cache as JSON of its root, under the tree view's key, so later
 * requests find the nodes again. Checking a node focuses it and clicks it, so the form's
 * node-click listener handles it as a user's click.
 */
public class TreeUtils {

    /** The nodes linked by parent id; the nodes whose parent is not among them are returned, in order. */
    public static List<TreeNode> buildWithChildren(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode node : nodes) {
            node.setChildren(null);
            byId.put(node.getId(), node);
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent == null || parent == node) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return tops;
    }

    /** Shows the nodes as one tree (the first top node that has children) and caches it; {@code expandAll} opens every node. */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache cache, boolean expandAll) {
        List<TreeNode> tops = buildWithChildren(nodes);
        treeView.deleteAllNodes();
        if (tops.isEmpty()) {
            cache.remove(treeView.getKey());
            return;
        }
        TreeNode root = tops.stream().filter(t -> t.getChildren() != null).findFirst().orElse(tops.get(0));
        if (expandAll) {
            open(root, Integer.MAX_VALUE);
        }
        treeView.addNode(root);
        cache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
    }

    /** Opens the cached tree down to {@code level} levels below the root and shows it again. */
    public static void expand(TreeView treeView, IPageCache cache, int level) {
        TreeNode root = root(cache, treeView);
        if (root == null) {
            return;
        }
        open(root, level);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        cache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
    }

    public static TreeNode getTreeNode(IPageCache cache, TreeView treeView, String nodeId) {
        TreeNode root = root(cache, treeView);
        return root == null || nodeId == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Focuses and clicks the node; nothing when it is not in the tree. */
    public static void checkNode(IPageCache cache, TreeView treeView, String nodeId) {
        TreeNode node = getTreeNode(cache, treeView, nodeId);
        if (node != null) {
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /** Checks the top node of the tree. */
    public static void checkFirstNode(IPageCache cache, TreeView treeView) {
        TreeNode root = root(cache, treeView);
        if (root != null) {
            checkNode(cache, treeView, root.getId());
        }
    }

    public static void putCache(IPageCache cache, String key, Object value) {
        cache.put(key, SerializationUtils.toJsonString(value));
    }

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String text = cache.get(key);
        return text == null ? null : SerializationUtils.fromJsonString(text, type);
    }

    /** A condition on an org field: equal to the value, or in it when it is a collection. */
    public static QFilter convertParam(String field, Object value) {
        return new QFilter(field, value instanceof Collection ? "in" : "=", value);
    }

    /** The orgs ({@code bos_org}) that meet the condition. */
    public static DynamicObjectCollection queryOrgListByCondition(QFilter condition) {
        return QueryServiceHelper.query("bos_org", "id,number,name,longnumber,parent,enable,status",
                new QFilter[]{condition});
    }

    private static TreeNode root(IPageCache cache, TreeView treeView) {
        return getCache(cache, treeView.getKey(), TreeNode.class);
    }

    /** Opens the node and the nodes of the next {@code levels - 1} levels below it. */
    public static void open(TreeNode node, int levels) {
        if (levels <= 0) {
            return;
        }
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                open(child, levels - 1);
            }
        }
    }
}
