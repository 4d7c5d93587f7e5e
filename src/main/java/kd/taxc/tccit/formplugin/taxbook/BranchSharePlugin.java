/*
 * Runs a form page that shows the summary schemes valid in the chosen tax period as a tree and
 * embeds a list of branch-share bills filtered by the clicked node. afterCreateNewData caches the
 * user's organisation permissions and builds the tree. createTreeView then selects a node, which
 * fires treeNodeClick and then changeNode to rebuild the child list. beforeItemClick handles or
 * checks each toolbar item before forwarding it to that list. The page cache holds the state these
 * methods share: current node, node id string, child page id, permission data, and a snapshot of
 * the period's share records.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tccit.business.taxbook.BranchShareServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;

/**
 * Acts both as the form plugin and as the tree's click listener, so tree clicks made from code
 * through setDefaultNode arrive in treeNodeClick just as user clicks do.
 */
public class BranchSharePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final Log LOGGER = LogFactory.getLog(BranchSharePlugin.class);

    /*********** 组控件KEY ***********/
    /*查询条件*/
    private static final String KEY_SEARCH = "entitysearchap";
    /*树形控件*/
    private static final String KEY_TREEVIEW = "orgtree";
    /*工具栏*/
    private static final String KEY_TOOLBAR = "toolbarap";

    /******** 自定义参数KEY ***********/
    //查询条件 是否有对应树节点的权限
    private static final String NO_RIGHT = "noRight";
    //当前选中树节点的id
    private static final String CURRENT_NODE = "CURRENT_NODE";
    //全部节点的id 以,号隔开，作为子单据参数
    private static final String NODEIDS = "nodeIds";
    //查询条件控件的过滤条件
    private static final String FILTERORG = "filterOrg";
    //所属税期
    private static final String PERIOD = "period";
    /*根节点标识Key*/
    private static final String IS_ROOT = "isRoot";
    /*** 分公司分摊表单数据包实体标识*/
    private static final String ENTITY_NAME = "tccit_branch_share_bill";
    /*子页面ID*/
    private static final String LISTCONTENT = "listcontent";

    /*** 单据列表控件标识*/
    private static final String BILLLISTAP = "billlistap";

    /*** 子单据，汇总方案实体标识*/
    private static final String ORG_GROUP_ENTITY_NAME = "tctb_org_group_latest";

    /**
     * Id of the synthetic root node; it must stay numeric because treeNodeClick parses every
     * clicked id with Long.parseLong, and selecting it makes changeNode pass every scheme id to
     * the child list.
     */
    private static final String ROOT_NODE_ID = "0";

    @Override
    public void initialize() {
        // Registering here and on the toolbar is what routes tree clicks to treeNodeClick and
        // toolbar clicks to beforeItemClick.
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners(KEY_TOOLBAR);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search sl = this.getControl(KEY_SEARCH);
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getControl(KEY_TREEVIEW);

        // On Enter with text, it first caches whether the user lacks permission for the
        // organisations matching the text, then lets SearchUtil match the lower-cased, trimmed
        // text against each node's "number" data, which createTreeView stores on every scheme
        // node.
        sl.addEnterListener(searchEnterEvent -> {
            if (!StringUtil.isEmpty(searchEnterEvent.getText())) {
                List<String> dataKey = new ArrayList<>();
                dataKey.add("number");
                pageCache.put(NO_RIGHT, String.valueOf(currentOrgNoRight(pageCache, searchEnterEvent.getText())));
                SearchUtil.searchMember(searchEnterEvent.getText().toLowerCase().trim(), false, view, pageCache, treeView, KEY_TREEVIEW, dataKey);
            } else {
                // Blank input only resets the "_resultlist" cache entry and shows a tip; no search
                // is run.
                this.getPageCache().put("_resultlist", null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键", "BranchSharePlugin_0", "taxc-tccit"));
            }
        });
        this.addClickListeners("searchbefore", "searchnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pageCache = getPageCache();
        DynamicObjectCollection dcs = TreeUtils.getOrgLists();
        // With no organisations at all, it returns before the permission entries are cached or the
        // tree is built, so later readers of "hasPermOrgs" find nothing.
        if (dcs == null || dcs.isEmpty()) {
            return;
        }

        // Both permission values are stored as strings; currentOrgNoRight and createTreeView parse
        // them back as JSON, so this must run before either is used.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        pageCache.put("hasAllOrgPerm", Objects.toString(hasPermOrgResult.hasAllOrgPerm()));
        pageCache.put("hasPermOrgs", Objects.toString(hasPermOrgResult.getHasPermOrgs()));

        Date period = (Date) this.getModel().getValue(PERIOD);
        createTreeView(period);
    }

    private void createTreeView(Date period) {
        // Without a period no scheme validity can be judged, so the existing tree is left
        // untouched and only an error is shown.
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return;
        }
        List<Long> hasPermOrgs = SerializationUtils.fromJsonStringToList(getPageCache().get("hasPermOrgs"), Long.class);
        // Only schemes the user has organisation permission for and that are enabled for this
        // period become child nodes under the root.
        List<DynamicObject> enableOrgs = BranchTaxbookBusinessService.queryEnableOrgGroups(hasPermOrgs, period);

        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        // The tree is cleared first because this method is also called from refresh, period
        // changes and expired-scheme handling, and it must not duplicate nodes.
        tree.deleteAllNodes();
        //节点集合
        List<TreeNode> nodeList = new ArrayList<>(enableOrgs.size());
        /*根节点*/
        TreeNode parentNode = new TreeNode();
        parentNode.setParentid("");
        parentNode.setId(ROOT_NODE_ID);
        parentNode.setText(ResManager.loadKDString("汇总方案名称", "BranchSharePlugin_16", "taxc-tccit"));
        nodeList.add(parentNode);

        StringBuilder nodeIds = new StringBuilder(ROOT_NODE_ID);

        for (DynamicObject enableOrg : enableOrgs) {
            String id = enableOrg.getString("id");
            TreeNode leftRoot = new TreeNode();
            leftRoot.setParentid(ROOT_NODE_ID);
            leftRoot.setId(id);
            leftRoot.setText(enableOrg.getString("name"));
            Map<String, String> data = new HashMap<>();
            data.put("number", enableOrg.getString("number"));
            leftRoot.setData(data);
            nodeList.add(leftRoot);
            nodeIds.append(id).append(",");
        }
        // The last character is dropped as a trailing separator; with no schemes this removes the
        // root id itself, leaving an empty string, so changeNode skips isChangedGroup for the
        // root.
        nodeIds.deleteCharAt(nodeIds.length() - 1);
        getPageCache().put(NODEIDS, nodeIds.toString());
        TreeUtils.build(tree, nodeList, getPageCache(), false);
        //刷新树结构标识
        getView().getPageCache().put("isRefresh", "true");
        String currentNodeId = getPageCache().get(CURRENT_NODE);
        // A previously chosen scheme is kept only if it is not the root and its id still occurs in
        // the new id string; otherwise the default scheme for the login organisation is selected.
        if (EmptyCheckUtils.isNotEmpty(currentNodeId) && !ROOT_NODE_ID.equals(currentNodeId) && nodeIds.toString().contains(currentNodeId)) {
            /*选中前一次选择的节点*/
            setDefaultNode(tree, currentNodeId);
        } else {
            long loginOrgId = RequestContext.get().getOrgId();
            String defaultOrgGroup = BranchTaxbookBusinessService.getDefaultOrgGroup(loginOrgId, enableOrgs);
            setDefaultNode(tree, defaultOrgGroup);
        }
        // Only the first level under the root is expanded, which shows all scheme nodes.
        TreeUtils.expand(tree, getPageCache(), 1);
    }

    /**
     * Focusing the node and firing a click from code runs the full treeNodeClick path, including
     * the permission check and the child-list reload.
     */
    private void setDefaultNode(TreeView tree, String defaultNodeId) {
        TreeNode node = TreeUtils.getTreeNode(getPageCache(), tree, defaultNodeId);
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // A cleared period does not rebuild the tree; it clears the period in the child list's
        // cache and refreshes it. This needs the child page id that changeNode stored earlier.
        if (PERIOD.equals(name)) {
            Object newValue = changeSet[0].getNewValue();
            if (Objects.isNull(newValue)) {
                IFormView childView = this.getView().getView(this.getPageCache().get(LISTCONTENT));
                childView.getPageCache().put(PERIOD, null);
                childView.invokeOperation("refresh");
                this.getView().sendFormAction(childView);
            } else {
                // For a new period, the remembered node is dropped so createTreeView chooses the
                // default scheme instead of reselecting one that may not exist in the new period.
                getPageCache().remove(CURRENT_NODE);
                createTreeView((Date) newValue);
            }
        }
    }

    /**
     * 树节点单击事件
     *
     * @param evt TreeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String current = getPageCache().get(CURRENT_NODE);
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        TreeNode treeNode = TreeUtils.getTreeNode(getPageCache(), treeView, nodeId);
        // The click is refused only when the user lacks permission for every organisation row of
        // the scheme; a scheme with no matching record counts as permitted.
        if (currentOrgGroupNoRight(Long.parseLong(nodeId))) {

            if ((null != treeNode)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "当前用户没有“%s”组织的权限，请联系管理员。",
                        "BranchSharePlugin_3", "taxc-tccit"), treeNode.getText()));
            }
            // The tree's check mark goes back to the previously current node, so the tree and the
            // child list, which was not reloaded, keep showing the same scheme.
            TreeUtils.checkNode(getPageCache(), treeView, current);
            return;
        }
        this.getView().showLoading(null);
        changeNode(nodeId);
        this.getView().hideLoading();

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 获取点击的菜单项标识
        String itemKey = evt.getItemKey();
        // Every toolbar item needs the embedded list, so nothing happens until changeNode has
        // shown it and stored its page id.
        IFormView childView = this.getView().getView(this.getPageCache().get(LISTCONTENT));
        if (childView == null) {
            return;
        }
        BillList billList = childView.getControl(BILLLISTAP);
        Date period = (Date) getModel().getValue(PERIOD);
        // viewsumscheme and refresh are fully handled here and never forwarded. datacollect,
        // calcshare and submit are forwarded only if their checks pass. Any other item first
        // stamps operator data on the selected rows.
        if ("viewsumscheme".equals(itemKey)) {
            doViewSumScheme(period);
            return;
        } else if ("refresh".equals(itemKey)) {
            createTreeView(period);
            return;
        } else if ("datacollect".equals(itemKey)) {
            if (doDataCollect(billList, period)) return;
        } else if ("calcshare".equals(itemKey)) {
            if (doCalcShare(billList, period)) return;
        } else if ("submit".equals(itemKey)) {
            if (!checkShareRate(billList.getSelectedRows().getPrimaryKeyValues(), period))
                return;
        } else {
            // 自定义业务逻辑
            writeOperate(billList.getSelectedRows().getPrimaryKeyValues(), itemKey);
            // Stamping happens before the child list runs the item, so the operator and time are
            // saved even if the list's own operation later fails.
            billList.refresh();
        }
        // The child list receives the item under a "bar"-prefixed key. sendFormAction then pushes
        // the child view's pending updates to the client.
        billList.itemClick("bar" + itemKey, itemKey);
        getView().sendFormAction(childView);
    }

    /**
     * Returns true only if both checks pass. First, each selected bill's rate must lie in [0,1]; a
     * rate of 1.2 gives ONE.compareTo(1.2) = -1, so the first such bill stops the check with an
     * error.
     */
    private boolean checkShareRate(Object[] ids, Date period) {
        List<String> msgList = new ArrayList<>();
        DynamicObject[] load = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        for (DynamicObject obj : load) {
            BigDecimal sharerate = obj.getBigDecimal("sharerate");
            if (BigDecimal.ZERO.compareTo(sharerate) > 0 || BigDecimal.ONE.compareTo(sharerate) < 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("%s（税务组织）当前分配比例超出数值范围[0,1]，请检查并修改分配比例明细数据。", "BranchShareServiceHelper_6", "taxc-tccit"), obj.getString("org.name")));
                return false;
            }

        }
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(period);
        QFilter periodFilter = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        //当前提交的所有税表
        Map<String, String> sumschemeMap = Arrays.stream(load).collect(Collectors.toMap(k -> k.getDynamicObject("sumscheme").getString("id"), v -> v.getDynamicObject("sumscheme").getString("name"), (key1, key2) -> key1));
        for (Map.Entry<String, String> entry : sumschemeMap.entrySet()) {
            String key = entry.getKey();
            QFilter sumschemeFilter = new QFilter("sumscheme", "=", Long.parseLong(key));
            // The total covers all usable bills of the scheme within the period's calendar year,
            // not only the selected ones.
            DynamicObjectCollection rateList = QueryServiceHelper.query(ENTITY_NAME, "sharerate", new QFilter[]{sumschemeFilter, periodFilter, usableFilter});
            BigDecimal sumrate = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(rateList)) {
                sumrate = rateList.stream().map(e -> e.getBigDecimal("sharerate")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // compareTo ignores scale, so a total of 1.00 passes. A scheme whose bills give 0.6
            // and 0.3 totals 0.9 and adds a message.
            if (sumrate.compareTo(BigDecimal.ONE) != 0) {
                String msg = ResManager.loadKDString("汇总方案<%1$s>分配比例合计值为%2$s，不等于1，请检查并修改分配比例明细数据", "BranchSharePlugin_4", "taxc-tccit");
                msgList.add(String.format(msg, entry.getValue(), sumrate));
            }
        }
        if (CollectionUtils.isEmpty(msgList))
            return true;
        // Several failing schemes are joined into one message, one line each, and shown as a
        // failed operation result; a single failure is shown as a plain error notification.
        if (msgList.size() > 1) {
            String showMsg = msgList.stream().collect(Collectors.joining(System.getProperty("line.separator")));
            this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(showMsg);
            getView().showOperationResult(operationResult);
        } else {
            getView().showErrorNotification(msgList.get(0));
        }
        return false;
    }

    /**
     * A true result tells beforeItemClick to stop. That happens only when the helper throws a
     * business exception, whose message is shown. On success the list is refreshed and calcshare
     * is still forwarded to the child list.
     */
    private boolean doCalcShare(BillList billList, Date period) {
        String nodeId = this.getPageCache().get(CURRENT_NODE);
        try {
            BranchShareServiceHelper.doCalcShare(this.getView(), nodeId, period);
            this.getView().showSuccessNotification(ResManager.loadKDString("已重新计算分配比例", "BranchSharePlugin_2", "taxc-tccit"));
            billList.refresh();
        } catch (KDBizException kdBizException) {
            getView().showErrorNotification(kdBizException.getMessage());
            return true;
        }
        return false;
    }

    private boolean doDataCollect(BillList billList, Date period) {
        // A true result tells beforeItemClick to stop; a missing period stops collection before
        // anything is forwarded.
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return true;
        }
        String nodeId = this.getPageCache().get(CURRENT_NODE);
        int selectedRowCount = billList.getSelectedRows().size();
        // With no rows selected, collection on the root node is refused. On a scheme node every
        // row is selected, so the forwarded datacollect covers the whole list.
        if (selectedRowCount == 0) {
            if (ROOT_NODE_ID.equals(nodeId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要采集数据的组织", "BranchSharePlugin_8", "taxc-tccit"));
                return true;
            }
            billList.selectAllRows();
        }
        return false;
    }

    private void doViewSumScheme(Date period) {
        // 点击查看汇总方案
        String currentNode = this.getPageCache().get(CURRENT_NODE);
        // The root or no current node cannot be opened as a bill, because the current node id is
        // used directly as the scheme's primary key below.
        if (EmptyCheckUtils.isEmpty(currentNode) || ROOT_NODE_ID.equals(currentNode)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择具体的汇总方案", "BranchSharePlugin_6", "taxc-tccit"));
            return;
        }
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return;
        }
        // Opens the scheme bill read-only in a new main tab, then records a view log entry for
        // that scheme.
        PageShowCommon.showBill(ShowType.MainNewTabPage, "tctb_org_group_latest", Long.parseLong(currentNode), this.getView(), null, OperationStatus.VIEW);
        BranchShareServiceHelper.addViewSumSchemeLog(currentNode);
    }

    /**
     * Returns the scheme with the latest invalid date that matches the given filter, the tax type,
     * status "2", and a validity that overlaps the period's year: effective on or before year end,
     * and invalid on or after year start or never. Returns null when none matches.
     */
    private DynamicObject queryOrgGroup(QFilter orgFilter) {
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");

        Date period = (Date) getModel().getValue("period");
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter("effectdate", "<=", lastDateOfYear).and(new QFilter("invaliddate", ">=", firstDateOfYear).or(new QFilter("invaliddate", "=", null)));
        // The first query fetches only the id of the top match, so the second load can read the
        // organisation rows with only the fields the callers need.
        DynamicObject[] load = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id",
                new QFilter[]{taxtypeFilter, statusFilter, dateFilter, orgFilter}, "invaliddate desc", 1);
        if (load == null || load.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ORG_GROUP_ENTITY_NAME, "id,orgrow.orgid,orgrow.declaration,orgrow.shareid,participation",
                new QFilter[]{new QFilter("id", "=", load[0].get("id"))});
    }

    /**
     * 切换树节点，刷新子单据数据包列表
     *
     * @param nodeId 节点id
     */
    private void changeNode(String nodeId) {
        Map<String, Object> customParams = new HashMap<>();
        /*根节点被选中*/
        String nodes = ROOT_NODE_ID.equals(nodeId) ? this.getPageCache().get(NODEIDS) : nodeId;

        customParams.put(NODEIDS, nodes);
        customParams.put(FILTERORG, this.getPageCache().get(FILTERORG));

        Date period = (Date) getModel().getValue(PERIOD);

        // With no period, CURRENT_NODE stays unchanged and the child list is not reloaded.
        if (period == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return;
        }

        TreeView treeView = this.getControl(KEY_TREEVIEW);
        TreeNode root = TreeUtils.getCache(getPageCache(), treeView.getKey(), TreeNode.class);
        if (root != null && StringUtils.equals(nodeId, root.getId())) {
            customParams.put(IS_ROOT, Boolean.TRUE);
        }
        // The scheme-change check runs before CURRENT_NODE is updated. Its warnings only notify
        // the user, and the child list is still shown afterwards.
        if (StringUtil.isNotBlank(nodes))
            isChangedGroup(nodes, period);
        customParams.put(PERIOD, DateUtils.format(period));
        this.getPageCache().put(CURRENT_NODE, nodeId);

        // The returned page id is what beforeItemClick and propertyChanged later use to find the
        // child list, so it must be stored each time the list is reloaded.
        String childPageId = PageShowCommon.showBillList(LISTCONTENT, ENTITY_NAME, this.getView(), customParams);
        /*记录父子单据页面缓存里*/
        this.getPageCache().put(LISTCONTENT, childPageId);
    }

    /**
     * Warns when a scheme or its organisations changed after its share records were produced. It
     * compares the current scheme rows with the cached snapshot of the period's records, grouped
     * by scheme id.
     */
    private void isChangedGroup(String nodeIds, Date period) {
        List<Long> nodeList = Arrays.stream(nodeIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] orgGroups = BranchTaxbookBusinessService.queryOrgGroup(nodeList);

        String isRefresh = this.getView().getPageCache().get("isRefresh");
        // The snapshot is taken only once after each tree build, while the flag is "true", and
        // clicks after that reuse the cached copy.
        if (StringUtil.isNotBlank(isRefresh) && "true".equals(isRefresh)) {
            DynamicObjectCollection periodTaxbookData = BranchTaxbookBusinessService.getPeriodTaxbookData(period);
            Map<String, List<DynamicObject>> oldTaxbook = periodTaxbookData.stream().collect(Collectors.groupingBy(e -> e.getString("sumscheme")));
            String oldTaxbookStr = SerializationUtils.serializeToBase64(oldTaxbook);
            this.getPageCache().put("oldTaxbook", oldTaxbookStr);
            this.getView().getPageCache().put("isRefresh", "false");
        }
        String isRoot = getPageCache().get(IS_ROOT);
        if (("true".equals(isRoot))) {
            return;
        }
        // No scheme found for the ids means the scheme is no longer valid, so the tree is rebuilt
        // for the same period.
        if (orgGroups.length <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前方案已失效！", "BranchSharePlugin_17", "taxc-tccit"));
            createTreeView(period);
            return;
        }
        Map<String, List<DynamicObject>> oldTaxbook = (Map<String, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("oldTaxbook"));
        if (oldTaxbook.size() <= 0) {
            return;
        }
        // Only the first returned scheme is compared. Schemes without records in the snapshot are
        // skipped because there is nothing to compare.
        String groupId = orgGroups[0].getString("id");
        String groupName = orgGroups[0].getString("name");
        List<DynamicObject> taxbookList = oldTaxbook.get(groupId);
        if (CollectionUtils.isEmpty(taxbookList))
            return;
        DynamicObjectCollection orgrow = orgGroups[0].getDynamicObjectCollection("orgrow");
        Optional<DynamicObject> gtotalOrg = orgrow.stream().filter(e -> "2".equals(e.getString("declaration"))).findFirst();
        Optional<DynamicObject> ttotalOrg = taxbookList.stream().filter(e -> "2".equals(e.getString("declaration"))).findFirst();
        // The row with declaration "2" must belong to an organisation enabled at the start of the
        // period's year, or the scheme is treated as expired. If that row's shareid flag is set,
        // the records must also contain a declaration "2" entry whose shareid flag is set.
        if (gtotalOrg.isPresent()) {
            DynamicObject object = gtotalOrg.get();
            long aLong = object.getDynamicObject("orgid").getLong("id");
            List<Long> enableOrg = BranchTaxbookBusinessService.filterEnableOrg(Collections.singletonList(aLong), DateUtils.getFirstDateOfYear(period));
            if (CollectionUtils.isEmpty(enableOrg)) {
                getView().showErrorNotification(ResManager.loadKDString("当前方案已失效！", "BranchSharePlugin_17", "taxc-tccit"));
                createTreeView(period);
                return;
            }
            if (object.getBoolean("shareid")) {
                if (!ttotalOrg.isPresent()) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit"), groupName));
                    return;
                }
                if (!ttotalOrg.get().getBoolean("shareid")) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit"), groupName));
                    return;
                }
            }

        }

        // Declaration "3" rows are narrowed to organisations returned by getNsztOrg and enabled at
        // year start. They are matched against records with hbfnszt "1" and declaration "3", keyed
        // by organisation; on duplicate keys the first record is kept.
        List<Long> collect1 = orgrow.stream().filter(e -> "3".equals(e.getString("declaration"))).map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());

        List<Long> groupNsztOrg = BranchTaxbookBusinessService.getNsztOrg(collect1);

        List<Long> enableGroupList = BranchTaxbookBusinessService.filterEnableOrg(groupNsztOrg, DateUtils.getFirstDateOfYear(period));
        List<DynamicObject> gList = orgrow.stream().filter(e -> enableGroupList.contains(e.getDynamicObject("orgid").getLong("id"))).collect(Collectors.toList());
        Map<Long, DynamicObject> tMap = taxbookList.stream().filter(e -> "1".equals(e.getString("hbfnszt"))).filter(e -> "3".equals(e.getString("declaration"))).collect(Collectors.toMap(k -> k.getLong("org"), Function.identity(), (v1, v2) -> v1));
        // A count mismatch only warns and carries on. The loop below stops at the first enabled
        // row that has no record or whose shareid string differs.
        if (gList.size() != tMap.size()) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit"), groupName));
        }
        for (DynamicObject row : gList) {
            DynamicObject taxbook = tMap.get(row.getDynamicObject("orgid").getLong("id"));
            if (Objects.isNull(taxbook)) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit"), groupName));
                return;
            }
            if (!row.getString("shareid").equals(taxbook.getString("shareid"))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit"), groupName));
                return;
            }
        }

    }

    private boolean currentOrgGroupNoRight(long orgId) {
        QFilter orgFilter = new QFilter("id", "=", orgId);
        DynamicObject orgGroup = queryOrgGroup(orgFilter);
        if (orgGroup == null) {
            return false;
        }
        // allMatch is true for an empty row collection, so a scheme with no organisation rows
        // counts as having no permission.
        return orgGroup.getDynamicObjectCollection("orgrow")
                .stream().allMatch(d -> currentOrgNoRight(getPageCache(), d.getString("orgid.id")));
    }

    /**
     * Returns true when the user lacks permission. With all-organisation permission it returns
     * false right away, and the permitted-id list is never consulted.
     */
    private boolean currentOrgNoRight(IPageCache pageCache, String nodeId) {
        Boolean hasAllOrgPerm = SerializationUtils.fromJsonString(pageCache.get("hasAllOrgPerm"), boolean.class);
        List<Long> hasPermOrgs = SerializationUtils.fromJsonStringToList(pageCache.get("hasPermOrgs"), Long.class);
        // Numeric text is treated as an organisation id. Other text is matched as a substring of
        // organisation numbers or names, and the user counts as having no permission when no match
        // is permitted, including when nothing matches.
        if (StringUtils.isNumeric(nodeId)) {
            return ((null == hasAllOrgPerm || !hasAllOrgPerm) && !hasPermOrgs.contains(Long.parseLong(nodeId)));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("number", "like", "%" + nodeId + "%").or("name", "like", "%" + nodeId + "%")});
        return ((null == hasAllOrgPerm || !hasAllOrgPerm) && collection.stream().noneMatch(v -> hasPermOrgs.contains(v.getLong("id"))));
    }

    /**
     * Stamps the operator name and a formatted time on each selected bill that passes the status
     * checks, saving each bill on its own.
     */
    private static void writeOperate(Object[] ids, String itemKey) {
        for (Object id : ids) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
            String billstatus = dynamicObject.getString("billstatus");
            String declaration = dynamicObject.getString("declaration");
            String participation = dynamicObject.getString("participation");
            // Because && binds tighter than ||, a bill is skipped when declaration is "2" with
            // participation "false", or when its status is "A" for any item except submit.
            if ("2".equals(declaration) && "false".equals(participation) || ("A".equals(billstatus) && !"submit".equals(itemKey)))
                continue;
            //已提交的数据不能被再提交，且只能进行撤销操作
            if (("B".equals(billstatus) && "submit".equals(itemKey)) || ("B".equals(billstatus) && "unaudit".equals(itemKey)) || ("C".equals(billstatus) && !"unaudit".equals(itemKey))) {
                // For example, a status "C" bill passes with unaudit and is stamped, while the
                // same bill with submit is skipped.
                continue;
            }
            RequestContext context = RequestContext.get();
            dynamicObject.set("operator", context.getUserName());
            dynamicObject.set("operatetime", DateUtils.formatHMS(new Date()));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }


}
