/*
 * Implements IBatchDraftService for one organisation and tax period. It checks whether a draft
 * main bill already exists, builds and saves a tccit_seasonal_policy record, and creates or
 * updates the tctb_draft_main bill. createPolicyNew reads the previous period's policy and the
 * declaring type from the latest org group. contractPolicy then fills the policy header, the
 * qualification, tree, income-item and rule entries, and the allocation ratios. createDraftMain
 * writes a status record before saveDraftNumber generates a bill number, saves the bill and passes
 * it to sendDraftSaveMQ; template type "draft_qysdsjb" and purpose "nssb" are the keys shared by
 * the existence check, the lookup and the saved bill.
 */
package kd.taxc.tccit.business.batch.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class YjBatchDraftService implements IBatchDraftService {
    private static Log LOGGER = LogFactory.getLog(YjBatchDraftService.class);

    //资质 明细扩展框属性标识
    private static final String ENTRY = "apitudeentryentity";
//表格 明细扩展框属性标识
    private static final String TREEENTRYENTITY = "treeentryentity";
//所得项目 明细扩展框属性标识
    private static final String ITEMCHOICEENTITY = "itemchoiceentity";
//计税依据 明细扩展框属性标识
    private static final String RULERNTRYENTITY = "ruleentryentity";
    //企业季度 政策标识
    private static final String POLICY_ENTRY = "tccit_seasonal_policy";

    /**
     * Entity key of the draft main bill, used by the existence check, the lookup, number
     * generation and the save.
     */
    private static final String TCTB_DRAFT_MAIN="tctb_draft_main";

    /**
     * Returns fail when a tctb_draft_main row already matches the organisation, period, template
     * type and purpose built by buildQFilters; otherwise it returns ok.
     */
    @Override
    public DataResultVo isExistLastData(Long orgid, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        List<QFilter> qFilters = buildQFilters(orgid, startDate, endDate);
        boolean exists = QueryServiceHelper.exists(TCTB_DRAFT_MAIN, qFilters.toArray(new QFilter[0]));
        if (exists) {
            return DataResultVo.fail(ResManager.loadKDString("底稿数据已存在，无需再次生成", "YjBatchDraftService_0", "taxc-tccit", new Object[0]));
        }
        if (isFzjg(orgid, endDate)) {
            // 是分支机构
            return DataResultVo.ok();
        }
        return DataResultVo.ok();
    }
    @Override
    public Boolean draftIsExists(Long orgid, String templatetype, Date startdate, Date enddate) {
        return null;
    }

    /**
     * True when the latest org group for taxtype qysds, with status "2" and billstatus "C" and
     * valid at endDate per OrgUtils.getQFilter, holds a row for this organisation whose
     * declaration is "3".
     */
    private boolean isFzjg(Long orgid, Date endDate) {
        return QueryServiceHelper.exists("tctb_org_group_latest",
                new QFilter[]{new QFilter("orgrow.orgid", QCP.equals, orgid), new QFilter("orgrow.declaration", QCP.equals, "3"),
                        new QFilter("taxtype", QCP.equals, "qysds"), new QFilter("status", QCP.equals, "2"),
                        new QFilter("billstatus", QCP.equals, "C"),
                        OrgUtils.getQFilter(endDate)});
    }

    /**
     * The previous period's policy and the declaring type are read before the new policy is
     * assembled, because contractPolicy copies allocation ratios from the previous policy and
     * branches on the type. Both checks return the same message, so a zero count at either the
     * start or the end of the period is treated like a missing previous draft. Nothing is saved on
     * failure.
     */
    @Override
    public DataResultVo createPolicyNew(Long orgid, Date startdate, Date enddate, Date lastStartDate, Date lastEndDate) {
        DynamicObject lastPolicy = SeasonalPolicyService.getPolicy(orgid, lastStartDate, lastEndDate,"nssb");
        String declareType = initDeclareCompanyType(orgid, enddate);
        InitSeasonalPolicyVo initSeasonalPolicyVo = SeasonalPolicyService.initSeasonalPolicy(orgid, startdate, enddate,"nssb");
        if(!initSeasonalPolicyVo.getExistsPreviousDraft()){
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在上期预缴申报从业人数信息，无法生成预缴申报底稿", "YjBatchDraftService_2", "taxc-tccit", new Object[0]));
        }
        if(initSeasonalPolicyVo.getSospersonnum()==0 || initSeasonalPolicyVo.getEospersonnum() ==0){
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在上期预缴申报从业人数信息，无法生成预缴申报底稿", "YjBatchDraftService_2", "taxc-tccit", new Object[0]));
        }
        DynamicObject dynamicObject = contractPolicy(initSeasonalPolicyVo, orgid, startdate, enddate, lastPolicy, declareType);
        // The policy is saved directly through SaveServiceHelper rather than through an operation,
        // and the saved object is returned inside the result.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return DataResultVo.success("ok",dynamicObject);//创建政策标识
    }

    /**
     * 组装政策标识数据
     */
    public DynamicObject contractPolicy(InitSeasonalPolicyVo initSeasonalPolicyVo, long orgid, Date startdate, Date enddate, DynamicObject lastPolicy, String declareType) {
        // Builds a new tccit_seasonal_policy object; it is not saved here, so the caller must save
        // it.
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject(POLICY_ENTRY);
        policy.set("orgid", orgid);
        policy.set("startdate", startdate);
        policy.set("enddate", enddate);
        policy.set("draftpurpose", "nssb");
        policy.set("sospersonnum", initSeasonalPolicyVo.getSospersonnum());
        policy.set("eospersonnum", initSeasonalPolicyVo.getEospersonnum());
        policy.set("illegal", initSeasonalPolicyVo.getIllegal());
        policy.set("levytype", initSeasonalPolicyVo.getLevytype());
        //纳税人登记信息
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        // When no tax main record is found, the registration type is stored as 0 and initAptitude
        // adds no qualification rows.
        Long registerTypeId =  taxMain != null ? taxMain.getLong("registertype.id") : 0;
        policy.set("registertype", registerTypeId);
        policy.set("declaretype",declareType);

        //资质信息
        DynamicObjectCollection apitudeEntryEntity = policy.getDynamicObjectCollection(ENTRY);
        //初始化资质扩展框信息
        initAptitude(taxMain, apitudeEntryEntity,startdate,enddate);
        // suittype is taken from the init result only when at least one copied qualification row
        // has apitudetype "1"; otherwise it keeps its default.
        boolean exists = !CollectionUtils.isEmpty(apitudeEntryEntity) && apitudeEntryEntity.stream().anyMatch(s -> "1".equals(s.getString("apitudetype")));
        if (exists)  //绑定单选
            policy.set("suittype", initSeasonalPolicyVo.getSuittype());


        //表格列表框
        DynamicObjectCollection treeEntryEntity = policy.getDynamicObjectCollection(TREEENTRYENTITY);
        //下面的列表框数据初始化
        List<Long> orgidList = Lists.newArrayList(orgid);
        // Tree rows are added only for declaring types 210, 220 and 230. The income-item and rule
        // entries are filled for the single organisation wrapped in orgidList.
        initTreeentryentity(orgid, declareType, treeEntryEntity,enddate);//初始化表格列表框

        DynamicObjectCollection itemChoicEentity = policy.getDynamicObjectCollection(ITEMCHOICEENTITY);
        initItemchoiceentity(orgidList, itemChoicEentity);//所得类型

        DynamicObjectCollection ruleEentity = policy.getDynamicObjectCollection(RULERNTRYENTITY);
        initRuleEntity(orgidList, ruleEentity);//计税依据
        initfpbl(declareType, policy, lastPolicy);//分配比例
        return policy;
    }

    @Override
    public DynamicObject createDraftMain(Long orgid, String templatetype, Date skssqq, Date skssqz) {
        // A status record for template draft_qysdsjb and purpose nssb is written with the
        // formatted period dates before the bill itself is saved.
        StatusUtils.createStatus("draft_qysdsjb", String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz), "2", "nssb","");
        return saveDraftNumber(orgid, skssqq,skssqz);
    }

    /**
     * A fresh bill number is allocated every time, even when a bill already exists for the same
     * organisation, period, template and purpose. In that case the stored bill is loaded and its
     * billno and type are overwritten; otherwise a new bill in status A is filled.
     */
    private DynamicObject saveDraftNumber(Long orgId, Date startDate, Date endDate) {
        String dgType = getDgType(orgId, endDate);
        DynamicObject billObject = queryDraftBillObject(orgId, startDate,endDate);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCTB_DRAFT_MAIN);
        String readNumber = DeclareServiceHelper.generateSBBNo(TCTB_DRAFT_MAIN, dynamicObject, String.valueOf(orgId));
        // Every "X" in the generated number is replaced by the full draft type. With a draft type
        // of CIT-T, a number containing one X gets CIT-T in its place.
        readNumber = readNumber.replaceAll("X",dgType);
        if (billObject == null) {
            dynamicObject.set("billstatus", "A");
            dynamicObject.set("startdate", startDate);
            dynamicObject.set("enddate", endDate);
            dynamicObject.set("org", orgId);
            dynamicObject.set("templatetype", "draft_qysdsjb");
            dynamicObject.set("billno", readNumber);
            dynamicObject.set("draftpurpose", "nssb");
        }else{
            // The object created above then serves only to generate the number, and the loaded
            // bill is used from here on.
            dynamicObject = BusinessDataServiceHelper.loadSingle(billObject.getLong("id"), TCTB_DRAFT_MAIN);
        }
        // type is the second segment when "CIT-"+billType is split on hyphens. That is billType
        // itself, unless billType contains a hyphen, in which case only its part before that
        // hyphen is kept.
        dynamicObject.set("type",dgType.split("-")[1]);
        dynamicObject.set("billno",readNumber);
        // The bill is saved through the entity's "save" operation and then passed, together with
        // the period, to sendDraftSaveMQ.
        OperationServiceHelper.executeOperate("save", TCTB_DRAFT_MAIN, new DynamicObject[]{dynamicObject},OperateOption.create());
        sendDraftSaveMQ(dynamicObject,startDate,endDate);
        return dynamicObject;
    }

    /**
     * 查询已有底稿单据
     */
    private DynamicObject queryDraftBillObject(Long orgId,Date startdate,Date enddate) {
        // Uses the same criteria as buildQFilters. queryOne yields null when no bill matches, and
        // saveDraftNumber relies on that to choose between creating a bill and loading one.
        QFilter orgFilter = new QFilter("org","=",orgId);
        QFilter skssqqzFilter = new QFilter("startdate","=",startdate).and(new QFilter("enddate", "=", enddate));
        QFilter templatetype = new QFilter("templatetype", "=", "draft_qysdsjb");
        QFilter draftpurposeype = new QFilter("draftpurpose", "=", "nssb");
        return QueryServiceHelper.queryOne(TCTB_DRAFT_MAIN,"id,billno,billstatus,jtnumber",new QFilter[]{orgFilter,skssqqzFilter,templatetype,draftpurposeype});
    }
    /**
     * 获取底稿类型
     */
    private String getDgType(Long orgId,Date endDate){
        // Passes the "seasonal" period kind with the formatted end date. The returned bill type is
        // prefixed with "CIT-" so callers can split it back on the hyphen.
        String billType = DeclareCompanyTypeService.getDgType(String.valueOf(orgId), DateUtils.format(endDate), "seasonal");
        return "CIT-"+ billType;
    }

    //计算分配比例
    private void initfpbl(String declareType, DynamicObject policy, DynamicObject lastPolicy) {
        // Only declaring type 210 carries non-zero ratios. They are copied from the previous
        // period's policy when that policy exists and was also 210; otherwise the three defaults,
        // which add up to one, are used. Any other type sets all three ratios to zero.
        if ("210".equals(declareType)) {
            if (lastPolicy != null && "210".equals(lastPolicy.getString("declaretype"))) {
                policy.set("zjgftbl", lastPolicy.getBigDecimal("zjgftbl"));
                policy.set("czjzfpbl", lastPolicy.getBigDecimal("czjzfpbl"));
                policy.set("qbfzjgftbl", lastPolicy.getBigDecimal("qbfzjgftbl"));
            } else {
                //0.25,0.25,0.5
                policy.set("zjgftbl", new BigDecimal("0.25"));
                policy.set("czjzfpbl", new BigDecimal("0.25"));
                policy.set("qbfzjgftbl", new BigDecimal("0.50"));
            }
        } else {
            policy.set("zjgftbl", BigDecimal.ZERO);
            policy.set("czjzfpbl", BigDecimal.ZERO);
            policy.set("qbfzjgftbl", BigDecimal.ZERO);
        }
    }

    private void initRuleEntity(List<Long> orgidList, DynamicObjectCollection ruleEentity) {
        // Rule lists are merged by rule type with putAll, so for several organisations the last
        // organisation's list for a type would replace earlier ones. With the single-organisation
        // list passed in, the map holds exactly that organisation's rules.
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap =new HashMap<>();
        orgidList.forEach(org -> {
            ruleMap.putAll(RuleService.getAllSharingAndOrgRuleList(org,"nssb","czzs"));
        });
        if(ruleMap.size()>0){
            Iterator<Map.Entry<RuleTypeEnum, List<DynamicObject>>> iterator = ruleMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<RuleTypeEnum, List<DynamicObject>> typeEnumListEntry = iterator.next();
                RuleTypeEnum ruleTypeEnum = typeEnumListEntry.getKey();
                List<DynamicObject> ruleList = typeEnumListEntry.getValue();
                if (CollectionUtils.isNotEmpty(ruleList)) {
                    for (DynamicObject rule : ruleList) {
                        // Adds one rule entry row per rule, with itemtype set to the rule type's
                        // name and ruleid to the rule's id. Types with empty lists add nothing.
                        DynamicObject addNew = ruleEentity.addNew();
                        addNew.set("itemtype", ruleTypeEnum.getName());
                        addNew.set("ruleid", rule.getLong("id"));
                    }
                }
            }
        }
    }
//初始化所得类型
    private void initItemchoiceentity(List<Long> orgidList, DynamicObjectCollection itemChoicEentity) {
        List<DynamicObject> incomeRuleList = new ArrayList<>();
        orgidList.forEach(org -> {
            // Only the INCOME list is taken from the map returned for each organisation. The raw
            // Collection cast lets its elements be added to the DynamicObject list.
            incomeRuleList.addAll((Collection) RuleService.getSharingAndOrgRules(org, RuleTypeEnum.INCOME,"nssb").get(RuleTypeEnum.INCOME));
        });

        if (CollectionUtils.isNotEmpty(incomeRuleList)) {
            // ids tracks the income item ids already added, so two rules pointing to the same
            // income item produce one row. Rules with no itemchoicename are skipped.
            Set<Long> ids = new HashSet<>(incomeRuleList.size());
            for (DynamicObject rule : incomeRuleList) {
                DynamicObject item = rule.getDynamicObject("itemchoicename");
                if (null != item) {
                    if (ids.contains(item.getLong("id"))) {
                        continue;
                    }
                    DynamicObject addNew = itemChoicEentity.addNew();
                    Long itemchoiceid = item.getLong("id");
                    ids.add(itemchoiceid);
                    addNew.set("itemchoiceid", itemchoiceid);
                    addNew.set("type", getType(item));
                }
            }
        }
    }
//获取所得类型他们的类型
private String getType(DynamicObject item) {
    // Maps the number's prefix: MSSR gives "1", JJSR gives "2", and SD or YJ-SDJM2021 gives "3".
    // Any other number falls back to the initial "1"; for example, a number starting with JJSR
    // returns "2".
    String number = item.getString("number");
    String type = "1";
    if (number.startsWith("MSSR")) {
        type = "1";
    } else if (number.startsWith("JJSR")) {
        type = "2";
    } else if (number.startsWith("SD") || number.startsWith("YJ-SDJM2021")) {
        type = "3";
    }
    return type;
}

//初始化表格列表框
    private void initTreeentryentity(Long orgid, String declaretype, DynamicObjectCollection treeEntryEntity,Date endDate) {
        if ("210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype)) {
            // Selects the group rows whose collectorg is this organisation, in orgrow.seq order,
            // so parents are normally listed before their children.
            QFilter orgFilter = new QFilter("orgrow.collectorg", QCP.equals, String.valueOf(orgid));
            QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, "qysds");
            QFilter statusFilter = new QFilter("status", QCP.equals, "2");
            QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
            DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{taxtypeFilter, orgFilter, statusFilter, billstatusFilter,OrgUtils.getQFilter(endDate)},"orgrow.seq asc");
            //orgId 预分配的pk
            long[] pks = DBServiceHelper.genLongIds(POLICY_ENTRY + ".treeentryentity", objects.size());
            //原id  pkindex
            Map<Long, Integer> map = new HashMap<>(pks.length);
            for (int i = 0; i < pks.length; i++) {
                // map turns an orgrow.id into the index used for pks. A parent is found only if
                // its row came earlier in seq order; a root row, or a row whose parent comes
                // later, gets a null pid. For rows A (no parent) then B (pid A), A gets pid null
                // and id pks[0], and B gets pid pks[0] and id pks[1].
                map.put(objects.get(i).getLong("orgrow.id"), i);
                DynamicObject object = treeEntryEntity.addNew();
                object.set("taxorg", objects.get(i).getLong("orgrow.orgid"));
                object.set("declaration", objects.get(i).getString("declare"));
                object.set("shareid", objects.get(i).getString("share"));
                object.set("kdqjyqylx", objects.get(i).getString("kdqjyqylx"));
                Integer pidIndex = map.get(objects.get(i).getLong("orgrow.pid"));
                object.set("pid", pidIndex == null ? null : pks[pidIndex]);
                object.set("id", pks[i]);
            }
        }
    }
//初始化资质扩展框信息
    private void initAptitude(DynamicObject taxMain, DynamicObjectCollection apitudeEntryEntity, Date startDate, Date endDate) {
        if (taxMain != null) {
            // The loop over the policy's properties acts only on the property named
            // apitudeentryentity, so the copy runs once if the policy entity has that entry.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POLICY_ENTRY);
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            EntityType entityType = mainEntityType.getAllEntities().get(ENTRY);
            DataEntityPropertyCollection propertyCollection = entityType.getProperties();
            for (IDataEntityProperty property : mainPros) {
                if (ENTRY.equals(property.getName())) {
                    DynamicObjectCollection entryid = taxMain.getDynamicObjectCollection("apitudeentryentity");
                    for (DynamicObject d : entryid) {
                        Date apitudestartdate = d.getDate("apitudestartdate");
                        Date apitudeenddate = d.getDate("apitudeenddate");
                        // A qualification row is copied when its validity overlaps the period: it
                        // must start on or before the period end and either have no end date or
                        // end on or after the period start. A row that starts before the period
                        // and ends inside it qualifies; one that ends before the period start does
                        // not.
                        if (apitudestartdate.compareTo(endDate) <= 0 && (apitudeenddate == null || apitudeenddate.compareTo(startDate) >= 0)) {

                            DynamicObject addNew = apitudeEntryEntity.addNew();
                            // Each field of the policy's qualification entry is copied when the
                            // source row has a property of the same name. The exceptions are id,
                            // so the new row keeps its own id, and exporttype and creditrating,
                            // which stay at their defaults.
                            for (IDataEntityProperty entityProperty : propertyCollection) {
                                if (!entityProperty.getName().equals("id")
                                        && !entityProperty.getName().equals("exporttype")
                                        && !entityProperty.getName().equals("creditrating")
                                        && d.getDynamicObjectType().getProperties().containsKey(entityProperty.getName())) {
                                    addNew.set(entityProperty.getName(), d.get(entityProperty.getName()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //初始化纳税申报企业类型
    public String initDeclareCompanyType(Long orgid,Date endDate) {
        // Reads the organisation's rows in the latest valid qysds org group and returns kdqjyqylx
        // from the first row, or "100" when no row matches. The value becomes the policy's
        // declaretype and decides what initTreeentryentity and initfpbl do.
        QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, orgid);
        QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, "qysds");
        QFilter statusFilter = new QFilter("status", QCP.equals, "2");
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{taxtypeFilter, orgFilter, statusFilter, billstatusFilter,OrgUtils.getQFilter(endDate)});
        if (CollectionUtils.isNotEmpty(objects)) {
            DynamicObject dynamicObject = objects.get(0);
            return dynamicObject.getString("kdqjyqylx");
        }
        return "100";
    }

    /**
     * 已存在底稿的过滤条件
     */
    private static List<QFilter> buildQFilters(Long orgid,  Date startdate, Date enddate){
        // A draft main counts as existing only when all five conditions match, and the period must
        // match exactly on both its start and end date.
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype", QCP.equals,"draft_qysdsjb"));
        list.add(new QFilter("startdate", QCP.equals,startdate));
        list.add(new QFilter("enddate", QCP.equals,enddate));
        list.add(new QFilter("org",QCP.equals,orgid));
        list.add(new QFilter("draftpurpose",QCP.equals,"nssb"));
        return list;
    }
}
