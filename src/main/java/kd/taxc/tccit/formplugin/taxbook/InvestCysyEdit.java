/*
 * Drives the edit form of an investment holding-income bill and checks its rows when bills are
 * imported. A static table maps an investment-type number to the holding-income type codes allowed
 * for it. That table feeds the "cysytype" combo when the form opens or the investment type
 * changes, and it also feeds the import check. The "name" asset picker is limited to the form's
 * organisation. Both the date edit and the import reject a confirmation date earlier than the
 * asset's earliest detail date. The import runs its checks in order and stops at the first one
 * that fails.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 投资持有收益编辑插件
 */
public class InvestCysyEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    /**
     * Keyed by investment-type number. Numbers 201, 203 to 208 and 210 to 213 share one list
     * holding codes "1" and "3", 202 allows only "2", and 209 allows only "3". A number outside
     * these keys gets null from get. The map is static, so every form instance reads the same
     * lists.
     */
    private static final Map<String, List<ComboItem>> cysytypeMap = new HashMap<>();
    private static final String BILL_NO = "billno";
    private static final String BIZ_DATE = "bizdate";
    /**
     * Entity of this bill, queried on import to find a bill that already has the same number in
     * the same organisation.
     */
    protected static final String INVEST_CYSY = "tccit_invest_cysy";
    private static final String ENTRY = "entryentity";

    static{
        ComboItem gxhl = new ComboItem(new LocaleString(ResManager.loadKDString("股息红利","InvestCysyEdit_0","taxc-tccit")), "1");
        ComboItem hhqyfpsr = new ComboItem(new LocaleString(ResManager.loadKDString("合伙企业分配收入","InvestCysyEdit_1","taxc-tccit")), "2");
        ComboItem qt = new ComboItem(new LocaleString(ResManager.loadKDString("其他","InvestCysyEdit_2","taxc-tccit")), "3");
        cysytypeMap.put("209", Collections.singletonList(qt));
        cysytypeMap.put("202", Collections.singletonList(hhqyfpsr));
        List<ComboItem> comboItems = Arrays.asList(gxhl, qt);
        cysytypeMap.put("201", comboItems);
        cysytypeMap.put("203", comboItems);
        cysytypeMap.put("204", comboItems);
        cysytypeMap.put("205", comboItems);
        cysytypeMap.put("206", comboItems);
        cysytypeMap.put("207", comboItems);
        cysytypeMap.put("208", comboItems);
        cysytypeMap.put("210", comboItems);
        cysytypeMap.put("211", comboItems);
        cysytypeMap.put("212", comboItems);
        cysytypeMap.put("213", comboItems);
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "name" control gets this listener, and beforeF7Select checks the field key
        // again before acting.
        BasedataEdit type = this.getView().getControl("name");
        type.addBeforeF7SelectListener(this);
    }


    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        BasedataEdit source = (BasedataEdit)bfse.getSource();
        String fieldKey = source.getFieldKey();
        if ("name".equals(fieldKey)) {
            bfse.getFormShowParameter().setCaption(ResManager.loadKDString("投资标的名称", "InvestCysyEdit_3", "taxc-tccit"));
            // The picker is filtered by the organisation's number, so the organisation must be
            // chosen first. Only assets with status "0" are listed, and the import rejects status
            // "1".
            Object value = this.getModel().getValue("org");
            if (value != null) {
                DynamicObject org = (DynamicObject)value;
                String orgNumber = org.getString("number");
                bfse.addCustomQFilter(new QFilter("org.number", "=", orgNumber));
                bfse.addCustomQFilter(new QFilter("assetstatus", "=", "0"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "InvestCysyEdit_4", "taxc-tccit"));
                // Cancelling stops the picker from opening when there is no organisation to filter
                // by.
                bfse.setCancel(true);
            }
        }

    }
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (BIZ_DATE.equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            // Only the first change in the set is checked, and its row index is reused when the
            // value is reset.
            Date newValue = (Date)changeSet[0].getNewValue();
            DynamicObject investName = (DynamicObject)this.getModel().getValue("name");
            if (investName != null && newValue != null) {
                long nameId = investName.getLong("id");
                // Returns one row per detail entry of the chosen asset. The earliest non-null date
                // among them is the lower bound: of two detail dates, the earlier one wins, and an
                // asset with no dated details leaves the edit unchecked.
                DynamicObjectCollection obtainDates = QueryServiceHelper.query(
                        "tccit_new_invest_asset",
                        "tccit_new_invest_detail.date obtainDate",
                        new QFilter[]{new QFilter("id", "=", nameId)});
                Date obtainDate = obtainDates.stream().map((d) -> d.getDate("obtainDate")).filter(Objects::nonNull).min(Date::compareTo).orElse(null);
                if (obtainDate != null && newValue.compareTo(obtainDate) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("确认持有收益的时间不应早于该资产的取得时间", "InvestCysyEdit_5", "taxc-tccit"));
                    int rowIndex = changeSet[0].getRowIndex();
                    Date oldValue = (Date)changeSet[0].getOldValue();
                    // A rejected date is reverted to the old value if that value still meets the
                    // bound, and is otherwise cleared. The setValue fires this handler again, but
                    // with a valid or null value, so it does not loop.
                    if (oldValue != null && oldValue.compareTo(obtainDate) >= 0) {
                        this.getModel().setValue(name, oldValue, rowIndex);
                    } else {
                        this.getModel().setValue(name, null, rowIndex);
                    }
                }
            }
        } else {
            if ("investtype".equals(name)) {
                DynamicObject investtype = (DynamicObject)this.getModel().getValue("investtype");
                if (investtype != null) {
                    String number = investtype.getString("number");
                    ComboEdit comboEdit = this.getControl("cysytype");
                    // Changing the investment type only swaps the offered items. Values already in
                    // the rows are not cleared here.
                    comboEdit.setComboItems(cysytypeMap.get(number));
                }
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject investtype = (DynamicObject)this.getModel().getValue("investtype");
        // On a new bill whose investment type is already set, the combo is narrowed, and row
        // values outside the allowed codes are blanked. For example, with type 202 only "2" is
        // kept, so a row holding "1" becomes empty.
        if (investtype != null && investtype.get("number") != null) {
            String number = investtype.getString("number");
            ComboEdit comboEdit = this.getControl("cysytype");
            List<ComboItem> items = cysytypeMap.get(number);
            comboEdit.setComboItems(items);
            int count = this.getModel().getEntryRowCount(ENTRY);
            Set<String> set = items.stream().map(ComboItem::getValue).collect(Collectors.toSet());

            // 清空与投资性质不符的持有收益类型
            for(int i = 0; i < count; ++i) {
                String cysytype = (String)this.getModel().getValue("cysytype", i);
                if (!set.contains(cysytype)) {
                    this.getModel().setValue("cysytype", "", i);
                }
            }
        }

    }

    public void beforeImportData(BeforeImportDataEventArgs args) {
        //同一税务组织下资产编码不可重复导入，且须存在对应的投资资产
        Map<String, Object> sourceData = args.getSourceData();
        // Assumes the import row carries an "org" JSON object with a "number" key.
        JSONObject org = (JSONObject) sourceData.get("org");
        String billno = (String) sourceData.get(BILL_NO);

        // The same bill-number and organisation filters are run against both this bill and the
        // asset entity. An imported bill number must therefore match an asset's number within the
        // same organisation.
        QFilter[] qFilters = new QFilter[]{
                new QFilter(BILL_NO, QCP.equals, billno),
                new QFilter("org.number", QCP.equals, org.get("number"))
        };
        // Rejects a second bill for an asset number that already has one in this organisation.
        boolean exists = QueryServiceHelper.exists(INVEST_CYSY, qFilters);
        if(exists){
            args.setCancel(true);
            args.setCancelMessages(0, 0,
                    Collections.singletonList(ResManager.loadKDString("已存在相同资产编码，请修改", "InvestCysyEdit_6", "taxc-tccit")));
            return;
        }

        boolean inNewInvestAsset = QueryServiceHelper.exists("tccit_new_invest_asset", qFilters);
        if(!inNewInvestAsset){
            args.setCancel(true);
            args.setCancelMessages(0, 0,
                    Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件", "InvestCysyEdit_7",
                            "taxc-tccit"), billno)));
            return;
        }

        // Loads the asset's id, status and type references in one query. The null check covers the
        // asset vanishing between queries.
        DynamicObject dynObj = QueryServiceHelper.queryOne(
                "tccit_new_invest_asset","id,assetstatus,name,assettype.id assetTypeId,investtype.id investTypeId,investtype.number investTypeNumber",
                qFilters);
        if(dynObj == null){
            args.setCancel(true);
            args.setCancelMessages(0, 0,
                    Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件", "InvestCysyEdit_7",
                            "taxc-tccit"), billno)));
            return;
        }
        String status = dynObj.getString("assetstatus");
        if("1".equals(status)){
            args.setCancel(true);
            args.setCancelMessages(0, 0,
                    Collections.singletonList(ResManager.loadKDString("该资产已处置，请检查已录入的资产信息", "InvestCysyEdit_8", "taxc-tccit")));
            return;
        }
        // The asset's asset type, investment type and status overwrite whatever the file supplied,
        // so the bill always matches its asset.
        long assetTypeId = dynObj.getLong("assetTypeId");
        sourceData.put("assettype.id", assetTypeId);
        long investTypeId = dynObj.getLong("investTypeId");
        sourceData.put("investtype.id", investTypeId);
        sourceData.put("assetstatus", status);
        long assetId = dynObj.getLong("id");
        //设置关联字段
        sourceData.put("name", new JSONObject().fluentPut("id", assetId));
        DynamicObjectCollection obtainDates = QueryServiceHelper.query(
                "tccit_new_invest_asset",
                "tccit_new_invest_detail.date obtainDate",
                new QFilter[]{new QFilter("id", "=", assetId)});
        // Same earliest-detail-date bound as in the date edit, computed once for all entry rows.
        Date obtainDate = obtainDates.stream().map((d) -> d.getDate("obtainDate")).filter(Objects::nonNull).min(Date::compareTo).orElse(null);
        String investTypeNumber = dynObj.getString("investTypeNumber");
        // Entry rows are converted to JSONObject whatever their source form. A row without
        // entryentity has no lines to check.
        if (sourceData.get(ENTRY) == null) {
            return;
        }
        // Each element is converted to a JSONObject so that getDate and getString work on every
        // row.
        List<JSONObject> detailList = ((JSONArray)JSONArray.toJSON(sourceData.get(ENTRY))).stream().map((item) -> (JSONObject)JSONObject.toJSON(item)).collect(Collectors.toList());

        // All cancel messages use index 0, and the first failing row ends the check, except the
        // last rule, which does not return.
        for (JSONObject detail : detailList) {
            // 持有收益类型与投资性质不符不可导入
            List<ComboItem> comboItems = cysytypeMap.get(investTypeNumber);
            String cysytype = (String) detail.get("cysytype");
            // The allowed codes come from the asset's investment type, not from the file. With
            // type 209, for example, any code other than "3" is rejected.
            boolean noneMatch = comboItems.stream().noneMatch(c -> StringUtils.equals(cysytype, c.getValue()));
            if (noneMatch) {
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("【持有收益类型】与【投资性质】不符，请重新选择【持有收益类型】", "InvestCysyEdit_9", "taxc-tccit")));
                return;
            }

            // bizdate 确认日期 早于投资资产取得日期不可导入
            Date bookedTime = detail.getDate("bizdate");
            if (obtainDate != null && bookedTime != null && bookedTime.compareTo(obtainDate) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("确认持有收益的时间不应早于该资产的取得时间", "InvestCysyEdit_5", "taxc-tccit")));
                return;
            }

            //是否免税收益 金额一定要填写
            String sfsjms = detail.getString("sfsjms");
            String mssrjeStr = detail.getString("mssrje");
            // An exempt row (sfsjms "1") needs an exemption amount. Only an absent or null value
            // is caught here; a blank string passes and counts as zero below.
            if("1".equals(sfsjms) && Objects.isNull(mssrjeStr)){
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("请录入【免税收入金额】", "InvestCysyEdit_10", "taxc-tccit")));
                return;
            }
            //【免税收入金额】非数值或<0
            if(StringUtils.isNotBlank(mssrjeStr) && !NumberUtils.isCreatable(mssrjeStr)){
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("【免税收入金额】应为大于等于0的数值", "InvestCysyEdit_11", "taxc-tccit")));
                return;
            }
            // A missing or blank exemption amount is treated as zero for the range checks that
            // follow.
            BigDecimal mssrje = StringUtils.isNotBlank(mssrjeStr) ? new BigDecimal(mssrjeStr) : BigDecimal.ZERO;
            if(mssrje.compareTo(BigDecimal.ZERO) < 0){
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("【免税收入金额】应为大于等于0的数值", "InvestCysyEdit_11", "taxc-tccit")));
                return;
            }

            //【确认收入金额】为空、非数值或<0
            String qrsrjeStr = detail.getString("qrsrje");
            // Unlike the exemption amount, the confirmed income amount is mandatory, so a blank is
            // rejected here.
            if(StringUtils.isBlank(qrsrjeStr) || !NumberUtils.isCreatable(qrsrjeStr)){
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("【确认收入金额】应为大于等于0的数值", "InvestCysyEdit_12", "taxc-tccit")));
                return;
            }

            BigDecimal qrsrje = new BigDecimal(qrsrjeStr);
            if(qrsrje.compareTo(BigDecimal.ZERO) < 0){
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("【确认收入金额】应为大于等于0的数值", "InvestCysyEdit_12", "taxc-tccit")));
                return;
            }
            //【免税收入金额】<=【确认收入金额】
            if(mssrje.compareTo(qrsrje) > 0){
                args.setCancel(true);
                args.setCancelMessages(0, 0,
                        Collections.singletonList(ResManager.loadKDString("【免税收入金额】应小于等于【确认收入金额】", "InvestCysyEdit_13", "taxc-tccit")));
            }

        }
    }


}
