/*
 * Fills the additional-deduction entry grid from draft records that match the org and tax period
 * in the form's custom params. When adjustment records exist for the requested rule, they are
 * first summed into each draft row's income and the deduction amount is recomputed. That merged
 * result is saved, together with a rebuilt non-tax summary middle table and a recoup-deficit
 * recalculation, in one new transaction. Clicking a link cell in the grid turns that row into
 * dialog params and opens a modal detail dialog, adding the last-period amount when the scene
 * calls for it. createParams builds the same kind of param set for a given entry object.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.AddDeductionScene;

import org.apache.commons.lang3.StringUtils;

public class AddDeductionFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {

    @Override
    public void registerListener(EventObject e) {
        // The parent's registration runs first. The grid then gets this plugin as its hyperlink
        // listener, so clicks on link cells reach hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 组织
        Object orgid = customParams.get("orgid");
        // orgid is cast to String and parsed to long, so a missing or non-numeric value throws
        // before anything is loaded.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        // 所属期起
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        // 所属期止
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        // The resolved draft type supplies the table numbers used below: the draft table, the
        // adjustment detail table and the non-tax middle table.
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        //取界面对象
        IDataModel model = getModel();
        //调减金额
        DynamicObject[] adjustAmount = getAdjustAmount(customParams, draftTypeObjectVo);
        //查询底稿表
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(
                draftTypeObjectVo.getYjAddDuduction().getNumber(),
                "serialno,taxorg,org,skssqq,skssqz,rule,discounttype,itemname,income,jjkcpercent,bnyffyjjkcze",
                new QFilter[]{orgFilter, startFilter, endFilter});
        // The merge also saves to the database, so merely opening the form can write data whenever
        // adjustment records exist.
        if (adjustAmount.length > 0) {
            genericObjects = mergeSaveData(genericObjects, adjustAmount);
        }
        // Existing rows are cleared first so that the new rows start at index 0 and line up
        // one-to-one with genericObjects.
        getModel().deleteEntryData("entryentity");
        //根据底稿赋值给分录
        if (genericObjects.length > 0) {
            // Values are set between beginInit and endInit, and the grid is refreshed once after
            // the loop.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxorg", dynamicObject.get("taxorg"), rowIndex);
                // The grid's itemname column takes the draft's rule field.
                model.setValue("itemname", dynamicObject.get("rule"), rowIndex);
                model.setValue("discounttype", dynamicObject.get("discounttype"), rowIndex);
                model.setValue("income", dynamicObject.get("income"), rowIndex);
                model.setValue("jjkcpercent", dynamicObject.get("jjkcpercent"), rowIndex);
                model.setValue("bnyffyjjkcze", dynamicObject.get("bnyffyjjkcze"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            getView().updateView("entryentity");
        }
        // The readonly param is unboxed to a primitive boolean, so it has to be present in the
        // custom params.
        boolean readonly = (boolean) getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            getView().setEnable(Boolean.FALSE, "entryentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String entrytype = evt.getFieldName();
        // The serial number comes from the clicked row and is passed on as taxaccountserialno.
        Object serialno = getModel().getValue("serialno", rowIndex);
        // 获取参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String skssqq = customParams.get("skssqq").toString();
        String skssqz = customParams.get("skssqz").toString();
        String org = customParams.get("orgid").toString();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = getControl(key);

        String taxorg = String.valueOf(((DynamicObject) itemsEntity.getModel().getValue("taxorg")).get(0));
        // The selected item's id is passed as both itemnumber and ruleid, the same pairing that
        // createParams produces.
        String ruleid = String.valueOf(((DynamicObject) getModel().getValue("itemname")).get("id"));
        customParams.put("taxorg", taxorg);
        customParams.put("columnType", entrytype);
        customParams.put("entrytype", "adddeduction");
        customParams.put("itemnumber", ruleid);
        customParams.put("ruleid", ruleid);
        // 根据草稿类型查询对象信息
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // 任务标题
        customParams.put("entryname", draftTypeObjectVo.getYjAddDuduction().getDetail());
        customParams.put("taxaccountserialno", serialno);
        // draftpurpose defaults to "nssb" when absent, and the same default is used to pick the
        // scene below.
        customParams.put("draftpurpose",customParams.getOrDefault("draftpurpose","nssb"));

        // The value returned for the tax org is passed to isSuitEndDate along with the purpose and
        // the period end date to choose the scene.
        Boolean isAjsb = DeadlineService.getDeadline(taxorg);
        // 根据草稿场景，返回上期或者本期
        AddDeductionScene scene = AddDeductionService.isSuitEndDate(customParams.getOrDefault("draftpurpose","nssb").toString(),isAjsb, DateUtils.stringToDate2(customParams.get("skssqz").toString()));
        // These four keys are cleared first, so the dialog only receives them when the
        // display_last_rule branch sets them.
        customParams.remove("existsRules");
        customParams.remove("originalamount");
        customParams.remove("tip");
        customParams.remove("tipContent");
        if (AddDeductionScene.display_last_rule == scene) {
            // The original amount is queried from the previous period using the org, the tax org,
            // the period bounds, the rule id and the draft table number.
            BigDecimal originalamount = AddDeductionService.queryLastPeriodData(org,Long.parseLong(taxorg), skssqq, skssqz,Long.parseLong(ruleid),draftTypeObjectVo.getYjAddDuduction().getNumber());
            // existsRules is set to false only on this branch, alongside the last-period amount
            // and the tip label.
            customParams.put("existsRules", false);
            customParams.put("originalamount", originalamount);
            customParams.put("tip","labelap");
            customParams.put("tipContent",ResManager.loadKDString("原数值为上期计税底稿金额","AddDeductionFormPlugin_0","taxc-tccit", new Object[0]));
        }

        FormShowParameter parameter = new FormShowParameter();
        // 设置扩展参数
        parameter.setCustomParams(customParams);
        // The dialog opens modally in ADDNEW status and receives the whole mutated params map.
        parameter.setFormId("tccit_detail_tz_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        // 打开动态表单
        getView().showForm(parameter);
    }

    /**
     * 合并数据
     *
     * @param dynamicObjects 底稿数据
     * @param adjustAmounts  调整单数据
     * @return
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {
        // The org and period filters here are rebuilt the same way afterCreateNewData builds them;
        // they scope the middle-table delete.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // 根据草稿类型查询对象信息
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgid)));
        // 开始时间：所属期起
        Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // 结束时间：所属期止
        Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter startFilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter endFilter = new QFilter("skssqz", QCP.equals, endDate);

        // For each draft row, all adjustment records with the same rule id (or rule id 0 under the
        // row's rule as item number) and tax org are summed into income; rows without a matching
        // adjustment keep their stored values.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Example: a row with rule_id "100" and taxorg 7, given adjustments (ruleid 100,
            // taxorg 7, total 300), (ruleid 0, itemnumber "100_", taxorg 7, total 200) and (ruleid
            // 100, taxorg 8, total 50). The row's income becomes 500, because the taxorg 8 record
            // is excluded.
            String ruleid = dynamicObject.getString("rule_id");
            long taxorgid = dynamicObject.getLong("taxorg_id");
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts)
                    .filter(s -> isAdjustOfRule(s, ruleid))
                    .filter(s -> (s.getLong("taxorg")) == (taxorgid))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));

            // A matched row's income is replaced by the adjustment sum, not added to, and
            // bnyffyjjkcze is recomputed from it. Unmatched rows are still saved unchanged.
            if (!CollectionUtils.isEmpty(collect)) {
                BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                dynamicObject.set("income", adjustAmount);
                BigDecimal rate = dynamicObject.getBigDecimal("jjkcpercent");
                // The deduction is income times jjkcpercent, with 2 passed as the scale. For
                // example, 500 × 1 gives 500.
                BigDecimal bnyffyjjkcze = BigDecimalUtil.multiplyObject(adjustAmount, rate, 2);
                dynamicObject.set("bnyffyjjkcze", bnyffyjjkcze);
            }
        }

        // 插入数据
        try (TXHandle txHandle = TX.requiresNew()) {
            // Any throwable marks the new transaction for rollback and is rethrown. The save, the
            // delete, the middle-table rebuild and the recalculation therefore commit together or
            // not at all, independent of any outer transaction.
            try {
                /** 保存加计调减底稿 */
                SaveServiceHelper.save(dynamicObjects);

                /** 非税收入中间表 */
                // 删除原有数据：组织、 开始时间、结束时间
                DeleteServiceHelper.delete(draftTypeObjectVo.getNontaxSummaryM().getNumber(), new QFilter[]{orgFilter, startFilter, endFilter, new QFilter("type", QCP.equals, "5")});

                // Rows of type "5" for this org and period were deleted just before, so rebuilding
                // from every draft row does not duplicate them. The bnyffyjjkcze field supplies
                // the amounts.
                NontaxService.handleSummaryMiddle(Arrays.stream(dynamicObjects).collect(Collectors.toList()), "5", "bnyffyjjkcze", 3, true, 1, draftTypeObjectVo.getNontaxSummaryM().getNumber());


                /** 弥补亏损规则 */
                List<DynamicObject> objects = Arrays.stream(dynamicObjects).collect(Collectors.toList());

                // The recoup-deficit rule recalculation runs last and inside the transaction, so
                // it sees the amounts saved above.
                recalcRecoupDeficit(draftTypeObjectVo, "AddDeductionEngine_summary", objects, customParams);
            } catch (Throwable t) {
                // 出错时回滚事务
                txHandle.markRollback();
                throw t;
            }
        }


        // The same array is returned, with the matched rows' income and deduction fields already
        // changed.
        return dynamicObjects;
    }


    /**
     * 获取调减输入
     *
     * @param customParams
     * @param draftTypeObjectVo
     * @return
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        // A blank ruleid returns an empty array, which makes afterCreateNewData skip the merge
        // entirely.
        String ruleid = (String) customParams.get("ruleid");
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        // For ruleid "100", records match only if their ruleid is 100 or 0 and their itemnumber is
        // "100" or "100_". A non-numeric ruleid throws here.
        QFilter ruleIdFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0});
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, ruleid).or(new QFilter("itemnumber", QCP.equals, ruleid + "_"));
        QFilter[] filters = {orgFilter, startFilter, endFilter, ruleIdFilter, itemnumberFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }

    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // Only the "income" cell is reported, whatever rowSet contains.
        return Collections.singleton("income");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The form's params are copied, so the puts below leave the form's own map unchanged.
        Map<String, Object> params = new HashMap<>(customParams);
        String taxorg = obj.getString("taxorg_id");
        // The entry's itemname id serves as both itemnumber and ruleid, matching what
        // hyperLinkClick sends.
        String ruleid = obj.getString("itemname_id");
        params.put("taxorg", taxorg);
        params.put("entrytype", "adddeduction");
        params.put("itemnumber", ruleid);
        params.put("ruleid", ruleid);
        return params;
    }
}
