// Replacement of the base tax module: builds org trees on a tree control and finds, selects and opens their nodes.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The tree's root node is kept as JSON in the page cache under the tree control's key; node
 * lookups read it from there. Orgs come from bos_org (id, number, name, longnumber, enable).
 */
public class TreeUtils {
    private static final String ORG_ENTITY = "bos_org";
    private static final String ORG_FIELDS = "id,number,name,longnumber,enable";

    /** All orgs, by number. */
    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query(ORG_ENTITY, ORG_FIELDS, null, "number");
    }

    /** The orgs the user may act for (all of them with all-org permission), by number; onlyEnabled leaves out orgs whose enable is false/"0". */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean onlyEnabled) {
        QFilter[] filters = perm.hasAllOrgPerm() ? null : new QFilter[]{new QFilter("id", "in", perm.getHasPermOrgs())};
        DynamicObjectCollection orgs = QueryServiceHelper.query(ORG_ENTITY, ORG_FIELDS, filters, "number");
        if (onlyEnabled) {
            orgs.removeIf(o -> {
                Object enable = o.get("enable");
                return Boolean.FALSE.equals(enable) || "0".equals(String.valueOf(enable)) || "false".equals(String.valueOf(enable));
            });
        }
        return orgs;
    }

    /**
     * Links the flat nodes by parentid, puts the top nodes on the tree and caches the first one
     * (the root) under the tree's key. expandAll opens every node.
     */
    public static void build(TreeView tree, List<TreeNode> nodes, IPageCache cache, boolean expandAll) {
        for (TreeNode node : nodes) {
            node.setIsOpened(expandAll);
        }
        List<TreeNode> roots = kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.buildWithChildren(nodes);
        for (TreeNode root : roots) {
            tree.addNode(root);
        }
        if (!roots.isEmpty()) {
            cache.put(tree.getKey(), SerializationUtils.toJsonString(roots.get(0)));
        }
    }

    /** Opens the nodes of the first {@code level} levels (1: the root) and keeps the cached tree in step. */
    public static void expand(TreeView tree, IPageCache cache, int level) {
        for (TreeNode root : tree.getNodes()) {
            kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.open(root, level);
        }
        TreeNode root = getCache(cache, tree.getKey(), TreeNode.class);
        if (root != null) {
            kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.open(root, level);
            cache.put(tree.getKey(), SerializationUtils.toJsonString(root));
        }
    }

    /** The node of that id in the cached tree, or null. */
    public static TreeNode getTreeNode(IPageCache cache, TreeView tree, String nodeId) {
        TreeNode root = getCache(cache, tree.getKey(), TreeNode.class);
        return root == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Selects (focuses) the node of that id, without a click. */
    public static void checkNode(IPageCache cache, TreeView tree, String nodeId) {
        TreeNode node = getTreeNode(cache, tree, nodeId);
        if (node != null) {
            tree.focusNode(node);
        }
    }

    /** The cached JSON under the key as the given type, or null. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, type);
    }
}
