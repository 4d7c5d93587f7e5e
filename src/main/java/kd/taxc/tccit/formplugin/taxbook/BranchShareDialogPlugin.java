/*
 * Dialog plugin that shows branch tax-share bills and reruns data collection for them. The caller
 * supplies custom parameters: caption, label text, a period string, operateKey, a JSON array of
 * bill ids in "pkids" and an optional serialized operation result. afterCreateNewData loads those
 * bills ordered by declaration and copies their fields into the entry grid, and packageData
 * changes how the taxpayer cell is displayed for independent-department rows. On OK with
 * operateKey "datacollect", rows that already hold data are named in a confirmation; confirming,
 * or having no such rows, passes the period and grid rows to BranchShareDialogService.save,
 * returns true to the parent and closes. With any other operateKey, OK does nothing.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.taxbook.BranchShareDialogService;

/**
 * 税款分摊弹出框插件
 */
public class BranchShareDialogPlugin extends AbstractFormPlugin {

    /**
     * 实体编码
     */
    private static final String ENTITY_NAME = "tccit_branch_share_bill";

    /**
     * 业务服务类
     */
    private static BranchShareDialogService branchShareDialogService = new BranchShareDialogService();

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Each grid cell passes through packageData while being packaged for display.
        entryGrid.addPackageDataListener(s -> {
            packageData(s);
        });
    }

    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        String key = columnDesc.getKey();
        DynamicObject d = e.getRowData();

        // Only the taxpayer column is changed: when hbfnszt is "0", the cell shows the org name
        // with the independent-department suffix, and other rows keep the default text.
        if ("taxpayer".equals(key)) {
            if (Objects.equals("0", d.get("hbfnszt"))) {
                String msg = String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareDialogPlugin_0", "taxc-tccit"),
                        d.getString("org.name"));
                e.setFormatValue(msg);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter parameter = args.getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String caption = (String)customParams.get("caption");
        // The caption has to be set before the form opens; a missing "caption" parameter yields a
        // null caption.
        parameter.setCaption(caption);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("cancel", "btok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String text = (String)customParams.get("text");
        Label labelap = this.getControl("labelap");
        labelap.setText(text);
        String periodStr = (String)customParams.get("period");
        // The period string is stored as a Date in the header, and click and runEngine later read
        // it from there.
        Date period = DateUtils.stringToDate(periodStr);
        this.getModel().setValue("period", period);
        // 不显示表头部分的四个选择框
        String operateKey = (String)customParams.get("operateKey");
        if ("datacollect".equals(operateKey)) {
            // For data collection the four header selectors (income, salary, asset, billstatus)
            // are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"income", "salary", "asset", "billstatus"});
        }
        // Empty default rows are removed first so that setData's new rows line up with indexes 0
        // to n-1.
        this.getModel().clearNoDataRow();
        JSONArray pkids = (JSONArray)customParams.get("pkids");
        String selectFields = "id,org,unifiedsocialcode,taxoffice,sumscheme,declaration,period,income,salary,asset,sharerate,billstatus,auditor,auditdate,datasource,shareid,datastatus,nsrmc,taxorg,billno,hbfnszt,orgname,participation,operator,operatetime,refreshtime,initsharerate,org_id,taxoffice_id,sumscheme_id,auditor_id,taxorg_id";

        // Bills are sorted by declaration, and the grid rows keep that order.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, new QFilter[]{
                new QFilter("id", "in", pkids)}, "declaration");

        List<DynamicObject> billList = new ArrayList<>(bills.length);
        billList.addAll(Arrays.asList(bills));

        // 执行结果集展示
        JSONObject optResult = (JSONObject)customParams.get("operationResult");
        if (optResult != null) {
            // The serialized result is rebuilt as an OperationResult and shown only when it
            // carries error info.
            OperationResult operationResult = optResult.toJavaObject(OperationResult.class);
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            if (allErrorInfo.size() > 0) {
                this.getView().showOperationResult(operationResult);
            }
        }
        // When no bill matches the ids, the grid stays empty and OK will save nothing.
        if (billList.size() > 0) {
            setData(billList);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button)evt.getSource();
        String key = source.getKey();
        if ("cancel".equals(key)) {

            this.getView().close();
        } else if ("btok".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            StringBuilder sb = new StringBuilder();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String operateKey = (String)customParams.get("operateKey");
            if ("datacollect".equals(operateKey)) {
                for (DynamicObject dyo : entryentity) {
                    String datastatus = dyo.getString("datastatus");
                    // A datastatus of "1" marks a row that already has generated data, and its
                    // name is added with a "、" separator.
                    if ("1".equals(datastatus)) {
                        String hbfnszt = dyo.getString("hbfnszt");
                        if (Objects.equals("0", hbfnszt)) {
                            sb.append(ResManager.loadKDString("独立生产经营部门", "BranchShareDialogPlugin_1", "taxc-tccit"))
                                    .append("、");
                        } else {
                            sb.append(dyo.getString("taxorg.taxpayer")).append("、");
                        }
                    }
                }
                if (sb.length() > 0) {
                    Date period = (Date)model.getValue("period");
                    String yyyy = DateUtils.format(period, "yyyy");
                    String confirmMsg = String.format(ResManager
                            .loadKDString("%1$s在%2$s年已生成数据，重新采集将会覆盖当前数据，是否需要重新采集？", "BranchShareDialogPlugin_2", "taxc-tccit"),
                            sb.substring(0, sb.length() - 1), yyyy);
                    // The operateKey doubles as the callback id that confirmCallBack checks.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(operateKey, this);
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, confirmCallBackListener);
                } else {
                    // With no row already holding data, saving goes ahead without asking.
                    runEngine();
                    this.getView().returnDataToParent(true);
                    this.getView().close();
                }

            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if ("datacollect".equals(callBackId)) {
            // Cancel closes the dialog without saving or returning anything to the parent.
            if (MessageBoxResult.Cancel.getValue() == result.getValue()) {
                this.getView().close();
            } else {
                runEngine();
                this.getView().returnDataToParent(true);
                this.getView().close();
            }
        }

    }

    /**
     * 设置填充数据
     *
     * @param billList
     */
    private void setData(List<DynamicObject> billList) {
        IDataModel model = this.getModel();
        // Values are set inside beginInit/endInit so the bulk fill does not fire change events,
        // and updateView then redraws the grid.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", billList.size());
        for (int i = 0; i < billList.size(); i++) {
            DynamicObject entry = billList.get(i);
            model.setValue("billid", entry.get("id"), i);
            model.setValue("org", entry.get("org"), i);
            // 纳税组织
            model.setValue("taxorg", entry.get("taxorg"), i);
            // 汇算清缴方案名称
            model.setValue("sumschemename", entry.getDynamicObject("sumscheme").getString("name"), i);
            // 申报口径
            model.setValue("declaration", entry.get("declaration"), i);
            // 本期已分摊税款份额
            model.setValue("shareid", entry.get("shareid"), i);
            // 本期实际对应收入总额
            model.setValue("income", entry.get("income"), i);
            // 本期实际对应工资薪金支出总额
            model.setValue("salary", entry.get("salary"), i);
            // 本期实际对应资产总额
            model.setValue("asset", entry.get("asset"), i);
            // 数据状态
            model.setValue("datastatus", entry.get("datastatus"), i);
            // 总分支机构类型
            model.setValue("hbfnszt", entry.get("hbfnszt"), i);
            // 汇缴方案id
            model.setValue("sumschemeid", entry.getDynamicObject("sumscheme").getLong("id"), i);

        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 从弹出页面获取的数据进行业务处理
     */
    private void runEngine() {
        // The header period and all grid rows, not just selected ones, are passed to the service.
        IDataModel model = this.getModel();
        Date period = (Date)model.getValue("period");
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        branchShareDialogService.save(period, entryentity);
    }

}
