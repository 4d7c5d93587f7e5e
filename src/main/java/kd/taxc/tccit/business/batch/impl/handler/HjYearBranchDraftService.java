/*
 * Builds the policy record and the draft header for the annual income tax draft of a branch
 * organization. createPolicy fills a new tccit_branch_confpolicy object from three sources: the
 * org's tax main data, its group declare type and the qualification entries that overlap the
 * period. It saves the object before returning it. createDraftMain first writes a draft status for
 * the annual template. It then creates or reloads the tctb_draft_main header for the period,
 * stamps a fresh bill number and type, and saves it. isExistLastData checks for draft headers
 * selected by buildQFilters.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.pojo.DataResultVo;

import org.apache.commons.collections.CollectionUtils;

public class HjYearBranchDraftService implements IBatchDraftService {
    private static Log LOGGER = LogFactory.getLog(HjYearBranchDraftService.class);
    /**
     * The same entry key is read from the tax main object and written on the policy, so both
     * entities must use this name.
     */
    private static final String ENTRY = "apitudeentryentity";
    private static final String POLICY_ENTRY = "tccit_branch_confpolicy";
    private static final String TCTB_DRAFT_MAIN = "tctb_draft_main";
    /**
     * Fails when a header for the current period already exists. Otherwise an org that isFzjg
     * matches passes at once, and any other org passes only if a header exists for the previous
     * period. Every lookup goes through buildQFilters, so they all match template draft_qysdsjb.
     */
    @Override
    public DataResultVo isExistLastData(Long orgid, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        //判断对应的主表是否存在，
        List<QFilter> qFilters = buildQFilters(orgid, startDate, endDate);
        boolean exists = QueryServiceHelper.exists(TCTB_DRAFT_MAIN, qFilters.toArray(new QFilter[]{}));
        if (exists) {
            //底稿主表存在 返回提示
            return DataResultVo.fail(ResManager.loadKDString("底稿数据已存在，无需再次生成", "HjYearBranchDraftService_0", "taxc-tccit", new Object[0]));
        }
        //分支机构无需判断是否有上期预缴申报底稿数据 直接返回成功
        if (isFzjg( orgid,endDate)){
            return DataResultVo.ok();
        }else {
            //上期底稿存不存在
            List<QFilter> qFilters1 = buildQFilters(orgid, lastStartDate, lastEndDate);
            boolean exists1 = QueryServiceHelper.exists(TCTB_DRAFT_MAIN, qFilters1.toArray(new QFilter[]{}));
            //如果上期不存在
            if (!exists1) {
                return DataResultVo.fail(ResManager.loadKDString("该组织不存在上期预缴申报底稿数据，无法生成预缴申报底稿", "HjYearBranchDraftService_1", "taxc-tccit", new Object[0]));
            }
        }
        return DataResultVo.ok();
    }

    @Override
    public Boolean draftIsExists(Long orgid, String templatetype, Date startdate, Date enddate) {
        return null;
    }

    /**
     * True when a current group row for tax type qysds with status 2 marks the org with
     * declaration strategy 3. The date condition is built by OrgUtils from the period end.
     */
    private boolean isFzjg(Long orgid, Date endDate){
        return QueryServiceHelper.exists("tctb_org_group_latest",
                new QFilter[]{new QFilter("orgrow.orgid", "=", orgid),
                        new QFilter("orgrow.declaration", "=", "3"),
                        new QFilter("taxtype", "=", "qysds"),
                        new QFilter("status", "=", "2"),
                        OrgUtils.getQFilter(endDate)});
    }

    @Override
    public DynamicObject createPolicy(Long orgid, Date startdate, Date enddate, Date lastStartDate, Date lastEndDate) {
        // The policy is saved before it is returned, so each call stores a new policy record;
        // suittype is a single space.
        DynamicObject dynamicObject = contractPolicy("0", "0", " ", orgid, startdate, enddate);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    private DynamicObject contractPolicy(String sospersonnum, String eospersonnum, String suittype,long orgid, Date startdate, Date enddate) {
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject(POLICY_ENTRY);
        policy.set("orgid", orgid);
        policy.set("startdate", startdate);
        policy.set("enddate", enddate);
        policy.set("suittype", suittype);
        // When no tax main object is found, illegal becomes an empty string, registertype becomes
        // 0 and initAptitude copies no qualification rows.
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        String illegal = taxMain != null ? taxMain.getString("restrictbanindustry") : "";
        Long registerTypeId = taxMain != null ? taxMain.getLong("registertype.id") : 0L;
        String declareType = initDeclareCompanyType(orgid, enddate);
        policy.set("illegal", illegal);
        policy.set("registertype", registerTypeId);
        policy.set("declaretype", declareType);
        DynamicObjectCollection apitudeEntryEntity = policy.getDynamicObjectCollection(ENTRY);
        initAptitude(taxMain, apitudeEntryEntity, startdate, enddate);
        return policy;
    }

    @Override
    public DynamicObject createDraftMain(Long orgid, String templatetype, Date skssqq, Date skssqz) {
        // The status is written for the annual template with state 2 and purpose nssb before the
        // header is created or updated.
        StatusUtils.createStatus("draft_qysdsnb", String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz), "2", "nssb", "");
        return saveDraftNumber(orgid, skssqq, skssqz);
    }
    /**
     * Reuses the header for the same org, period, annual template and purpose when one exists;
     * otherwise it fills a new one with status A. In both cases type and billno are overwritten
     * and the header goes through the save operation.
     */
    private DynamicObject saveDraftNumber(Long orgId, Date startDate, Date endDate) {
        String dgType = getDgType(orgId, endDate);
        DynamicObject billObject = queryDraftBillObject(orgId,startDate,endDate);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCTB_DRAFT_MAIN);
        // A number is generated on every call, also when an existing header is reloaded, so a
        // rerun gives the header a new number. Every X in it is replaced by the whole dgType: with
        // a billType of B, dgType is CIT-B and each X becomes CIT-B.
        String readNumber = DeclareServiceHelper.generateSBBNo("tctb_draft_main", dynamicObject, String.valueOf(orgId));
        readNumber = readNumber.replaceAll("X", dgType);
        if (billObject == null){
        	//如果主表不存在
        	 dynamicObject.set("billstatus", "A");
        	 dynamicObject.set("startdate", startDate);
             dynamicObject.set("enddate", endDate);
             dynamicObject.set("org", orgId);
             dynamicObject.set("templatetype", "draft_qysdsnb");
             dynamicObject.set("billno", readNumber);
             dynamicObject.set("draftpurpose", "nssb");
        }else {
        	//如果主表存在
        	dynamicObject = BusinessDataServiceHelper.loadSingle(billObject.getLong("id"), "tctb_draft_main");
        }
        // Takes the segment after the first hyphen, which is the billType from getDgType; for
        // CIT-B that is B.
        dynamicObject.set("type", dgType.split("-")[1]);
        dynamicObject.set("billno", readNumber);
        //执行保存操作
        OperationServiceHelper.executeOperate("save", "tctb_draft_main", new DynamicObject[] { dynamicObject }, OperateOption.create());
        sendDraftSaveMQ(dynamicObject,startDate,endDate);
        return dynamicObject;
    }

    /**
     * Matches exact start and end dates; queryOne gives a single row or null when nothing matches.
     */
    private DynamicObject queryDraftBillObject(Long orgId,Date startdate,Date enddate){
        QFilter qFilter1 = new QFilter("org", "=", orgId);
        QFilter qFilter2 = new QFilter("startdate", "=", startdate).and(new QFilter("enddate", "=", enddate));
        QFilter qFilter3 = new QFilter("templatetype", "=", "draft_qysdsnb");
        QFilter qFilter4 = new QFilter("draftpurpose", "=", "nssb");
        return QueryServiceHelper.queryOne(TCTB_DRAFT_MAIN,"id,billno,billstatus,jtnumber",new QFilter[]{qFilter1,qFilter2,qFilter3,qFilter4});
    }
    private String getDgType( Long orgId, Date endDate) {
        String billType = DeclareCompanyTypeService.getDgType(String.valueOf(orgId), DateUtils.format(endDate),"year");
        return "CIT-" + billType;
    }
    /**
     * The outer loop over the policy properties acts only on the entry property itself, so the
     * copy runs once when the policy entity defines that entry.
     */
    private void initAptitude(DynamicObject taxMain, DynamicObjectCollection apitudeEntryEntity, Date startDate, Date endDate) {
        if (taxMain != null) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POLICY_ENTRY);
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            EntityType apitudeEntryEntityType = mainEntityType.getAllEntities().get(ENTRY);
            DataEntityPropertyCollection propertyCollection = apitudeEntryEntityType.getProperties();
            for (IDataEntityProperty property : mainPros) {
                if (ENTRY.equals(property.getName())) {
                    DynamicObjectCollection collection = taxMain.getDynamicObjectCollection(ENTRY);
                    for (DynamicObject d : collection) {
                        Date apitudestartdate = d.getDate("apitudestartdate");
                        Date apitudeenddate = d.getDate("apitudeenddate");
                        // A row is kept when its window overlaps the period: it starts on or
                        // before the period end and either has no end or ends on or after the
                        // period start. For a period covering year N, a row starting in year N-1
                        // with no end is kept, while one that ended in year N-1 is skipped.
                        if (apitudestartdate.compareTo(endDate) <= 0 && (apitudeenddate == null || apitudeenddate.compareTo(startDate) >= 0)) {
                            DynamicObject addNew = apitudeEntryEntity.addNew();
                            for (IDataEntityProperty entityProperty : propertyCollection) {
                                // Every entry property is copied by name except id, exporttype and
                                // creditrating, so the new row never takes the source row's id.
                                if (!entityProperty.getName().equals("id") && !entityProperty.getName().equals("exporttype") && !entityProperty.getName().equals("creditrating")) {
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
     * The first current group row for the org and tax type qysds supplies kdqjyqylx as the declare
     * type; an empty string is returned when no row matches.
     */
    private String initDeclareCompanyType(Long orgid, Date endDate) {
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", orgid);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");
        DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{taxtypeFilter, orgFilter, statusFilter, OrgUtils.getQFilter(endDate)});
        if (CollectionUtils.isNotEmpty(objects)) {
            DynamicObject dynamicObject = objects.get(0);
            return dynamicObject.getString("kdqjyqylx");
        }
        return "";
    }

    /**
     * Selects an nssb draft header of the org with exactly these dates under template
     * draft_qysdsjb. All conditions must hold together.
     */
    private static List<QFilter> buildQFilters(Long orgid,Date startdate,Date enddate){
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype","=","draft_qysdsjb"));
        list.add(new QFilter("startdate","=",startdate));
        list.add(new QFilter("enddate","=",enddate));
        list.add(new QFilter("org","=",orgid));
        list.add(new QFilter("draftpurpose","=","nssb"));
        return list;
    }
}
