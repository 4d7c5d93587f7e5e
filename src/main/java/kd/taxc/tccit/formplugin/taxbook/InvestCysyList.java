/*
 * Runs the list view of investment holding-income bills. When the filter panel is set up, it fills
 * the asset-type and investment-type filter combos with the business-definition rows under parent
 * numbers "1" and "2". The same parents limit the filter pickers. When a delete is confirmed, it
 * deletes the selected bills by primary key and then refreshes the list.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 投资持有收益列表插件
 */
public class InvestCysyList extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    private static final String ASSET_TYPE_NAME = "assettype.projectname";
    private static final String INVEST_TYPE_NAME = "investtype.projectname";
    private static final String ASSET_TYPE_ID = "assettype.id";

    private static final String INVEST_TYPE_ID = "investtype.id";
    private static final String PROJECT_NAME = "projectname";
    /**
     * Parent numbers that separate asset-type rows from investment-type rows in the
     * business-definition entity.
     */
    private static final String ASSET_TYPE_PARENT_NUM = "1";
    private static final String INVEST_TYPE_PARENT_NUM = "2";
    private static final String PARENT_NUMBER = "parent.number";
    private static final String TCCIT_BIZDEF_ENTRY = "tpo_tccit_bizdef_entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        // Filter pickers raise their events through the filter container, not through field
        // controls, so the listener is attached to the container.
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //设置资产类型/投资性质筛选下拉选项
        super.filterContainerInit(args);
        // One query per filter column, each limited to its own parent number.
        setTccitBizDefFilterComboItems(args,ASSET_TYPE_NAME,ASSET_TYPE_PARENT_NUM);
        setTccitBizDefFilterComboItems(args,INVEST_TYPE_NAME,INVEST_TYPE_PARENT_NUM);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent bffe) {
        String fieldName = bffe.getFieldName();
        // The id form and the name form of each field get the same caption and parent restriction,
        // so either filter column shows only its own group.
        if(ASSET_TYPE_ID.equals(fieldName) || ASSET_TYPE_NAME.equals(fieldName)){
            bffe.addCustomParam("caption", ResManager.loadKDString("资产类型", "InvestCysyList_0", "taxc-tccit"));
            bffe.setQfilters(Collections.singletonList(new QFilter(PARENT_NUMBER,QCP.equals,ASSET_TYPE_PARENT_NUM)));
        }else if(INVEST_TYPE_ID.equals(fieldName) || INVEST_TYPE_NAME.equals(fieldName)){
            bffe.addCustomParam("caption", ResManager.loadKDString("投资性质", "InvestCysyList_1", "taxc-tccit"));
            bffe.setQfilters(Collections.singletonList(new QFilter(PARENT_NUMBER,QCP.equals,INVEST_TYPE_PARENT_NUM)));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String billFormId = ((ListView) this.getView()).getBillFormId();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the confirmation raised under the "delete" callback id, answered Yes, deletes
        // anything. Any other reply leaves the rows untouched.
        if (StringUtils.equals("delete", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListSelectedRowCollection collection = ((IListView) this.getView()).getSelectedRows();
            // The delete is done by primary key, so a bill of another organisation sharing a
            // selected number is kept. With no selection the IN list is empty.
            DeleteServiceHelper.delete(billFormId, new QFilter[]{new QFilter("id", "in", collection.getPrimaryKeyValues())});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "InvestCysyList_2", "taxc-tccit"));
            BillList billlist = this.getControl("billlistap");
            // Clearing the selection drops the deleted rows' keys, and refreshData reloads the
            // list without them.
            billlist.clearSelection();
            billlist.refreshData();
        }
    }

    /**
     * 设置业务字段筛选下拉
     */
    private void setTccitBizDefFilterComboItems(FilterContainerInitArgs args, String fieldName, String parentNum){
        CommonFilterColumn cfc = args.getFilterColumn(fieldName);
        QFilter parentFilter = new QFilter(PARENT_NUMBER, QCP.equals, parentNum);
        // The rows are sorted by number, so the combo items follow that order.
        DynamicObjectCollection assetType = QueryServiceHelper.query(TCCIT_BIZDEF_ENTRY, "id,projectname", new QFilter[]{parentFilter}, "number");
        List<ComboItem> collect = assetType.stream()
                .map(at -> {
                    ComboItem comboItem = new ComboItem();
                    // The item value is the row id as a string, so the filter matches on id, and
                    // projectname supplies the caption shown.
                    comboItem.setValue(String.valueOf(at.getLong("id")));
                    comboItem.setCaption(new LocaleString(at.getString(PROJECT_NAME)));
                    return comboItem;
                }).collect(Collectors.toList());
        cfc.setComboItems(collect);
    }

}
