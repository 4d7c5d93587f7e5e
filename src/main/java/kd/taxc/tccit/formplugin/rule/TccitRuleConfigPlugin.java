/*
 * Drives a tax-rule configuration page. An organisation tree on the left picks the organisation,
 * and four tabs show card entries of that organisation's rules. A tree node click runs a chain of
 * permission, status, tax-record, licence and tax-type checks. Only a node that passes all of them
 * is stored as CURRENT_NODE in the page cache, which the tab loaders and openRuleForm read.
 * Selecting a tab stores CURRENT_TAB and reloads that tab's entry, a card click opens the matching
 * rule bill for add or edit, and closing that bill rebuilds the tree. The ruletype custom
 * parameter of this form filters every rule query and is passed to each opened bill.
 */
package kd.taxc.tccit.formplugin.rule;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * Implements both listener interfaces itself; initialize and registerListener attach it to the
 * tree and the tab control.
 */
public class TccitRuleConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener,TabSelectListener{

	private static Log logger = LogFactory.getLog(TccitRuleConfigPlugin.class);
	// 放组织树的Key
	private static String TREE_ORG = "treeviewap";
	private static final String ENTITY_PREFERENTIAL_ITEM = "tccit_preferential_item";// 优惠政策
	/**
	 * Page-cache key holding the id of the last organisation accepted by treeNodeClick; the
	 * loaders parse it as a long, defaulting to 0 when it is absent.
	 */
	private static final String CURRENT_NODE = "CURRENT_NODE";
	/**
	 * Page-cache key for the last clicked organisation that failed a check; openRuleForm reads it
	 * to explain why no organisation is selected.
	 */
	private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
	/**
	 * Page-cache key of the last selected tab; when it is absent, refresh and node clicks fall
	 * back to the profits tab.
	 */
	private static final String CURRENT_TAB = "CURRENT_TAB";
	private static final String RULE_TYPE_DEPRECIATE = "depreciate";
	
	private static final String INCOME_RULE_TAB = "preferential";// 收入规则tab
	private static final String DEPRECIATE_RULE_TAB = "depreciationtab";// 加速折旧、一次性扣除规则tab
	private static final String DEPRECIATE_ENTITY = "depreciateentity";// 加速折旧、一次性扣除规则单据体
	private static final String PROFITS_TAB = "profitstab";// 经济所得税规则tab
	private static final String PROFITS_ENTITY = "profitsentity";// 经济所得税规则单据体
	private static final String OTHER_TAB = "othertab";// 其他规则tab
	private static final String OTHER_ENTITY = "otherentity";// 其他规则单据体
	
	/**
	 * Control keys of the profits cards. click matches the clicked key against these four sets to
	 * choose which rule bill to open, and no key appears in two sets, so at most one branch runs
	 * per click.
	 */
	private static Set<String> profigsKeys = Sets.newHashSet("cardflexpanelap12",
			"cardflexpanelap22","cardentryflexpanelap42",
			"cardentryflexpanelap2","cardflexpanelap4","profits_image","cardentryflexpanelap32",
			"cardflexpanelap32","cardentryflexpanelap52","profits_flex","profitsup",
			"profitsdown","profitsadd","profitslabel");
	
	/**
	 * Income card keys; the four containing "income" open a new bill, the rest edit the selected
	 * row.
	 */
	private static Set<String> itemKeys = Sets.newHashSet("incomeadd",
			"incomeup","incomedown","incomelabel",
			"cardentryflexpanelap","cardflexpanelap","cardflexpanelap1","cardflexpanelap2","cardflexpanelap3","cardflexpanelap5",
			"labelap_modifydate1","labelap_discounttype","labelap_paydate","labelap61","labelap6");
	
	/**
	 * Depreciation card keys; only the four "rollout" keys open a new bill, the rest edit the
	 * selected row.
	 */
	private static Set<String> depreciateKeys = Sets.newHashSet("rolloutadd",
			"rolloutup","rolloutdown","rolloutlabel",
			"cardentryflexpanelap1","namelap","cardflexpanelap11",
			"cardflexpanelap21","cardflexpanelap31","depreciate_modifydate","depreciatemodifydate","depreciate_type",
			"depreciatetype","labelap611","labelap62");
	
	/**
	 * Other-rule card keys; any key containing "other" except other_flex opens a new bill.
	 */
	private static Set<String> otherKeys = Sets.newHashSet("cardflexpanelap121",
			"cardflexpanelap221","cardentryflexpanelap421",
			"cardentryflexpanelap21","cardflexpanelap41","other_image","cardentryflexpanelap321",
			"cardflexpanelap321","cardentryflexpanelap521","other_flex","otherup",
			"otherdown","otheradd","otherlabel");
	
	// 新增优惠规则入口页面
	private static Map<String, String> addRulePageMap = new HashMap<>(8);
	static {
		// Keys are custom control keys that arrive as the event key in customEvent; the
		// depreciation entry also supplies the bill form id used by loadDepreciateCard and click.
		addRulePageMap.put("customap_income", ENTITY_PREFERENTIAL_ITEM);
		addRulePageMap.put("customap_depreciate" , "tccit_depreciate_rule");
	}
	@Override
	public void initialize() {
		// Registers this plugin as the tree's node-click listener, so treeNodeClick runs on each
		// click.
		TreeView tree = getView().getControl(TREE_ORG);
		tree.addTreeNodeClickListener(this);
	}
	
	@Override
	public void registerListener(EventObject e) {
		Search sl = this.getControl("entitysearchap");
        // Pressing Enter in the search box runs orgSearchListener.
        sl.addEnterListener(this::orgSearchListener);
        
		// Every card key of all four sets is routed to click.
		this.addClickListeners(itemKeys.toArray(new String[0]));
		this.addClickListeners(depreciateKeys.toArray(new String[0]));
		this.addClickListeners(profigsKeys.toArray(new String[0]));
		this.addClickListeners(otherKeys.toArray(new String[0]));
      
        // Toolbar items reach itemClick, where only refresh is handled.
        this.addItemClickListeners("toolbarap");
  
		Tab tabap = this.getControl("tabap");
		tabap.addTabSelectListener(this);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        
        // Refresh rebuilds the tree and then reloads the remembered tab, or the profits tab if
        // none was chosen; loadCurrentTab still refuses when CURRENT_NODE is empty.
        if("refresh".equals(itemKey)) {
            this.refreshData();
            String tab = getPageCache().get(CURRENT_TAB);
            this.loadCurrentTab(null == tab ? PROFITS_TAB : tab);
        }
    }

	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// Storing the tab before loading lets refresh and later node clicks reload the same tab.
		getPageCache().put(CURRENT_TAB, tabKey);
		this.loadCurrentTab(tabKey);
	}
	
	/**
	 * 加载计数项目扣除优惠卡片信息
	 */
	private void loadPreferentialItemCard() {
		// Logs the whole data entity as JSON on each load.
		logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
		// Returns before any query when the form model has no incomeentity property.
		if (this.getModel().getDataEntityType().getProperty("incomeentity") == null) {
			return;
		}
		
		// Existing rows are removed first, so each load replaces the entry instead of appending to
		// it.
		this.getModel().deleteEntryData("incomeentity");
		
		// CURRENT_NODE is null only before any node was accepted; the code then parses "0", so the
		// filter matches org 0.
		long orgid = Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE));
		QFilter org = new QFilter("org", QCP.equals, orgid);
		// The ruletype custom parameter of this form narrows the rules; openRuleForm passes the
		// same parameter on to the opened bill.
		QFilter ruleTypeFilter = new QFilter("ruletype", QCP.equals, getView().getFormShowParameter().getCustomParams().get("ruletype"));
		// Income and profits rules are also filtered by the organisation's levy type; the
		// depreciation and other loaders add no such filter.
		String levyType = OrgGroupService.getLevyType(orgid);
		QFilter levytypeFilter = new QFilter("levytype", QCP.equals, levyType);
		// Queries plain rows sorted by id; itemchoicename.projtype is read through the reference,
		// and datefield is copied onto the card.
		DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_PREFERENTIAL_ITEM,
                    "id,org.name as org,org.status as status,ruletype,type,enable,name,modifytime,itemchoicename.projtype,datefield",
                    new QFilter[] { org,ruleTypeFilter,levytypeFilter }, "id");
		
		// 获取优惠明细类型
		Map<String, String> discounttypeMap = MetadataUtil.getComboItemsMap("tpo_discount_tree", "projtype");
		
		CardEntry incomeentity = this.getControl("incomeentity");
		//设置收入规则单据体中的内容
		this.getModel().beginInit();
		for (DynamicObject rule : rules) {
			int row = this.getModel().createNewEntryRow("incomeentity");
            		// incomeid keeps the rule id that click later passes as pkid to open that rule
            		// in edit mode.
            		this.getModel().setValue("incomeid", rule.get("id"), row);
            		this.getModel().setValue("incomerulename", rule.getString("name"), row);
			this.getModel().setValue("incomemodifydate", rule.get("modifytime"), row);
			// The raw projtype value is kept for the visibility check below, while the card gets
			// the looked-up text; a value missing from the map sets null.
			String discountTypeNumber = (String) rule.get("itemchoicename.projtype");
			this.getModel().setValue("discounttype", discounttypeMap.get(discountTypeNumber), row);
			this.getModel().setValue("datefield", rule.get("datefield"), row);
			this.getModel().setValue("incomeenable", rule.get("enable"), row);
		      this.getModel().setValue("incomeruletype", rule.get("ruletype"), row);
		      // Only discount types "5", "7" and "8" show the cardflexpanelap5 panel on that row;
		      // every other value, null included, hides it.
		      if(("5".equals(discountTypeNumber)) || (("7".equals(discountTypeNumber))) || (("8".equals(discountTypeNumber)))) {
		    	  incomeentity.setChildVisible(true, row, new String[] { "cardflexpanelap5" });
		      }else {
		    	  incomeentity.setChildVisible(false, row, new String[] { "cardflexpanelap5" });
		      }
		      // Colours the card and sets its icon from the rule type, one row at a time.
		      setBackgroundAndImage(row,"income",rule.getString("ruletype"));
		}
		this.getModel().endInit();
		this.getView().updateView("incomeentity");
	}
	
	/**
	 * 加载加速折旧、一次性扣除卡片信息
	 */
	private void loadDepreciateCard() {
		logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
		if (this.getModel().getDataEntityType().getProperty(DEPRECIATE_ENTITY) == null) {
			return;
		}
		
		this.getModel().deleteEntryData(DEPRECIATE_ENTITY);
		
		// Uses the same org and ruletype filters as the income loader, without the levy-type
		// filter.
		QFilter org = new QFilter("org", QCP.equals, Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));
		QFilter ruleTypeFilter = new QFilter("ruletype", QCP.equals, getView().getFormShowParameter().getCustomParams().get("ruletype"));
		// Loads full objects from the bill form mapped to customap_depreciate, so depreciatetype
		// can be read below as a referenced object.
		DynamicObject[] rules = BusinessDataServiceHelper.load(
                    addRulePageMap.get("customap_depreciate"), "id,ruletype,depreciatetype,enable,name,modifytime",
                    new QFilter[] { org,ruleTypeFilter }, "id");
		//设置加速折旧、一次性扣除单据体中的内容
		this.getModel().beginInit();
		for (DynamicObject rule : rules) {
			int row = this.getModel().createNewEntryRow(DEPRECIATE_ENTITY);
            		this.getModel().setValue("depreciateid", rule.get("id"), row);
            		this.getModel().setValue("depreciaterulename", rule.getString("name"), row);
			this.getModel().setValue("depreciatemodifydate", rule.get("modifytime"), row);
			// The card shows the name of the referenced depreciation type rather than its id.
			this.getModel().setValue("depreciatetype", rule.getDynamicObject("depreciatetype").get("name"), row);
			this.getModel().setValue("depreciateenable", rule.get("enable"), row);
		      this.getModel().setValue("depreciateruletype", rule.get("ruletype"), row);
			setBackgroundAndImage(row,"depreciate",rule.getString("ruletype"));
		}
		this.getModel().endInit();
		this.getView().updateView(DEPRECIATE_ENTITY);
	}
	
	/**
	 * 加载经济所得迁出税款卡片信息
	 */
	private void loadProfitsCard() {
		logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
		if (this.getModel().getDataEntityType().getProperty(PROFITS_ENTITY) == null) {
			return;
		}
		
		this.getModel().deleteEntryData(PROFITS_ENTITY);
		
		long orgid = Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE));
		QFilter org = new QFilter("org", QCP.equals, orgid);
		QFilter ruleTypeFilter = new QFilter("ruletype", QCP.equals, getView().getFormShowParameter().getCustomParams().get("ruletype"));
		String levyType = OrgGroupService.getLevyType(orgid);
		QFilter levytypeFilter = new QFilter("levytype", QCP.equals, levyType);
		// Loads profits rules for the organisation, ruletype and levy type; item is a reference
		// whose name fills profitstype.
		DynamicObject[] rules = BusinessDataServiceHelper.load("tccit_profits_rule",
                    "id,ruletype,item,enable,name,modifytime", new QFilter[] { org,ruleTypeFilter,levytypeFilter },
                    "id");
		
		//设置经济所得税规则单据体中的内容
		this.getModel().beginInit();
		for (DynamicObject rule : rules) {
			int row = this.getModel().createNewEntryRow(PROFITS_ENTITY);
            // profitsid keeps the rule id that click uses to edit the rule when profits_flex or a
            // non-add card key is clicked.
            this.getModel().setValue("profitsid", rule.get("id"), row);
            this.getModel().setValue("profitsrulename", rule.getString("name"), row);
			this.getModel().setValue("profitsmodifydate", rule.get("modifytime"), row);
			this.getModel().setValue("profitstype", rule.getDynamicObject("item").get("name"), row);
			this.getModel().setValue("profitsenable", rule.get("enable"), row);
		    this.getModel().setValue("profitsruletype", rule.get("ruletype"), row);
			setBackgroundAndImage(row,"profits",rule.getString("ruletype"));
		}
		this.getModel().endInit();
		this.getView().updateView(PROFITS_ENTITY);
	}

	/**
	 * 加载其他卡片信息
	 */
	private void loadOtherCard() {
		logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
		if (this.getModel().getDataEntityType().getProperty(OTHER_ENTITY) == null) {
			return;
		}
		
		this.getModel().deleteEntryData(OTHER_ENTITY);
		
		QFilter org = new QFilter("org", QCP.equals, Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));
		QFilter ruleTypeFilter = new QFilter("ruletype", QCP.equals, getView().getFormShowParameter().getCustomParams().get("ruletype"));
		// Other rules are filtered by organisation and ruletype only; the name of the item
		// reference fills othertype.
		DynamicObject[] rules = BusinessDataServiceHelper.load("tccit_other_rule",
                    "id,ruletype,item,enable,name,modifytime", new QFilter[] { org, ruleTypeFilter }, "id");

		//设置其他规则单据体中的内容
		this.getModel().beginInit();
		for (DynamicObject rule : rules) {
			int row = this.getModel().createNewEntryRow(OTHER_ENTITY);
            this.getModel().setValue("otherid", rule.get("id"), row);
            this.getModel().setValue("otherrulename", rule.getString("name"), row);
			this.getModel().setValue("othermodifydate", rule.get("modifytime"), row);
			this.getModel().setValue("othertype", rule.getDynamicObject("item").get("name"), row);
			this.getModel().setValue("otherenable", rule.get("enable"), row);
		    this.getModel().setValue("otherruletype", rule.get("ruletype"), row);
			setBackgroundAndImage(row,"other",rule.getString("ruletype"));
		}
		this.getModel().endInit();
		this.getView().updateView(OTHER_ENTITY);
	}
	
	/**
	 * Sends per-row custom properties to the client for the card's flex panel and image. A
	 * ruletype of "private" gets one background colour and icon pair, and any other value, null
	 * included, gets the other pair. For type "profits" the keys are profits_flex and
	 * profits_image and the target control is profitsentity; both keys share one property map.
	 */
	private void setBackgroundAndImage(int row,String type,String ruletype) {
 	    Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap  = new HashMap<>(16);
        if("private".equals(ruletype)) {
        	propertiesMap.put("bc", "#FFF2E9");
        	propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        }else {
        	propertiesMap.put("bc", "#E7F0FF");
        	propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }
        	
        pmap.put(type + "_flex", propertiesMap);
        pmap.put(type + "_image", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        // Invoked once per row on the entry control named type + "entity", with the row index and
        // the two-key map as arguments.
        client.invokeControlMethod(type + "entity", "setCustomProperties",
                new Object[] { row, pmap });
	}
	
	@Override
	public void click(EventObject evt) {
		// Each card click reads the id of the first selected row in its entry. Add-type keys clear
		// that id so openRuleForm opens a new bill, while the remaining keys edit the selected
		// rule.
		String key = ((Control) evt.getSource()).getKey();
		if (profigsKeys.contains(key)) {
			EntryGrid itemsEntity = (EntryGrid) this.getControl("profitsentity");
			int[] selectRows = itemsEntity.getSelectRows();
			// With no row selected, pkid stays null and the bill opens as new.
			Object pkid = selectRows.length > 0 ? this.getModel().getValue("profitsid", selectRows[0]) : null;
			// Example: profitsadd and profits_image contain "profits" and open a new bill, while
			// profits_flex and cardflexpanelap12 keep the selected id and edit it.
			if (key.contains("profits") && !"profits_flex".equals(key)) {
				pkid = null;
			}
			this.openRuleForm("tccit_profits_rule", pkid);
		}
		if(itemKeys.contains(key)) {
			EntryGrid itemsEntity = (EntryGrid) this.getControl("incomeentity");
			int[] selectRows = itemsEntity.getSelectRows();
			Object pkid = selectRows.length > 0 ? this.getModel().getValue("incomeid", selectRows[0]) : null;
			// Only incomeadd, incomeup, incomedown and incomelabel contain "income"; for example,
			// a click on cardflexpanelap edits the selected income rule.
			if (key.contains("income")) {
				pkid = null;
			}
			this.openRuleForm(ENTITY_PREFERENTIAL_ITEM, pkid);
		}
		if(depreciateKeys.contains(key)) {
			EntryGrid itemsEntity = (EntryGrid) this.getControl(DEPRECIATE_ENTITY);
			int[] selectRows = itemsEntity.getSelectRows();
			Object pkid = selectRows.length > 0 ? this.getModel().getValue("depreciateid", selectRows[0]) : null;
			// Only rolloutadd, rolloutup, rolloutdown and rolloutlabel open a new depreciation
			// bill.
			if (key.contains("rollout")) {
				pkid = null;
			}
			this.openRuleForm(addRulePageMap.get("customap_depreciate"), pkid);
		}
		if(otherKeys.contains(key)) {
			EntryGrid itemsEntity = (EntryGrid) this.getControl(OTHER_ENTITY);
			int[] selectRows = itemsEntity.getSelectRows();
			Object pkid = selectRows.length > 0 ? this.getModel().getValue("otherid", selectRows[0]) : null;
			// other_image and the other add, up, down and label keys open a new bill; other_flex
			// and the panel keys keep the selected id.
			if (key.contains("other") && !"other_flex".equals(key)) {
				pkid = null;
			}
			this.openRuleForm("tccit_other_rule", pkid);
		}
		
		// 搜索前一个后者后一个图标点击事件
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			String[] btns = { "searchbefore", "searchnext" };
			// Moves the tree selection through SearchUtil according to which of the two search
			// icons was clicked.
			SearchUtil.getLeftOrRight(getPageCache(), getView(), key, (TreeView) getControl(TREE_ORG), btns, TREE_ORG);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String args = e.getEventArgs();
		Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
		
		String eventName = e.getEventName();
		// Only addNewRule is handled. A true result from the licence check for CURRENT_NODE stops
		// here; otherwise the event key selects the bill form from addRulePageMap and a new bill
		// opens.
		if ("addNewRule".equals(eventName)) {
			if(OrgCheckUtil.withoutLicenseCheck(this.getView(), this.getPageCache().get(CURRENT_NODE),"tccit","qysds")) {
    			return;
    		}
    		this.openRuleForm(addRulePageMap.get(e.getKey()), null);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Runs when any bill opened by openRuleForm closes. The tree is rebuilt and a node is
		// re-selected, but unlike the refresh button no loadCurrentTab call follows here.
		super.closedCallBack(event);
		this.refreshData();
	}
	
	/**
     * 打开新增/编辑页面
     */
    private void openRuleForm(String formId, Object pkid) {
    	// A non-empty CURRENT_NODE skips all checks. If it is empty, the last rejected tree node
    	// in CURRENT_TEMP_NODE is re-validated only to show why it was refused. Every path through
    	// that branch ends in a notification and return.
    	String orgId = getPageCache().get(CURRENT_NODE);
    	if(StringUtils.isEmpty(orgId)) {
    		if(StringUtils.isEmpty(getPageCache().get(CURRENT_TEMP_NODE))){
            	this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。","TccitRuleConfigPlugin_3","taxc-tccit",new Object[0]));
                return;
            }
            String nodeId = getPageCache().get(CURRENT_TEMP_NODE);
            TreeView treeView = this.getControl(TREE_ORG);
            TreeNode treeNode = TreeUtils.getTreeNode(getPageCache(),treeView,nodeId);
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            // Without all-organisation permission, the node id must be in the permitted set.
            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。","TccitRuleConfigPlugin_4","taxc-tccit",new Object[0]), treeNode.getText()));
                return;
            }
            if (OrgCheckUtil.withoutLicenseCheck(this.getView(), nodeId, "tccit", "qysds")) {
                return;
            }
            // A tree node type other than "1" is reported as an organisation that is not enabled.
            if(!treeNode.getType().equals("1")) {
            	this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织尚未启用，如需操作,请前往税务云-基础资料-组织列表进行启用。","TccitRuleConfigPlugin_5","taxc-tccit",new Object[0]), treeNode.getText()));
                return;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。","TccitRuleConfigPlugin_3","taxc-tccit",new Object[0]));
            return;
    	}
        // Opens the bill in a new main tab; a null pkid means add, otherwise the bill opens in
        // edit mode on that id.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        // pkid, the organisation id and this form's ruletype are handed to the bill as custom
        // parameters.
        customParams.put("pkid", pkid);
        // Every fallback path returns, so orgId here is the validated CURRENT_NODE.
        customParams.put("orgid", orgId);
        customParams.put("ruletype", this.getView().getFormShowParameter().getCustomParams().get("ruletype"));
        showParameter.setCustomParams(customParams);
        // Using formId as the callback action id routes the close back to closedCallBack of this
        // plugin.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
		// Validates the clicked organisation step by step. Each failure notifies, re-checks the
		// previously accepted node through TreeUtils.checkNode and returns without storing the
		// clicked node, so only full success makes it CURRENT_NODE and loads a tab.
		String nodeId = evt.getNodeId().toString();
		IPageCache pageCache = this.getPageCache();
    	String current = getPageCache().get(CURRENT_NODE);
    	// Clicking the already accepted node resets CURRENT_NODE to "0" and clears current, so a
    	// failing check below re-checks null instead of this node; a passing check stores the node
    	// again.
    	if(nodeId.equals(current)) {
    		current = null;
        	getPageCache().put(CURRENT_NODE, "0");
        }
        TreeView treeView = this.getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache,treeView,nodeId);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。","TccitRuleConfigPlugin_4","taxc-tccit",new Object[0]), treeNode.getText()));
            TreeUtils.checkNode(getPageCache(),treeView,current);
            // The literal equals CURRENT_TEMP_NODE; openRuleForm re-validates this node later to
            // show why it was refused.
            pageCache.put("CURRENT_TEMP_NODE",nodeId);
            return;
        }
        String status = OrgUtils.getOrgStatusById(nodeId);
        // The disabled-organisation branch and the tax-main branch do not set CURRENT_TEMP_NODE.
        // CURRENT_NODE keeps its previous value in both cases.
        if(!"1".equals(status)) {
        	this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织尚未启用，如需操作,请前往税务云-基础资料-组织列表进行启用。","TccitRuleConfigPlugin_5","taxc-tccit",new Object[0]), treeNode.getText()));
        	TreeUtils.checkNode(getPageCache(),treeView,current);
        	return;
        }
        // An organisation that is not a tax main record is refused here without recording it in
        // CURRENT_TEMP_NODE.
        TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(nodeId));
		if(!taxcMainByOrgId.getData()){
			this.getView().showTipNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","TccitRuleConfigPlugin_6","taxc-tccit",new Object[0]));
			TreeUtils.checkNode(getPageCache(),treeView,current);
			return;
		}
        // A true result from the licence check refuses the node and records it for openRuleForm.
        if (OrgCheckUtil.withoutLicenseCheck(this.getView(), nodeId, "tccit", "qysds")) {
        	TreeUtils.checkNode(getPageCache(),treeView,current);
        	pageCache.put("CURRENT_TEMP_NODE",nodeId);
			return;
        }
        
        // Fetches the tax main records for this single organisation; a failed call shows the
        // service message, and an empty list asks for enterprise information to be entered first.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(nodeId)));
        if (!result.isSuccess()) {
        	this.getView().showErrorNotification(result.getMessage());
        	TreeUtils.checkNode(getPageCache(),treeView,current);
        	pageCache.put("CURRENT_TEMP_NODE",nodeId);
            return;
        }
        if (EmptyCheckUtils.isEmpty(result.getData())) {
        	this.getView().showErrorNotification(String.format(ResManager.loadKDString("该组织“%s”尚未录入企业信息，请先到基础数据-税务信息界面录入企业信息",
					"TccitRuleConfigPlugin_7", "taxc-tccit", new Object[0]),treeNode.getText()));
        	TreeUtils.checkNode(getPageCache(),treeView,current);
        	pageCache.put("CURRENT_TEMP_NODE",nodeId);
            return;
        }
        // 查询日常申报规则中企业所得税是否启用
     	TaxResult<Boolean> res = TaxcMainDataServiceHelper.isTaxcMainQysdsEnableByOrgId(Long.parseLong(nodeId));
     	Boolean qysdsEnable = res.getData();
        if(!qysdsEnable) {
        	this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织企业所得税税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用。","TccitRuleConfigPlugin_8","taxc-tccit",new Object[0]), treeNode.getText()));
        	TreeUtils.checkNode(getPageCache(),treeView,current);
        	pageCache.put("CURRENT_TEMP_NODE",nodeId);
        	return;
        }
        // Uses the first tax main record and the taxpayertype of the first row of its
        // categoryentryentity; with no rows, the cached value is null.
        DynamicObject taxMain = result.getData().get(0);
        Optional<String> first = taxMain.getDynamicObjectCollection("categoryentryentity").stream().map(d -> {
            return d.getString("taxpayertype");
        }).findFirst();
        String taxpayertype = null;
        if (first.isPresent()) {
            taxpayertype = first.get();
        }
        // Order matters: CURRENT_NODE is written before loadCurrentTab, which refuses when it is
        // empty, and the loaders read it for their org filters.
        pageCache.put("taxpayertype",taxpayertype);
        pageCache.remove("CURRENT_TEMP_NODE");
    	pageCache.put(CURRENT_NODE,nodeId);
    	String tab = (String)getPageCache().get(CURRENT_TAB);
    	String levyType = OrgGroupService.getLevyType(Long.valueOf(nodeId));
    	// Tab visibility is set from the levy type before the remembered tab, or the profits tab
    	// by default, is loaded.
    	this.setTabVisible(levyType);
        this.loadCurrentTab(null == tab ? PROFITS_TAB : tab);
        
    }
		
    /**
     * 根据征管类型设置可用的tab
     */
    private void setTabVisible(String type) {
    	// Levy type "hdzs" hides the depreciation and other tabs and shows profits and income; any
    	// other value, null included, shows all four.
    	if("hdzs".equals(type)) {
    		this.getView().setVisible(Boolean.FALSE, new String[]{DEPRECIATE_RULE_TAB,OTHER_TAB});
    		this.getView().setVisible(Boolean.TRUE, new String[]{PROFITS_TAB,INCOME_RULE_TAB});
    	}else {
    		this.getView().setVisible(Boolean.TRUE, new String[]{PROFITS_TAB,INCOME_RULE_TAB,DEPRECIATE_RULE_TAB,OTHER_TAB});
    	}
    }
    
    /**
     * 根据tab查询数据
     */
    private void loadCurrentTab(String tabKey) {
    	// An empty CURRENT_NODE means no node has been accepted yet; a tab key that matches no tab
    	// loads nothing.
    	if(StringUtils.isEmpty(getPageCache().get(CURRENT_NODE))) {
        	this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。","TccitRuleConfigPlugin_3","taxc-tccit",new Object[0]));
            return;
        }
    	if(INCOME_RULE_TAB.equals(tabKey)) {
    		this.loadPreferentialItemCard();
    	}else if(DEPRECIATE_RULE_TAB.equals(tabKey)) {
    		this.loadDepreciateCard();
    	}else if(PROFITS_TAB.equals(tabKey)) {
    		this.loadProfitsCard();
    	}else if(OTHER_TAB.equals(tabKey)) {
    		this.loadOtherCard();
    	}
    }
    
    /**
     * 新增值
     */
    public void afterCreateNewData(EventObject e) {
    	// Builds the tree when the form's data is created and then selects the starting node in
    	// checkNode's order of priority.
    	TreeView treeView = (TreeView) this.getView().getControl(TREE_ORG);
		IFormView view = this.getView();
		IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view,treeView, cache);
        checkNode(treeView,cache);
    }
    
    
    /**
     * 重建组织树并选中节点
     */
    private void refreshData() {
    	TreeView treeView = (TreeView) this.getView().getControl(TREE_ORG);
    	// Clearing the existing nodes first means the rebuild starts from an empty tree.
    	treeView.deleteAllNodes();
		IFormView view = this.getView();
		IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view,treeView, cache);
        this.checkNode(treeView, cache);
    }

    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        // Reads the tree serialized as JSON under the same key as the tree control; without it
        // there is nothing to search.
        String treeCache = pageCache.get(TREE_ORG);
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","TccitRuleConfigPlugin_9","taxc-tccit",new Object[0]));
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getControl(TREE_ORG);
            // Only the first match is selected.
            TreeUtils.checkNode(getPageCache(),treeView,nodes.get(0).getId());
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","TccitRuleConfigPlugin_9","taxc-tccit",new Object[0]));
    }
    
    /**
     * 初始化节点默认被选中
     */
    private void checkNode(TreeView treeView,IPageCache cache) {
    	//设置默认选中节点
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        // Chooses the node to select. An orgid custom parameter wins. Otherwise a cached
        // CURRENT_NODE is kept if its organisation status is "1" and it is a tax main. Failing
        // that, the parent view's org is used when its enable is "1" and it is a tax main, and the
        // first tree node is the last resort.
        if (orgid != null) {
        	TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
        } else if (this.getPageCache().get(CURRENT_NODE) != null) {
        	// 查询当前选中组织是否启用和税务信息是否启用，如果都启用了就继续显示当前的，否则查询主组织
        	String status = OrgUtils.getOrgStatusById(this.getPageCache().get(CURRENT_NODE));
        	if("1".equals(status)) {
        		TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(this.getPageCache().get(CURRENT_NODE)));
        		if(taxcMainByOrgId.getData()) {
        			TreeUtils.checkNode(cache, treeView, this.getPageCache().get(CURRENT_NODE));
        			return;
        		}
        	}
        	DynamicObject org = null;
        	try {
        		// Reading org from the parent view can throw, for example when there is no parent
        		// view; the exception is logged and the fallback continues with null.
        		org =  (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        	}catch(Exception ee) {
        		org = null;
        		logger.error("获取组织异常",ee);
        	}
        	if (org != null && "1".equals(org.getString("enable"))) {
        		TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"));
        		if(taxcMainByOrgId.getData()) {
        			TreeUtils.checkNode(cache, treeView, org.getString("id"));
        			return;
        		}
        	}
        	// Reached when neither the cached node nor the parent org qualifies.
        	TreeUtils.checkFirstNode(cache, treeView);
        } else {
        	// Same parent-org fallback as above, used when no node has been accepted yet.
        	DynamicObject org = null;
        	try {
        		org =  (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        	}catch(Exception ee) {
        		org = null;
        		logger.error("获取组织异常",ee);
        	}
        	if (org != null && "1".equals(org.getString("enable"))) {
        		TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"));
        		if(taxcMainByOrgId.getData()) {
        			TreeUtils.checkNode(cache, treeView, org.getString("id"));
        			return;
        		}
        	}
        	TreeUtils.checkFirstNode(cache, treeView);
        }
    }
    
}
