/*
 * Builds the asset depreciation and amortisation detail grid for one organisation and tax period,
 * and opens an adjustment dialog when an amount cell is clicked. When the form is created,
 * afterCreateNewData loads the period's asset records and any matching adjustment records.
 * mergeSaveData writes the summed adjustment into one column, saves each changed record and runs
 * the recalculation. The records are then copied into the entry grid. hyperLinkClick gathers the
 * clicked row's keys, and sometimes a prior-period amount, into the custom parameters and passes
 * them to the modal detail dialog.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AssertAcceDepreService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 资产折旧摊销
 */
public class AssertAcceDeprePlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {

    /**
     * Each name here is read from the loaded asset record and written to the grid property of the
     * same name in afterCreateNewData, so every field must exist on both the record entity and the
     * entry entity.
     */
    private static final String SELECTED_FIELDS = "taxorg,rule,ewblname,ewblxh,zcyz,bntotalzzdepre,bntotalsfdepre,bntotaljsdepre,zzzjje,azssybgdjsdzjje,xsjszjyhjsdzjje,currentadjustamount,preadjustamount,ispredata,zzzjje1,xsjszjyhjsdzjje1,currentadjustamount1";
    private static final String ORG = "org";
    private static final String TAXORG = "taxorg";
    private static final String ID = "id";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TAXPAYER = "taxpayer";
    private static final String ENTRY_ENTITY = "entryentity";
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Maps each clickable column key to the entry type stored on adjustment records; zzzjje1 and
     * xsjszjyhjsdzjje1 share their types with zzzjje and xsjszjyhjsdzjje, so any reverse lookup by
     * type has to drop them to stay one-to-one.
     */
    private final Map<String, String> MAP = new LinkedHashMap<String, String>() {{
        put("zcyz","origin");
        put("zzzjje","depreciate");
        put("azssybgdjsdzjje","normal");
        put("xsjszjyhjsdzjje","quick");
        put("zzzjje1","depreciate");
        put("xsjszjyhjsdzjje1","quick");
    }};
    /**
     * The four distinct entry types, in the order createParams joins them, giving
     * "depreciate,origin,normal,quick".
     */
    private static final String[] ENTRYTYPES = {"depreciate", "origin", "normal", "quick"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the entry grid are routed to hyperLinkClick below.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }



    /**
     * Fills the grid from stored records each time the form is created, applying adjustments first
     * so the grid shows the merged values.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get(ORGID);
        String columnType = (String) customParams.get("columnType");
        // The orgid parameter must be present and numeric; a missing value fails on toString and a
        // non-number fails in parseLong.
        QFilter orgFilter = new QFilter(ORG, QCP.equals, Long.parseLong(orgid.toString()));
        // 获取已调整的数据
        DynamicObject[] adjustAmount = getAdjustAmount(customParams, draftTypeObjectVo);
        String startDate = (String) customParams.get(SKSSQQ);
        String endDate = (String) customParams.get(SKSSQZ);
        QFilter q1 = new QFilter(SKSSQZ, QCP.equals, DateUtils.stringToDate(endDate));
        QFilter q2 = new QFilter(SKSSQQ, QCP.equals, DateUtils.stringToDate(startDate));
        // Only records whose period start and end both equal the form's dates exactly are loaded.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getAssertAcce().getNumber(),
                SELECTED_FIELDS, new QFilter[]{orgFilter, q1 ,q2});
        // Adjustments exist only when a ruleid parameter was passed (see getAdjustAmount); the
        // merge also saves the changed records before they are shown.
        if (adjustAmount.length > 0) {
            dynamicObjects = mergeSaveData(dynamicObjects,adjustAmount,columnType, draftTypeObjectVo, customParams);
        }
        // Clearing first makes the grid hold exactly one row per loaded record, with no rows left
        // from before.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (dynamicObjects.length > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dynamicObjects.length);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            DynamicObjectType dot = entryEntity.getDynamicObjectType();
            for(int i = 0; i < dynamicObjects.length; i++){
                DynamicObject dynamicObject = dynamicObjects[i];
                DynamicObject dataEntity = entryEntity.get(i);
                // Looks up the taxpayer of each row's tax organisation with one query per row, so
                // the cost grows with the row count.
                DynamicObject taxorg = QueryServiceHelper.queryOne(BASTAX_TAXORG, TAXPAYER,
                        new QFilter[]{new QFilter(ID, QCP.equals, dynamicObject.getDynamicObject(TAXORG).getLong(ID))});
                String taxpayer = taxorg.getString(TAXPAYER);
                dot.getProperty(TAXPAYER).setValueFast(dataEntity, taxpayer);
                // Grid row i takes its values from record i, so rows keep the load order.
                for(String field : SELECTED_FIELDS.split(",")){
                    dot.getProperty(field).setValueFast(dataEntity, dynamicObject.get(field));
                }
            }
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 更新封装之后的源数据并保存
     * @param dynamicObjects 源数据
     * @param adjustAmounts 调整数据
     * @param columnType 列类型
     * @param customParams 自定义参数
     * @return 源数据
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts,
                                          String columnType, DraftTypeObjectVo draftTypeObjectVo, Map<String, Object> customParams) {
        // Every adjustment row was loaded for one taxorg, so comparing with the first row selects
        // the records of that organisation.
        for(DynamicObject dynamicObject : dynamicObjects){
            if(dynamicObject.getDynamicObject(TAXORG).getLong(ID) == (adjustAmounts[0].getLong(TAXORG))){
                // Keeps the adjustments whose entry type matches the clicked column and whose
                // ruleid equals this record's rule; adjustments loaded with ruleid 0 never match a
                // real rule id.
                DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s->{
                    boolean equalEntrytype = s.getString("entrytype").equals(MAP.get(columnType));
                    boolean equalRule = s.getLong("ruleid") == dynamicObject.getDynamicObject("rule").getLong(ID);
                    return equalEntrytype & equalRule;
                }).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(collect)){
                    // Adds up totalamount over all matches; for example, two matches of 30 and 50
                    // give 80.
                    BigDecimal adjustAmount =  collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    switch(columnType){
                        case "zcyz":
                            dynamicObject.set("zcyz",adjustAmount);
                            break;
                        case "zzzjje":
                            dynamicObject.set("zzzjje",adjustAmount);
                            // Keeps the current adjustment equal to the quick amount minus the
                            // book depreciation; with xsjszjyhjsdzjje 100 and an adjustment of 80,
                            // currentadjustamount becomes 20.
                            dynamicObject.set("currentadjustamount",dynamicObject.getBigDecimal("xsjszjyhjsdzjje").subtract(adjustAmount));
                            break;
                        case "azssybgdjsdzjje":
                            dynamicObject.set("azssybgdjsdzjje",adjustAmount);
                            break;
                        case "xsjszjyhjsdzjje":
                            dynamicObject.set("xsjszjyhjsdzjje",adjustAmount);
                            // Same difference taken the other way: a quick amount of 120 against
                            // zzzjje 80 gives 40.
                            dynamicObject.set("currentadjustamount",adjustAmount.subtract(dynamicObject.getBigDecimal("zzzjje")));
                            break;
                        default:
                            break;
                    }
                    // Each matched record is saved on its own, including for column types that
                    // fall to the default branch and change no field.
                    SaveServiceHelper.save(new DynamicObject[]{ dynamicObject});
                }
            }
        }
        // 圈存数计算
        recalcRecoupDeficit(draftTypeObjectVo, "AssertAcceDepreEngine_summary", Arrays.stream(dynamicObjects).collect(Collectors.toList()), customParams);
        // The records are changed in place, so afterCreateNewData shows the merged values without
        // reloading them.
        return dynamicObjects;
    }

    /**
     * Acts only on the six amount columns listed in MAP; clicks on any other field are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String entrytype = evt.getFieldName();
        if (entrytype.equals("zcyz") || entrytype.equals("zzzjje") || entrytype.equals("azssybgdjsdzjje")
                || entrytype.equals("xsjszjyhjsdzjje")|| entrytype.equals("zzzjje1")|| entrytype.equals("xsjszjyhjsdzjje1")){
            String key = ((Control)evt.getSource()).getKey();
            EntryGrid itemsEntity = this.getControl(key);
            String number = String.valueOf(itemsEntity.getModel().getValue("ewblxh"));
            // Takes the first property value of the row's taxorg object; later code parses it as a
            // long, so it must be numeric.
            String taxorg = String.valueOf(((DynamicObject)itemsEntity.getModel().getValue(TAXORG)).get(0));
            String ruleid = String.valueOf(((DynamicObject)itemsEntity.getModel().getValue("rule")).get(ID));
            Boolean ispredata = (Boolean)itemsEntity.getModel().getValue("ispredata");
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put(TAXORG, taxorg);
            customParams.put("columnType", evt.getFieldName());
            customParams.put("entrytype", MAP.get(entrytype));
            customParams.put("itemnumber", number);
            customParams.put("ruleid", ruleid);
            // These keys are set only in some branches below, so removing them first stops a value
            // from an earlier click reaching this dialog.
            customParams.remove("noadjusttype");
            customParams.remove("originalamount");
            customParams.remove("existsRules");
            customParams.remove("tip");
            customParams.remove("tipContent");
            // The two "1" columns open the dialog with noadjusttype set.
            if(entrytype.equals("zzzjje1")|| entrytype.equals("xsjszjyhjsdzjje1")){
                customParams.put("noadjusttype","1");
            }
            // Prior-period data is looked up only for rows flagged ispredata, and only for the
            // four adjustable columns.
            if (ispredata && !(entrytype.equals("zzzjje1") || entrytype.equals("xsjszjyhjsdzjje1"))) {
                String startDate = (String) customParams.get(SKSSQQ);
                String endDate = (String) customParams.get(SKSSQZ);
                // draftpurpose defaults to "nssb" when absent from the parameters.
                DynamicObject preData = AssertAcceDepreService.getPreData(Long.parseLong(taxorg), Long.parseLong(ruleid),
                        DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), getDraftTypeObjectVo(customParams).getAssertAcce().getNumber(), (String) customParams.getOrDefault("draftpurpose", "nssb"));
                // Reads the field named after the clicked column from the prior-period record, and
                // uses zero when there is no such record.
                BigDecimal originalamount = preData == null ? BigDecimal.ZERO : preData.getBigDecimal(entrytype);
                customParams.put("originalamount",originalamount);
                customParams.put("existsRules",false);
                customParams.put("tip","labelap");
                customParams.put("tipContent",ResManager.loadKDString("原数值为上期计税底稿金额", "AssertAcceDeprePlugin_0", "taxc-tccit", new Object[0]));
            }
            DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
            customParams.put("entryname", draftTypeObjectVo.getAssertAcce().getDetail());
            showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }
    }

    /**
     * Opens the given form as a modal window in add-new status, passing the parameter map as its
     * custom parameters.
     */
    private void showForm(Map<String,Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        //弹出页面类型为模态窗口
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //以新增状态打开
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    /**
     * 获取调整表已调整的数据
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        // With no ruleid parameter, an empty array is returned and afterCreateNewData skips the
        // merge.
        String ruleid = (String) customParams.get("ruleid");
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        // Adjustment rows stored under rule id 0 are loaded together with the given rule's rows.
        QFilter ruleIdFilter = new QFilter("ruleid", QCP.in, new long[]{Long.parseLong(ruleid), 0L});
        Object taxorg = customParams.get(TAXORG);
        // The taxorg parameter must be a numeric String here; the cast fails on any other type.
        QFilter taxorgFilter = new QFilter("taxorg", QCP.equals, Long.parseLong((String) taxorg));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
        QFilter[] filters = new QFilter[]{taxorgFilter, startFilter, endFilter, ruleIdFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }

    /**
     * Turns a set of entry types into the matching column keys, leaving out the "1" variants; for
     * example {"quick", "origin"} gives {"xsjszjyhjsdzjje", "zcyz"}.
     */
    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        return MAP.entrySet().stream().filter(m -> rowSet.contains(m.getValue()))
                .filter(m -> !("zzzjje1".equals(m.getKey())
                        || "xsjszjyhjsdzjje1".equals(m.getKey())))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Builds dialog parameters for a single record without touching the form's own map: it copies
     * the custom parameters, then sets that record's keys and all four entry types.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap(customParams);
        String number = obj.getString("ewblxh");
        String taxorg = obj.getString("taxorg_id");
        String ruleid = obj.getString("rule_id");
        params.put("taxorg", taxorg);
        params.put("entrytype", String.join(",", ENTRYTYPES));
        params.put("itemnumber", number);
        params.put("ruleid", ruleid);
        return params;
    }
}
