// Replacement of the base tax module: searches a cached tree by text and steps through the matches.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * The tree is read from the page cache under the tree's key (see TreeUtils). The ids of the
 * matches go to the page cache as "_resultlist" (JSON) and the current position as "_resultindex";
 * the current match is focused and clicked, as a user's pick.
 */
public class SearchUtil {
    private static final String RESULT_LIST = "_resultlist";
    private static final String RESULT_INDEX = "_resultindex";

    public static void searchMember(String text, boolean exact, IFormView view, IPageCache cache, TreeView tree, String treeKey) {
        searchMember(text, exact, view, cache, tree, treeKey, Collections.<String>emptyList());
    }

    /** Matches node texts (and the node data values under dataKeys), ignoring case; exact asks for whole-text matches. */
    public static void searchMember(String text, boolean exact, IFormView view, IPageCache cache, TreeView tree, String treeKey,
                                    List<String> dataKeys) {
        String json = cache.get(treeKey);
        List<String> ids = new ArrayList<>();
        if (json != null) {
            collect(SerializationUtils.fromJsonString(json, TreeNode.class), text.toLowerCase(), exact, dataKeys, ids);
        }
        if (ids.isEmpty()) {
            cache.put(RESULT_LIST, null);
            view.showTipNotification(ResManager.loadKDString("未找到匹配的数据。", "SearchUtil_0", "taxc-bdtaxr-common"));
            return;
        }
        cache.put(RESULT_LIST, SerializationUtils.toJsonString(ids));
        select(cache, tree, treeKey, ids, 0);
    }

    /** Moves to the previous match (buttons[0]) or the next one (any other key). */
    public static void getLeftOrRight(IPageCache cache, IFormView view, String key, TreeView tree, String[] buttons, String treeKey) {
        String list = cache.get(RESULT_LIST);
        if (list == null || list.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键", "SearchUtil_1", "taxc-bdtaxr-common"));
            return;
        }
        List<String> ids = SerializationUtils.fromJsonStringToList(list, String.class);
        String current = cache.get(RESULT_INDEX);
        int index = current == null ? 0 : Integer.parseInt(current);
        int next = key.equals(buttons[0]) ? index - 1 : index + 1;
        if (next < 0) {
            view.showTipNotification(ResManager.loadKDString("已经是第一个。", "SearchUtil_2", "taxc-bdtaxr-common"));
            return;
        }
        if (next >= ids.size()) {
            view.showTipNotification(ResManager.loadKDString("已经是最后一个。", "SearchUtil_3", "taxc-bdtaxr-common"));
            return;
        }
        select(cache, tree, treeKey, ids, next);
    }

    /** The nodes under root (root included) whose text contains the text, ignoring case, depth first. */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> found = new ArrayList<>();
        if (root != null && text != null) {
            find(root, text.toLowerCase(), found);
        }
        return found;
    }

    private static void find(TreeNode node, String text, List<TreeNode> found) {
        if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
            found.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                find(child, text, found);
            }
        }
    }

    private static void collect(TreeNode node, String text, boolean exact, List<String> dataKeys, List<String> ids) {
        boolean hit = matches(node.getText(), text, exact);
        if (!hit && node.getData() instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) node.getData();
            for (String k : dataKeys) {
                hit = hit || matches(data.get(k) == null ? null : String.valueOf(data.get(k)), text, exact);
            }
        }
        if (hit) {
            ids.add(node.getId());
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, text, exact, dataKeys, ids);
            }
        }
    }

    private static boolean matches(String value, String text, boolean exact) {
        if (value == null) {
            return false;
        }
        String v = value.toLowerCase();
        return exact ? v.equals(text) : v.contains(text);
    }

    private static void select(IPageCache cache, TreeView tree, String treeKey, List<String> ids, int index) {
        cache.put(RESULT_INDEX, String.valueOf(index));
        TreeNode root = SerializationUtils.fromJsonString(cache.get(treeKey), TreeNode.class);
        TreeNode node = root.getTreeNode(ids.get(index), Integer.MAX_VALUE);
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }
}
