/*
 * Shows an organization tree and, beside it, a child form listing rules for the selected
 * organization and rule tab. The tree is rebuilt when the form is created, when the "refresh"
 * toolbar item is clicked, and when text is entered in the "searchap" box; after each rebuild,
 * checkNode picks one node to select. Clicking a node runs permission, enabled-status, tax-body
 * and license checks in turn, and only a node that passes them all becomes CURRENT_NODE. The page
 * cache holds the current node, the last refused node, the current tab and the search text, which
 * loadrule reads when it opens the child form.
 */
package kd.taxc.tccit.formplugin.year.rule;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;

/**
 * @Description 所得税汇算-规则配置
 */
public class TccitRuleConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener, SearchEnterListener {

    private static Log logger = LogFactory.getLog(TccitRuleConfigPlugin.class);
    /**
     * Key of the organization tree control, used by every handler that reads or rebuilds the tree.
     */
    private static String TREE_ORG = "treeviewap";
    /**
     * Page-cache key for the organization id that last passed all the checks in treeNodeClick;
     * loadrule sends it to the child form as "orgid".
     */
    private final static String CURRENT_NODE = "CURRENT_NODE";
    /**
     * Page-cache key for a node that was clicked but refused for permission or license; it is
     * cleared once a node is accepted.
     */
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    /**
     * Page-cache key for the last tab loaded through tabSelected; treeNodeClick reloads this tab,
     * or "income" when it is unset.
     */
    private final static String CURRENT_TAB = "CURRENT_TAB";
    /**
     * Page-cache key for the text entered in the "searchap" box, which loadrule passes on to the
     * child form.
     */
    private static final String SEARCH_TEXT = "searchtext";
    @Override
    public void initialize() {
        // "searchap" gets this plugin as its Enter listener, so search() stores the text and
        // rebuilds the tree; "entitysearchap" is wired separately in registerListener.
        TreeView tree = this.getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
        Search searchap = this.getControl("searchap");
        searchap.addEnterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Pressing Enter in "entitysearchap" looks up tree members by the lower-cased, trimmed
        // text and does not rebuild the tree. With blank text it clears the cached "_resultlist"
        // and asks the user to type a code or name.
        Search sl = this.getControl("entitysearchap");
        IFormView view = getView();
        IPageCache pageCache = getPageCache();
        TreeView treeView = this.getControl(TREE_ORG);
        sl.addEnterListener((SearchEnterEvent evt) -> {
            if(evt.getText() != null && !"".equals(evt.getText())){
                SearchUtil.searchMember(evt.getText().toLowerCase().trim() ,false, view, pageCache, treeView, TREE_ORG);
            }else{
                getPageCache().put("_resultlist",null);
                getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键","TccitRuleConfigPlugin_10","taxc-tccit",new Object[0]));
            }
        });
        this.addItemClickListeners("toolbarap");
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)){
            refreshData();
        }
    }

    /**
     * Fills the tree as soon as the form's data is created, so the first view already has a node
     * selected.
     */
    public void afterCreateNewData(EventObject e) {
        refreshData();
    }

    /**
     * All nodes are deleted before the tree is built again, so nodes from an earlier build or
     * search do not remain; checkNode then selects one node in the new tree.
     */
    private void refreshData() {
        TreeView treeView = this.getView().getControl(TREE_ORG);
        treeView.deleteAllNodes();
        IFormView view = getView();
        IPageCache cache = getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView,cache);
    }

    /**
     * Opens "tccit_year_rule_entry" for one rule type. type is passed as the first argument to
     * PageShowCommon.showForm and also as a custom param. "ruletype" is passed on unchanged from
     * this form's own show parameters. orgid is null until some node has been accepted.
     */
    private void loadrule(String type) {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("type", type);
        customParams.put("ruletype", this.getView().getFormShowParameter().getCustomParam("ruletype"));
        customParams.put("orgid", getPageCache().get(CURRENT_NODE));
        customParams.put("searchtext",getPageCache().get(SEARCH_TEXT));
        PageShowCommon.showForm(type, "tccit_year_rule_entry", this.getView(), customParams);
    }

    /**
     * Picks the node to select, in this order: the "orgid" custom param, if given; then the cached
     * current node, if its status is "1" and it is a tax body; then the parent view's "org", under
     * the same two conditions; otherwise the first node.
     */
    private void checkNode(TreeView treeView,IPageCache cache) {
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        if(orgid != null){
            TreeUtils.checkNode(cache, treeView,String.valueOf(orgid));
        } else {
            if(cache.get(CURRENT_NODE) != null){
                // CURRENT_NODE must be a numeric string, because Long.valueOf below throws on
                // anything else.
                String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
                if("1".equals(status)){
                    //组织身份校验
                    if(TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(cache.get(CURRENT_NODE))).getData()){
                        TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                        return ;
                    }
                }
            }
            DynamicObject org = null;
            // Reading the parent view's "org" can fail, for example when there is no parent view;
            // the error is logged and treated like a missing org, so the first node is chosen.
            try{
                org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            }catch (Exception ee){
                org = null;
                logger.error("获取组织异常",ee);
            }
            if(org != null && "1".equals(org.getString("enable"))){
                //组织身份校验
                if(TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()){
                    TreeUtils.checkNode(cache, treeView, org.getString("id"));
                } else {
                    TreeUtils.checkFirstNode(cache, treeView);
                }
            } else {
                TreeUtils.checkFirstNode(cache, treeView);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control key = (Control) evt.getSource();
        String key1 = key.getKey();
        if ("searchbefore".equals(key1) || "searchnext".equals(key1)) {
            String[] btns = {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(getPageCache(), getView(), key1, this.getControl(TREE_ORG), btns, TREE_ORG);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // Node ids must be numeric, because they are parsed as longs in the checks below.
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        // 当前选中节点
        String current = this.getPageCache().get(CURRENT_NODE);
        TreeView treeView = this.getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);

        // The permission check is skipped when the user has rights on all organizations.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if(!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。","TccitRuleConfigPlugin_4","taxc-tccit",new Object[0]),treeNode.getText()));
            // On refusal the previous selection is checked again and the rule form is reloaded as
            // "income" for the still-current node, not for the clicked one.
            TreeUtils.checkNode(this.getPageCache(),treeView,current);
            // 记录本次点击的节点
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            loadrule("income");;
            return;
        }

        String status = OrgUtils.getOrgStatusById(nodeId);
        // Any status other than "1", including null, is treated as not enabled.
        if(!"1".equals(status)){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织尚未启用，如需操作,请前往税务云-基础资料-组织列表进行启用。","TccitRuleConfigPlugin_5","taxc-tccit",new Object[0]),treeNode.getText()));
            TreeUtils.checkNode(this.getPageCache(),treeView,current);
            loadrule("income");
            return ;
        }
        //组织身份校验
        if(!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(nodeId)).getData()){
            this.getView().showTipNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","TccitRuleConfigPlugin_6","taxc-tccit",new Object[0]));
            return;
        }
        // A true result here means the license check failed; the click is handled the same way as
        // a permission refusal.
        if(OrgCheckUtil.withoutLicenseCheck(this.getView(),nodeId, "tccit", "qysds")){
            TreeUtils.checkNode(this.getPageCache(),treeView,current);
            // 记录本次点击的节点
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            loadrule("income");
            return;
        }
        // 清除临时点击的节点
        pageCache.remove(CURRENT_TEMP_NODE);
        // 记录本次点击的节点，tab切换事件要用
        pageCache.put(CURRENT_NODE, nodeId);
        // The tab comes from the cache, so after a node switch the user stays on the tab they last
        // chose, falling back to "income".
        String tab = pageCache.get(CURRENT_TAB);
        if (null != tab) {
            loadrule(tab);
        } else {
            loadrule("income");
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The load runs only when the page cache holds no entry under the tab key itself.
        // CURRENT_TAB is written after loadrule, so the new tab is not yet known inside that call.
        Object tab = getPageCache().get(tabKey);
        if (tab == null) {
            loadrule(tabKey);
            getPageCache().put(CURRENT_TAB, tabKey);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // The text is stored before the tree is rebuilt so that later loadrule calls can send it
        // to the child form.
        this.getPageCache().put(SEARCH_TEXT, evt.getText());
        refreshData();
    }
}
