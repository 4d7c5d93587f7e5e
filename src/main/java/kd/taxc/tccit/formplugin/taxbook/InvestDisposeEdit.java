/*
 * Edits a bill that records the disposal of an investment asset, and validates it both on the form
 * and during import. The plugin registers itself as the picker listener for three fields, so
 * beforeF7Select narrows each lookup before it opens. On the form, propertyChanged and
 * afterLoadData refresh ljtzcbrzje from the matching tccit_new_invest_asset record. The same
 * handlers reject disposal dates earlier than the asset's earliest acquisition date and keep
 * swczsyss in step with ssje. beforeDoOperation blocks a save whose disposal entries are empty,
 * negative or too large in total. beforeImportData applies similar checks to incoming JSON rows,
 * copies type fields from the asset record and derives ssje and swczsyss for each disposal entry.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.common.utils.BigDecimalUtils;

/**
 * Implements BeforeF7SelectListener itself, so a single beforeF7Select callback serves every
 * picker registered in registerListener and tells them apart by control key.
 */
public class InvestDisposeEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    private static final String ASSET_LOSS_TYPE = "assetlosstype";
    private static final String TRANS_TYPE = "transtype";
    private static final String BUSSI_DATE = "bussidate";
    private static final String BILL_NO = "billno";
    private static final String SYCZTSXSWCL = "sycztsxswcl";
    private static final String TSXSWCLSSJE = "tsxswclssje";
    /**
     * Protected, unlike the other keys. beforeImportData uses it as the entity name when checking
     * for an existing bill with the same number and organisation.
     */
    protected static final String INVEST_DISPOSE = "tccit_invest_dispose";
    /**
     * Key of the disposal entry collection. Save reads it from the model, while import reads it
     * from the row JSON as a list.
     */
    private static final String INVEST_DISPOSE_CZ_ENT = "tccit_invest_cz_ent";
    private static final String CZZCZMJZ = "czzczmjz";
    private static final String SWCZSYSS = "swczsyss";
    private static final String SSJE = "ssje";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of the three controls is cast to BasedataEdit. Registering this plugin on them
        // routes all their picker events to beforeF7Select.
        BasedataEdit transType = this.getView().getControl(TRANS_TYPE);
        transType.addBeforeF7SelectListener(this);
        BasedataEdit assetLossType = this.getView().getControl(ASSET_LOSS_TYPE);
        assetLossType.addBeforeF7SelectListener(this);
        BasedataEdit nameEdit = this.getView().getControl("name");
        nameEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        // The source control's key picks the branch. A key other than the three registered ones
        // leaves the picker parameters unchanged.
        String key = ((BasedataEdit) bfse.getSource()).getKey();
        if (TRANS_TYPE.equals(key)) {
            bfse.getFormShowParameter().setCustomParam("parentNum", "3");
            bfse.getFormShowParameter().setCustomParam("containParent", Boolean.TRUE);
            bfse.getFormShowParameter().setCustomParam("caption", ResManager.loadKDString("投资资产处置交易类型", "InvestDisposeEdit_0", "taxc-tccit", new Object[0]));
        } else if (ASSET_LOSS_TYPE.equals(key)) {
            assetLossTypeF7(bfse);
        } else if ("name".equals(key)) {
            bfse.getFormShowParameter().setCaption(ResManager.loadKDString("投资标的名称","InvestDisposeEdit_1","taxc-tccit"));
            // The name picker needs an organisation. It then lists only assets of the bill's
            // organisation, matched by number, whose assetstatus is "0". Without an organisation,
            // an error is shown and the picker is cancelled.
            Object value = this.getModel().getValue("org");
            if (value != null) {
                DynamicObject org = (DynamicObject) value;
                String orgNumber = org.getString("number");
                bfse.addCustomQFilter(new QFilter("org.number", "=", orgNumber));
                bfse.addCustomQFilter(new QFilter("assetstatus","=","0"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织","InvestDisposeEdit_2","taxc-tccit"));
                bfse.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the Save operation is checked; other operations continue after the superclass
        // handler.
        if (source instanceof Save) {
            DynamicObjectCollection investCzEnt = getModel().getEntryEntity(INVEST_DISPOSE_CZ_ENT);
            // An empty entry list or any entry with a negative czzczmjz shows a tip and cancels
            // the save.
            if(CollectionUtils.isEmpty(investCzEnt)||investCzEnt.stream().filter(entry->entry.getBigDecimal(CZZCZMJZ).compareTo(BigDecimal.ZERO)<0).findAny().isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("处置资产账面价值应为大于等于0的数值","InvestDisposeEdit_3","taxc-tccit"));
                args.setCancel(true);
            }
            // This total runs even after the first check has cancelled, so both notifications can
            // appear. The sum is built with BigDecimalUtil.addObject and then tested by
            // largeMaxValue, whose message caps the integer part at 13 digits.
            BigDecimal totalczzczmjz = BigDecimal.ZERO;
            for(DynamicObject investCzEntry:investCzEnt){
                totalczzczmjz = BigDecimalUtil.addObject(totalczzczmjz,investCzEntry.getBigDecimal(CZZCZMJZ));
            }
            if(BigDecimalUtils.largeMaxValue(totalczzczmjz)){
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("处置资产账面价值合计值整数位长度不能超过13位。","InvestDisposeEdit_4","taxc-tccit"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // The name and bussidate checks are independent ifs. The ssje branch is an else of
        // bussidate, so it runs only when bussidate did not change.
        if("name".equals(name)){
            // Uses the bill's own billno rather than the chosen asset's id. getLjtzcbrzje then
            // also narrows the lookup by the bill's organisation.
            String billno = (String)this.getModel().getValue(BILL_NO);
            BigDecimal ljtzcbrzje = getLjtzcbrzje(billno);
            this.getModel().setValue("ljtzcbrzje",ljtzcbrzje);
        }
        if(BUSSI_DATE.equals(name)){
            ChangeData[] changeSet = args.getChangeSet();
            // Only the first change in the change set is examined, both here and in the ssje
            // branch.
            Date newValue = (Date)changeSet[0].getNewValue();
            DynamicObject investName = (DynamicObject)this.getModel().getValue("name");
            if(investName!=null&&newValue!=null){
                long nameId = investName.getLong("id");
                // Each detail row of the chosen asset yields one date, and the earliest non-null
                // one is treated as the acquisition date. With no asset chosen or a cleared date,
                // the check is skipped.
                DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset",
                        "tccit_new_invest_detail.date obtainDate",
                        new QFilter[]{new QFilter("id","=",nameId)});
                Date obtainDate = obtainDates.stream().map(obtainRow->obtainRow.getDate("obtainDate"))
                        .filter(Objects::nonNull).min(Date::compareTo).orElse(null);
                if(obtainDate!=null&&newValue.compareTo(obtainDate)<0){
                    this.getView().showTipNotification(ResManager.loadKDString("资产处置时间不应早于该资产的入账时间","InvestDisposeEdit_5","taxc-tccit"));
                    int rowIndex = changeSet[0].getRowIndex();
                    Date oldValue = (Date)changeSet[0].getOldValue();
                    // A too-early date is reverted to the old value only when that old value is
                    // not itself before the acquisition date. Otherwise the field is cleared, so
                    // the field never keeps a date the check rejects.
                    if(oldValue==null||oldValue.compareTo(obtainDate)<0){
                        this.getModel().setValue(name,null,rowIndex);
                    }else{
                        this.getModel().setValue(name,oldValue,rowIndex);
                    }
                }
            }
        }else if(SSJE.equals(name)){
            ChangeData[] changeSet = args.getChangeSet();
            BigDecimal newValue = (BigDecimal)changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            // Mirrors the edited ssje into swczsyss on the same entry row, using the same sign
            // mapping as the import path.
            this.getModel().setValue(SWCZSYSS,setSwczsyss(newValue),rowIndex);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Recomputes ljtzcbrzje on every load, so the shown amount follows the current asset
        // record. setDataChanged(false) keeps this refresh from marking the bill as modified.
        String billno = (String)this.getModel().getValue(BILL_NO);
        BigDecimal ljtzcbrzje = getLjtzcbrzje(billno);
        this.getModel().setValue("ljtzcbrzje",ljtzcbrzje);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        Map<String, Object> sourceData = args.getSourceData();
        Map<String, Object> option = args.getOption();

        // 是否为更新导入
        String importtype = (String) option.get("importtype");
        // Only the override and overridenew import types count as updates. A missing or different
        // type is treated as a new import.
        boolean isUpdate = option.containsKey("importtype") && ("override".equals(importtype) || "overridenew".equals(importtype));

        JSONObject org = (JSONObject) sourceData.get("org");
        String billno = (String) sourceData.get(BILL_NO);
        // The same bill number and organisation number filters are reused for the duplicate check
        // on this entity and for every lookup in tccit_new_invest_asset.
        QFilter[] qFilters = {new QFilter(BILL_NO, "=", billno), new QFilter("org.number", "=", org.get("number"))};

        boolean exists = QueryServiceHelper.exists(INVEST_DISPOSE, qFilters);
        // A new import of a bill that already exists is rejected, while an update import may
        // proceed past this point.
        if (!isUpdate && exists) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("已存在相同资产编号，请修改","InvestDisposeEdit_6","taxc-tccit")));
            return;
        }
        // The asset must exist under the same bill number and organisation. Both the exists check
        // and the queryOne null check give the same message on failure.
        boolean inNewInvestAsset = QueryServiceHelper.exists("tccit_new_invest_asset", qFilters);
        if (!inNewInvestAsset) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件","InvestDisposeEdit_7","taxc-tccit"), billno)));
            return;
        }
        DynamicObject dynObj = QueryServiceHelper.queryOne("tccit_new_invest_asset",
                "id,assetstatus,name,assettype.id assetTypeId,investtype.id investTypeId", qFilters);
        if (dynObj == null) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件","InvestDisposeEdit_7","taxc-tccit"), billno)));
            return;
        }
        String status = dynObj.getString("assetstatus");
        // An asset whose assetstatus is "1" is rejected with the message that it has already been
        // disposed.
        if ("1".equals(status)) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("该资产已处置，请检查已录入的资产信息","InvestDisposeEdit_8","taxc-tccit")));
            return;
        }
        // Type ids and status are copied from the asset record into the row, replacing whatever
        // the file supplied. Name becomes an object holding only the asset id.
        long assetTypeId = dynObj.getLong("assetTypeId");
        sourceData.put("assettype.id", assetTypeId);
        long investTypeId = dynObj.getLong("investTypeId");
        sourceData.put("investtype.id", investTypeId);
        sourceData.put("assetstatus", status);
        long assetId = dynObj.getLong("id");
        sourceData.put("name", new JSONObject().fluentPut("id", assetId));
        DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset",
                "tccit_new_invest_detail.date obtainDate",
                new QFilter[]{new QFilter("id","=",assetId)});
        // The earliest non-null acquisition date across all asset detail rows is the lower bound
        // for disposal dates. When no row has a date, or the row has no disposal entries, the
        // per-entry checks below are all skipped.
        Date obtainDate = obtainDates.stream().map(obtainRow->obtainRow.getDate("obtainDate"))
                .filter(Objects::nonNull).min(Date::compareTo).orElse(null);
        if(obtainDate!=null&&sourceData.get(INVEST_DISPOSE_CZ_ENT)!=null) {
            // The entry value is converted to JSON and each element to a JSONObject so typed
            // getters can be used. Checks stop at the first failing row and field, cancelling the
            // whole import.
            List<JSONObject> detailList = ((List<Object>)JSONArray.toJSON(sourceData.get(INVEST_DISPOSE_CZ_ENT)))
                    .stream().map(item -> (JSONObject) JSONObject.toJSON(item)).collect(Collectors.toList());
            for (JSONObject detail : detailList) {
                JSONObject transtype = (JSONObject) detail.get(TRANS_TYPE);
                Object transNum = transtype.get("number");
                // The row's transaction type is matched by number in tpo_tccit_bizdef_entry. An
                // unknown number cancels the import.
                boolean transtypeExists = QueryServiceHelper.exists("tpo_tccit_bizdef_entry", new QFilter[]{new QFilter("number", "=", transNum)});
                if (!transtypeExists) {
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("交易类型不存在","InvestDisposeEdit_9","taxc-tccit")));
                    return;
                }
                Date bookedTime = detail.getDate(BUSSI_DATE);
                // A disposal date equal to the acquisition date passes, and only a strictly
                // earlier date is rejected.
                if (bookedTime.compareTo(obtainDate) < 0) {
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("资产价值变动时间不应早于该资产的取得时间","InvestDisposeEdit_10","taxc-tccit")));
                    return;
                }
                String cycztsxswcl = detail.getString(SYCZTSXSWCL);
                // When sycztsxswcl is "1" or "2", the special-treatment tax amount becomes
                // mandatory.
                if (("1".equals(cycztsxswcl) || "2".equals(cycztsxswcl)) && detail.get(TSXSWCLSSJE) == null) {
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("请录入【特殊性税务处理税收金额】","InvestDisposeEdit_11","taxc-tccit")));
                    return;
                }
                // A blank special-treatment amount is defaulted to zero once the required-amount
                // check has run. Later checks on this field therefore always see a value.
                if(detail.getBigDecimal(TSXSWCLSSJE)==null){
                    detail.put(TSXSWCLSSJE, BigDecimal.ZERO);
                }
                // Each listed amount must be absent or non-negative. Checking ends at the first
                // field that fails, after its message has been set.
                if(isInvalidNumeric(args, detail, CZZCZMJZ, ResManager.loadKDString("处置资产账面价值","InvestDisposeEdit_12","taxc-tccit")))return;
                if(isInvalidNumeric(args, detail, "czsyzjjrbnsyje", ResManager.loadKDString("处置损益直接计入本年损益金额","InvestDisposeEdit_13","taxc-tccit")))return;
                if(isInvalidNumeric(args, detail, "czsszbjhxje", ResManager.loadKDString("处置损失准备金核销金额","InvestDisposeEdit_14","taxc-tccit")))return;
                if(isInvalidNumeric(args, detail, "zcczsr", ResManager.loadKDString("资产处置收入","InvestDisposeEdit_15","taxc-tccit")))return;
                if(isInvalidNumeric(args, detail, "qshczgxhlsr", ResManager.loadKDString("其中：清算或撤资属于股息红利的收入","InvestDisposeEdit_16","taxc-tccit")))return;
                if(isInvalidNumeric(args, detail, "pcsr", ResManager.loadKDString("赔偿收入","InvestDisposeEdit_17","taxc-tccit")))return;
                if(isInvalidNumeric(args, detail, "jsjc", ResManager.loadKDString("计税基础","InvestDisposeEdit_18","taxc-tccit")))return;
                if(isInvalidNumeric(args, detail, TSXSWCLSSJE, ResManager.loadKDString("特殊性税务处理税收金额","InvestDisposeEdit_19","taxc-tccit")))return;
                BigDecimal zcczsr = detail.getBigDecimal("zcczsr");
                BigDecimal pcsr = detail.getBigDecimal("pcsr")!=null?
                        detail.getBigDecimal("pcsr"):BigDecimal.ZERO;
                BigDecimal jsjc = detail.getBigDecimal("jsjc");
                if (zcczsr == null || jsjc == null) {
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s应为大于等于0的数值","InvestDisposeEdit_20","taxc-tccit"),
                            zcczsr == null ? ResManager.loadKDString("资产处置收入","InvestDisposeEdit_15","taxc-tccit") : ResManager.loadKDString("计税基础","InvestDisposeEdit_18","taxc-tccit"))));
                    return;
                }
                // The tax amount is disposal income plus compensation minus tax basis. For
                // example, 100 + 20 - 80 = 40, which is then stored as code "1". Compensation
                // defaults to zero, and a missing income or basis cancels the import.
                BigDecimal ssje = zcczsr.add(pcsr).subtract(jsjc);
                detail.put(SSJE,ssje);
                // Derives swczsyss from the ssje just stored, with the same setSwczsyss mapping
                // the form uses, so imported and edited rows agree.
                detail.put(SWCZSYSS,setSwczsyss(detail.getBigDecimal(SSJE)));
            }
        }
    }

    /**
     * 校验字段值是否为无效数字（有效值应为大于等于0的数值）。
     * @param args 导入事件参数，无效时设置取消及提示信息
     * @param detail 处置明细行数据
     * @param fieldKey 字段键
     * @param fieldName 字段名称
     * @return 如果字段值无效则返回 true，否则返回 false
     */
    private boolean isInvalidNumeric(BeforeImportDataEventArgs args, JSONObject detail, String fieldKey, String fieldName) {
        boolean isInvalid = false;
        try {
            // A missing value counts as valid here. Text that getBigDecimal cannot parse raises
            // NumberFormatException, which is caught and reported with the same message as a
            // negative number.
            BigDecimal num = detail.getBigDecimal(fieldKey);
            if (num != null && num.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s应为大于等于0的数值","InvestDisposeEdit_20","taxc-tccit"), fieldName)));
                isInvalid = true;
            }
        } catch (NumberFormatException e) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s应为大于等于0的数值","InvestDisposeEdit_20","taxc-tccit"), fieldName)));
            isInvalid = true;
        }
        return isInvalid;
    }


    /**
     * The start date is the moment the picker opens and the end date is a fixed parsed date.
     * pnumber is a fixed list of numbers passed to the picker form as custom parameters.
     */
    private void assetLossTypeF7(BeforeF7SelectEvent bfse) {
        FormShowParameter fsp = bfse.getFormShowParameter();
        fsp.setCustomParam("startdate", new Date());
        fsp.setCustomParam("enddate", DateUtils.stringToDate("2021-01-07 00:00:00"));
        fsp.setCustomParam("pnumber", Arrays.asList("7010308",
                "701030801", "70103080101", "70103080102", "70103080103", "70103080104", "70103080105", "701030802",
                "7010309", "701030901", "701030902",
                "7010310",
                "7010311",
                "7010312"));
    }

    /**
     * Without a selected organisation, only the bill number filters. With several matches, the
     * first row the query returns supplies the amount.
     */
    private BigDecimal getLjtzcbrzje(String billno){
        QFilter filter = new QFilter("billno", "=", billno);
        // The asset is looked up in this bill's organisation, as two organisations may hold assets
        // with the same bill number.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            filter = filter.and(new QFilter("org.number", "=", org.getString("number")));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_new_invest_asset",
                "ljtzcbrzje as amount", new QFilter[]{filter});
        // Returns zero when no asset has this bill number.
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("amount");
    }

    /**
     * Maps the sign of the amount to a code: zero gives "0", positive gives "1" and negative gives
     * "2". For example, 0 - 5 = -5 gives "2".
     */
    private String setSwczsyss(BigDecimal amount){
        int i = amount.compareTo(BigDecimal.ZERO);
        return i==0?"0":i>0?"1":"2";
    }
}
