/*
 * Drives a rule-list screen with an organisation tree on the left and a card list of standing-book
 * rules for the selected organisation on the right. Opening or refreshing the screen builds the
 * tree and picks a starting node. A tree click runs a chain of permission, status and tax checks
 * and only then stores the node and loads the card rows. Clicking a card opens the rule bill in a
 * new tab, and closing that bill rebuilds the tree. The methods share state through page-cache
 * keys: the accepted node, the last rejected node, the current tab and the taxpayer type.
 */
package kd.taxc.tccit.formplugin.year.rule;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;

public class TccitStandingBookFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {
    private static Log logger = LogFactory.getLog(TccitStandingBookFormPlugin.class);
    /**
     * Key of the organisation tree control; orgSearchListener also reads the serialized tree from
     * the page cache under this same key.
     */
    private static String TREE_ORG = "treeviewap";
    private static final String ENTITY_PREFERENTIAL_ITEM = "tccit_standbook_rule_item";//台账规则标识

    /**
     * Page-cache key for the organisation accepted by treeNodeClick; loadCurrentTab and
     * openRuleForm treat an empty value as no organisation chosen.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    /**
     * Page-cache key for the last node that failed a check in treeNodeClick; openRuleForm re-runs
     * the checks on it to tell the user why no form opens.
     */
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    private static final String CURRENT_TAB = "CURRENT_TAB";
    /**
     * Default tab key, used when no tab was cached, and the only tab key for which loadCurrentTab
     * fills the card list.
     */
    private static final String TAB = "tab";

    /**
     * Entry key of the card list; setBackgroundAndImage also uses it as the suffix of the grid
     * control key.
     */
    private static final String ENTITY = "entryentity";

    /**
     * Controls inside the card list that get click listeners, so a click anywhere on a card opens
     * the rule form; see click for how a key chooses new or edit.
     */
    private Set<String> itemKeys = Sets.newHashSet("add", "up", "down", "label", "image", "cardentryflexpanelap", "cardentryflexpanelap1", "cardentryflexpanelap2",
            "cardentryflexpanelap3", "cardflexpanelap32", "cardflexpanelap", "cardflexpanelap1", "cardflexpanelap2",
            "cardflexpanelap3", "cardflexpanelap4", "cardflexpanelap5", "labelap_discounttype","modifydate_lable",
            "enable_lable","disable_lable");


    /**
     * Maps a custom control key from customEvent to the form to open; a key not in the map gives a
     * null form id.
     */
    private Map<String, String> addRulePageMap = new HashMap<String, String>() {
        {
            put("customap_standbook", ENTITY_PREFERENTIAL_ITEM);
        }
    };

    @Override
    public void initialize() {
        // The tree listener is added here rather than in registerListener, so tree clicks reach
        // treeNodeClick from the start.
        TreeView tree = getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        //左侧树查询按钮
        Search sl = this.getControl("entitysearchap");
        // Enter in the search box finds a matching tree node and selects it.
        sl.addEnterListener(this::orgSearchListener);
        addClickListeners(itemKeys.toArray(new String[0]));

        addItemClickListeners("toolbarap");
        //tab页签切换
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey(); // 操作编码
        // Refresh rebuilds the whole tree and reloads the last selected tab, or the default tab
        // when none was cached.
        if ("refresh".equals(itemKey)) {
            refreshData();
            String tab = this.getPageCache().get(CURRENT_TAB);
            loadCurrentTab(null == tab ? TAB : tab);
        }
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The tab is cached so that a refresh or tree click later reloads the same tab.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        loadCurrentTab(tabKey);
    }

    private void loadProfitsCard() {
        logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
        // Rows load only when the model has the card entry, which keeps this safe on a layout
        // without the card list.
        if (getModel().getDataEntityType().getProperty(ENTITY) != null) {
            getModel().deleteEntryData(ENTITY);

            // With no accepted organisation the filter uses id 0. A repeated click on the selected
            // node also stores "0", so that filter is used then too.
            QFilter org = new QFilter("org", "=", Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));

            // The rule type comes from the parameters this screen was opened with, so each opening
            // lists only one kind of rule.
            QFilter ruleTypeFilter = new QFilter("ruletype", "=", this.getView().getFormShowParameter().getCustomParams().get("ruletype"));

            DynamicObject[] rules = BusinessDataServiceHelper.load(
                    ENTITY_PREFERENTIAL_ITEM,
                    "id,ruletype,enable,name,modifytime,standingbooks",
                    new QFilter[]{org, ruleTypeFilter},
                    "id");


            // 开始修改模型
            getModel().beginInit();
            for (DynamicObject rule : rules) {
                // Each loaded rule fills one new card row, in ascending id order. The id is kept
                // in a hidden column that click reads back.
                int row = getModel().createNewEntryRow(ENTITY);
                getModel().setValue("id", rule.get("id"), row);
                getModel().setValue("rulename", rule.getString("name"), row);
                getModel().setValue("modifydate", rule.get("modifytime"), row);
                getModel().setValue("type", rule.getDynamicObject("standingbooks").getString("name"), row);
                getModel().setValue("enable", rule.get("enable"), row);
                getModel().setValue("ruletype", rule.get("ruletype"), row);
                // The empty prefix makes the targets "flex" and "image" inside the "entryentity"
                // grid for this row.
                setBackgroundAndImage(row, "", rule.getString("ruletype"));
            }

            // Values are set inside the model's init block and the grid is refreshed once here,
            // after all rows are filled.
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * 设置背景图片
     *
     * @param row      分录行号
     * @param type     控件标识前缀
     * @param ruletype 规则类型
     */
    private void setBackgroundAndImage(int row, String type, String ruletype) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        // Only the rule type "private" gets the first colour and icon; every other value,
        // including null, gets the second pair.
        if ("private".equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }

        // The flex panel and the image share the same property map, so both receive both the
        // colour and the icon path.
        pmap.put(type + "flex", propertiesMap);
        pmap.put(type + "image", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        // Calls setCustomProperties on the client grid control with the row index and the
        // per-control property map.
        client.invokeControlMethod(type + ENTITY, "setCustomProperties", new Object[]{row, pmap});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (itemKeys.contains(key)) {
            EntryGrid itemsEntity = this.getControl(ENTITY);
            int[] selectRows = itemsEntity.getSelectRows();
            // With no row selected the id is null, which openRuleForm treats as a new rule.
            Object pkid = selectRows.length > 0 ? getModel().getValue("id", selectRows[0]) : null;
            // Keys containing "add", "label" or "up" always open a new rule; these include
            // "labelap_discounttype". Any other card key edits the first selected row. For
            // example, clicking "image" while row 2 is selected edits the rule whose id sits in
            // row 2.
            if (key.contains("add") || key.contains("label") || key.contains("up")) {
                pkid = null;
            }
            openRuleForm(ENTITY_PREFERENTIAL_ITEM, pkid);
        }
        // The previous and next buttons move through the tree search results; SearchUtil handles
        // the move.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(this.getPageCache(), getView(), key, this.getControl(TREE_ORG), btns,
                    TREE_ORG);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        String eventName = e.getEventName();
        if ("addNewRule".equals(eventName)) {
            //判断当前组织是否有qysds的使用权，没有提示并返回
            if (OrgCheckUtil.withoutLicenseCheck(this.getView(), this.getPageCache().get(CURRENT_NODE), "tccit", "qysds")) {
                return;
            }
            openRuleForm(addRulePageMap.get(e.getKey()), null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Any child form that closes rebuilds the tree and reselects a node; this includes every
        // rule form opened by openRuleForm.
        refreshData();
    }

    private void openRuleForm(String formId, Object pkid) {
        String orgId = getPageCache().get(CURRENT_NODE);
        // Without an accepted organisation the last rejected node is checked again, step by step,
        // so the user sees the specific reason. With neither node cached, only a general prompt is
        // shown.
        if (StringUtils.isEmpty(orgId)) {
            if (StringUtils.isEmpty(getPageCache().get(CURRENT_TEMP_NODE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "TccitStandingBookFormPlugin_0", "taxc-tccit", new Object[0]));
                return;
            }
            String nodeId = getPageCache().get(CURRENT_TEMP_NODE);
            TreeView treeView = getControl(TREE_ORG);
            TreeNode treeNode = TreeUtils.getTreeNode(getPageCache(), treeView, nodeId);
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            // Access is granted when the user has all-organisation permission or the node id is in
            // the permitted set.
            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "TccitStandingBookFormPlugin_1", "taxc-tccit", new Object[0]), treeNode.getText()));
                return;
            }
            //判断当前组织是否有qysds的使用权，没有提示并返回
            if (OrgCheckUtil.withoutLicenseCheck(this.getView(), nodeId, "tccit", "qysds")) {
                return;
            }
            // Node type "1" marks an enabled organisation, matching the status "1" check in
            // treeNodeClick.
            if (!treeNode.getType().equals("1")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织尚未启用，如需操作,请前往税务云-基础资料-组织列表进行启用。", "TccitStandingBookFormPlugin_2", "taxc-tccit", new Object[0]), treeNode.getText()));
                return;
            }
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        // A null id opens an empty bill for entry; otherwise the existing rule opens for editing.
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        // The opened form receives the rule id, the organisation and this screen's rule type.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("pkid", pkid);
        customParams.put("orgid", orgId);
        customParams.put("ruletype", this.getView().getFormShowParameter().getCustomParams().get("ruletype"));
        showParameter.setCustomParams(customParams);
        // The form id serves as the callback key, so closing the form calls closedCallBack on this
        // plugin.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // 当前选中节点ID
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        String current = this.getPageCache().get(CURRENT_NODE);
        // A click on the already selected node resets the accepted organisation to "0". It also
        // nulls current, which every later failure branch passes back to TreeUtils.checkNode.
        if (nodeId.equals(current)) {
            current = null;
            this.getPageCache().put(CURRENT_NODE, "0");
        }
        TreeView treeView = getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        // Every failed check shows a message and returns before the new node is stored. Most also
        // reselect the previous node and cache the rejected one for openRuleForm.
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "TccitStandingBookFormPlugin_1", "taxc-tccit", new Object[0]), treeNode.getText()));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;

        }
        String status = OrgUtils.getOrgStatusById(nodeId);
        // Status "1" means enabled. This branch and the tax-main check below do not cache the
        // rejected node.
        if (!"1".equals(status)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织尚未启用，如需操作,请前往税务云-基础资料-组织列表进行启用。", "TccitStandingBookFormPlugin_2", "taxc-tccit", new Object[0]), treeNode.getText()));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            return;
        }
        // This branch shows a message without reselecting the previous node.
        if (!((Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(nodeId)).getData())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitStandingBookFormPlugin_3", "taxc-tccit", new Object[0]));
            return;
        }
        //判断当前组织是否有qysds的使用权，没有提示并返回
        if (OrgCheckUtil.withoutLicenseCheck(this.getView(), nodeId, "tccit", "qysds")) {
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
		// Queries the enterprise income tax record for this single organisation. A failed query
		// and an empty result are reported separately.
		TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(nodeId)));
		if (!result.isSuccess()) {
			this.getView().showErrorNotification(result.getMessage());
			TreeUtils.checkNode(this.getPageCache(), treeView, current);
			pageCache.put(CURRENT_TEMP_NODE, nodeId);
			return;
		}
		if (EmptyCheckUtils.isEmpty(result.getData())) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("该组织“%s”尚未录入企业信息，请先到基础数据-税务信息界面录入企业信息", "TccitStandingBookFormPlugin_4",
									"taxc-tccit", new Object[0]),
							treeNode.getText()));
			TreeUtils.checkNode(this.getPageCache(), treeView, current);
			pageCache.put(CURRENT_TEMP_NODE, nodeId);
			return;
		}
		Boolean qysdsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainQysdsEnableByOrgId(Long.parseLong(nodeId)).getData();
		if (!qysdsEnable) {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("“%s”组织企业所得税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用。",
							"TccitStandingBookFormPlugin_5", "taxc-tccit", new Object[0]), treeNode.getText()));
			TreeUtils.checkNode(this.getPageCache(), treeView, current);
			pageCache.put(CURRENT_TEMP_NODE, nodeId);
			return;
		}
		// Uses the first record returned. The taxpayer type comes from its first category row, or
		// null when there are none.
		DynamicObject taxMain = result.getData().get(0);
        Optional<String> first = taxMain.getDynamicObjectCollection("categoryentryentity").stream().map(d -> d.getString("taxpayertype")).findFirst();
        String taxpayertype = null;
        if (first.isPresent()) {
            taxpayertype = first.get();
        }
        pageCache.put("taxpayertype", taxpayertype);
		// All checks passed, so the node becomes the accepted organisation and the rejected-node
		// marker is cleared.
		pageCache.remove(CURRENT_TEMP_NODE);
		pageCache.put(CURRENT_NODE, nodeId);
        String tab = this.getPageCache().get(CURRENT_TAB);
        loadCurrentTab(null == tab ? TAB : tab);
    }

    private void loadCurrentTab(String tabKey) {
        // The stored "0" counts as non-empty, so a repeated click on the selected node still loads
        // the list, with organisation 0.
        if (StringUtils.isEmpty(this.getPageCache().get(CURRENT_NODE))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "TccitStandingBookFormPlugin_0", "taxc-tccit", new Object[0]));
            return;
        }
        // Any other tab key loads nothing.
        if (TAB.equals(tabKey)) {
            loadProfitsCard();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        //构建树形结构
        OrgUtils.buildOrgTree(view, treeView, cache);
        // Chooses the starting node once the tree is built on first open.
        checkNode(treeView, cache);
    }

    private void refreshData() {
        TreeView treeView = getView().getControl(TREE_ORG);
        // Old nodes are removed first so the rebuild does not add them a second time.
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        //构建树形结构
        OrgUtils.buildOrgTree(view, treeView, cache);
        checkNode(treeView, cache);
    }

    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        String treeCache = pageCache.get(TREE_ORG);
        // No cached tree means nothing to search, and the user gets the same message as for no
        // match.
        if (treeCache == null) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TccitStandingBookFormPlugin_6", "taxc-tccit", new Object[0]));
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        if (!nodes.isEmpty()) {
            TreeView treeView = getView().getControl(TREE_ORG);
            // Only the first matching node is selected.
            TreeUtils.checkNode(this.getPageCache(), treeView, nodes.get(0).getId());
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TccitStandingBookFormPlugin_6", "taxc-tccit", new Object[0]));
        }
    }

    /**
     * Picks the node to select, in this order: the "orgid" passed to this screen, then the cached
     * accepted organisation if it is enabled and a tax main body, then the parent view's "org"
     * under the same two conditions. Otherwise it takes the first tree node.
     */
    private void checkNode(TreeView treeView, IPageCache cache) {
        Object orgid = getView().getFormShowParameter().getCustomParam("orgid");
        if (orgid != null) {
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
            return;
        }
        if (cache.get(CURRENT_NODE) != null) {
            String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
            if ("1".equals(status) && TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(cache.get(CURRENT_NODE))).getData()) {
                TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                return;
            }
        }

        DynamicObject org = null;
        // Reading the parent view's "org" field is wrapped in a catch. Any exception is logged and
        // leads to the first-node fallback.
        try {
            org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        } catch (Exception ee) {
            logger.error("获取组织异常", ee);
            org = null;
        }

        if (org != null && "1".equals(org.getString("enable")) && TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
            TreeUtils.checkNode(cache, treeView, org.getString("id"));
        } else {
            TreeUtils.checkFirstNode(cache, treeView);
        }
    }
}
