/*
 * Shows the tax-split draft rows that the apportion service returns for the form's params and
 * draft type, in an entry grid the user cannot edit. showDynamicObject creates one entry row per
 * record and copies ids, tax orgs, credit codes and amounts into it. For rows with a tax org it
 * shows the taxpayer name read from the tax org table; otherwise it falls back to the name stored
 * in the draft. A flag makes all four amounts come from one shared map instead; the shown call
 * passes false with an empty map.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

public class ApportionFormPlugin extends AbstractAccountPlugin implements IDraftTypeObserver {

    private static final String TAXORG = "taxorg";
    private static final String ID = "id";
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    private static final String TAXPAYER = "taxpayer";

    private ApportionService apportionService = new ApportionService();

    /**
     * Left empty, so the inherited afterBindData does not run for this form.
     */
    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is disabled before it is filled, so the shown rows are view-only.
        this.getView().setEnable(Boolean.FALSE, "entryentity");
        // 获取参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 根据草稿类型查询对象信息
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        DynamicObject[] dynamicObjects = apportionService.querySecondStepTaxSplitDraft(customParams, draftTypeObjectVo);
        showDynamicObject(dynamicObjects, Collections.emptyMap(), Boolean.FALSE);

    }


    private void showDynamicObject(DynamicObject[] dynamicObjects, Map<String, Object> objectMap, Boolean isSharidjyu) {
        if (dynamicObjects.length > 0) {
            // New rows are read back by index 0 to n-1, which matches the records only when the
            // grid starts empty.
            getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.length);
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            DynamicObjectType dot = entryentity.getDynamicObjectType();
            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject dynamicObject = dynamicObjects[i];
                DynamicObject dataEntity = entryentity.get(i);
                // Values are written with setValueFast straight onto the row entities, and the
                // grid is refreshed once after the loop.
                dot.getProperty("id").setValueFast(dataEntity, dynamicObject.get("id"));
                dot.getProperty("taxorg").setValueFast(dataEntity, dynamicObject.get("taxorg"));
                dot.getProperty("unifiedsocialcode").setValueFast(dataEntity, dynamicObject.get("unifiedsocialcode"));

                dot.getProperty("unifiedsocialcode1").setValueFast(dataEntity, dynamicObject.get("unifiedsocialcode1"));

                DynamicObject taxorg = dynamicObject.getDynamicObject("taxorg");
                if (null != taxorg) {
                    // One query per row that has a tax org, selecting only the taxpayer field by
                    // id.
                    DynamicObject taxorgDyo = QueryServiceHelper.queryOne(BASTAX_TAXORG, TAXPAYER, new QFilter[]{new QFilter(ID, QCP.equals, taxorg.getLong(ID))});
                    String taxpayer = taxorgDyo.getString(TAXPAYER);
                    dot.getProperty("orgname").setValueFast(dataEntity, taxpayer);
                } else {
                    // 没有税务组织时显示底稿中的组织名称
                    dot.getProperty("orgname").setValueFast(dataEntity, dynamicObject.get("taxorgname"));
                }
                dot.getProperty("orgname1").setValueFast(dataEntity, dynamicObject.get("taxorgname1"));
                // When isSharidjyu is true, every row gets the same income, emolument, total
                // assets and rate from objectMap.
                dot.getProperty("income").setValueFast(dataEntity, isSharidjyu ? (BigDecimal) objectMap.get("income") : dynamicObject.get("income"));
                dot.getProperty("emolument").setValueFast(dataEntity, isSharidjyu ? (BigDecimal) objectMap.get("emolument") : dynamicObject.get("emolument"));
                dot.getProperty("totalassets").setValueFast(dataEntity, isSharidjyu ? (BigDecimal) objectMap.get("totalassets") : dynamicObject.get("totalassets"));
                dot.getProperty("rate").setValueFast(dataEntity, isSharidjyu ? (BigDecimal) objectMap.get("rate") : dynamicObject.get("rate"));
            }
            getView().updateView("entryentity");
        }

    }


}
