/*
 * Builds the left-hand template tree of the draft workbench and opens sheets and detail dialogs
 * from it. On open, the annual policy for the org and period must exist; its "dg" templates are
 * then loaded and turned into tree nodes for a custom control, with one sheet marked as selected.
 * A click in the control arrives through customEvent, which opens the clicked sheet and caches its
 * number in the page cache. One sheet number is blocked until the year bill's fetch status is "2".
 * When the detail dialog closes, the returned adjustment is applied through FormulaService on the
 * parent view's page cache and saved, and the cached sheet is reopened.
 */
package kd.taxc.tccit.formplugin.draft;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.PageIdUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.draft.TypesProviderService;
import kd.taxc.tccit.business.policy.YearPolicyService;

public class DraftPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        DynamicObject policy = YearPolicyService.getPolicy(Long.parseLong(orgId), startDate, endDate);
        // Without a policy for the org and period, an error notification is shown and the control
        // gets no data.
        if (policy == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("政策确认未完成。", "DraftPlugin_0", "taxc-tccit"));
            return;
        }
        Object category = customParams.get("category");
        DynamicObjectCollection dcs = TypesProviderService.getTypes(policy,category, "dg","order");
        // With no templates, the control is left without data.
        if (dcs == null || dcs.isEmpty()) {
            return;
        }

        List<TreeNode> nodeList = new ArrayList<>(32);
        for (DynamicObject obj : dcs) {
            // 这些模板不显示在左侧树中
            if (!"A100000-5".equals(obj.getString("number"))
                    && !"A105001".equals(obj.getString("number"))
                    && !"A105002".equals(obj.getString("number"))
                    && !"A100000-6".equals(obj.getString("number"))
                    && !"B105059".equals(obj.getString("number"))) {
                TreeNode leftRoot = new TreeNode();
                String id = obj.getString("id");
                String title = obj.getString("title");
                String number = obj.getString("number");
                String parentid = obj.getString("parent");
                // The node's type holds the template number, which is later used as the default
                // selected sheet; parentid lets buildWithChildren nest the nodes.
                leftRoot.setId(id);
                leftRoot.setText(title);
                leftRoot.setType(number);
                leftRoot.setParentid(parentid);
                nodeList.add(leftRoot);
            }
        }
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);

        final CustomControl s = this.getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        data.put("treeData", treeNodes);
        data.put("pageid", PageIdUtils.getPageId(this.getView()));
        Object sheetName = customParams.get("sheetname");
        // When no sheetname parameter is passed, the first root node's template number is
        // selected.
        if (StringUtils.isBlank(sheetName) && !CollectionUtils.isEmpty(treeNodes)) {
            sheetName = treeNodes.get(0).getType();
        }
        data.put("selected", sheetName);
        // The tree, page id and selected sheet are sent to the control in one data map.
        s.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The event arguments are a JSON object whose "number" entry names the clicked sheet.
        Map<String,String> argsMap = (Map<String,String>)SerializationUtils.fromJsonString(e.getEventArgs(), Map.class);
        String number = argsMap.get("number");
        if("A100000-1".equals(number)) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            String orgId = (String) params.get("orgid");
            String skssqq = (String) params.get("skssqq");
            String skssqz = (String) params.get("skssqz");
            DynamicObject yearDgBill = DraftService.getYearDgBill(Long.parseLong(orgId), DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz));
            // A missing year bill counts as not finished, so that sheet stays closed and nothing
            // is cached.
            boolean isYearCalcEnd = yearDgBill == null ? false : "2".equals(yearDgBill.getString("fetchstatus"));
            if (!isYearCalcEnd) {
                return;// 判断年报是否完成计算
            }
        }
        // Cached only for a sheet that is opened, so closedCallBack reopens the sheet on show.
        this.getPageCache().put("sheetname",number);
        OpenDraftService.openDraftPage(this.getView(), number);

    }

    /**
     * 显示明细对话框
     */
    public void showDetailDialog(String cellid, JSONObject params) {
        // Entries of params and then cellid are written into the custom parameter map, overwriting
        // any equal keys, before the map is passed to the modal dialog.
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        customParams.put("cellid", cellid);
        PageShowCommon.showForm(ShowType.Modal, "tccit_detail_tz_dialog", this.getView(), customParams, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("tccit_detail_tz_dialog".equals(event.getActionId())) {
            final Map<String, String> returnData = (Map<String, String>) event.getReturnData();
            // Null return data, for example when the dialog is closed without returning anything,
            // changes nothing.
            if (returnData != null) {
                final String cellid = returnData.get("cellid");
                final String adjustsumamount = returnData.get("adjustsumamount");
                // The formula state lives in the parent view's page cache, so the cell is
                // recalculated and then saved there, in that order.
                IPageCache cache = this.getView().getParentView().getService(IPageCache.class);
                FormulaService.cal(cache, cellid, adjustsumamount);
                FormulaService.save(cache);
                // Reopens the sheet whose number customEvent cached, so the view reflects the
                // adjusted amount.
                OpenDraftService.openDraftPage(this.getView(),this.getPageCache().get("sheetname"));
            }
        }
    }
}
