/*
 * Builds a tree of standing-book items and fills the card entry "entity" with the tax rules
 * attached to the clicked node, showing each node's rule count in its text. The page cache is the
 * shared state: searchAllLeaf stores a JSON list of leaf item ids under each item id, getNodeList
 * adds the top item's list and the root list under "0", and "currentnode" holds the focused node.
 * createTree must run first, from afterCreateNewData, because getNodeListCache and refreshRules
 * only read those cached lists. Node clicks, org or switch changes and the refresh operation all
 * reload rules for the cached node through refreshRules, loadCard and getrules.
 */
package kd.taxc.tccit.formplugin.rule;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class NewTccittzQueryPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    //entity区域
    private static Set<String> profigsKeys = Sets.newHashSet("cardflexpanelap12", "cardflexpanelap22", "cardentryflexpanelap42", "cardentryflexpanelap2", "cardflexpanelap4", "image", "cardentryflexpanelap32", "cardflexpanelap32", "cardentryflexpanelap52", "flex");
    /**
     * Model field of the switch that adds disabled rules to both the counts and the cards.
     */
    private static final String SHOWDISABLE = "showdisable";
    private static final String ORG = "org";

    @Override
    public void registerListener(EventObject e) {
        // Card panels and the image inside entry rows are registered here so that click can open
        // the row's rule form; tree clicks arrive through treeNodeClick instead.
        addClickListeners(new String[]{"toolbar"});
        //entity区域图标绑定事件
        addClickListeners(profigsKeys.toArray(new String[0]));
        //树节点绑定事件
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Seeds the root as the current node before any click, so a refresh or property change
        // always has a node to reload.
        this.getPageCache().put("currentnode", "0");
        // The org field is set from the default org id and then read back as a DynamicObject,
        // which is what getrules needs for org.get("id").
        this.getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
        createTree(org, false);

    }


    /**
     * Full build: getNodeList runs the recursive leaf search and fills the page cache, then the
     * tree is built, expanded one level, and the root is focused and loaded into the cards.
     */
    private void createTree(DynamicObject org, boolean showdisable) {
        List<TreeNode> nodeList = getNodeList(org, showdisable);
        TreeView treeView = this.getView().getControl("treeviewap");

        IPageCache cache = this.getPageCache();
        TreeUtils.build(treeView, nodeList, cache, false);
        TreeUtils.expand(treeView, cache, 1);

        // The root is added last in getNodeList, so the last node is the root ("0"), whose rules
        // are loaded below.
        treeView.focusNode(nodeList.get(nodeList.size() - 1));

        refreshRules("0");

        // Resets the current node to the root so later reloads match the focused node.
        this.getPageCache().put("currentnode", "0");
    }


    /**
     * Rebuilds the tree after an org or switch change without running searchAllLeaf again; the
     * counts come from the leaf lists cached by createTree. The node whose id equals currentnode
     * is focused again.
     */
    private void createTreeCache(DynamicObject org, boolean showdisable, String currentnode) {

        TreeView treeView = this.getView().getControl("treeviewap");
        List<TreeNode> nodeList = getNodeListCache(org, showdisable);
        //判断树节点是否存在

        TreeNode foucsnode = new TreeNode();
        // Linear search over the new nodes, root included; if ids repeat the last match wins, and
        // if none matches an empty TreeNode is focused.
        for (TreeNode node : nodeList) {
            if (node.getId().equals(currentnode)) {
                foucsnode = node;
            }

        }

        IPageCache cache = this.getPageCache();
        TreeUtils.build(treeView, nodeList, cache, false);
        TreeUtils.expand(treeView, cache, 1);
        treeView.focusNode(foucsnode);

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only events from treeviewap are handled; the clicked id is stored as currentnode before
        // loading, so a later refresh reloads the same node.
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "treeviewap")) {
            String id = (String) evt.getNodeId();
            this.getPageCache().put("currentnode", id);
            this.refreshRules(id);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //显示禁用规则的开关
        Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
        String name = e.getProperty().getName();
        // Only org and showdisable changes rebuild the tree. Counts and cards are recomputed for
        // the new org or switch state, while the leaf lists from the first build are reused.
        if (ORG.equals(name) || SHOWDISABLE.equals(name)) {
            DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
            String currentnode = this.getPageCache().get("currentnode");
            createTreeCache(org, showdisable, currentnode);
            this.refreshRules(currentnode);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The refresh operation takes the same path as an org or switch change: counts are rebuilt
        // from the cache and the current node's cards are reloaded.
        if (afterDoOperationEventArgs.getOperateKey().equals("refresh")) {

            Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
            DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
            String currentnode = this.getPageCache().get("currentnode");
            createTreeCache(org, showdisable, currentnode);
            this.refreshRules(currentnode);
        }
    }

    /**
     * 刷新规则
     *
     * @param number 单击的节点id
     */
    private void refreshRules(String number) {

        Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
        // The cache key is the node id, for example "0" for the root, and its value is the JSON
        // leaf list stored by getNodeList or searchAllLeaf. The rules of every leaf in that list
        // go into the cards.
        String schildlist = this.getPageCache().get(number);
        List<Long> list = SerializationUtils.fromJsonStringToList(schildlist, Long.class);
        // 设置card内容
        loadCard(list, showdisable);
    }

    private void loadCard(List<Long> number, boolean showdisable) {
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
        DynamicObject query = null;
        // Rows are cleared first so that cards from an earlier node never stay behind.
        this.getModel().deleteEntryData("entity");

        // Rows are only filled when the form's data type defines an entity property.
        if (this.getModel().getDataEntityType().getProperty("entity") != null) {
            DynamicObjectCollection rules = getrules(number, org, showdisable);
            int row;
            // Rows are written between beginInit and endInit, and updateView("entity") then pushes
            // the whole entry to the client once.
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                // One row per rule. For a node whose leaves hold 2 and 3 rules, five rows are
                // created.
                row = this.getModel().createNewEntryRow("entity");
                //获取规则id
                this.getModel().setValue("ruleid", rule.get("id"), row);
                this.getModel().setValue("rulename", rule.get("name"), row);
                this.getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                //获取表头项目名称
                query = QueryServiceHelper.queryOne("tpo_standingbook_items", "subtable.projname as projname"
                        , new QFilter[]{
                                new QFilter("subtable.id", "=", rule.get("standingbooks"))});
                String projname = query.getString("projname");
                this.getModel().setValue("type", projname, row);
                this.getModel().setValue("profitsenable", rule.get("enable"), row);
                this.getModel().setValue("ruletype", rule.get("ruletype"), row);

                // Styling is applied by row index after the row exists, so it has to come after
                // createNewEntryRow.
                setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            this.getModel().endInit();
            this.getView().updateView("entity");
        }


    }

    /**
     * @param org:组织
     * @param showdisable：是否显示禁用项
     * @param number：父节点下项目id
     * @return
     */
    private static DynamicObjectCollection getrules(List<Long> number, DynamicObject org, boolean showdisable) {
        // Returns an empty collection when org is null. Otherwise the rules of each leaf id in
        // number are appended in order, so the size is the sum over the leaves.
        DynamicObjectCollection rules = new DynamicObjectCollection();
        if (null != org) {
            // Collects the ids of rules shared to this org whose rule-entry type is standbook, so
            // that shared rules can appear next to the org's own private rules.
            ArrayList<Long> ruleids = new ArrayList<>();
            QFilter qFilter1 = new QFilter("orgentity.orgid", "=", org.get("id"));
            QFilter qFilter2 = new QFilter("ruleentity.type", "=", "standbook");
            DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sharing", "ruleentity.ruleid as ruleid", new QFilter[]{qFilter1, qFilter2});
            for (DynamicObject sharingRule : sharingRules) {
                Long ruleid = sharingRule.getLong("ruleid");
                ruleids.add(ruleid);
            }
            DynamicObjectCollection rule;
            // One query per leaf id. For a node with many leaves, this loop runs that many
            // database queries.
            for (Long id : number) {
                QFilter qFilter3 = new QFilter("org", "=", org.get("id"));
                QFilter qFilter4 = new QFilter("ruletype", "=", "private");
                QFilter qFilter5 = new QFilter("standingbooks", "=", id);
                QFilter qFilter6 = new QFilter("enable", "in", "1");
                QFilter qFilter7 = new QFilter("id", "in", ruleids);
                // When the switch is on, qFilter6 (enable in "1") is left out so disabled rules
                // are returned too. Otherwise each branch of the chain also adds qFilter6.
                if (showdisable) {
                    // The private-rule condition for this org and item is joined by or with the
                    // shared-id condition, and the result is then and-ed again with this item's
                    // id.
                    QFilter[] allfilter = {qFilter3.and(qFilter4).and(qFilter5).or(qFilter7).and(qFilter5)};
                    rule = QueryServiceHelper.query("tccit_standbook_rule_item", "id,enable,ruletype,name,modifytime,standingbooks", allfilter);
                    rules.addAll(rule);

                } else {
                    QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6)
                            .or(qFilter7).and(qFilter5).and(qFilter6)};
                    rule = QueryServiceHelper.query("tccit_standbook_rule_item", "id,enable,ruletype,name,modifytime,standingbooks", enalbefilter);
                    rules.addAll(rule);
                }

            }
        }
        return rules;
    }

    /**
     * 根据规则类型改变背景颜色和公式图标
     *
     * @param row
     * @param ruletype 规则类型
     */
    private void setBackgroundAndImage(int row, String ruletype) {
        // Any rule type other than "private", null included, gets the #E7F0FF background and the
        // swy_fp icon.
        Map<String, Object> propertiesMap = new HashMap(16);
        Map<String, Object> pmap = new HashMap(16);
        if ("private".equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }

        // The same bc and src map is sent for both the row's flex panel and its image.
        pmap.put("currentflex", propertiesMap);
        pmap.put("currentimage", propertiesMap);
        // setCustomProperties runs on the entity control for the given row index, with the
        // property map for each named child control.
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        //需要设置的属性名，属性值Map
        client.invokeControlMethod("entity", "setCustomProperties", new Object[]{row, pmap});

    }

    /**
     * 调规则列表
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Only clicks on the card keys in profigsKeys open a form. Toolbar clicks go through the
        // base handling.
        String key = ((Control) evt.getSource()).getKey();
        if (profigsKeys.contains(key)) {
            EntryGrid itemsEntity = this.getControl("entity");
            int[] selectRows = itemsEntity.getSelectRows();
            // Only the first selected row is used. With no selection, pkid stays null and the form
            // opens in add-new status.
            Object pkid = selectRows.length > 0 ? this.getModel().getValue("ruleid", selectRows[0]) : null;
            //点击进度图标时以新增状态打开规则表单
            if (key.contains("profits") && !"flex".equals(key)) {
                pkid = null;
            }
            this.openRuleForm("tccit_standbook_rule_item", pkid);
        }

    }

    /**
     * Opens the rule bill in a new main tab. A null pkid gives ADDNEW, otherwise EDIT on that key.
     * pkid and this form's own ruletype custom param are passed along, and the close callback uses
     * formId as its action id.
     */
    private void openRuleForm(final String formId, final Object pkid) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap();
        customParams.put("pkid", pkid);
        customParams.put("ruletype", this.getView().getFormShowParameter().getCustomParams().get("ruletype"));
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 搜索所有叶子节点，并存储每个节点下所有叶子节点
     */
    private List<Long> searchAllLeaf(Long currentid) {
        // Walks the item tree by parentid. An item with no children is its own only leaf. Each
        // child is searched, its list is cached as JSON under the child id, and then either the
        // child id (list size 1) or a new recursive result is added. Example: item 10 with
        // childless children 11 and 12 caches [11] under 11 and [12] under 12, and returns [11,
        // 12].
        QFilter filter1 = new QFilter("subtable.parentid", "=", currentid);
        ArrayList<Long> leaflist = new ArrayList<Long>();
        DynamicObjectCollection dcs1 = null;
        // 根据项目id获取后代项目（单层）
        dcs1 = QueryServiceHelper.query("tpo_standingbook_items", "subtable.id as id", new QFilter[]{filter1});
        if (dcs1.isEmpty()) {
            leaflist.add(currentid);
        } else {
            for (DynamicObject child : dcs1) {
                Long childid = Long.parseLong(child.getString("id"));
                List<Long> curentchildlist = searchAllLeaf(childid);
                String schildlist = SerializationUtils.toJsonString(curentchildlist);
                this.getPageCache().put(child.getString("id"), schildlist);
                if (1 == curentchildlist.size()) {
                    leaflist.add(childid);
                } else {
                    leaflist.addAll(searchAllLeaf(childid));
                }
            }

        }
        return leaflist;
    }


    public List<TreeNode> getNodeList(DynamicObject org, boolean showdisable) {

        List<TreeNode> nodeList = new ArrayList<TreeNode>();
        List<Long> list = new ArrayList<Long>();

        DynamicObjectCollection collection = new DynamicObjectCollection();
        int sumchild = 0;

        TreeNode root = new TreeNode();
        root.setId("0");

        // Items are selected by project number containing 2021 and typecopy zfjgsys. filter3
        // narrows this to the single top item with parentid 0.
        QFilter filter1 = new QFilter("subtable.projnumber", "like", "%2021%");
        QFilter filter2 = new QFilter("subtable.typecopy", "in", "zfjgsys");
        QFilter filter3 = new QFilter("subtable.parentid", "=", 0L);
        DynamicObjectCollection res = QueryServiceHelper.query("tpo_standingbook_items", "subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{filter1,
                filter2});
        collection.addAll(res);
        // queryOne picks the top item whose subtree the leaf search walks.
        DynamicObject zfjgsys = QueryServiceHelper.queryOne("tpo_standingbook_items", "subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{
                filter1, filter2, filter3});
        String zfjgsysId = zfjgsys.getString("id");

        //顶层项目下所有叶子节点id
        List<Long> accerlist = searchAllLeaf(Long.parseLong(zfjgsysId));
        // The top item's own list is cached here, because searchAllLeaf caches only the
        // descendants of the id it starts from.
        String acceschildlist = SerializationUtils.toJsonString(accerlist);
        this.getPageCache().put(zfjgsysId, acceschildlist);
        for (DynamicObject entry : collection) {

            String Id = entry.getString("id");
            String name = entry.getString("projname");
            String parentid = entry.getString("parentid");

            // Each item becomes a node with text "name(count)", where count is the number of rules
            // over its cached leaf list. For example, an item with 4 matching rules reads
            // "name(4)".
            TreeNode leftRoot = new TreeNode();
            leftRoot.setParentid(parentid);
            leftRoot.setId(Id);


            String schildlist = this.getPageCache().get(Id);
            List<Long> childlist = SerializationUtils.fromJsonStringToList(schildlist, Long.class);
            int currentunm = getrules(childlist, org, showdisable).size();

            // 根节点的规则统计
            if (parentid.equals("0")) {
                // Only items whose parentid is "0" feed the root. Their counts are summed into the
                // root text and their leaf ids form the root list cached under "0".
                sumchild += currentunm;
                list.addAll(childlist);
            }
            String num = String.valueOf(currentunm);
            leftRoot.setText(name + "(" + num + ")");

            nodeList.add(leftRoot);

        }
        // 创建根节点
        root.setText(String.format(ResManager.loadKDString("全部(%s)", "NewTccittzQueryPlugin_0", "taxc-tccit", new Object[0]), sumchild));
        // 存储根节点下所有叶子节点id
        String schildlist = SerializationUtils.toJsonString(list);
        this.getPageCache().put("0", schildlist);
        // The root is added last, and createTree relies on this when it focuses the last node.
        nodeList.add(root);
        return nodeList;
    }

    //开关缓存
    public List<TreeNode> getNodeListCache(DynamicObject org, boolean showdisable) {

        // Produces the same node texts as getNodeList but skips the top-item query and the leaf
        // search. It reads the lists already cached and leaves the "0" list unchanged, so only the
        // counts follow org and showdisable.
        int sum = 0;
        TreeNode root = new TreeNode();
        root.setId("0");
        List<TreeNode> nodeList = new ArrayList<TreeNode>();


        DynamicObjectCollection collection = new DynamicObjectCollection();


        QFilter filter1 = new QFilter("subtable.projnumber", "like", "%2021%");
        QFilter filter2 = new QFilter("subtable.typecopy", "in", "zfjgsys");
        DynamicObjectCollection res = QueryServiceHelper.query("tpo_standingbook_items", "subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{filter1,
                filter2});
        collection.addAll(res);

        for (DynamicObject entry : collection) {

            String Id = entry.getString("id");
            String name = entry.getString("projname");
            String parentid = entry.getString("parentid");

            TreeNode leftRoot = new TreeNode();
            leftRoot.setParentid(parentid);
            leftRoot.setId(Id);

            String schildlist = this.getPageCache().get(Id);
            List<Long> childlist = SerializationUtils.fromJsonStringToList(schildlist, Long.class);
            int currentunm = getrules(childlist, org, showdisable).size();

            // 根节点的规则统计
            if (parentid.equals("0")) {
                sum += currentunm;
            }
            String num = String.valueOf(currentunm);
            leftRoot.setText(name + "(" + num + ")");

            nodeList.add(leftRoot);
        }

        root.setText(String.format(ResManager.loadKDString("全部(%s)", "NewTccittzQueryPlugin_0", "taxc-tccit", new Object[0]), sum));
        nodeList.add(root);
        return nodeList;
    }

}
