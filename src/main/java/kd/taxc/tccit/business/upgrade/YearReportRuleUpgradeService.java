/*
 * Rewrites the stored filter conditions of year-report rules as a platform upgrade step. Only
 * rules whose item sits directly under a fixed set of asset depreciation and amortisation tree
 * nodes are touched. getRule loads those rules, and upData passes each entry row with non-blank
 * condition JSON to changedFilter, which drops or renames filter fields and calls
 * buildFilterCondition for the matching filter text. Rules with at least one changed row are saved
 * in a single update call. upgradeFailed is shared state: upData clears and sets it, and
 * beforeExecuteSqlWithResult reads it right after upData returns.
 */
package kd.taxc.tccit.business.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class YearReportRuleUpgradeService implements IUpgradeService {
	private static final String YEAR_RULE = "tccit_year_rule";
	private static final String ZJTX_RULE = "tccit_tax_acce_diff";
	private static final String TREEENTITY = "tpo_yearitems_tree";
	/**
	 * Numbers of the top tree nodes that getRule searches; rules are matched on the direct
	 * children of these nodes, not on the nodes themselves.
	 */
	private static String[] ZCZJTYPE = new String[]{"7010201","7010202","7010203","7010204","7010205","7010206"};

	private Log log = LogFactory.getLog(YearReportRuleUpgradeService.class);

	/**
	 * Set only in upData's catch block and cleared at the start of each upData call, so it
	 * reflects only the most recent run.
	 */
	private boolean upgradeFailed;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// upData() runs before the log text is loaded, so its return value becomes the key's
		// default text. The result is marked unsuccessful when upData() caught an exception
		// and returned its message.
		result.setLog(ResManager.loadKDString(upData(),"YearReportRuleUpgradeService_15","YearReportRuleUpgradeService_0"));
		result.setSuccess(!upgradeFailed);
		return result;
	}

	/**
	 * Returns a success message, or the exception's message with upgradeFailed set. An exception
	 * while loading or rewriting any condition stops the loop before the save call, so no rule
	 * from that run is updated.
	 */
	public String upData(){
		upgradeFailed = false;
		try {
			List<DynamicObject> rules = getRule();
			log.info("全部规则数量：{}",rules.size());
			List<DynamicObject> newList = new ArrayList<>();

			for (DynamicObject rule : rules) {
				DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");

				List<DynamicObject> collect = entryentity.stream().filter(entry -> StringUtil.isNotBlank(entry.getString("conditionjson"))).collect(Collectors.toList());
				boolean change = false;
				for (DynamicObject dynamicObject : collect) {
					String conditionJson = dynamicObject.getString("conditionjson");
					// A null map means no field in this condition was dropped or renamed, so the
					// row keeps its JSON and its filter text.
					Map<String, String> resultMap = changedFilter(conditionJson);
					if (resultMap != null) {
						dynamicObject.set("conditionjson",resultMap.get("json"));
						dynamicObject.set("filtercondition",resultMap.get("name"));
						change = true;
					}
				}
				rule.set("entryentity",entryentity);
				// Unchanged rules are left out so the update touches only affected records; an
				// empty list still reaches the update call.
				if (change) {
					newList.add(rule);
				}
			}

			SaveServiceHelper.update(newList.toArray(new DynamicObject[0]));
			return ResManager.loadKDString("汇缴折旧摊销数据升级成功","YearReportRuleUpgradeService_1","taxc-tccit",new Object[0]);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			upgradeFailed = true;
			return e.getLocalizedMessage();
		}
	}

	/**
	 * 获取资产折旧摊销规则
	 */
	private List<DynamicObject> getRule() {
		//获取为资产折旧摊销的节点
		List<DynamicObject> typeList = QueryServiceHelper.query(TREEENTITY, "id", new QFilter[]{new QFilter("number", QCP.in, ZCZJTYPE)});
		List<Long> typeId = typeList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		// This goes only one level down, so rules whose item is a top node itself or a grandchild
		// of one are not picked up.
		List<DynamicObject> typeList1 = QueryServiceHelper.query(TREEENTITY, "id", new QFilter[]{new QFilter("parent", QCP.in, typeId)});
		List<Long> typeId1 = typeList1.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		List<DynamicObject> allLRuleList = QueryServiceHelper.query(YEAR_RULE, "id", new QFilter[]{new QFilter("item", QCP.in, typeId1)});
		// The query returns only ids; the full rules with their entry rows are loaded here so
		// their condition fields can be edited and saved.
		DynamicObject[] load = BusinessDataServiceHelper.load(allLRuleList.stream().map(r -> r.getLong("id")).toArray(),EntityMetadataCache.getDataEntityType(YEAR_RULE));
		List<DynamicObject> rules = new ArrayList<>();
		CollectionUtils.addAll(rules,load);
		return rules;
	}

	/**
	 * Returns null when nothing changed; otherwise the json key holds the rewritten condition and
	 * the name key holds the rebuilt filter text. Rows on cleandate, taxassetstype.number and
	 * enable are dropped, six fields are renamed (jszjqc and remarks both become
	 * acceleratedepretype), and other rows are kept as they are. Example: rows on cleandate and
	 * zcstatus leave one row, renamed to assetdata.assetstatus.
	 */
	private Map<String,String> changedFilter(String conditionjson){
		Map<String,String> result = new HashMap<>();
		JSONObject conditionjJson = JSONObject.parseObject(conditionjson);
		JSONArray newArr = new JSONArray();
		JSONArray filterRowArr = conditionjJson.getJSONArray("FilterRow");

		boolean changed = false;
		int arrSize = filterRowArr.size();
		for(int i=0;i < arrSize;i++){
			JSONObject jsonObject = filterRowArr.getJSONObject(i);
			String fieldName = jsonObject.getString("FieldName");
			switch (fieldName){
				case "cleandate": //清理时间
				case "taxassetstype.number": //税务资产类别编码
					// continue skips the add below, and that is how a row is removed from the
					// condition.
					continue;
				case "taxassetstype.name": //税务资产类别名称
					jsonObject.put("FieldName", "swzclb");
					changed = true;
					break;
				case "zcstatus": //资产状态
					jsonObject.put("FieldName", "assetdata.assetstatus");
					changed = true;
					break;
				case "jszjqc": //计税折旧（清除）
					jsonObject.put("FieldName", "acceleratedepretype");
					changed = true;
					break;
				case "yfxcdwxzc": //研发形成的无形资产
					jsonObject.put("FieldName", "assetdata.rdaddition");
					changed = true;
					break;
				case "glqtnstzsx": //关联企业投入的无形资产
					jsonObject.put("FieldName", "assetdata.nodepreciation");
					changed = true;
					break;
				case "remarks": //备注
					jsonObject.put("FieldName", "acceleratedepretype");
					changed = true;
					break;
				case "enable": //启用状态
					continue;
				default:
					break;
			}
			newArr.add(jsonObject);
		}

		String filtercondition = buildFilterCondition(newArr);

		//生成的Conditionjson格式是"{\"FilterRow\":[]}"
		if (newArr.size() == 0 && StringUtil.isBlank(filtercondition)){
			result.put("json","");
			result.put("name",filtercondition);
			return result;
		}

		//重新生成一个条件
		if (newArr.size() == arrSize && !changed) {
			//最终是否有变化
			return null;
		} else {
			conditionjJson.put("FilterRow",newArr);
			result.put("json",conditionjJson.toJSONString());
			result.put("name",filtercondition);
			return result;
		}
	}


	/**
	 * 构建动态表单的条件控件文本
	 */
	private String buildFilterCondition(JSONArray filterRowArr){
		// Builds the filter text from each row's field, compare type, brackets, logic and Id/Value
		// pairs. An empty array returns an empty string before any metadata is read.
		int size = filterRowArr.size();
		if(size == 0){
			return "";
		}
		List<SimpleFilterRow> filterRow = new ArrayList<SimpleFilterRow>(size);
		for(int i=0;i<size;i++){
			JSONObject jsonObject = filterRowArr.getJSONObject(i);
			String fieldName = jsonObject.getString("FieldName");
			String logicCode = jsonObject.getString("Logic");
			String rightBracket = jsonObject.getString("RightBracket");
			String leftBracket = jsonObject.getString("LeftBracket");
			String compareType = jsonObject.getString("CompareType");
			JSONArray value = jsonObject.getJSONArray("Value");
			List<FilterValue> filterList = new ArrayList<>();
			for (Object val : value) {
				FilterValue filterValue = new FilterValue();
				filterValue.setId(((JSONObject) val).getString("Id"));
				filterValue.setValue(((JSONObject) val).getString("Value"));
				filterList.add(filterValue);
			}
			SimpleFilterRow row = new SimpleFilterRow(leftBracket,compareType,fieldName,rightBracket,logicCode,filterList);
			filterRow.add(row);
		}
		FilterCondition filterCondition = new FilterCondition();
		filterCondition.setFilterRow(filterRow);
		filterCondition.createMetaData();
		// Field names are resolved against the ZJTX_RULE entity type, not YEAR_RULE, so the
		// renamed fields must exist there for the text to build.
		MainEntityType type = EntityMetadataCache.getDataEntityType(ZJTX_RULE);
		FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
		filterBuilder.setUserService(new UserService());
		filterBuilder.setTimeService(new TimeService());
		filterBuilder.buildFilter(false);
		return filterBuilder.getFilterObject().getFilter();
	}
}
