/*
 * List plugin for the asset-loss pre-tax deduction register, handling two toolbar operations. For
 * "tblzcsslx" it requires a list selection, opens an asset-loss type picker, and in closedCallBack
 * writes the picked type's record type and id onto every selected register record, saves them and
 * refreshes. For "syncdata" it opens a sync form modally; when a "taskcloseback" result comes
 * back, the message of a finished task is shown and the list is refreshed. The callback reads the
 * list selection again, so the selection must still be in place when the picker closes.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class AssetLossPreTaxList extends AbstractListPlugin {

    private static final String TOOLBARAP = "toolbarap";
    private static final String BILLLISTAP = "billlistap";
    //记录类型
    private static final String RECORD_TYPE = "recordtype";
    //选择的资产损失类型
    private static final String ASSET_LOSS = "selectedAssetLoss";
    //资产损失类型实体编码
    private static final String ASSET_LOSS_MAP = "tpo_assetlossmap_tree";
    //资产损失税前扣除登记表实体编码
    private static final String ASSET_LOSS_PRE_TAX = "tccit_asset_loss_pre_tax";
    //同步数据key
    private static final String SYNCDATA_KEY = "syncdata";
    //重新同步数据显示表单
    private static final String ENTITY = "tccit_asset_loss_syncdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks are registered on the toolbar, while the operations themselves are handled
        // after they run in afterDoOperation.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        if ("tblzcsslx".equals(key)) {
            BillList billlist = this.getControl(BILLLISTAP);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // With nothing selected, only a tip is shown and the picker never opens, so
            // closedCallBack has no selection to update.
            if (CollectionUtils.isEmpty(list)) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "AssetLossPreTaxList_0", "taxc-tccit"));
                return;
            }

            //显示资产损失类型列表
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(ASSET_LOSS_MAP, false, 0);
            showParameter.setCaption(ResManager.loadKDString("资产损失类型", "AssetLossPreTaxList_1", "taxc-tccit"));
            //开始日期结束日期
            showParameter.setCustomParam("startdate", new Date());
            showParameter.setCustomParam("enddate", DateUtils.stringToDate("2021-01-07 00:00:00"));
            // This action id routes the picker's return to the first branch of closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, ASSET_LOSS));
            this.getView().showForm(showParameter);
        } else if (SYNCDATA_KEY.equals(key)) {
            Map<String, Object> customParams = new HashMap<>();
            // The caption travels as the "customCaption" custom parameter of the sync form.
            customParams.put("customCaption", ResManager.loadKDString("同步数据", "AssetLossPreTaxList_2", "taxc-tccit"));
            PageShowCommon.showForm(ShowType.Modal, ENTITY, this.getView(), customParams, this);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (ASSET_LOSS.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
            // A null return means the picker closed without a choice, and no record is touched.
            if (null != returnData) {
                // Only the first returned row is used, and its primary key becomes the
                // assetlosstype value below.
                Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                DynamicObject assetLossMap = BusinessDataServiceHelper.loadSingle(primaryKeyValue, EntityMetadataCache.getDataEntityType(ASSET_LOSS_MAP));
                String recordType = assetLossMap.getString(RECORD_TYPE);
                //更新选择的记录
                BillList billlist = this.getControl(BILLLISTAP);
                ListSelectedRowCollection list = billlist.getSelectedRows();
                // The keys come from the current list selection, which is the set chosen before
                // the picker opened, provided it was not changed meanwhile.
                Object[] keys = list.getPrimaryKeyValues();
                DynamicObject[] records = BusinessDataServiceHelper.load(keys, EntityMetadataCache.getDataEntityType(ASSET_LOSS_PRE_TAX));
                //记录类型
                Arrays.stream(records)
                        .peek(i-> i.set(RECORD_TYPE, recordType))
                        .forEach(i-> i.set("assetlosstype", primaryKeyValue));
                SaveServiceHelper.update(records);
                // Selection is cleared after the update so a later operation does not act on the
                // same rows by mistake.
                billlist.clearSelection();
                billlist.refresh();
            }
        } else if ("taskcloseback".equals(evt.getActionId()) && EmptyCheckUtils.isNotEmpty(evt.getReturnData())) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtil.isNotBlank(taskInfoStr)) {
                    // The "taskinfo" entry is a JSON string; the message is read from the task's
                    // own data JSON under "message" and shown only once the task has ended.
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map<String, String> customs = SerializationUtils.fromJsonString(data, Map.class);
                        String message = customs.get("message");
                        this.getView().showMessage(message);
                    }
                }
            }
            // The refresh runs for any non-empty return, even when it is not a Map or the task has
            // not ended.
            BillList billlist = this.getControl(BILLLISTAP);
            billlist.refresh();
        }
    }
}
