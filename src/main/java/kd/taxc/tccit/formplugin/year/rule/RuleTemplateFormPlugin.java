/*
 * Backs the editing form of a yearly tax rule template, whose data source rows are spread over
 * nine parallel entry grids told apart by a suffix ("" or "1" to "8"), so each grid N has its own
 * fields such as entryentityN, tableN, amountfieldN, conditionjsonN and datatypeN. New bills take
 * org, item tree and rule type from the caller's parameters, and the form is locked when opened
 * from the rule query form. F7 lookups on item, table and amount field are narrowed by rule code,
 * data source table and item number. The setting and setadvancedconf buttons open modal pages
 * whose close callbacks carry the suffix back in the action id. The chosen values are then written
 * into the current row of the matching grid. Property changes on table, amount field, item and
 * data type reset or preset the fields of the same row that depend on them.
 */
package kd.taxc.tccit.formplugin.year.rule;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.rule.CustomDataSourceService;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.enums.RuleAmountFieldEnum;
import kd.taxc.tccit.common.utils.DynamicRuleTypeConstantUtils;
import kd.taxc.tccit.common.utils.RuleItemUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The plugin registers itself as the F7 listener, so beforeF7Select handles the lookups for item
 * and for every suffixed table and amount field.
 */
public class RuleTemplateFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	private static final String KEY_FILTERCONDITION = "filtercondition";
	private static final String KEY_CONDITIONJSON = "conditionjson";
	private static final String ENTRY_ENTITY_KEY = "entryentity";
	
	/**
	 * Maps the name of the current data entity to the key of its suffix list; only tccit_year_rule
	 * is registered, so on any other entity getBillEntitys finds no suffixes.
	 */
	private static final Map<String,String> formToBillMap = new LinkedHashMap<>();
	/**
	 * Nine suffixes, the empty one plus "1" to "8"; each one selects one entry grid and its fields
	 * by appending to the base field key.
	 */
	private static final Map<String,String[]> billEntitySuffix = new LinkedHashMap<>();
	/**
	 * Field keys disabled when the form is only being viewed from the rule query form.
	 */
	private static final String[] DISABLEBUTTON = {"name","item","entryentity"};
	/**
	 * Toolbar items hidden in that same view-only case, so the bill cannot be saved or disabled
	 * there.
	 */
	private static final String[] INVISABLEBUTTON = {"bar_disable","bar_save"};
	/**
	 * In excludeDataSouce the income and cost rule drops the tdm_finance_hblrb data sources for
	 * every item number except this one.
	 */
	private static final String PROFIT_ITEM_CODE = "110";
	/**
	 * Project types for which the investment asset disposal rule excludes the
	 * tccit_new_invest_asset data sources.
	 */
	private static final String CJQRCZ = "cjqrcz";
	private static final String SWQRCZ = "swqrcz";
	
	static {
		formToBillMap.put("tccit_year_rule", "tccit_year_rule");
		billEntitySuffix.put("tccit_year_rule", new String[] {"","1","2","3","4","5","6","7","8"});
	}
	
	@Override
    public void initialize() {
		String parentform = this.getView().getFormShowParameter().getParentFormId();
		// View-only mode depends only on the parent form id; any other parent, or none, leaves the
		// form editable.
		if(null!=parentform && "tccit_n_rule_query".equals(parentform)) {
			this.getView().setEnable(false, DISABLEBUTTON);
			this.getView().setVisible(false, INVISABLEBUTTON);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		// The item lookup is registered once, and the table and amount field lookups once per
		// suffix, e.g. suffix "3" registers "amountfield3" and "table3"; with no suffix list only
		// the item lookup gets a listener.
		BasedataEdit item = getControl("item");
		item.addBeforeF7SelectListener(this);
		String[] entitys = getBillEntitys();
		if(entitys != null) {
			for (String entitySuffix : entitys) {
				BasedataEdit amountfield = getControl("amountfield"+entitySuffix);
				amountfield.addBeforeF7SelectListener(this);
				BasedataEdit tablefield = getControl("table"+entitySuffix);
				tablefield.addBeforeF7SelectListener(this);
			}
		}	
	}

	/**
	 * Two-step lookup: entity name to bill key, then bill key to its suffix array.
	 */
	private String[] getBillEntitys() {
		String currentPage = getModel().getDataEntityType().getName();
		String entityName = formToBillMap.get(currentPage);
		return billEntitySuffix.get(entityName);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object orgid = customParams.get("orgid");
		// The org comes only from the caller's "orgid" parameter.
		this.getModel().setValue("org", orgid);
		// The item tree is tpo_discount_tree when the caller passes type "ssyh" and
		// tpo_yearitems_tree for any other type or none.
		if("ssyh".equals(customParams.get("type"))){
			this.getModel().setValue("itemtype","tpo_discount_tree");
		}else{
			this.getModel().setValue("itemtype","tpo_yearitems_tree");
		}


		Object ruletype = customParams.get("ruletype");
		// With no rule type passed in, the bill defaults to "private".
		if(null == ruletype){
			this.getModel().setValue("ruletype","private");
		}else{
			this.getModel().setValue("ruletype",ruletype);
		}

	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Donothing operations are handled; their operate key carries the grid suffix after a
		// fixed prefix.
		if (args.getSource() instanceof Donothing) {
			String key = ((Donothing) args.getSource()).getOperateKey();
			String entitySuffix = key;
			// The prefix is stripped to leave the suffix, e.g. "setting3" gives "3" and
			// "setadvancedconf" gives "", which is the first grid.
			if (key.startsWith("setting") || key.startsWith("setadvancedconf")) {
				if(key.startsWith("setting")) {
					entitySuffix = entitySuffix.replace("setting", "");
				}
				if(key.startsWith("setadvancedconf")) {
					entitySuffix = entitySuffix.replace("setadvancedconf", "");
				}
				//数据源EntityGrid
				EntryGrid entryentity= this.getControl("entryentity"+entitySuffix);
				// The row is taken from the grid's focus, and an operation on a row with no data
				// source is cancelled with a tip before any page opens.
				int focusRow = entryentity.getEntryState().getFocusRow();
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table"+entitySuffix,focusRow);
				if(tabletype == null)
				{
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。","RuleTemplateFormPlugin_0", "taxc-tccit", new Object[0]));
					args.setCancel(true);
					return;
				}
				if (key.startsWith("setting")) {
					// The entity passed to the filter page is the source's name, unless ischild is
					// "false" and subname is not blank, in which case subname is used.
					String ischild = tabletype.getString("ischild");
					String entityNumber = tabletype.getString("name");
					if ("false".equals(ischild)) {
						if (StringUtil.isNotBlank(tabletype.getString("subname"))) {
							entityNumber = tabletype.getString("subname");
						}
					}
					DynamicObject org1 = (DynamicObject) getModel().getValue("org");
					String type = String.valueOf(getModel().getValue("type"));
					String number = getModel().getValue("item") != null ? ((DynamicObject) getModel().getValue("item")).getString("number") : "";
					int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
					String projecttype = "";
					// For a suffixed grid the project type comes from the rule type whose metadata
					// suffix equals the suffix, looked up by type, item number and org id ("0"
					// when no org is set); for the first grid it is read from the row's own
					// projecttype field.
					if(StringUtil.isNotEmpty(entitySuffix)) {
						List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(type,number,org1==null?"0":org1.getString("id"));
						if(CollectionUtils.isNotEmpty(ruleTypes)) {
							String entitySuffix1 = entitySuffix;
							projecttype = ruleTypes.stream().filter(s->s.getMetadatasuffix().equals(entitySuffix1)).findFirst().get().getProjecttype();
						}
					}else {
						projecttype=(String)this.getModel().getValue("projecttype"+entitySuffix,rowIndex);
					}
					// The rule code built from type, item number and project type travels to the
					// filter page and scopes what it offers.
					String ruleCode = RuleItemUtils.getRuleCode(type, number, projecttype);
					DynamicObject item = (DynamicObject) this.getModel().getValue("item");
					String filterName = "";
					if (item != null) {
						String itemNumber = item.getString("number");
						// A filter name is sent only when an amount field rule matches both the
						// item number and the chosen entity.
						RuleAmountFieldEnum ruleAmountFieldEnum = RuleAmountFieldEnum.byItemNumberAndEntry(itemNumber, entityNumber);
						if (ruleAmountFieldEnum != null) {
							filterName = ruleAmountFieldEnum.getFilterName();
						}
					}
					// The action id "setting" plus the suffix is what closedCallBack later strips
					// to find the grid to write into.
					this.openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, "entryentity" + entitySuffix, "conditionjson" + entitySuffix, "setting" + entitySuffix, entitySuffix, ruleCode,filterName);
				}
				if (key.startsWith("setadvancedconf")) {
					// Advanced config reads the row's stored JSON, data type, VAT rate and
					// exchange rate JSON into one DTO and hands it to the shared service, together
					// with the event args, the grid and this plugin.
					DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield" + entitySuffix,focusRow);
					long tableEntityId = tabletype.getLong("id");
					String advancedconfjson = (String) this.getModel().getValue("advancedconfjson" + entitySuffix,focusRow);
					String datatype  = (String) this.getModel().getValue("datatype" + entitySuffix,focusRow);
					BigDecimal vatrate = (BigDecimal) this.getModel().getValue("vatrate" + entitySuffix,focusRow);
					AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson,datatype, vatrate);
					String exratejson = (String) this.getModel().getValue("exratejson" + entitySuffix,focusRow);
					advanceConfDto.setConvertExrateJson(exratejson);
					RuleTemplateService.operationConfigClick(advanceConfDto,args, entryentity, amountfield, tableEntityId, this.getView(), focusRow,"entryentity"+entitySuffix,this);
				}
				
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// A null return, as when the page is closed without confirming, leaves the row unchanged.
		if (evt.getActionId().startsWith("setting")) {
			String key = evt.getActionId();
			String entitySuffix = key.replace("setting", "");
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				// Values are written to the grid's current row at close time, which is the row the
				// button acted on as long as the focus did not move while the modal page was open.
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + entitySuffix);
				// The filter page returns a readable description and a JSON value, stored in
				// filterconditionN and conditionjsonN.
				this.getModel().setValue(KEY_FILTERCONDITION + entitySuffix, filterData.get("filterdescription"), currentRowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + entitySuffix, filterData.get("filtervalue"), currentRowIndex);
			}
		}
		if (evt.getActionId().startsWith("setadvancedconf")) {
			String key = evt.getActionId();
			String entitySuffix = key.replace("setadvancedconf", "");
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				// Four values come back from the advanced config page; note that its
				// convert_rate_json key is stored in exratejsonN.
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + entitySuffix);
				this.getModel().setValue("advancedconf" + entitySuffix, filterData.get("advancedconf"), currentRowIndex);
				this.getModel().setValue("advancedconfjson" + entitySuffix, filterData.get("advancedconfjson"), currentRowIndex);
				this.getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
				this.getModel().setValue("exratejson" + entitySuffix, filterData.get("convert_rate_json"), currentRowIndex);
			}

		}
	}
	
	/**
	 * Opens bdtaxr_filtercondition as a modal page, seeded with the row's current condition JSON
	 * and description so an existing filter can be edited instead of starting empty.
	 */
	protected void openSettingPage(int rowIndex, long entityId, String entityNumber,
			String entityfield, String conditionjson, String actionId, String entitySuffix, String ruleCode,String filterName) {
		DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_filtercondition");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		
		formshowParameter.setCustomParam("entityId", entityId);
		formshowParameter.setCustomParam("entityNumber", entityNumber);
		formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
		formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION + entitySuffix));
		formshowParameter.setCustomParam("ruleCode", ruleCode);
		if (StringUtil.isNotEmpty(filterName)) {
			formshowParameter.setCustomParam("filterName", filterName);
		}

		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// The rule type is forwarded from this form's own launch parameters, not from the bill's
		// ruletype field.
		Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
		if(null != ruleType){
			formshowParameter.setCustomParam("ruletype", ruleType);
		}
		if (org != null) {
			// The org id is sent as a string and only when an org is set.
			formshowParameter.setCustomParam("orgid", org.getString("id"));
		}
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formshowParameter);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		//字段
		if(evt.getProperty().getName().startsWith("amountfield")) {
			String key = evt.getProperty().getName();
			String suffix = key.replace("amountfield", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity"+suffix);
			DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table"+suffix,rowIndex);
			if(tabletype == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。","RuleTemplateFormPlugin_0", "taxc-tccit", new Object[0]));
				evt.setCancel(true);
				return;
			}
			QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			formShowParameter.getListFilterParameter().setFilter(id);

			// Each branch below sets the full filter again, tableid condition included, so a later
			// matching branch replaces the one set before it.
			String currentPage = getModel().getDataEntityType().getName();
			String entityName = formToBillMap.get(currentPage);
			// 小微报减免时，选择账簿，则只能出现金额的字段
			if (RuleTypeEnum.REDUCE.getEntry().equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))) {
				QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency")
						.or(new QFilter("fieldname", "=", "creditlocalcurrency"));
				formShowParameter.getListFilterParameter().setFilter(new QFilter("tableid", "=", tabletype.get("id")).and(fieldFilter));
			}
			// The income rule entity gets the same restriction, but only when the bill's taxation
			// number is "MS".
			if (RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
				DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
				if (null != taxation && taxation.getString("number").equals("MS")) {
					if (RuleTypeEnum.INCOME.getEntry().equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))) {
						QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency")
								.or(new QFilter("fieldname", "=", "creditlocalcurrency"));
						formShowParameter.getListFilterParameter().setFilter(new QFilter("tableid", "=", tabletype.get("id")).and(fieldFilter));
					}
				}
			}
			//过滤字段
			String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
			String entryName = tabletype.get("name").toString();
			DynamicObject item = (DynamicObject) this.getModel().getValue("item");
			if (item != null) {
				String itemNumber = item.getString("number");
				RuleAmountFieldEnum ruleAmountFieldEnum = RuleAmountFieldEnum.byItemNumberAndEntry(itemNumber, entryName);
				// An amount field rule for the item and table wins; otherwise the two investment
				// disposal cases offer their fixed column lists, and with no item none of these
				// filters apply.
				if (ruleAmountFieldEnum != null) {
					QFilter fieldFilter = new QFilter("fieldname", "in", ruleAmountFieldEnum.getAmountFieldList());
					formShowParameter.getListFilterParameter().setFilter(new QFilter("tableid", "=", tabletype.get("id")).and(fieldFilter));
				} else if ("srajust".equals(type) && "tccit_invest_dispose".equals(entryName)) {
					QFilter fieldFilter = new QFilter("fieldname", "in", Lists.newArrayList("czzczmjz", "czsyzjjrbnsyje" ,"zcczsr", "jsjc", "ssje", "tsxswclssje"));
					formShowParameter.getListFilterParameter().setFilter(new QFilter("tableid", "=", tabletype.get("id")).and(fieldFilter));
				} else if ("zcajust".equals(type) && "tccit_invest_dispose".equals(entryName)) {
					QFilter fieldFilter = new QFilter("fieldname", "in", Lists.newArrayList("czzczmjz", "czsyzjjrbnsyje" ,"czsszbjhxje","zcczsr","pcsr","jsjc", "ssje"));
					formShowParameter.getListFilterParameter().setFilter(new QFilter("tableid", "=", tabletype.get("id")).and(fieldFilter));
				}
			}
		}
		// Data sources are limited to those linked to the row's rule code, minus the ones
		// excludeDataSouce removes for that code.
		if(evt.getProperty().getName().startsWith("table")) {
			String key = evt.getProperty().getName();
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			DynamicObject org1 = (DynamicObject) getModel().getValue("org");
			if (org1 != null) {
				// Setting the use org makes the lookup list act in the bill's org.
				formShowParameter.setUseOrgId(org1.getLong("id"));
			}
			String type = String.valueOf(getModel().getValue("type"));
			String number = getModel().getValue("item") != null ? ((DynamicObject) getModel().getValue("item")).getString("number") : "";
			String suffix = key.replace("table", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity"+suffix);
			String projecttype = "";
			// The project type is found the same way as for the setting button, so the lookup and
			// the filter page share one rule code.
			if(StringUtil.isNotEmpty(suffix)) {
				List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(type,number,org1==null?"0":org1.getString("id"));
				if(CollectionUtils.isNotEmpty(ruleTypes)) {
					projecttype = ruleTypes.stream().filter(s->s.getMetadatasuffix().equals(suffix)).findFirst().get().getProjecttype();
				}
			}else {
				projecttype=(String)this.getModel().getValue("projecttype"+suffix,rowIndex);
			}
			String ruleCode = RuleItemUtils.getRuleCode(type, number, projecttype);
			QFilter filter = new QFilter("basedataid.billno", "=", ruleCode);
			// Only ids are queried; the collection is trimmed in place and then turned into an "id
			// in" filter.
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[] {filter});
			//根据规则编码和项目类型，移除规则选中字段与项目类型不匹配情况，规则配置工作台级数据源
			List<Long> excludeDataSouce = excludeDataSouce(ruleCode,projecttype,number);
			collection.removeIf(s-> excludeDataSouce.contains(s.getLong("id")));
			formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",collection.stream().map(e->e.getLong("id")).collect(Collectors.toList())));
		}
		//项目类型
		if ("item".equals(evt.getProperty().getName())) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			Date now = new Date();
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("template", "=", "qysdsnb"));
			// Items are offered only while valid today: a start on or before now, and an end on or
			// after now or no end at all.
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("start", "<=", now));
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("end", ">=", now).or(new QFilter("end", "is null", null)));
			// Bills of type "ssyh" also limit items to that type.
			if ("ssyh".equals(getModel().getValue("type")))
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("type", "=", "ssyh"));
		}
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		String eventName = e.getProperty().getName();
		//数据源
		if (eventName.startsWith("table")) {
			//取到数据源变化后的值
			ChangeData[] changeSet = e.getChangeSet();
			Object newValue = changeSet[0].getNewValue();
			changeSet[0].getOldValue();
			//筛选表
			String suffix = eventName.replace("table", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
			this.getModel().setValue("amountfield" + suffix, null, rowIndex);
			Long id = Optional.ofNullable((DynamicObject)newValue).map(s->s.getLong("id")).orElseGet(()->0l);
			// 研发加计扣除-研发支出，特殊数据源处理
			if (CustomDataSourceService.isRdesdGxqyyhmx(id)) {
				this.getModel().setValue("amountfield" + suffix, CustomDataSourceService.getAmountFieldOfValueWithId(id, "value"),rowIndex);
				this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
			} else if (CustomDataSourceService.isRdesdyhmx(id)) {
				String type = String.valueOf(getModel().getValue("type"));
				String number = getModel().getValue("item") != null ? ((DynamicObject) getModel().getValue("item")).getString("number") : "";
				DynamicYearRuleEnum yearRuleEnum = getYearRuleEnum(suffix, type, number);
				this.getModel().setValue("amountfield" + suffix, CustomDataSourceService.getAmountFieldOfValueWithId(id, "value"),rowIndex);
				if (yearRuleEnum != null && yearRuleEnum.getMapperValue() != null) {
					String defaultFilterJson = getDefaultFilterJson(yearRuleEnum.getMapperValue(), "yhmxb_je");
					String defaultFilterCondition = getFiltercondition(yearRuleEnum.getMapperValue(), "yhmxb_je");
					this.getModel().setValue(KEY_FILTERCONDITION + suffix, defaultFilterCondition, rowIndex);
					this.getModel().setValue(KEY_CONDITIONJSON + suffix, defaultFilterJson, rowIndex);
				} else {
					this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
					this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
				}
			} else if (CustomDataSourceService.isXswwg(id) || CustomDataSourceService.iszhdXswwg(id)) {
				String number = getModel().getValue("item") != null ? ((DynamicObject) getModel().getValue("item")).getString("number") : "";
				this.getModel().setValue("amountfield" + suffix, CustomDataSourceService.getAmountFieldOfValueWithId(id, CustomDataSourceService.getDatasourceOfDefaultFieldMapping(number).get(eventName)),rowIndex);
				this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
			} else {
				this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
			}
			// The absolute flag is reset on every data source change; choosing an amount field
			// sets it again.
			this.getModel().setValue("absolute"+suffix, Boolean.FALSE, rowIndex);
		}
		//字段
		else if (eventName.startsWith("amountfield")) {
			String suffix = eventName.replace("amountfield", "");
			DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity"+suffix);
			// A cleared amount field returns early and leaves the absolute flag unchanged.
			if (changeAmount == null) {
				return;
			}
			String amountValue = changeAmount.getString("fieldname");
			// The source table is read from the field's fieldsubname, e.g. fieldsubname
			// "gl_balance" with fieldname "endlocal" sets absolute to true, while "debitlocal" on
			// the same table sets it to false.
			String table = changeAmount.getString("fieldsubname");
			BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
			BiPredicate<String, String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal"));
			if (tdmBalance.test(table, amountValue) || glBalance.test(table, amountValue)) {
				this.getModel().setValue("absolute"+suffix, Boolean.TRUE, rowIndex);
			} else {
				this.getModel().setValue("absolute"+suffix, Boolean.FALSE, rowIndex);
			}
			//设置默认配置
			DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table"+suffix,rowIndex);
			DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield"+suffix,rowIndex);
			RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(),rowIndex,
					tabletype,amountfield,"advancedconf"+suffix,"advancedconfjson"+suffix);
		}
		// 项目类型
		else if ("item".equals(eventName)) {
			// The data type options depend on the item, so they are rebuilt first.
			buildComboItems();
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
			// Leaving item 8010501 resets every row of every grid to ZJQS, the only data type
			// offered for other items.
			if (oldValue != null && oldValue.getString("number").equals("8010501")) {
				String[] suffixs = billEntitySuffix.get("tccit_year_rule");
				for (String suffix : suffixs) {
					int rowCount = this.getModel().getEntryRowCount("entryentity" + suffix);
					for (int i = 0; i < rowCount; i++) {
						this.getModel().setValue("datatype" + suffix, DataType.ZJQS.getCode(), i);
					}
				}
			}

		}
		// 单据数据类型
		else if (eventName.startsWith("datatype")) {
			String suffix = eventName.replace("datatype", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity"+suffix);
			BigDecimal vatrate = BigDecimal.ZERO;
			String datatype = (String) e.getChangeSet()[0].getNewValue();
			// The VAT rate is kept only for the two data types that use it and reset to zero for
			// any other, including a cleared value.
			if(!"jsflqs".equals(datatype) && !"cysldsqs".equals(datatype)){
				this.getModel().setValue("vatrate"+suffix,vatrate,rowIndex);
			}
		}
	}
	/**
	 * Returns null for the first grid or when no rule types exist; the lookup always uses org "0",
	 * unlike the lookups in beforeDoOperation and beforeF7Select.
	 */
	private DynamicYearRuleEnum getYearRuleEnum(String suffix, String type, String number) {
		if(StringUtil.isNotEmpty(suffix)) {
			List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(type,number,"0");
			if(CollectionUtils.isNotEmpty(ruleTypes)) {
				return ruleTypes.stream().filter(s-> s.getMetadatasuffix().equals(suffix)).findFirst().get();
			}
		}
		return null;
	}

	/**
	 * Builds a two-row filter, row.number equal to rowNumber and column.number equal to
	 * columnNumber, and serializes it to the same JSON format that conditionjsonN stores.
	 */
	private String getDefaultFilterJson(String rowNumber, String columnNumber) {

		FilterCondition filterCondition = new FilterCondition();
		List<SimpleFilterRow> filteList = new ArrayList<>(2);
		FilterValue rowFilterValue = new FilterValue();
		rowFilterValue.setValue(rowNumber);
		FilterValue colFilterValue = new FilterValue();
		colFilterValue.setValue(columnNumber);
		filteList.add(new SimpleFilterRow("", "67", "row.number", "", "0", Collections.singletonList(rowFilterValue)));
		filteList.add(new SimpleFilterRow("", "67", "column.number", "", "0", Collections.singletonList(colFilterValue)));
		filterCondition.setFilterRow(filteList);

		String modelType = "DynamicFormModel";
		DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
		DcJsonSerializer ser = new DcJsonSerializer(binder);
		// The flag is set on the binder the serializer already holds, before serializeToMap runs,
		// so it still applies to the output.
		binder.setWriteInheritFlag(true);
		Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
		String filterJson = SerializationUtils.toJsonString(filterConditionMap);
		return filterJson;
	}

	/**
	 * Gives the readable text that goes with getDefaultFilterJson, e.g. row "A" and column
	 * "yhmxb_je" fill the two placeholders of the localized template.
	 */
	public String getFiltercondition(String rowNumber, String columnNumber)  {
		return String.format(ResManager.loadKDString("行维.编码 等于 %1$s 并且 列维.编码 等于 %2$s","RuleTemplateFormPlugin_1", "taxc-tccit", new Object[0]),rowNumber, columnNumber);
	}

	/**
	 * 加载完单据数据后的事件
	 */
    @Override
	public void afterBindData(EventObject e) {
    	// Combo items are rebuilt after load, so an existing bill shows the data type options that
    	// match its item.
    	buildComboItems();
	}
    
    /**
     * Every grid gets the same options: item 8010501 offers ZJQS, JSFLQS and CYSLDSQS, and any
     * other item or no item offers ZJQS alone.
     */
    private void buildComboItems() {
		DynamicObject item = (DynamicObject) this.getModel().getValue("item");
		String[] suffixs = billEntitySuffix.get("tccit_year_rule");
		for (String suffix : suffixs) {
			ComboEdit datatype = this.getControl("datatype" + suffix);
			if (item != null && "8010501".equals(item.getString("number"))) {
				datatype.setComboItems(DataType.buildDataType(Arrays.asList(DataType.ZJQS,DataType.JSFLQS,DataType.CYSLDSQS)));
			} else {
				datatype.setComboItems(DataType.buildDataType(Collections.singletonList(DataType.ZJQS)));
			}
		}
	}

    /**
     * The returned test is true only when the table name matches exactly and the column is one of
     * the listed ones.
     */
    private static BiPredicate<String,String> predicate(String table,List<String> columns) {
    	return (tableName,columnName) -> table.equals(tableName) && columns.contains(columnName);
    }
	/**
	 * Returns ids of data sources to hide from the table lookup for a rule code; the first
	 * matching case decides, and an empty list removes nothing.
	 */
	private List<Long> excludeDataSouce(String ruleCode,String projecttype,String number) {
    	if ("RULE-CIT-HJ-SRTZ-TZZCCZSY".equals(ruleCode) && (CJQRCZ.equals(projecttype) || SWQRCZ.equals(projecttype)) ) {
    		return CustomDataSourceService.query(new QFilter[] {new QFilter("entityname", "=", "tccit_new_invest_asset")});
		}
    	if ("RULE-CIT-HJ-KCTZ-JZZC".equals(ruleCode)) {
			return CustomDataSourceService.query(new QFilter[] {new QFilter("entityname", "=", "tccit_gyxjz_acc")});
		}
    	if ("RULE-CIT-HJ-TSSX-FDCTDYWNSTZ".equals(ruleCode) && ("8010501".equals(number) || "8010502".equals(number))) {
    		// For items 8010501 and 8010502, the three listed project types exclude the sources on
    		// entryentity1, and every other project type excludes those on entryentity.
    		boolean isxswwg = Lists.newArrayList(DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(),DynamicYearRuleEnum.XSWWGCPYJMLE.getProjecttype(),DynamicYearRuleEnum.SJFSDYYSJJFJTDZZS.getProjecttype()).contains(projecttype);
    		QFilter filter = isxswwg ?  new QFilter("subname", "=", "entryentity1") :new QFilter("subname", "=", ENTRY_ENTITY_KEY);
    		return CustomDataSourceService.query(new QFilter[] {filter});
		}
    	// The income and cost rule hides the tdm_finance_hblrb sources unless the item number is
    	// "110".
    	if ("RULE-CIT-HJ-SRCB".equals(ruleCode) && !PROFIT_ITEM_CODE.equals(number)) {
    		return CustomDataSourceService.query(new QFilter[] {new QFilter("subname", "=", "tdm_finance_hblrb")});
		}
    	if ("RULE-CIT-HJ-KCTZ-YJSXF".equals(ruleCode) && "3010601".equals(number)) {
    		return CustomDataSourceService.query(new QFilter[] {new QFilter("entityname", "=", "tccit_commissions_fees")});
		}
    	return Lists.newArrayList();
	}
}
