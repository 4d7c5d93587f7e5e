/*
 * Customises the asset disposal bill list. It fills the asset-type filter with bizdef entries,
 * narrows or captions the F7 pickers opened from the filter panel, and deletes selected bills
 * after a confirm. filterContainerInit loads the combo items and beforeF7Select sets up each
 * picker by field key. confirmCallBack handles the "delete" callback, deletes by primary key, then
 * clears the selection and refreshes the list.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang.StringUtils;

public class AssetDisposeList extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Filter field keys; each id and name pair below shares one case in beforeF7Select, so both
     * column forms get the same picker setup.
     */
    private static final String ASSET_TYPE_NAME = "assettype.projectname";
    private static final String INVEST_TYPE_NAME = "investtype.projectname";
    private static final String TRANS_TYPE_NAME = "transtype.projectname";
    private static final String ASSET_LOSS_TYPE_NAME = "assetlosstype.name";
    private static final String INVESY_NAME = "name.name";
    private static final String ASSET_TYPE_ID = "assettype.id";
    private static final String  INVEST_TYPE_ID = "investtype.id";
    private static final String  TRANS_TYPE_ID = "transtype.id";
    private static final String PROJECT_NAME ="projectname";
    /**
     * Parent numbers that group bizdef entries: children of "1" are offered as asset types and
     * children of "2" as investment types.
     */
    private static final String ASSET_TYPE_PARENT_NUM = "1";
    private static final String INVEST_TYPE_PARENT_NUM = "2";
    private static final String PARENT_NUMBER = "parent.number";
    private static final String TCCIT_BIZDEF_ENTRY = "tpo_tccit_bizdef_entry";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 设置资产类型下拉选项
        setTccitBizDefFilterComboItems(args, ASSET_TYPE_NAME, ASSET_TYPE_PARENT_NUM);

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent bffe) {
        String fieldName = bffe.getFieldName();
        switch (fieldName) {
            case ASSET_TYPE_ID:
            case ASSET_TYPE_NAME:
                bffe.addCustomParam("caption", ResManager.loadKDString("资产类型","AssetDisposeList_0","taxc-tccit",(new Object[0])));
                // Limits the picker to entries whose parent number is "1", the same set loaded as
                // combo items for this column.
                bffe.setQfilters(Collections.singletonList(new QFilter(PARENT_NUMBER, "=", ASSET_TYPE_PARENT_NUM)));
                break;
            case INVEST_TYPE_ID:
            case INVEST_TYPE_NAME:
                bffe.addCustomParam("caption", ResManager.loadKDString("投资性质","AssetDisposeList_1","taxc-tccit",(new Object[0])));
                bffe.setQfilters(Collections.singletonList(new QFilter(PARENT_NUMBER, "=", INVEST_TYPE_PARENT_NUM)));
                break;
            case TRANS_TYPE_ID:
            case TRANS_TYPE_NAME:
                // Unlike the two cases above, the parent number goes in as the custom param
                // parentNum rather than as a QFilter.
                bffe.addCustomParam("parentNum", "3");
                bffe.addCustomParam("caption", ResManager.loadKDString("投资资产处置交易类型","AssetDisposeList_2","taxc-tccit",(new Object[0])));
                break;
            case "assetlosstype.name":
                //资产损失类型
                bffe.addCustomParam("startdate", new Date());
                bffe.addCustomParam("enddate", DateUtils.stringToDate("2021-01-07 00:00:00"));
                bffe.addCustomParam("pnumber", Arrays.asList("7010308", "701030801", "70103080101", "70103080102", "70103080103", "70103080104", "70103080105", "701030802", "7010309", "701030901", "701030902", "7010310", "7010311", "7010312"));
                break;
            // This literal key is the same value as INVESY_NAME, just as the case above matches
            // ASSET_LOSS_TYPE_NAME.
            case "name.name":
                bffe.addCustomParam("caption", ResManager.loadKDString("投资标的名称","AssetDisposeList_3","taxc-tccit",(new Object[0])));
              break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String billFormId = ((ListView) this.getView()).getBillFormId();
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Acts only when the box with callback id "delete" closes with Yes; any other answer
        // leaves the data untouched.
        if (StringUtils.equals("delete", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListSelectedRowCollection collection = ((IListView) getView()).getSelectedRows();
            // Deletion is by primary key, so a bill of another organisation sharing a selected
            // number is kept.
            DeleteServiceHelper.delete(billFormId, new QFilter[]{new QFilter("id", "in", collection.getPrimaryKeyValues())});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","AssetDisposeList_4","taxc-tccit",(new Object[0])));
            BillList billlist = (BillList)this.getControl("billlistap");
            // The selection is cleared before the refresh so that deleted rows are not left
            // selected.
            billlist.clearSelection();
            billlist.refreshData();
        }
    }

    private void setTccitBizDefFilterComboItems(FilterContainerInitArgs args, String fieldName, String parentNum) {
        // The cast requires the named field to be a common filter column in the filter container.
        CommonFilterColumn cfc = (CommonFilterColumn) args.getFilterColumn(fieldName);
        QFilter parentFilter = new QFilter("parent.number", "=", parentNum);
        // Entries are sorted by number, so the combo items appear in number order, each with its
        // id as a string value and its projectname as the caption.
        DynamicObjectCollection assetType = QueryServiceHelper.query(TCCIT_BIZDEF_ENTRY,
                "id,projectname", new QFilter[]{parentFilter}, "number");
        List<ComboItem> collect = assetType.stream().map(at -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(String.valueOf(at.getLong("id")));
            comboItem.setCaption(new LocaleString(at.getString("projectname")));
            return comboItem;
        }).collect(Collectors.toList());
        // An empty query result sets an empty item list on the column.
        cfc.setComboItems(collect);
    }
}
