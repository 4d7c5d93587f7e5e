/*
 * Edit plugin for investment-asset value-change bills that checks user input and imported rows
 * against the investment asset chosen in the name field. The name lookup lists only assets of the
 * current org with status "0", and it is blocked until an org is set. Booked times are compared
 * with the earliest acquisition date in the asset's tccit_new_invest_detail rows, and type "1"
 * amounts may not be negative. During import, the bill number and org number locate the asset, and
 * its type fields and id are copied into the row. Any failed check cancels the import with a
 * message.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvestAssetJzbdEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    private static final String BILL_NO = "billno";
    private static final String BOOKED_TIME = "bookedtime";

    /**
     * 投资资产台账单据标识
     */
    protected static final String INVEST_ASSET_JZBD = "tccit_invest_asset_jzbd";

    /**
     * Key of the detail entry inside imported source data; each of its rows carries bookedtime,
     * amount and jzbdtype.
     */
    private static final String INVEST_JZBD_DETAIL = "tccit_invest_jzbd_detail";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered on the name control so that beforeF7Select runs whenever its
        // selection list opens.
        BasedataEdit type = (BasedataEdit) this.getView().getControl("name");
        type.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        BasedataEdit source = (BasedataEdit) bfse.getSource();
        String fieldKey = source.getFieldKey();
        if ("name".equals(fieldKey)) {
            bfse.getFormShowParameter().setCaption(ResManager.loadKDString("投资标的名称", "InvestAssetJzbdEdit_0", "taxc-tccit", new Object[0]));
            Object value = getModel().getValue("org");
            if (value != null) {
                DynamicObject org = (DynamicObject) value;
                String orgNumber = org.getString("number");
                // Assets are matched on the org's number, not its id.
                bfse.addCustomQFilter(new QFilter("org.number", "=",orgNumber));
                // Only assets whose status is "0" are offered; import refuses status "1" as
                // disposed.
                bfse.addCustomQFilter(new QFilter("assetstatus", "=", "0"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "InvestAssetJzbdEdit_1", "taxc-tccit", new Object[0]));
                // Cancelling keeps the list closed until an org is chosen.
                bfse.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (BOOKED_TIME.equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            Date newValue = (Date) changeSet[0].getNewValue();
            DynamicObject investName = (DynamicObject) getModel().getValue("name");
            if (investName != null && newValue != null) {
                long nameId = investName.getLong("id");
                // Each returned row is one detail entry of the chosen asset, so several dates can
                // come back.
                DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset",
                        "tccit_new_invest_detail.date obtainDate", new QFilter[]{new QFilter("id", "=", nameId)});
                // Takes the earliest non-null date. For example, detail dates on day 10 and day 3
                // give day 3, and a booked time on day 2 is then rejected. When no date is found,
                // the check is skipped.
                Date obtainDate = obtainDates.stream()
                        .map(d -> d.getDate("obtainDate"))
                        .filter(Objects::nonNull)
                        .min(Date::compareTo)
                        .orElse(null);
                if (obtainDate != null && newValue.compareTo(obtainDate) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("资产价值变动时间不应早于该资产的入账时间", "InvestAssetJzbdEdit_2", "taxc-tccit", new Object[0]));
                    // The row index of the change is reused so that the reset hits the same entry
                    // row.
                    int rowIndex = changeSet[0].getRowIndex();
                    Date oldValue = (Date) changeSet[0].getOldValue();
                    // The old value is restored only if it also passes the check; otherwise the
                    // cell is cleared, so a rejected edit never leaves an early date behind.
                    if (oldValue != null && oldValue.compareTo(obtainDate) >= 0) {
                        getModel().setValue(name, oldValue, rowIndex);
                    } else {
                        getModel().setValue(name, null, rowIndex);
                    }
                }
            }
        } else if ("amount".equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            ChangeData changeData = changeSet[0];
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            if (newValue != null) {
                String jzbdtype = (String) getModel().getValue("jzbdtype");
                // Type "1" is the asset impairment loss type named in the message. For example,
                // entering -50 on such a row resets amount to 0, and the tip shows the one-based
                // row number, 3 for row index 2.
                if (StringUtils.isNotBlank(jzbdtype) && "1".equals(jzbdtype) && newValue.compareTo(BigDecimal.ZERO) < 0) {
                    getModel().setValue("amount", 0);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: 当价值变动类型=【资产减值损失】时，入账金额必须≥0", "InvestAssetJzbdEdit_3", "taxc-tccit", new Object[0]), changeData.getRowIndex() + 1));
                }
            }
        } else if ("jzbdtype".equals(name)) {
            // Changing the type resets amount to 0, so an amount entered under the old type is not
            // kept under the new one.
            getModel().setValue("amount", 0);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        // Source data holds org as a JSON object and billno as a string; both feed the two filters
        // that every lookup below reuses.
        Map<String, Object> sourceData = args.getSourceData();
        JSONObject org = (JSONObject) sourceData.get("org");
        String billno = (String) sourceData.get(BILL_NO);
        QFilter[] qFilters = new QFilter[]{
                new QFilter(BILL_NO, "=", billno),
                new QFilter("org.number", "=", org.get("number"))
        };
        // A bill with the same number in the same org already existing cancels the import as a
        // duplicate.
        boolean exists = QueryServiceHelper.exists(INVEST_ASSET_JZBD, qFilters);
        if (exists) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("已存在相同资产编码，请修改", "InvestAssetJzbdEdit_4", "taxc-tccit", new Object[0])));
            return;
        }
        // The bill number must also match an investment asset in the same org, since that asset
        // becomes the row's name.
        boolean inNewInvestAsset = QueryServiceHelper.exists("tccit_new_invest_asset", qFilters);
        if (!inNewInvestAsset) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件", "InvestAssetJzbdEdit_5", "taxc-tccit", new Object[0]), billno)));
            return;
        }
        // This lookup filters on bill number plus org number, and the record found supplies the
        // source asset.
        DynamicObject dynObj = QueryServiceHelper.queryOne("tccit_new_invest_asset",
                "id,assetstatus,name,assettype.id assetTypeId,investtype.id investTypeId",
                qFilters);
        if (dynObj == null) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件", "InvestAssetJzbdEdit_5", "taxc-tccit", new Object[0]), billno)));
            return;
        }
        String status = dynObj.getString("assetstatus");
        // Status "1" means the asset is disposed, as the message states, and such assets are
        // refused.
        if ("1".equals(status)) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("该资产已处置，请检查已录入的资产信息", "InvestAssetJzbdEdit_6", "taxc-tccit", new Object[0])));
            return;
        }
        // The asset's type ids and status are written into the source, so any imported values for
        // these fields are replaced by the asset's own.
        long assetTypeId = dynObj.getLong("assetTypeId");
        sourceData.put("assettype.id", assetTypeId);
        long investTypeId = dynObj.getLong("investTypeId");
        sourceData.put("investtype.id", investTypeId);
        sourceData.put("assetstatus", status);
        long assetId = dynObj.getLong("id");
        // name is set as an object holding only the id, so the base data field binds to exactly
        // this asset.
        sourceData.put("name", new JSONObject().fluentPut("id", assetId));
        // Same earliest-acquisition-date lookup as in propertyChanged, here keyed by the asset id
        // found above.
        DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset",
                "tccit_new_invest_detail.date obtainDate", new QFilter[]{new QFilter("id", "=", assetId)});
        Date obtainDate = obtainDates.stream()
                .map(d -> d.getDate("obtainDate"))
                .filter(Objects::nonNull)
                .min(Date::compareTo)
                .orElse(null);
        // Detail rows are checked only when both an acquisition date and a detail entry exist.
        if (obtainDate != null && sourceData.get(INVEST_JZBD_DETAIL) != null) {
            // toJSON turns each entry, whatever its form in the source map, into a JSONObject so
            // that typed getters can be used on it.
            List<JSONObject> detailList = ((JSONArray) JSONArray.toJSON(sourceData.get(INVEST_JZBD_DETAIL))).stream()
                    .map(item -> (JSONObject) JSONObject.toJSON(item))
                    .collect(Collectors.toList());
            for (JSONObject detail : detailList) {
                Date bookedTime = detail.getDate(BOOKED_TIME);
                // An early booked time marks the import cancelled, but the loop goes on to check
                // the remaining fields and rows.
                if (bookedTime != null && bookedTime.compareTo(obtainDate) < 0) {
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("资产价值变动时间不应早于该资产的取得时间", "InvestAssetJzbdEdit_7", "taxc-tccit", new Object[0])));
                }
                BigDecimal amount;
                try {
                    amount = detail.getBigDecimal("amount");
                } catch (NumberFormatException e) {
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("入账金额必须为数值", "InvestAssetJzbdEdit_8", "taxc-tccit", new Object[0])));
                    return;
                }
                String jzbdtype = detail.getString("jzbdtype");
                if (amount != null && StringUtils.isNotBlank(jzbdtype) && "1".equals(jzbdtype) && amount.compareTo(BigDecimal.ZERO) < 0) {
                    // A negative type-"1" amount during import cancels the import.
                    args.setCancel(true);
                    args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("当价值变动类型=【资产减值损失】时，入账金额必须≥0", "InvestAssetJzbdEdit_9", "taxc-tccit", new Object[0])));
                }
            }
        }
    }

}
