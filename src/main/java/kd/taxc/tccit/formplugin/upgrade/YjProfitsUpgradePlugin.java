/*
 * Migrates stored figures into per-organization fetch rules and rule-detail records, driven by the
 * upgrade type chosen on the form: type "1" reads tccit_profit_summary rows for the three profit
 * items, type "2" reads tccit_seasonal_policy rows for the two asset items.
 * beforeExecuteSqlWithResult reads the type and calls upgradeData, which collects distinct
 * organization ids, refreshes existing rules through checkRule or creates them through addRule,
 * then writes details through addRuleDetail. Rules must exist before details are built, because
 * getRule looks them up and rows without a rule are skipped. For type "2", addSummary also writes
 * tccit_yj_assets_summary rows. Progress goes to the inherited logs through addLog.
 */
package kd.taxc.tccit.formplugin.upgrade;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Serves as both the upgrade form plugin and, through getService, its own upgrade service. The
 * only state a run depends on is the model's updatetype value and the inherited logs.
 */
public class YjProfitsUpgradePlugin extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(YjProfitsUpgradePlugin.class);
    private static final String LOGO_INFO = "upgrade data success!";
    private static final String ENTITY_SUMMARY = "tccit_profit_summary";
    private static final String RULE_ENTITY = "tccit_profits_rule";
    private static final String PROFITS_DETAIL_ENTITY = "tccit_yj_profits_accdet";
    private static final String ASSETS_DETAIL_ENTITY = "tccit_yj_assets_accdet";
    /**
     * Item numbers of the three profit rules created per organization for type "1". checkRule and
     * addRule iterate these, and each one has a matching enum constant.
     */
    private static final List<String> PROFITS_NUMBER = Arrays.asList("011", "012", "013");
    /**
     * Item numbers of the two asset rules for type "2": 021 takes the opening figure sosassets and
     * 022 takes the closing figure eosassets.
     */
    private static final List<String> ZCFZ_NUMBER = Arrays.asList("021", "022");
    /**
     * Translates the type text stored on a profit summary row into a rule item number, e.g.
     * "jcost" becomes "012"; getRule is its only reader.
     */
    private static final Map<String, String> MAP = new LinkedHashMap<>();
    static {
        MAP.put("income", "011");
        MAP.put("jcost", "012");
        MAP.put("profit", "013");
    }

    /**
     * Values of the form's updatetype field: "1" migrates profit figures and "2" migrates asset
     * figures. Any other value loads no source rows.
     */
    private static final String profitsType = "1";
    private static final String zcfzType = "2";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        //SQL显示框
        final CodeEdit codeSQLshow = (CodeEdit) this.getView().getControl("ksqltext");
        // Only a change of updatetype clears the SQL display box; edits to other fields leave its
        // text as is.
        if (name.equals("updatetype")) {
            codeSQLshow.setText("");
        }
    }


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // When nothing is selected, updatetype is null or blank, and the run fails with a
        // localized prompt instead of calling upgradeData.
        String updatetype = (String) this.getModel().getValue("updatetype");
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = LOGO_INFO;
        String info = LOGO_INFO;
        addLog(INFO, "Upgrade data start:" + getNow());
        try {
            if(StringUtil.isNotBlank(updatetype)){
                upgradeData(updatetype);
            }else{
                success = false;
                log = ResManager.loadKDString("请先选中升级类型", "YjProfitsUpgradePlugin_0", "taxc-tccit");
                info = log;
            }

        } catch (Exception e) {
            // Any exception from the migration marks the result failed, and the exception's
            // message becomes the error info; the finish time is still logged.
            success = false;
            log = e.getMessage();
            info = log;
        }
        addLog(INFO, "Upgrade data finish:" + getNow());
        // The result log holds every entry gathered by addLog, start and finish stamps included.
        // On success the error info still carries LOGO_INFO.
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;

    }

    private void upgradeData(String updatetype) {
        // Starts empty, so an unknown updatetype yields no organizations, rules or details.
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        if (profitsType.equals(updatetype)) {
            // Profit rows are loaded sorted by type. Of their amounts, only bqfse is used later,
            // as the detail amount.
            dynamicObjects = BusinessDataServiceHelper.load(ENTITY_SUMMARY, "id,org,skssqq,skssqz,type,bqfse,bqlje,sqfse,sqlje", new QFilter[0], "type");
        } else if (zcfzType.equals(updatetype)) {
            dynamicObjects = BusinessDataServiceHelper.load("tccit_seasonal_policy", "id,orgid,startdate,enddate,sosassets,eosassets", new QFilter[0]);
        }

        List<Long> orgIds = new ArrayList<>();
        if(dynamicObjects.length>0){
            // Profit rows keep their organization in org and policy rows keep it in orgid.
            // distinct() collapses the many periods of one organization into a single id, so rules
            // are checked once per organization.
            orgIds = Arrays.stream(dynamicObjects).map(s->{
                if(profitsType.equals(updatetype)){
                    return s.getDynamicObject("org").getLong("id");
                }else if(zcfzType.equals(updatetype)){
                    return s.getDynamicObject("orgid").getLong("id");
                }else{
                    return 0l;
                }
            }).distinct().collect(Collectors.toList());
        }

        addLog(INFO, "org size:"+orgIds.size());
        // Each organization either has its existing rules refreshed, when checkRule returns true,
        // or gets a fresh rule set from addRule.
        for (Long orgId : orgIds) {
            if(checkRule(orgId, updatetype)){// 判断是否创建了规则
                continue;
            }
            addRule(orgId, updatetype);

        }

        // Details are built only after every organization's rules exist, since addRuleDetail finds
        // each rule through getRule.
        addRuleDetail(dynamicObjects, updatetype);

        if(profitsType.equals(updatetype)){
            // The logged count is organizations times rules per organization, 3 for profits and 2
            // for assets; for example, 4 organizations log 12. It is not the number of detail
            // records written.
            addLog(INFO, "update data over!:"+orgIds.size()*3);
        }else{
            addSummary(dynamicObjects);
            addLog(INFO, "update data over!:"+orgIds.size()*2);
        }
    }

    /**
     * Each seasonal policy row with no summary for its organization and period gets two summaries:
     * type 021 from sosassets and type 022 from eosassets. bqamount and bjamount both receive the
     * same unscaled amount, and all summaries are saved in one call.
     */
    private void addSummary(DynamicObject[] dynamicObjects) {
        List<DynamicObject> list = new ArrayList<>(16);
        List<String> types = Lists.newArrayList("021", "022");
        for (DynamicObject dynamicObject : dynamicObjects) {

            // The existence test ignores type, so any summary already stored for that organization
            // and period skips both types.
            if(isExistSummary(dynamicObject)){
                addLog(INFO, String.format("summary detail exists,skip it!!!:【org:%s，startdate:%s，enddate:%s】", dynamicObject.getDynamicObject("orgid").getString("name"), DateUtils.format(dynamicObject.getDate("startdate")), DateUtils.format(dynamicObject.getDate("enddate")) ));
                continue;
            }
            for (String type : types) {
                DynamicObject summary =new DynamicObject(EntityMetadataCache.getDataEntityType("tccit_yj_assets_summary")) ;
                summary.set("org", dynamicObject.getDynamicObject("orgid").getLong("id"));
                summary.set("type", type);
                summary.set("skssqq", dynamicObject.getDate("startdate"));
                summary.set("skssqz", dynamicObject.getDate("enddate"));
                BigDecimal amount;
                if(type.equals("021")){
                    amount = dynamicObject.getBigDecimal("sosassets");
                }else{
                    amount = dynamicObject.getBigDecimal("eosassets");
                }
                summary.set("bqamount", amount);
                summary.set("bjamount", amount);
                list.add(summary);
            }
        }
        // Called even when the list is empty, for example when every period already has summaries.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    private boolean isExistSummary(DynamicObject dynamicObject) {
        // Matches the policy row's organization id and its exact start and end dates.
        QFilter q1 = new QFilter("org", QCP.equals,dynamicObject.getDynamicObject("orgid").getLong("id")  );
        QFilter q2 = new QFilter("skssqq", QCP.equals, dynamicObject.getDate("startdate"));
        QFilter q3 = new QFilter("skssqz", QCP.equals, dynamicObject.getDate("enddate"));
        return QueryServiceHelper.exists("tccit_yj_assets_summary", new QFilter[]{q1, q2, q3});
    }

    /**
     * Writes one rule-detail record per source row and item: a profit row yields one detail for
     * its own type, and a policy row yields two, for 021 and 022. The rule supplies the name,
     * table, amount field, data type, direction, filter and absolute flag; the source row supplies
     * organization, period and amount. Existing details for the same organization, item and period
     * are skipped, so a rerun does not duplicate them.
     */
    private void addRuleDetail(DynamicObject[] dynamicObjects, String updatetype) {

        for (DynamicObject dynamicObject : dynamicObjects) {
            String orgPro = profitsType.equals(updatetype) ? "org" : "orgid";
            long orgId = dynamicObject.getDynamicObject(orgPro).getLong("id");
            // For profits, the row's type text is passed on and getRule maps it through MAP to an
            // item number.
            List<String> types = profitsType.equals(updatetype) ? Lists.newArrayList(dynamicObject.getString("type")) : Lists.newArrayList("021", "022");
            for (String type : types) {
                DynamicObject rule = getRule(orgId, type, updatetype);
                // Rows whose organization has no rule for this item are skipped without a log
                // entry.
                if(rule == null){
                    continue;
                }

                // The detail is matched and stored by the rule's item number, e.g. "011", not by
                // the row's type text.
                String number = rule.getDynamicObject("item").getString("number");
                Date skssqq = profitsType.equals(updatetype) ? dynamicObject.getDate("skssqq") : dynamicObject.getDate("startdate");
                Date skssqz = profitsType.equals(updatetype) ? dynamicObject.getDate("skssqz") : dynamicObject.getDate("enddate");
                String entityName = profitsType.equals(updatetype) ? PROFITS_DETAIL_ENTITY : ASSETS_DETAIL_ENTITY;
                if (existsDetail(entityName, orgId, number, skssqq, skssqz)) {
                    addLog(INFO, String.format("rule detail exists,skip it!!!:【org:%s，startdate:%s，enddate:%s，name:%s】", dynamicObject.getDynamicObject(orgPro).getString("name"), DateUtils.format(skssqq), DateUtils.format(skssqz), rule.getString("name")));
                    continue;
                }
                DynamicObject detailEntity = profitsType.equals(updatetype) ? BusinessDataServiceHelper.newDynamicObject(PROFITS_DETAIL_ENTITY) : BusinessDataServiceHelper.newDynamicObject(ASSETS_DETAIL_ENTITY);
                // Every detail gets its own random serial number.
                detailEntity.set("taxaccountserialno", UUID.randomUUID().toString());
                detailEntity.set("org", orgId);
                // The organization also fills the tax organization field.
                detailEntity.set("taxorg", orgId);
                detailEntity.set("bizname", rule.getString("name"));
                // Reads the rule's first entry row, so the rule must have at least one; rules
                // built by addRule have exactly one.
                DynamicObject setting = rule.getDynamicObjectCollection("entryentity").get(0);
                detailEntity.set("table", setting.getDynamicObject("table").getLong("id"));
                detailEntity.set("amountfield", setting.getDynamicObject("amountfield").getLong("id"));
                detailEntity.set("datatype", setting.get("datatype"));
                detailEntity.set("datadirection", setting.get("datadirection"));
                if (profitsType.equals(updatetype)) {
                    detailEntity.set("skssqq", dynamicObject.get("skssqq"));
                    detailEntity.set("skssqz", dynamicObject.get("skssqz"));
                    // Profit details take the current-period figure bqfse for both the amount and
                    // the fetched amount.
                    detailEntity.set("amount", dynamicObject.getBigDecimal("bqfse"));
                    detailEntity.set("fetchamount", dynamicObject.getBigDecimal("bqfse"));
                    detailEntity.set("entrytype", "profits");
                }else{
                    detailEntity.set("skssqq", dynamicObject.get("startdate"));
                    detailEntity.set("skssqz", dynamicObject.get("enddate"));
                    String ruleNumber = rule.getDynamicObject("item").getString("number");
                    BigDecimal amount;
                    if(ruleNumber.equals("021")){
                        amount = dynamicObject.getBigDecimal("sosassets");
                    }else{
                        amount = dynamicObject.getBigDecimal("eosassets");
                    }
                    // Asset figures are scaled by 10000 for the detail, e.g. 12.5 becomes
                    // 125000.0. The summary rows written by addSummary keep the unscaled value.
                    detailEntity.set("amount", amount.multiply(new BigDecimal("10000")));
                    detailEntity.set("fetchamount", amount.multiply(new BigDecimal("10000")));
                    detailEntity.set("entrytype", "yjassets");
                }
                detailEntity.set("filtercondition",setting.get("filtercondition"));
                detailEntity.set("ruleid", rule.getLong("id"));
                detailEntity.set("itemnumber", rule.getDynamicObject("item").getString("number"));
                detailEntity.set("absolute", setting.get("absolute"));
                // Details are saved one at a time, so the existsDetail check for a later row sees
                // details saved earlier in this loop.
                SaveServiceHelper.save(new DynamicObject[]{detailEntity});
                addLog(INFO, String.format("create rule detail:【org:%s，startdate:%s，enddate:%s，name:%s】", dynamicObject.getDynamicObject(orgPro).getString("name"), DateUtils.format(skssqq), DateUtils.format(skssqz), rule.getString("name")));
            }
        }
    }

    /**
     * 判断明细是否存在
     *
     * @param orgId
     * @param type
     * @param skssqq
     * @param skssqz
     * @return
     */
    private boolean existsDetail(String entityName, long orgId, String type, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, type);

        // The type argument holds an item number, which is compared with the detail's itemnumber
        // field. Returns true when at least one detail matches all four filters, and a null result
        // counts as none.
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, itemnumberFilter});
        return ids != null && ids.size() > 0;
    }

    /**
     * 获取规则
     *
     * @param orgId
     * @param type
     * @return
     */
    private DynamicObject getRule(long orgId, String type, String updatetype) {
        // For profits the stored type text is translated, e.g. "income" becomes "011". Asset item
        // numbers are used directly.
        String itemType = profitsType.equals(updatetype) ? MAP.get(type) : type;
        // Matches on organization and the rule item's number only, not on the rule name that
        // checkRule also requires.
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(RULE_ENTITY, new QFilter[]{new QFilter("org", QCP.equals, orgId), new QFilter("item.number", QCP.equals, itemType)});
        return rule;
    }

    /**
     * 判断规则是否存在
     *
     * @param orgId
     * @return
     */
    private boolean checkRule(Long orgId, String updatetype) {
        // A rule counts only if its organization, item number and name all match the enum entries
        // for this type. The names come from loadKDString.
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        List<String> itemNumbers = profitsType.equals(updatetype) ? PROFITS_NUMBER : ZCFZ_NUMBER;
        QFilter itemFilter = new QFilter("item.number", QCP.in, itemNumbers);
        List<String> names = itemNumbers.stream().map(s -> YjProfitsUpgradeEnum.getYjProfitsUpgradeEnum(s).name.loadKDString()).collect(Collectors.toList());
        QFilter nameFilter = new QFilter("name", QCP.in, names);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(RULE_ENTITY, "id", new QFilter[]{orgFilter, itemFilter, nameFilter});
        // Finding even one matching rule returns true, so the caller then creates none of the
        // other rules for this organization.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // The query returns only ids, so the full rules are loaded before their entry rows can
            // be edited.
            DynamicObject[] loads = BusinessDataServiceHelper.load(dynamicObjects.stream().map(s -> s.get("id")).toArray(), EntityMetadataCache.getDataEntityType(RULE_ENTITY));
            for (DynamicObject rule : loads) {
                String number = rule.getDynamicObject("item").getString("number");
                DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                for (DynamicObject setting : entryentity) {
                    YjProfitsUpgradeEnum upgradeEnum = YjProfitsUpgradeEnum.getYjProfitsUpgradeEnum(number);
                    if (upgradeEnum != null) {
                        // Each entry row of a found rule has its filter description and condition
                        // JSON reset to the enum's values. All loaded rules are then saved
                        // together.
                        setting.set("filtercondition", upgradeEnum.filter.loadKDString());
                        setting.set("conditionjson", upgradeEnum.json);
                    }
                }
            }
            SaveServiceHelper.save(loads);

            return true;
        }
        return false;
    }

    /**
     * 创建规则
     *
     * @param orgId
     */
    private void addRule(Long orgId, String updatetype) {
        // Builds one enabled private rule per item number for the type, each with one entry row
        // pointing at the enum's table and amount field, and saves them all in one call.
        List<DynamicObject> saveDatas = new ArrayList<>(3);
        List<String> numbers = profitsType.equals(updatetype) ? PROFITS_NUMBER : ZCFZ_NUMBER;
        for (String type : numbers) {
            YjProfitsUpgradeEnum upgradeEnum = YjProfitsUpgradeEnum.getYjProfitsUpgradeEnum(type);
            if (upgradeEnum == null) {
                continue;
            }

            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
            // The rule number comes from the coding rule for RULE_ENTITY, with the organization id
            // passed as a string.
            String readNumber = CodeRuleServiceHelper.getNumber(RULE_ENTITY, rule, String.valueOf(orgId));
            rule.set("number", readNumber);
            rule.set("org", orgId);
            rule.set("enable", '1');
            rule.set("ruletype", "private");
            rule.set("name", upgradeEnum.name.loadKDString());
            rule.set("item", upgradeEnum.item);

            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            DynamicObject setting = entryentity.addNew();
            setting.set("bizname", upgradeEnum.name.loadKDString());
            // Both branches set the same table and amount field; asset rules additionally get an
            // advanced setting.
            if (profitsType.equals(updatetype)) {
                setting.set("table", upgradeEnum.table);
                setting.set("amountfield", upgradeEnum.amountfield);
            }else{
                setting.set("table", upgradeEnum.table);
                setting.set("amountfield", upgradeEnum.amountfield);

                // 021 gets its localized label and code sqqms, and 022 gets its label and code
                // jzqms. Because both asset items share identical filter JSON, this setting is
                // what tells them apart.
                if("021".equals(upgradeEnum.number)){
                    setting.set("advancedconf", ResManager.loadKDString("上期期末数", "YjProfitsUpgradePlugin_1", "taxc-tccit"));
                    setting.set("advancedconfjson", "sqqms");

                }else if("022".equals(upgradeEnum.number)){
                    setting.set("advancedconf", ResManager.loadKDString("截至期末数", "YjProfitsUpgradePlugin_2", "taxc-tccit"));
                    setting.set("advancedconfjson", "jzqms");
                }
            }
            // Values shared by every created rule: not absolute, data type zjqs and positive
            // direction.
            setting.set("absolute", Boolean.FALSE);
            setting.set("datatype", "zjqs");
            setting.set("datadirection", "positive");
            setting.set("filtercondition", upgradeEnum.filter.loadKDString());
            setting.set("conditionjson", upgradeEnum.json);
            saveDatas.add(rule);
            addLog(INFO, "create rule number:" + rule.getString("number"));
        }

        SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
    }

    /**
     * The plugin acts as its own upgrade service.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Timestamp for the start and finish log lines, in local time to the second.
     */
    private String getNow() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.now();
        return localDateTime.format(formatter);
    }


    /**
     * Fixed definitions of the five migrated items, each holding a number, a localized rule name,
     * an item id, a table id, an amount field id, a localized filter description and filter
     * condition JSON. The three profit items share one table and amount field. The two asset items
     * share another table and amount field, and their filter JSON is identical.
     */
    private enum YjProfitsUpgradeEnum {

        INCOME("011", new MultiLangEnumBridge("营业收入", "YjProfitsUpgradePlugin_3", "taxc-tccit"), 1265068381174759424l, 886814324742447104l, 1265769269262621702l, new MultiLangEnumBridge("报表项目名称 等于 营业收入", "YjProfitsUpgradePlugin_8", "taxc-tccit"), "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"2/IQPFL=Z4T7\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"营业收入\",\"Id\":\"2/IQPFL7AOKY\"}],\"CompareType\":\"67\",\"Id\":\"2/IQPFKGAE1L\",\"Logic\":\"0\",\"FieldName\":\"reportitem.name\"}]}"),
        JCOST("012", new MultiLangEnumBridge("营业成本", "YjProfitsUpgradePlugin_4", "taxc-tccit"), 1265068381174759425l, 886814324742447104l, 1265769269262621702l, new MultiLangEnumBridge("报表项目名称 等于 减：营业成本", "YjProfitsUpgradePlugin_9", "taxc-tccit"), "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"2/IR+ESGP//N\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"减：营业成本\",\"Id\":\"2/IR+ESGP10D\"}],\"CompareType\":\"67\",\"Id\":\"2/IR+ESGP//M\",\"Logic\":\"0\",\"FieldName\":\"reportitem.name\"}]}"),
        PROFIT("013", new MultiLangEnumBridge("利润总额", "YjProfitsUpgradePlugin_5", "taxc-tccit"), 1265068381174759426l, 886814324742447104l, 1265769269262621702l, new MultiLangEnumBridge("报表项目名称 等于 利润总额（亏损总额以“-”号填列）", "YjProfitsUpgradePlugin_10", "taxc-tccit"), "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"23\",\"Id\":\"2/IR2D/LCJUV\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"利润总额（亏损总额以“-”号填列）\",\"Id\":\"2/IR2D/LCHU1\"}],\"CompareType\":\"67\",\"Id\":\"2/IR2D/LCJUU\",\"Logic\":\"0\",\"FieldName\":\"reportitem.name\"}]}"),
        OPENING_ASSETS("021", new MultiLangEnumBridge("期初资产", "YjProfitsUpgradePlugin_6", "taxc-tccit"), 1331828708369286144l, 886815693662609408l, 886815693662631947l, new MultiLangEnumBridge("报表项目名称 等于 资产总计", "YjProfitsUpgradePlugin_11", "taxc-tccit"), "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"41\",\"Id\":\"260KFP=QG6DT\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"资产总计\",\"Id\":\"260KFP=QEFDW\"}],\"CompareType\":\"67\",\"Id\":\"260KFP=QG6DS\",\"Logic\":\"0\",\"FieldName\":\"reportitem.name\"}]}"),
        CLOSING_ASSETS("022", new MultiLangEnumBridge("期末资产", "YjProfitsUpgradePlugin_7", "taxc-tccit"), 1331828708369286145l, 886815693662609408l, 886815693662631947l, new MultiLangEnumBridge("报表项目名称 等于 资产总计", "YjProfitsUpgradePlugin_12", "taxc-tccit"), "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"41\",\"Id\":\"260KFP=QG6DT\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"资产总计\",\"Id\":\"260KFP=QEFDW\"}],\"CompareType\":\"67\",\"Id\":\"260KFP=QG6DS\",\"Logic\":\"0\",\"FieldName\":\"reportitem.name\"}]}");

        private String number;
        private MultiLangEnumBridge name;
        private Long item;
        private Long table;
        private Long amountfield;

        private MultiLangEnumBridge filter;
        private String json;

        YjProfitsUpgradeEnum(String number, MultiLangEnumBridge name, Long item, Long table, Long amountfield, MultiLangEnumBridge filter, String json) {
            this.number = number;
            this.name = name;
            this.item = item;
            this.table = table;
            this.amountfield = amountfield;
            this.filter = filter;
            this.json = json;
        }

        /**
         * Scans the constants in order and returns the first whose number equals the argument.
         * Returns null when none matches, including for a null argument.
         */
        public static YjProfitsUpgradeEnum getYjProfitsUpgradeEnum(String number) {
            for (YjProfitsUpgradeEnum value : YjProfitsUpgradeEnum.values()) {
                if (value.number.equals(number)) {
                    return value;
                }
            }
            return null;
        }

    }

}
