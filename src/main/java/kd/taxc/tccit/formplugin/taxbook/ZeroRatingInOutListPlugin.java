/*
 * Deletes the selected non-taxable income and expense ledger records from a list page after the
 * user confirms. Once a message box with callback id delete is answered Yes, the selected rows'
 * keys and bill numbers are read and the deletion is logged through OperatorDialogUtils. The
 * ledger records are then deleted by key and the linked detail records by bill number, after which
 * the list's selection is cleared and the list is reloaded.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 不征税收入及支出台账
 */
public class ZeroRatingInOutListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any other callback id, or an answer other than Yes, leaves the data untouched.
        if (StringUtils.equals("delete", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tccit_zero_rating_inout");
            ListSelectedRowCollection collection = ((IListView) this.getView()).getSelectedRows();
            List<Object> pks = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            List<String> bizNos = collection.stream().map(ListSelectedRow::getBillNo).collect(Collectors.toList());
            // Strips the brackets from the list's toString for the log message, so [A1, B2]
            // becomes A1, B2.
            String nos = bizNos.toString().substring(1, bizNos.toString().length() - 1);
            OperatorDialogUtils.operateDialog("qysds", "tccit_zero_rating_inout", ResManager.loadKDString("删除", "ZeroRatingInOutListPlugin_0", "taxc-tccit", new Object[0]), String.format(ResManager.loadKDString("台账编码为%s的不征税收入及支出台账已删除", "ZeroRatingInOutListPlugin_1", "taxc-tccit", new Object[0]), new Object[]{nos}));
            // Ledger records are deleted by primary key, while the related
            // tccit_zero_rating_middle rows are matched on bizno against the selected bill
            // numbers.
            DeleteServiceHelper.delete(dataEntityType, pks.toArray(new Object[0]));
            // 不征税收入及支出关联收入及支出详情
            DeleteServiceHelper.delete("tccit_zero_rating_middle", new QFilter[]{new QFilter("bizno", "in", bizNos)});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ZeroRatingInOutListPlugin_2", "taxc-tccit", new Object[0]));
            BillList billlist = (BillList)this.getControl("billlistap");
            // Clearing the selection and reloading make the list drop the deleted rows.
            billlist.clearSelection();
            billlist.refreshData();
        }

    }

}
