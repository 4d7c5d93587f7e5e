/*
 * Loads year rules and builds, per RuleTypeEnum, the rules an organization may use: those shared
 * with it through tccit_sharing plus its own private rules. The getSharingAndOrgRules overloads
 * group shared rule ids by the sharing row's type and build one filter list for private rules.
 * They then call queryRulesByType for the requested type, or for every concrete type when ALL is
 * asked. queryRulesByType loads full rule objects and drops rules whose organization is not
 * enabled, and drops disabled rules unless they are wanted. It stores the rest in a result map
 * under the type and again under ALL. queryRulesByType appends a type filter to the shared list
 * and removes it after its query, so the same list serves each call in turn. getYearRule is a
 * separate keyword search.
 */
package kd.taxc.tccit.business.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class RuleService {
    /**
     * 获取年度规则列表
     */
    public static DynamicObjectCollection getYearRule(String keyword, Long orgId, String type,String ruleType) {
        // A non-blank keyword matches as a substring of either the rule name or its item name; a
        // blank keyword adds no text filter. The org, type and ruletype filters are always added,
        // even for null arguments, and rows come back sorted by id.
        List<QFilter> filterList = new ArrayList<>();
        if (StringUtils.isNotBlank(keyword)) {
            QFilter q1 = new QFilter("name", QCP.like, "%" + keyword + "%");
            QFilter q2 = new QFilter("item.name", QCP.like, "%" + keyword + "%");
            filterList.add(q1.or(q2));
        }
        filterList.add(new QFilter("org", QCP.equals, orgId));
        filterList.add(new QFilter("type", QCP.equals, type));
        filterList.add(new QFilter("ruletype", QCP.equals, ruleType));

        DynamicObjectCollection rules =  QueryServiceHelper.query("tccit_year_rule",
                "id,type,ruletype,costtype,item,enable,name,modifytime",
                filterList.toArray(new QFilter[0]), "id");
        return rules;
    }


    /**
     * 获取某些组织的共享规则和独占规则
     * @param type 规则类型
     */
    public static List<DynamicObject> getSharingAndOrgRules(List<Long> orglist, RuleTypeEnum type) {

        // The list-of-orgs variant takes sharing rows for any org in orglist and keeps every
        // shared id with no rulepurpose or levytype check. Its private-rule filter has no enable
        // condition, but it passes FALSE so queryRulesByType still drops disabled rules after
        // loading.
        List<QFilter> planQfilters =  new ArrayList<>();
        QFilter sharingorg = new QFilter("orgentity.orgid", QCP.in, orglist);
        planQfilters.add(sharingorg);
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sharing",
                "orgentity.orgid as orgid,ruleentity.ruleid as ruleid, ruleentity.type as type",
                planQfilters.toArray(new QFilter[0]));

        // Groups shared rule ids by the sharing row's type string. For example, rows (10, type A),
        // (11, type A) and (12, type B) give {A=[10, 11], B=[12]}.
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        for (DynamicObject sharingRule : sharingRules) {
            String ruletype = sharingRule.getString("type");
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruletype, k -> new ArrayList<>());
            ids.add(sharingRule.getLong("ruleid"));
        }
        List<QFilter> filterList =  new ArrayList<>();

        filterList.add(new QFilter("org", QCP.in, orglist));
        filterList.add(new QFilter("ruletype", QCP.equals, "private"));

        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        if(RuleTypeEnum.ALL == type) {
            // 汇聚所有类型的规则
            Arrays.stream(RuleTypeEnum.values())
                    .filter(e -> RuleTypeEnum.ALL != e && RuleTypeEnum.ALL_HJ_RULES != e)
                    .forEach(ruleTypeEnum ->
                            queryRulesByType(ruleTypeEnum, Boolean.FALSE, rulePublicIdMap, filterList, result));
        } else {
            queryRulesByType(type, Boolean.FALSE, rulePublicIdMap, filterList, result);
        }

        // For ALL this is the list collected across every concrete type; for any other type it is
        // the list for that type alone.
        return result.get(type);
    }
    /**
     * 获取某组织的共享规则和独占规则
     */
    public static  Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid, RuleTypeEnum type, String rulepurpose) {
        // Uses no excluded plan, enabled rules only and the fixed levytype "czzs".
        return getSharingAndOrgRules(orgid, null, type, Boolean.FALSE, rulepurpose, "czzs");
    }

    public static List<DynamicObject> getSharingAndOrgRuleList(Long orgid, RuleTypeEnum type, String rulepurpose, String levytype) {
        return getSharingAndOrgRules(orgid, null, type, Boolean.FALSE, rulepurpose, levytype).get(type);
    }

    public static Map<RuleTypeEnum, List<DynamicObject>> getAllSharingAndOrgRuleList(Long orgid, String rulepurpose, String levytype) {
        List<RuleTypeEnum> ruleTypeEnums;
        // "czzs" selects four types; any other levytype, null included, selects only INCOME and
        // PROFITS. Each call returns its own map holding its type and ALL, so after putAll the ALL
        // entry holds only the rules of the last type in the list.
        if ("czzs".equals(levytype)) {
            ruleTypeEnums = Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.DEPRECIATE, RuleTypeEnum.PROFITS, RuleTypeEnum.YJ_OTHER);
        } else {
            ruleTypeEnums = Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.PROFITS);
        }
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = new HashMap<>();
        for (RuleTypeEnum type : ruleTypeEnums) {
            ruleMap.putAll(getSharingAndOrgRules(orgid, null, type, Boolean.FALSE, rulepurpose, levytype));
        }
        return ruleMap;
    }

    /**
     * 获取某组织的共享规则和独占规则
     * @param orgid 组织id
     * @param excludingPlanId 排除的方案id
     * @param type 规则类型
     * @param includingDisable 是否包含禁用规则
     */
    public static Map<RuleTypeEnum, List<DynamicObject>>  getSharingAndOrgRules(Long orgid, Long excludingPlanId, RuleTypeEnum type, Boolean includingDisable,
                                                                                String rulepurpose, String levytype) {

        List<QFilter> planQfilters =  new ArrayList<>();
        QFilter sharingorg = new QFilter("orgentity.orgid", QCP.equals, orgid);
        planQfilters.add(sharingorg);
        // A non-null, non-zero excludingPlanId leaves that sharing record out, so the rules it
        // shares are not counted as shared.
        if(excludingPlanId != null && excludingPlanId != 0L) {
            QFilter planIdFilter = new QFilter("id", QCP.not_equals, excludingPlanId);
            planQfilters.add(planIdFilter);
        }
        DynamicObjectCollection  sharingRules = QueryServiceHelper.query("tccit_sharing",
                "orgentity.orgid as orgid,ruleentity.ruleid as ruleid, ruleentity.type as type",
                planQfilters.toArray(new QFilter[0]));

        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        for (DynamicObject sharingRule : sharingRules) {
            String ruletype = sharingRule.getString("type");
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruletype, k -> new ArrayList<>());
            // The check depends on the requested type, not on the row's type. For DEPRECIATE and
            // YJ_OTHER a shared rule is kept only if it exists in that type's entity with a
            // rulepurpose containing the argument, and PROFITS and INCOME also need an equal
            // levytype. Every other type keeps every shared id. Each sharing row costs one exists
            // query for these four types, and the key is created even when nothing is added.
            if (type == RuleTypeEnum.DEPRECIATE || type == RuleTypeEnum.YJ_OTHER) {
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{
                        new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")),
                        new QFilter("rulepurpose", QCP.like, "%" + rulepurpose + "%")
                });
                if (exists) {
                    ids .add(sharingRule.getLong("ruleid"));
                }
            } else if (type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME){
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{
                        new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")),
                        new QFilter("rulepurpose", QCP.like, "%" + rulepurpose + "%"),
                        new QFilter("levytype", QCP.equals, levytype)
                });
                if (exists) {
                    ids .add(sharingRule.getLong("ruleid"));
                }
            } else {
                ids.add(sharingRule.getLong("ruleid"));
            }
        }

        List<QFilter> filterList =  new ArrayList<>();

        filterList.add(new QFilter("org", QCP.equals, orgid));
        filterList.add(new QFilter("ruletype", QCP.equals, "private"));
        // The private-rule filter mirrors the shared-rule checks above: rulepurpose for the four
        // types, plus levytype for PROFITS and INCOME. For ALL neither filter is added.
        if (type == RuleTypeEnum.INCOME || type == RuleTypeEnum.DEPRECIATE
                || type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.YJ_OTHER) {
            filterList.add(new QFilter("rulepurpose", QCP.like, "%" + rulepurpose + "%"));
        }
        if (type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME) {
            filterList.add(new QFilter("levytype", QCP.equals, levytype));
        }
        if(!includingDisable) {
            // Disabled private rules are filtered out in the query here; loaded rules are checked
            // again in queryRulesByType, which is the only enable check that shared rules get.
            filterList.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        }

        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        // The ALL path reuses the same filterList and result map for every concrete type, in enum
        // declaration order.
        if(RuleTypeEnum.ALL == type) {
            // 汇聚所有类型的规则
            Arrays.stream(RuleTypeEnum.values())
                    .filter(e -> RuleTypeEnum.ALL != e && RuleTypeEnum.ALL_HJ_RULES != e)
                    .forEach(ruleTypeEnum ->
                        queryRulesByType(ruleTypeEnum, includingDisable, rulePublicIdMap, filterList, result));
        } else {
            queryRulesByType(type, includingDisable, rulePublicIdMap, filterList, result);
        }

        return result;
    }

    private static void queryRulesByType(RuleTypeEnum ruleType,
                                         Boolean includingDisable,
                                         Map<String, List<Long>> rulePublicIdMap,
                                         List<QFilter> filterList,
                                         Map<RuleTypeEnum, List<DynamicObject>> result){
        List<Long> ids = new ArrayList<>();
        // ALL_HJ_RULES takes every shared id of every type.
        if (ruleType == RuleTypeEnum.ALL_HJ_RULES) {
            for (Map.Entry<String, List<Long>> entry : rulePublicIdMap.entrySet()) {
                ids.addAll(entry.getValue());
            }
        } else {
            // Looks up the list by the enum's name first and then by its val. A key with an empty
            // list still wins over the fallback. When a key matches, ids is the very list stored
            // in rulePublicIdMap, so the private ids added below also end up in that map entry.
            ids = rulePublicIdMap.getOrDefault(ruleType.getName(), rulePublicIdMap.getOrDefault(ruleType.getVal(), new ArrayList<>()));
        }
        if(null != ruleType.getVal()) {
            // This type filter must stay the last element, because the matching removal after the
            // query takes off the last element to restore filterList for the next caller.
            filterList.add(new QFilter("type", QCP.equals, ruleType.getVal()));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ruleType.getEntry(),
                "id", filterList.toArray(new QFilter[0]));
        if(null != ruleType.getVal())
            filterList.remove(filterList.size() - 1);
        List<Long> privateids = dynamicObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        ids.addAll(privateids);
        List<DynamicObject> rules=  new ArrayList<>();

        // Loads full objects for shared ids followed by private ids, using the cached metadata of
        // the type's entity.
        DynamicObject[] rulearray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ruleType.getEntry()));
        CollectionUtils.addAll(rules, rulearray);

        // Keeps only rules whose organization has enable "1"; this check applies to shared and
        // private rules alike.
        rules.removeIf(rule -> !"1".equals(rule.getDynamicObject("org").getString("enable")));
        if(!includingDisable) {
            rules.removeIf(rule -> !rule.getBoolean("enable"));
        }

        // 存储按rule类型分组的数据
        result.put(ruleType, new ArrayList<>(rules));
        // 存储RuleTypeEnum.ALL对应的rules
        List<DynamicObject> objects = result.computeIfAbsent(RuleTypeEnum.ALL, r -> new ArrayList<>());
        objects.addAll(new ArrayList<>(rules));
    }

}
