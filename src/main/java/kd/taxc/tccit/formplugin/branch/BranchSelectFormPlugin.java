/*
 * Builds a navigation tree with a root node "0" and two child nodes whose ids and texts are both
 * the localized names "会计利润" and "税款分摊". Clicking a node, or the initial load of the first node,
 * opens the matching form inside the "data_flex" container. That form receives this view's custom
 * params, and its page id is stored in the page cache under "loadtb-" plus the node name. Because
 * node ids are the localized names, matchNode compares them with the same getName results.
 */
package kd.taxc.tccit.formplugin.branch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分支机构：会计利润与税款分摊的树形导航
 */
public class BranchSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String TREEVIEW = "treeviewap";
    /**
     * Resolved once at class load; these must equal the node ids built in constructorData, which
     * also come from getName.
     */
    private static final String TAXPAYDETAIL = getName("0"); // 会计利润
    private static final String TAXPAYDETAIL_PAGE = "tccit_branch_year_profit";
    private static final String APPORTION = getName("1");// 税款分摊
    private static final String APPORTION_PAGE = "tccit_branch_apport_list";

    /**
     * The map is rebuilt on every call; any key other than "0" or "1" returns null.
     */
    private static String getName(String s) {
        // 通过编号，获得名称
        Map<String, String> result = new HashMap<>();
        result.put("0",
            ResManager.loadKDString("会计利润", "BranchSelectFormPlugin_0", "taxc-tccit", new Object[0]));
        result.put("1",
            ResManager.loadKDString("税款分摊", "BranchSelectFormPlugin_1", "taxc-tccit", new Object[0]));
        return result.get(s);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView tv1 = (TreeView)this.getView().getControl(TREEVIEW);
        this.constructorData(tv1);
    }

    private void constructorData(TreeView tv1) {
        String rootId = "0";
        TreeNode rootNode = new TreeNode(null, "0", "0", true);
        rootNode.setIsOpened(true);

        ArrayList<String> nodelist = new ArrayList<>();
        nodelist.add(getName("0"));
        nodelist.add(getName("1"));

        for (String singlenode : nodelist) {
            // Each child uses its name as both id and text, under parent id "0".
            TreeNode tn = new TreeNode("0", singlenode, singlenode, false);
            rootNode.addChild(tn);
        }
        tv1.addNode(rootNode);
        // The first child is focused and its page is loaded directly, so the accounting profit
        // page opens without a click.
        tv1.focusNode(rootNode.getTreeNode(nodelist.get(0), 1));
        this.matchNode(nodelist.get(0));
    }

    // 内部Tab加载（非界面打开）
    private void showFormInnerTabPage(String pageName, String nodename) {
        // 缓存标识
        String flag = "loadtb-" + nodename;
        FormShowParameter parameter = new FormShowParameter();
        // The page id is read from the parameter so it can be cached after the form is shown.
        String pageId = parameter.getPageId();
        parameter.setFormId(pageName);

        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("data_flex");
        // The child page gets the same custom params, such as org and period, that opened this
        // view.
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());

        this.getView().showForm(parameter);
        this.getPageCache().put(flag, pageId);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control)evt.getSource();
        // Only clicks from the tree control are handled.
        if (StringUtils.equals(source.getKey(), TREEVIEW)) {
            String nodeId = (String)evt.getNodeId();
            this.matchNode(nodeId);
        }
    }

    /*
     * 根据节点名称加载对应页面
     */
    private void matchNode(String selectNodename) {
        // Any other node id, such as the root "0", loads nothing.
        if (selectNodename.equals(TAXPAYDETAIL)) {
            this.showFormInnerTabPage(TAXPAYDETAIL_PAGE, TAXPAYDETAIL);
            return;
        }

        if (selectNodename.equals(APPORTION)) {
            this.showFormInnerTabPage(APPORTION_PAGE, APPORTION);
        }
    }

}
