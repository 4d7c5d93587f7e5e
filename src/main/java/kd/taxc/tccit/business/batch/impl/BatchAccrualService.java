/*
 * Builds the accrual-purpose ("sjjt") enterprise income tax draft for one organisation and period.
 * isExistLastData checks whether a draft header already exists. createPolicyNew and createPolicy
 * build a tccit_seasonal_policy record through contractPolicy, whose init helpers each fill one
 * entry collection or group of fields on that unsaved object before the caller saves it once.
 * createDraftMain records the draft status, then saveDraftNumber reloads the matching header,
 * stamps its type and bill number, saves it and sends an accrual message. Whether isFzjg holds for
 * the org decides both the gating of policy creation and the stored headcounts.
 */
package kd.taxc.tccit.business.batch.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class BatchAccrualService implements IBatchDraftService {

    private static Log LOGGER = LogFactory.getLog(BatchAccrualService.class);
    /**
     * 资质分录
     */
    private static final String ENTRY = "apitudeentryentity";
    /**
     *分支机构资质单据分录
     */
    protected static final String BRANCH_ENTRY = "branchapitudeentryentity";
    /**
     * 组织树分录
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    /**
     * 项目/政策分录
     */
    private static final String ITEMCHOICEENTITY = "itemchoiceentity";

    /**
     * 规则分录
     */
    private static final String RULERNTRYENTITY = "ruleentryentity";
    /**
     * 季度扩展台账单据标识
     */
    private static final String POLICY_ENTRY = "tccit_seasonal_policy";


    /**
     * Both services are used only by initBranchAptitude: the first gates branch loading and the
     * second supplies the branch organisations.
     */
    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();
    private ApportionService apportionService = new ApportionService();

    /**
     * 判断计提底稿是否已存在
     */
    @Override
    public DataResultVo isExistLastData(Long orgid, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        // The previous-period dates play no part here; only the current period, org, template
        // draft_qysdsjb and purpose sjjt are matched.
        List<QFilter> qFilters = buildQFilters(orgid, startDate, endDate);
        boolean exists = QueryServiceHelper.exists("tpo_declare_main_tsd", qFilters.toArray(new QFilter[]{}));
        // A matching draft header makes the call fail with a localized message, so a second
        // generation for the same org and period is refused.
        if (exists) {
            return DataResultVo.fail(ResManager.loadKDString("计提底稿数据已存在，无需再次生成", "BatchAccrualService_0", "taxc-tccit"));
        }
        //数据不存在,判断是否是封账机构
        if (isFzjg(orgid, endDate)) {
            return DataResultVo.ok();
        }
        return DataResultVo.ok();
    }

    @Override
    public Boolean draftIsExists(Long orgid, String templatetype, Date startdate, Date enddate) {
        return null;
    }

    private boolean isFzjg(Long orgid, Date endDate) {
        // True only when the latest org-group record has a row for this org with declaration "3",
        // tax type qysds, status "2", bill status "C", and passes the OrgUtils date filter for
        // endDate.
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{
                new QFilter("orgrow.orgid", "=", orgid),
                //季报时 顶层总机构
                new QFilter("orgrow.declaration", "=", "3"),
                new QFilter("taxtype", "=", "qysds"),
                new QFilter("status", "=", "2"),
                new QFilter("billstatus", "=", "C"),
                OrgUtils.getQFilter(endDate)
        });
    }

    /**
     * 生成季度扩展台账数据
     */
    @Override
    public DataResultVo createPolicyNew(Long orgid, Date startdate, Date enddate, Date lastStartDate, Date lastEndDate) {
        // The returned object carries the headcounts, the previous-draft flag, illegal and
        // suittype that contractPolicy copies onto the policy.
        InitSeasonalPolicyVo initSeasonalPolicyVo = SeasonalPolicyService.initSeasonalPolicy(orgid, startdate, enddate, "sjjt");
        // Generation is refused unless the org is a consolidating head organisation, or a
        // previous-period draft exists and both the start and end headcounts are nonzero.
        if (!isFzjg(orgid, enddate) && (!initSeasonalPolicyVo.getExistsPreviousDraft() || initSeasonalPolicyVo.getSospersonnum() == 0 || initSeasonalPolicyVo.getEospersonnum() == 0)) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在上期预缴申报从业人数信息，无法生成计提底稿", "BatchAccrualService_1", "taxc-tccit"));
        }

        // contractPolicy only builds the object in memory; this single save is what persists the
        // policy and all of its entries.
        DynamicObject dynamicObject = contractPolicy(initSeasonalPolicyVo, orgid, startdate, enddate);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return DataResultVo.success("ok", dynamicObject);
    }

    @Override
    public DynamicObject createPolicy(Long orgid, Date startdate, Date enddate, Date lastStartDate, Date lastEndDate) {
        // A policy for the previous period with purpose sjjt must already exist; only its id is
        // fetched, and when none is found nothing is built or saved.
        QFilter q1 = new QFilter("startdate", "=", lastStartDate);
        QFilter q2 = new QFilter("enddate", "=", lastEndDate);
        QFilter q3 = new QFilter("orgid", "=", orgid);
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", "sjjt");
        DynamicObject policyId = QueryServiceHelper.queryOne(POLICY_ENTRY, "id", new QFilter[]{q1, q2, q3,draftpurposeFilter});
        if (policyId == null) {
            return null;
        }
        // Unlike createPolicyNew, zero headcounts do not block creation here; an isFzjg org or an
        // existing previous draft is enough.
        InitSeasonalPolicyVo initSeasonalPolicyVo = SeasonalPolicyService.initSeasonalPolicy(orgid, startdate, enddate, "sjjt");
        //判断是否为封账机构，不是封账机构需存在上期底稿
        if (!(isFzjg(orgid, enddate) || initSeasonalPolicyVo.getExistsPreviousDraft())) {
            return null;
        }
        DynamicObject dynamicObject = contractPolicy(initSeasonalPolicyVo, orgid, startdate, enddate);

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }


    /**
     * 填充计提底稿生成规则
     */
    private DynamicObject contractPolicy(InitSeasonalPolicyVo initSeasonalPolicyVo, Long orgid, Date startdate, Date enddate) {
        //判断是否为总机构
        boolean fzjg = isFzjg(orgid, enddate);
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject(POLICY_ENTRY);
        policy.set("orgid", orgid);
        policy.set("startdate", startdate);
        policy.set("enddate", enddate);
        policy.set("draftpurpose", "sjjt");
        //生产规则页面从业人数
        policy.set("sospersonnum", fzjg ? Integer.valueOf(0) : initSeasonalPolicyVo.getSospersonnum());
        policy.set("eospersonnum", fzjg ? Integer.valueOf(0) : initSeasonalPolicyVo.getEospersonnum());
        policy.set("illegal", initSeasonalPolicyVo.getIllegal());

        // getData may yield null; registertype then falls back to 0, and initAptitude adds no
        // qualification rows.
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        Long registerTypeId = taxMain != null ? taxMain.getLong("registertype.id") : 0L;

        // The declare type string chooses the branch taken in initTreeentryentity, initfpbl and
        // the branch-qualification check.
        String declareType = DeclareCompanyTypeService.getDeclareCompanyType(String.valueOf(orgid), DateUtils.format(enddate));
        policy.set("illegal", initSeasonalPolicyVo.getIllegal());
        policy.set("registertype", registerTypeId);
        policy.set("declaretype", declareType);
        /**
         * 资质事项涉及业务，嵌套分录
         */
        DynamicObjectCollection apitudeEntryEntity = policy.getDynamicObjectCollection(ENTRY);
        initAptitude(taxMain, apitudeEntryEntity, startdate, enddate);


        /**
         * 查询资质表
         */
        boolean exists = !CollectionUtils.isEmpty(apitudeEntryEntity) && apitudeEntryEntity.stream().anyMatch(s -> "1".equals(s.getString("apitudetype")));
        if (exists) {
            policy.set("suittype", initSeasonalPolicyVo.getSuittype());
        }

        /**
         * 加载树形分录
         */
        DynamicObjectCollection treeEntryEntity = policy.getDynamicObjectCollection(TREEENTRYENTITY);
        // The list holds only the current org; the item and rule helpers loop over it.
        List<Long> orgidList = Lists.newArrayList(orgid);
        initTreeentryentity(orgid, declareType, treeEntryEntity, enddate);

        /**
         * 加载项目分录
         */
        DynamicObjectCollection itemChoicEentity = policy.getDynamicObjectCollection(ITEMCHOICEENTITY);
        initItemchoiceentity(orgidList, itemChoicEentity);


        /**
         * 加载规则分录
         */
        DynamicObjectCollection ruleEentity = policy.getDynamicObjectCollection(RULERNTRYENTITY);
        initRuleEntity(orgidList, ruleEentity);

        /**
         *
         *加载总分支机构比例
         */
        initfpbl(orgid, declareType, policy, startdate);



        /**
         * 加载征收方式，取自税务主体信息的征收类别
         */
        List<DynamicObject> categoryCard = (List) TaxcMainDataServiceHelper.queryTaxcMainAndCategoryByOrgIdsAndTaxtype(Collections.singletonList(orgid), TaxcMainConstant.TAXTYPE_QYSDS).getData();
        // An empty query result gives an empty levytype; otherwise the levytype comes from the
        // first category entry of the first record.
        String levytype = CollectionUtils.isEmpty(categoryCard) ? "" : categoryCard.get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("levytype");

        //加载主表征收方式
        policy.set("levytype",levytype);
        //加载分支机构资质信息
        DynamicObjectCollection branchAptitudeEntryEntity = policy.getDynamicObjectCollection(BRANCH_ENTRY);

        // The dates are passed as formatted strings, and initBranchAptitude parses them back for
        // its overlap test.
        initBranchAptitude(POLICY_ENTRY, branchAptitudeEntryEntity, orgid, DateUtils.format(startdate), DateUtils.format(enddate), declareType, levytype);

        return policy;
    }


    /**
     * 生成底稿
     */
    @Override
    public DynamicObject createDraftMain(Long orgid, String templatetype, Date skssqq, Date skssqz) {
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgid), skssqq, skssqz);
        // Defaults to the org itself and is replaced by the first related org when a take relation
        // exists for the period; it is passed to createStatus as the accounting org.
        Long accountOrg = orgid;
        if (EmptyCheckUtils.isNotEmpty(orgRelations)) {
            accountOrg = orgRelations.get(0);
        }

        //生成底稿状态
        StatusUtils.createStatus("draft_qysdsjb", String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz), "2", "sjjt", String.valueOf(accountOrg));

        /**
         * 执行保存，生成申报单编号
         *
         */
        return saveDraftNumber(orgid, skssqq, skssqz);
    }

    /**
     * 更新申报类型和申报单编号，并发送计提消息
     */
    private DynamicObject saveDraftNumber(Long orgId, Date startDate, Date endDate) {
        //获取类型
        String dgType = getDgType(orgId, endDate);
        //获取底稿信息
        DynamicObject billObject = queryDraftBillObject(orgId, startDate, endDate);
        // When no header matches, nothing is saved, no message is sent and null is returned.
        if (EmptyCheckUtils.isNotEmpty(billObject)) {
            // The query result holds only a few projected fields, so the full header is loaded
            // before it is changed and saved.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(billObject.getLong("id")), "tpo_declare_main_tsd");
            String billno = DeclareServiceHelper.generateSBBNo("tctb_draft_main");
            // getDgType returns "EITACCURE-" plus the bill type, and element 1 of the split keeps
            // the part after the first dash; a bill type "A-B" would be stored as "A".
            dynamicObject.set("type", dgType.split("-")[1]);
            // Every "X" in the generated number is replaced by "EITACCURE".
            dynamicObject.set("billno", billno.replaceAll("X", "EITACCURE"));
            // The message is sent only after the save operation, using the same updated object.
            OperationServiceHelper.executeOperate("save", "tpo_declare_main_tsd",
                    new DynamicObject[]{dynamicObject}, OperateOption.create());
            //发送计提消息
            AccrualMQSender.sendMQ(dynamicObject);
        }
        // The returned object is the earlier projection, so its billno does not show the values
        // just saved.
        return billObject;
    }

    /**
     * Uses the same five conditions as buildQFilters and returns null when no header matches.
     */
    public DynamicObject queryDraftBillObject(Long orgId, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter templatetype = new QFilter("templatetype", "=", "draft_qysdsjb");
        QFilter draftpurposeype = new QFilter("draftpurpose", "=", "sjjt");
        return QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id,billno,billstatus,businessdocno", new QFilter[]{orgFilter, skssqqzFilter, templatetype, draftpurposeype});
    }

    /**
     * 根据时间判断申报类型
     */
    private String getDgType(Long orgId, Date endDate) {
        // The "EITACCURE-" prefix is removed again in saveDraftNumber by splitting on the dash.
        String billType = DeclareCompanyTypeService.getDgType(String.valueOf(orgId), DateUtils.format(endDate), "seasonal");
        return "EITACCURE-" + billType;
    }

    /**
     * 填充总机构分摊比例
     */
    private void initfpbl(Long orgid, String declareType, DynamicObject policy, Date startdate) {
        // Declare types 100, 220 and 230 skip the lookup, and all three ratios are set to zero.
        boolean contains = Sets.newHashSet("100", "220", "230").contains(declareType);
        if (!contains) {
            Date startyear = DateUtils.getFirstDateOfYear(startdate);
            Date endyear = DateUtils.getLastDateOfYear(startdate);
            // The share bill is searched over the calendar year that contains startdate, so any
            // quarter of that year matches the same bill.
            QFilter filter = QFilter.of(
                    "org.id = ? and period >= ? and period <= ? and declaration = ? and participation = ?",
                    orgid, startyear, endyear, "2", "1");
            // 查询[总分机构分期预缴分配比例申报表]
            DynamicObject branchData = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate", new QFilter[]{filter});
            //对比例格式做判断
            if (null != branchData) {
                String sharerate = branchData.getString("sharerate");
                // Everything from the first "%" onward is dropped; a rate of only "%" leaves a
                // blank string, which is stored as zero.
                if (sharerate.contains("%")) {
                    sharerate = sharerate.substring(0, sharerate.indexOf("%"));
                    if (!StringUtil.isBlank(sharerate)) {
                        sharerate = new BigDecimal(sharerate).movePointLeft(2).toPlainString();
                    }
                }
                // A blank rate gives a head office ratio of zero and a branch ratio of 1; a
                // non-numeric rate makes the BigDecimal constructor throw.
                policy.set("zjgftbl", StringUtil.isBlank(sharerate) ? BigDecimal.ZERO : new BigDecimal(sharerate));
                policy.set("czjzfpbl", BigDecimal.ZERO);
                // The remaining share is 1 minus the head office rate, e.g. a stored "0.4" gives
                // 0.4 for the head office and 0.6 for all branches. A rate stored with "%" is read
                // as a percentage, so a stored "40%" becomes 0.40.
                policy.set("qbfzjgftbl", new BigDecimal("1").subtract(StringUtil.isBlank(sharerate) ? BigDecimal.ZERO : new BigDecimal(sharerate)));
            } else {
                // With no share bill the defaults 0.25, 0.25 and 0.50 are used, which add up to 1.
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

    /**
     * 填充规则
     */
    private void initRuleEntity(List<Long> orgidList, DynamicObjectCollection ruleEentity) {
        //通用和组织规则
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = new HashMap<>();
        // putAll replaces lists by enum key, so with several orgs a later org's list for a rule
        // type would overwrite an earlier one.
        orgidList.forEach(org -> {
            ruleMap.putAll(RuleService.getAllSharingAndOrgRuleList(org, "sjjt", "czzs"));
        });
        if (ruleMap.size() > 0) {
            for (Map.Entry<RuleTypeEnum, List<DynamicObject>> typeEnumListEntry : ruleMap.entrySet()) {
                RuleTypeEnum ruleTypeEnum = typeEnumListEntry.getKey();
                List<DynamicObject> ruleList = typeEnumListEntry.getValue();
                if (CollectionUtils.isNotEmpty(ruleList)) {
                    for (DynamicObject rule : ruleList) {
                        // One row is added per rule, without de-duplication, holding the enum name
                        // and the rule id.
                        DynamicObject addNew = ruleEentity.addNew();
                        addNew.set("itemtype", ruleTypeEnum.getName());
                        addNew.set("ruleid", rule.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 填充项目
     */
    private void initItemchoiceentity(List<Long> orgidList, DynamicObjectCollection itemChoicEentity) {
        //通用和组织规则
        List<DynamicObject> incomeRuleList = new ArrayList<>();
        orgidList.forEach(org -> {
            // The map returned for INCOME is expected to contain an INCOME list, since addAll is
            // applied to it directly.
            incomeRuleList.addAll(RuleService.getSharingAndOrgRules(org, RuleTypeEnum.INCOME, "sjjt").get(RuleTypeEnum.INCOME));
        });
        if (CollectionUtils.isNotEmpty(incomeRuleList)) {
            //判重
            Set<Long> ids = new HashSet<>(incomeRuleList.size());
            for (DynamicObject rule : incomeRuleList) {
                DynamicObject item = rule.getDynamicObject("itemchoicename");
                if (null != item && !ids.contains(item.getLong("id"))) {
                    DynamicObject addNew = itemChoicEentity.addNew();
                    Long itemchoiceid = item.getLong("id");
                    ids.add(itemchoiceid);
                    addNew.set("itemchoiceid", itemchoiceid);
                    addNew.set("type", getType(item));
                }

            }
        }
    }

    /**
     * Maps the item number prefix to a type code: "JJSR01" gives "2", a number starting "SD" or
     * "YJ-SDJM2021" gives "3", and any other number, including "MSSR" ones, gives "1".
     */
    private String getType(DynamicObject item) {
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

    /**
     * 组织树分录
     */
    private void initTreeentryentity(Long orgid, String declaretype, DynamicObjectCollection treeEntryEntity, Date endDate) {
        //仅210、220、230申报类型加载下级组织
        if ("210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype)) {
            // Child rows are those whose collectorg equals this org id as a string, with tax type
            // qysds, status "2" and the date filter; other declare types leave the tree empty.
            QFilter orgFilter = new QFilter("orgrow.collectorg", "=", String.valueOf(orgid));
            QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
            QFilter statusFilter = new QFilter("status", "=", "2");
            DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest",
                    "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{taxtypeFilter, orgFilter, statusFilter, OrgUtils.getQFilter(endDate)});
            //填充树形分录
            for (int i = 0; i < objects.size(); i++) {
                // One tree entry is added per row, using the aliases share, declare and kdqjyqylx
                // given in the select list.
                DynamicObject addNew = treeEntryEntity.addNew();
                addNew.set("taxorg", objects.get(i).getLong("orgrow.orgid"));
                addNew.set("declaration", objects.get(i).getString("declare"));
                addNew.set("shareid", objects.get(i).getString("share"));
                addNew.set("kdqjyqylx", objects.get(i).getString("kdqjyqylx"));
            }
        }
    }

    /**
     * 引入资质
     */
    private void initAptitude(DynamicObject dTctb, DynamicObjectCollection apitudeEntryEntity, Date startDate, Date endDate) {
        // Without tax main data there is no source entry, so the qualification collection stays
        // empty.
        if (dTctb == null) {
            return;
        }
        // Properties of the policy entity are scanned to find the qualification entry, so the copy
        // runs only when that entity defines it.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POLICY_ENTRY);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        EntityType entityType = mainEntityType.getAllEntities().get(ENTRY);
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for (IDataEntityProperty property : mainPros) {
            if (ENTRY.equals(property.getName())) {
                DynamicObjectCollection entryid = dTctb.getDynamicObjectCollection(ENTRY);
                for (DynamicObject d : entryid) {
                    Date apitudestartdate = d.getDate("apitudestartdate");
                    Date apitudeenddate = d.getDate("apitudeenddate");
                    // A row is kept when it starts on or before endDate and has no end or ends on
                    // or after startDate; a row ending before the period starts is skipped.
                    // apitudestartdate must be non-null.
                    if (!(apitudestartdate.compareTo(endDate) > 0) && !(apitudeenddate != null && apitudeenddate.compareTo(startDate) < 0)) {
                        DynamicObject addNew = apitudeEntryEntity.addNew();
                        for (IDataEntityProperty entityProperty : propertyCollection) {
                            // id is skipped so the new row keeps its own id, and exporttype and
                            // creditrating are not copied either.
                            if (!entityProperty.getName().equals("id") && !entityProperty.getName().equals("exporttype") && !entityProperty.getName().equals("creditrating")) {
                                // Target properties that the source row lacks are left unset
                                // instead of being read.
                                if (d.getDynamicObjectType().getProperties().containsKey(entityProperty.getName())) {
                                    addNew.set(entityProperty.getName(), d.get(entityProperty.getName()));
                                }
                            }
                        }

                    }

                }
            }
        }


    }

    /**
     * 分支机构资质填充
     */
    private void initBranchAptitude(String entity, DynamicObjectCollection branchAptitudeEntryEntity, Long orgid, String startDate, String endDate, String declareType, String levytype) {
        // These parameters describe a draft for checkBeforeCalcSplit; when it returns false, no
        // branch qualifications are loaded.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("draftpurpose", "sjjt");
        customParams.put("declaretype", declareType);
        customParams.put("levytype", levytype);
        customParams.put("billstatus", "A");
        if (!branchCalcPageService.checkBeforeCalcSplit(customParams)) {
            return;
        }
        List<DynamicObject> branchOrgObjList = apportionService.getBranchOrgList(orgid, startDate, endDate);
        if (CollectionUtils.isEmpty(branchOrgObjList)) {
            return;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        EntityType entityType = mainEntityType.getAllEntities().get(BRANCH_ENTRY);
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for (IDataEntityProperty property : mainPros) {
            if (BRANCH_ENTRY.equals(property.getName())) {
                for (DynamicObject branchOrgObj : branchOrgObjList) {
                    for (DynamicObject aptitude : branchOrgObj.getDynamicObjectCollection("apitudeentryentity")) {
                        Date apitudestartdate = aptitude.getDate("apitudestartdate");
                        Date apitudeenddate = aptitude.getDate("apitudeenddate");
                        // The same overlap rule as initAptitude is used, but the period bounds are
                        // parsed back from strings on each test.
                        if (apitudestartdate.compareTo(DateUtils.stringToDate(endDate)) <= 0 && (apitudeenddate == null || apitudeenddate.compareTo(DateUtils.stringToDate(startDate)) >= 0)) {
                            DynamicObject branchAptitude = branchAptitudeEntryEntity.addNew();
                            for (IDataEntityProperty entityProperty : propertyCollection) {
                                if (!entityProperty.getName().equals("id") && !entityProperty.getName().equals("exporttype") && !entityProperty.getName().equals("creditrating")) {
                                    try {
                                        // The source property name is the target name with every
                                        // "branch" removed, so a target "branchX" reads "X"; any
                                        // exception is swallowed, leaving that field unset.
                                        branchAptitude.set(entityProperty.getName(), aptitude.get(entityProperty.getName().replace("branch", "")));
                                    } catch (Exception e) {
                                        // 忽略资质中不存在的属性
                                    }
                                }
                            }
                            // A bos_org object carrying only the id from taxorg.org.id serves as
                            // the reference stored in branchorgid.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_org");
                            dynamicObject.set("id", branchOrgObj.getLong("taxorg.org.id"));
                            branchAptitude.set("branchorgid", dynamicObject);
                        }
                    }
                }

            }
        }


    }


    /**
     * 构建查询条件
     */
    private static List<QFilter> buildQFilters(Long orgid, Date skssqq, Date skssqz) {
        // Matches a draft header by template draft_qysdsjb, exact start and end dates, org and
        // purpose sjjt.
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype", "=", "draft_qysdsjb"));
        list.add(new QFilter("skssqq", "=", skssqq));
        list.add(new QFilter("skssqz", "=", skssqz));
        list.add(new QFilter("org", "=", orgid));
        list.add(new QFilter("draftpurpose", "=", "sjjt"));
        return list;
    }


}
