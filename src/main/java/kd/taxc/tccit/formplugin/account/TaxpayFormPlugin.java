/*
 * Fills the entryentity grid with rows from the draft type's yjProfits entity. The rows are
 * filtered by the org and tax period in the show parameters and ordered by type. Before filling,
 * it loads the profits adjustment details for the same org and period. When any exist, it folds
 * their totals into the rows, recalculates the deficit recoup and saves the rows back, so opening
 * the form can write data. A click on a bqfse cell opens the adjustment detail dialog modally.
 * createParams gives the draft observer the same entrytype and itemnumber parameters.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

public class TaxpayFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {
    /**
     * Page cache key under which afterCreateNewData stores the quarter number, 1 to 4, derived
     * from skssqq.
     */
    private static final String CACHE_KEY = "jd";
    /**
     * Columns copied from each loaded record into the grid cell of the same name, each cell also
     * being enabled.
     */
    private String fields = "id,type,bqfse,bqlje";
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    // <类型, 项目编码>
    private static final Map<String, String> MAP = new LinkedHashMap<>();

    static {
        MAP.put("income", "011");  // 主营业务收入、附营业务收入
        MAP.put("jcost", "012");  // 主营业务成本、 附营业务成本
        MAP.put("profit", "013");  // 营业利润
        MAP.put("grossincome", "011");
        MAP.put("totalcost", "012");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 超链接事件监听
        EntryGrid entryGrid = this.getControl("entryentity");
        // Registers this plugin so hyperLinkClick receives clicks on the grid's hyperlink cells.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        // orgid must arrive as a String holding a long, otherwise the cast or parseLong throws
        // before anything is loaded.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

        // Loaded first so the merge can run before rows reach the model; an empty array means the
        // stored rows are shown unchanged.
        DynamicObject[] adjustAmount = getAdjustAmount(customParams);

        IDataModel model = this.getModel();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjProfits().getNumber(), "id,type,bqfse,bqlje,sqfse,sqlje",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter}, "type");

        // 合并调整金额
        if (adjustAmount.length > 0) {
            // The loaded objects themselves are modified, and they are also saved inside
            // mergeSaveData.
            dynamicObjects = mergeSaveData(dynamicObjects, adjustAmount, draftTypeObjectVo, customParams);
        }

        int month = DateUtils.getMonthOfDate(skssqq);
        // Quarter from the start month: month 1 gives 3/3 = 1, month 5 gives 7/3 = 2, month 12
        // gives 14/3 = 4.
        int jd = (month + 2) / 3;
        this.getPageCache().put(CACHE_KEY, String.valueOf(jd));

        // Values are set inside beginInit/endInit, and the grid is cleared first so reopening
        // never appends to earlier rows.
        model.beginInit();
        // 清空之前的值
        model.deleteEntryData("entryentity");
        if (dynamicObjects.length > 0) {
            // 创建entry行
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                for (String field : fields.split(",")) {
                    model.setValue(field, dynamicObject.get(field), rowIndex);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{field});
                }
                rowIndex++;
            }
        }
        model.endInit();
        getView().updateView("entryentity");
        // Runs after the per-cell enabling above, so a true readonly parameter disables the whole
        // grid and overrides it.
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly){
            this.getView().setEnable(false,new String[]{"entryentity"});
        }

    }

    /**
     * For each row, sums totalamount over the adjustment details whose itemnumber equals the row's
     * mapped code or that code followed by an underscore. For example, details of 30 and -5 give
     * 25. bqfse is set to that sum, and bqlje is set through BigDecimalUtil.addObject from sqlje
     * and the sum; rows without matching details keep their stored values. The deficit recoup is
     * recalculated only after every row is merged, and the rows are saved only when
     * checkAmountValue accepts bqlje.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts, DraftTypeObjectVo draftTypeObjectVo, Map<String, Object> customParams) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            String type = MAP.get(dynamicObject.getString("type"));
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("itemnumber").equals(type)
                    || s.getString("itemnumber").equals(type + "_")).collect(Collectors.toCollection(DynamicObjectCollection::new));

            if (!CollectionUtils.isEmpty(collect)) {
                BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                dynamicObject.set("bqfse", adjustAmount);
                dynamicObject.set("bqlje", BigDecimalUtil.addObject(dynamicObject.getBigDecimal("sqlje"), adjustAmount));
            }
        }

        // 重新计算弥补亏损
        recalcRecoupDeficit(draftTypeObjectVo, "TaxpayEngine_summary", Arrays.stream(dynamicObjects).collect(Collectors.toList()), customParams);

        //金额整数位长度不能超过13位 校验
        if (checkAmountValue(Arrays.asList(dynamicObjects),"bqlje")){
            //更新数据
            SaveServiceHelper.save(dynamicObjects);
        }else{
            // Reached when a bqlje value is rejected; nothing is saved, yet the merged rows are
            // still returned and shown in the grid.
            String msg= ResManager.loadKDString("数据保存失败,金额整数位长度不能超过13位","TaxpayFormPlugin_0","taxc-tccit",new Object[0]);
            this.getView().showErrorNotification(msg);
        }
        return dynamicObjects;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only bqfse cells react; clicks on other hyperlink columns do nothing.
        if (evt.getFieldName().equals("bqfse")) {
            String key = ((Control) evt.getSource()).getKey();
            EntryGrid itemsEntity = this.getControl(key);
            String type = String.valueOf(itemsEntity.getModel().getValue("type"));
            String fieldName = evt.getFieldName();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The dialog gets the form's parameters plus the clicked column, the profits entry
            // type and the row type's item code, which together select the matching adjustment
            // details.
            customParams.put("columnType", evt.getFieldName());
            // 在调整事项收益类明细列表 设置明细类型的参数
            customParams.put("entrytype", "profits");
            // 项目编码的条件
            customParams.put("itemnumber", MAP.get(type));
            DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
            // entryname names the detail entity the dialog lists, taken from this form's draft
            // type.
            customParams.put("entryname", draftTypeObjectVo.getYjProfits().getDetail());
            showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }
    }

    /**
     * Opens formId as a modal dialog in add-new status, carrying the given parameters.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * 获取调整金额
     *
     * @param customParams
     * @return
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams) {
        // Uses the same org and period filters as afterCreateNewData, limited to profits entries,
        // and reads from the draft type's adjustDetail entity. itemnumber and totalamount are the
        // fields mergeSaveData matches and sums.
        final Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        // 只统计收益类调整明细
        QFilter entrytypeFilter = new QFilter("entrytype", "=", "profits");
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter};
        String selectPrope = "ruleid,entrytype,adjustamount,totalamount,itemnumber";
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        DynamicObject[] adjustDetails = BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
        return adjustDetails;
    }

    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // Ignores rowSet: bqfse is the only cell reported, whatever rows are passed.
        return Collections.singleton("bqfse");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Copied into a new HashMap so the entries added below leave the form's own parameter map
        // unchanged.
        Map<String, Object> params = new HashMap<>(customParams);
        params.put("entrytype", "profits"); // 收益收入
        // Uses the same type-to-code mapping as the hyperlink path; a type missing from MAP yields
        // a null itemnumber.
        params.put("itemnumber", MAP.get(obj.get("type")));
        return params;
    }
}
