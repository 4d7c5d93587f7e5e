/*
 * Drives a rule query page: a tree of rule categories on the left and an entry grid of rule cards
 * that lists the rules under the selected node. On a new page the default org is set and the tree
 * is built with root id "0" focused, which loads every rule. Tree clicks, changes to the org or
 * showdisable fields, and the "refresh" operation rebuild the grid, and for the last two also the
 * tree, using the node id held in the page cache under "currentnodeid". Clicking a card opens the
 * tccit_year_rule form in a new tab, editing the selected rule or adding a new one.
 */
package kd.taxc.tccit.formplugin.rule;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tccit.business.rule.RuleQueryService;

/**
 * @Description 内嵌应用查询
 */
public class NewTccitnbRuleQueryPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	
	private static Log logger = LogFactory.getLog(NewTccitnbRuleQueryPlugin.class);
	/**
	 * Keys of the card panels and image inside each grid row; they are registered as click
	 * targets, and click() treats any of them as a request to open the rule form.
	 */
	private static Set<String> profigsKeys = Sets.newHashSet("cardflexpanelap12", "cardflexpanelap22", "cardentryflexpanelap42",
			"cardentryflexpanelap2", "cardflexpanelap4", "image", "cardentryflexpanelap32", "cardflexpanelap32", "cardentryflexpanelap52","flex");
	private static final String SHOWDISABLE = "showdisable";
	private static final String ORG = "org";
	
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("toolbar");
		// Each card key needs its own listener so that click() receives it.
		addClickListeners(profigsKeys.toArray(new String[] {}));
		TreeView treeView = this.getView().getControl("treeviewap");
		// Routes node clicks from the tree control to treeNodeClick.
		treeView.addTreeNodeClickListener(this);
	}
	
	/**
	 * 新建时创建树
	 * 
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// "0" is the root node id; refreshRules reads it as "load all rules".
		this.getPageCache().put("currentnodeid", "0");
		getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		// The first build always hides disabled rules, whatever the showdisable field holds.
		createTree(org, false);
	}
	
	/**
	 * 创建树
	 * 
	 * @param org
	 * @param showdisable
	 */
	private void createTree(DynamicObject org, boolean showdisable) {
		// nodeList.get(0) below needs at least one node; an empty list throws
		// IndexOutOfBoundsException.
		List<TreeNode> nodeList = RuleQueryService.getNodeList(org, showdisable);
		TreeView treeView = this.getView().getControl("treeviewap");
		IPageCache cache = this.getPageCache();
		TreeUtils.build(treeView, nodeList, cache, false);
		TreeUtils.expand(treeView, cache, 1);
		// The first node is focused as the root, matching the "0" passed to refreshRules and
		// cached next.
		treeView.focusNode(nodeList.get(0));
		refreshRules("0");
		this.getPageCache().put("currentnodeid", "0");
	}
	
	/**
	 * 刷新树并聚焦当前节点
	 * 
	 * @param org
	 * @param showdisable
	 * @param currentnode
	 */
	private void createTreeCache(DynamicObject org, boolean showdisable, String currentnode) {
		TreeView treeView = this.getView().getControl("treeviewap");
		List<TreeNode> nodeList = RuleQueryService.getNodeList(org, showdisable);
		// Fallback used when the cached node is absent from the new list, for example after an org
		// change; if several nodes matched, the last one wins.
		TreeNode foucsnode = new TreeNode();
		for (TreeNode node : nodeList) {
			if (node.getId().equals(currentnode)) {
				foucsnode = node;
			}
		}
		IPageCache cache = this.getPageCache();
		TreeUtils.build(treeView, nodeList, cache, false);
		TreeUtils.expand(treeView, cache, 1);
		treeView.focusNode(foucsnode);
		refreshRules(currentnode);
	}
	
	/**
	 * 树节点点击event
	 * 
	 * @param evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), "treeviewap")) {
			// Cached so propertyChanged and the refresh operation can rebuild the tree and refocus
			// the same node.
			String id = (String) evt.getNodeId();
			getPageCache().put("currentnodeid", id);
			refreshRules(id);
		}
	}
	
	/**
	 * 属性改变event
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Read before the name check; a null value would throw NullPointerException when unboxed
		// into createTreeCache's boolean parameter.
		Boolean showdisable = (Boolean) getModel().getValue(SHOWDISABLE);
		String name = e.getProperty().getName();
		if (ORG.equals(name) || SHOWDISABLE.equals(name)) {
			DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
			String currentnode = getPageCache().get("currentnodeid");
			createTreeCache(org, showdisable, currentnode);
			refreshRules(currentnode);
		}
	}
	
	/**
	 * 刷新树event
	 * 
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only the "refresh" operation rebuilds the tree; other operations just run the base
		// handling.
		if (afterDoOperationEventArgs.getOperateKey().equals("refresh")) {
			Boolean showdisable = (Boolean) getModel().getValue(SHOWDISABLE);
			DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
			String currentnode = getPageCache().get("currentnodeid");
			// createTreeCache also reloads the grid for the cached node.
			createTreeCache(org, showdisable, currentnode);
		}
	}
	
	/**
	 * 刷新规则信息
	 * 
	 * @param id
	 */
	private void refreshRules(String id) {
		Boolean showdisable = (Boolean) getModel().getValue(SHOWDISABLE);
		// Any id other than "0" must parse as a long, since it is looked up as an entryid.
		if (id.equals("0")) {
			loadhjAllCard(showdisable);
		} else {
			// The node's type decides in loadCard whether item names come from the discount map
			// ("ssyh") or the year map.
			String currenttype = getType(Long.parseLong(id));
			List<Long> list = RuleQueryService.getChildList(id, null);
			loadCard(list,showdisable,currenttype);
		}
	}
	
	/**
	 *  获取数据来源字段值
	 * @param id
	 * @return
	 */
	private String getType(Long id) {
		// Looks up the tccit_rule_nbchild row whose entryid equals the id; if none matches,
		// queryOne's result is null and getString throws.
		QFilter filter1 = new QFilter("entryid", "=", id);
		DynamicObject dyo =QueryServiceHelper.queryOne("tccit_rule_nbchild", "type",
				new QFilter[] { filter1 });
		String type = dyo.getString("type");
		return type;
	}

	/**
	 * 初次加载规则信息
	 * 
	 * @param showdisable
	 */
	private void loadhjAllCard(boolean showdisable) {
		// Root view splits rule ids into "ssyh" and "notssyh" groups so each group can be named
		// from its own item map.
		List<Long> ssyhlist = RuleQueryService.getChildList("0", "ssyh");
		List<Long> otherlist = RuleQueryService.getChildList("0", "notssyh");
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		// Old rows are cleared before refilling, so a reload never appends to an earlier list.
		getModel().deleteEntryData("entity");
		// Rows are filled only when the form actually has an "entity" entry.
		if (getModel().getDataEntityType().getProperty("entity") != null) {
			DynamicObjectCollection otherules = RuleQueryService.getrules(otherlist, org, showdisable);
			if (!otherules.isEmpty()) {
				// Non-ssyh rules are named from the year item rules and are added first, so they
				// appear above the ssyh rows.
				Map<Long, String> items = RuleQueryService
						.getYearItemRules(otherules.stream().map(s -> s.getLong("item")).collect(Collectors.toList()));
				// Rows are filled between beginInit and endInit, and updateView then sends the
				// finished entry to the client.
				getModel().beginInit();
				for (DynamicObject rule : otherules) {
					int row = getModel().createNewEntryRow("entity");
					getModel().setValue("ruleid", rule.get("id"), row);
					getModel().setValue("rulename", rule.get("name"), row);
					getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
					// The item id is read as a string and parsed; this runs one getType query per
					// rule row.
					getModel().setValue("sourcetype", getType(Long.valueOf(Long.parseLong(rule.getString("item")))),row);
					getModel().setValue("type", items.get(rule.getLong("item")), row);
					getModel().setValue("profitsenable", rule.get("enable"), row);
					getModel().setValue("ruletype", rule.get("ruletype"), row);
					// Card styling is sent after the row exists, keyed by its row index.
					setBackgroundAndImage(row, rule.getString("ruletype"));
				}
				getModel().endInit();
				this.getView().updateView("entity");
			}
			DynamicObjectCollection ssyhrules = RuleQueryService.getrules(ssyhlist, org, showdisable);
			if (!ssyhrules.isEmpty()) {
				// ssyh rules take their names from the discount item rules and are appended after
				// the other group.
				Map<Long, String> items = RuleQueryService
						.getDiscountItemRules(ssyhrules.stream().map(s -> s.getLong("item")).collect(Collectors.toList()));
				getModel().beginInit();
				for (DynamicObject rule : ssyhrules) {
					int row = getModel().createNewEntryRow("entity");
					getModel().setValue("ruleid", rule.get("id"), row);
					getModel().setValue("rulename", rule.get("name"), row);
					getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
					getModel().setValue("type", items.get(rule.getLong("item")), row);
					getModel().setValue("profitsenable", rule.get("enable"), row);
					getModel().setValue("ruletype", rule.get("ruletype"), row);
					getModel().setValue("sourcetype", getType(Long.valueOf(Long.parseLong(rule.getString("item")))),row);
					setBackgroundAndImage(row, rule.getString("ruletype"));
				}
				getModel().endInit();
				this.getView().updateView("entity");
			}
		}
	}

	/**
	 * Fills the grid with the rules for a non-root node; number holds the rule ids under that node
	 * and type is that node's source type.
	 */
	private void loadCard(List<Long> number,boolean showdisable,String type){
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		getModel().deleteEntryData("entity");
		if (getModel().getDataEntityType().getProperty("entity") != null) {
			DynamicObjectCollection rules = RuleQueryService.getrules(number, org, showdisable);
			// Both name maps are built over the same item ids; only one is used, chosen by type.
			// Example: type "ssyh" means an item 42 row shows discountItemRules.get(42).
			Map<Long, String> yearItemRules = RuleQueryService.getYearItemRules(rules.stream().map(s -> s.getLong("item")).collect(Collectors.toList()));
			Map<Long, String> discountItemRules = RuleQueryService.getDiscountItemRules(rules.stream().map(s->s.getLong("item")).collect(Collectors.toList()));
			getModel().beginInit();
			for (DynamicObject rule : rules) {
				int row = getModel().createNewEntryRow("entity");
				getModel().setValue("ruleid", rule.get("id"), row);
				getModel().setValue("rulename", rule.get("name"), row);
				getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
				String projname;
				// Any type other than "ssyh" falls back to the year item names.
				if (type.equals("ssyh")){
					projname =  discountItemRules.get(rule.getLong("item"));
				}else {
					projname = yearItemRules.get(rule.getLong("item"));
				}
				getModel().setValue("type", projname, row);
				getModel().setValue("profitsenable", rule.get("enable"), row);
				getModel().setValue("ruletype", rule.get("ruletype"), row);
				getModel().setValue("sourcetype", getType(Long.valueOf(Long.parseLong(rule.getString("item")))),row);
				setBackgroundAndImage(row, rule.getString("ruletype"));
			}
			getModel().endInit();
			this.getView().updateView("entity");
		}
	}
	
	/**
	 * 设置卡片样式
	 *
	 * @param row
	 * @param ruletype
	 */
	private void setBackgroundAndImage(int row, String ruletype) {
		// One properties map holds both background colour ("bc") and icon ("src"); it is attached
		// to both the flex panel and the image.
		Map<String, Object> propertiesMap = new HashMap<>(16);
		Map<String, Object> pmap = new HashMap<>(16);
		// "private" rules get the orange background and its icon; every other value, null
		// included, gets the blue background and the other icon.
		if ("private".equals(ruletype)) {
			propertiesMap.put("bc", "#FFF2E9");
			propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
		} else {
			propertiesMap.put("bc", "#E7F0FF");
			propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
		}
		pmap.put("currentflex", propertiesMap);
		pmap.put("currentimage", propertiesMap);
		ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// Applies the style to the single grid row given by row.
		client.invokeControlMethod("entity", "setCustomProperties", new Object[] {row, pmap });
	}
	
	/**
	 * 打开表单
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Toolbar clicks also arrive here but fall outside profigsKeys and are ignored.
		if (profigsKeys.contains(key)) {
			EntryGrid itemsEntity = this.getControl("entity");
			int[] selectRows = itemsEntity.getSelectRows();
			// Only the first selected row is used; with no selection pkid and type stay null, so a
			// new rule form opens.
			Object pkid = selectRows.length > 0 ? this.getModel().getValue("ruleid", selectRows[0]) : null;
			Object type = selectRows.length > 0 ? this.getModel().getValue("sourcetype", selectRows[0]) : null;
			// Card keys containing "profits", except "flex", always open the form in add-new mode.
			if (key.contains("profits") && !"flex".equals(key)) {
				pkid = null;
			}	
			// Every card opens the same form id, tccit_year_rule.
			openRuleForm("tccit_year_rule", pkid , type);
		}
	}
		
	private void openRuleForm(String formId,Object pkid, Object type) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setFormId(formId);
		// A null pkid opens an empty bill for entry; otherwise the bill opens in edit mode on that
		// primary key.
		if (pkid == null) {
			showParameter.setBillStatus(BillOperationStatus.ADDNEW);
		} else {
			showParameter.setBillStatus(BillOperationStatus.EDIT);
			showParameter.setPkId(pkid);
		}
		Map<String, Object> customParams = new HashMap<>();
		// pkid and the row's source type are also passed as custom params, so the opened form
		// receives them even when pkid is null.
		customParams.put("pkid", pkid);
		customParams.put("type", type);
		showParameter.setCustomParams(customParams);
		// The close callback's action id is the form id, so a handler can tell which form closed.
		final CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

}
