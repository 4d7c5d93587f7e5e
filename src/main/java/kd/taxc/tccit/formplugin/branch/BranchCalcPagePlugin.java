/*
 * Shows the branch office summary as a tree. beforeBindData finds the business type through
 * DeclareCompanyTypeUtils and stores it in the custom params. calc then has BranchCalcPageService
 * build the summary, rewrites treeentryentity with one row for each item type "1" to "5", and
 * locks sumamount on every row except item "3". Editing item 3 checks the range, stores the value
 * through the service, recalculates and redraws. calcSummery is the SeasonCalcObserver entry; it
 * reruns the service build without touching the view.
 */
package kd.taxc.tccit.formplugin.branch;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.SeasonCalcObserver;
import kd.taxc.tccit.business.draft.BranchCalcPageService;

public class BranchCalcPagePlugin extends AbstractFormPlugin implements SeasonCalcObserver {
    private static final String BUSINESS_TYPE = "businesstype";
    private static final String ITEM_NO = "itemno";
    private static final String NAME = "name";
    private static final String SUM_AMOUNT = "sumamount";
    private static final String ENTITY_NAME = "treeentryentity";
    /**
     * One service instance per plugin is shared by the edit path, calc and calcSummery.
     */
    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();
    /**
     * 分支机构汇总界面的业务项
     */
    public final List<String> branchItemTypes = Lists.newArrayList("1", "2", "3", "4", "5");

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String)customParams.get("orgid");
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        String businesstype = DeclareCompanyTypeUtils
            .getBusinesstype(orgid, skssqq, skssqz);// 查询出分支机构汇总对应的策略
        // The business type is added to the same params map that calc passes to the service.
        customParams.put(BUSINESS_TYPE, businesstype);
        this.calc(customParams);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeSet[0].getNewValue();
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        String itemNo = dataEntity.getString("itemno");

        // Changes on rows other than item 3 are ignored here.
        if (Lists.newArrayList("3").contains(itemNo)) {
            // 只允许0~100以内的数值
            if (((BigDecimal)newValue).compareTo(BigDecimal.ZERO) < 0
                || ((BigDecimal)newValue).compareTo(new BigDecimal("100")) > 0) {
                rollbackPropertyChange(e);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请输入0~100以内的数值", "BranchCalcPagePlugin_0", "taxc-tccit", new Object[0]));
                // Returns before the value is stored or the summary is rebuilt.
                return;
            }
            // These filters match the exact period dates, not a range.
            QFilter orgFilter = new QFilter("org", "=", orgid);
            QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
            QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

            // 1.更新当期数据
            branchCalcPageService.putDataMap(itemNo, SUM_AMOUNT, (BigDecimal)newValue);
            branchCalcPageService.updateData(orgFilter, skssqqFilter, skssqzFilter, itemNo, (BigDecimal)newValue, "2");

            // 2.重新计算
            this.calc(customParams);

            // 3.刷新视图
            this.getView().updateView(ENTITY_NAME);
            this.getView().sendFormAction(this.getView());
            // 重新设置可编辑行
            setLockRows();

            LocaleString msg = new LocaleString(
                ResManager.loadKDString("请稍等", "BranchCalcPagePlugin_1", "taxc-tccit", new Object[0]));
            // Shows a loading mask for 2000 ms.
            this.getView().showLoading(msg, 2000);
        }
    }

    /**
     * 计算
     *
     * @param customParams 页面参数
     */
    private void calc(Map<String, Object> customParams) {
        DynamicObject[] dynamicObjects = branchCalcPageService.buildBranchOfficeSummary(customParams);

        // 显示数据
        this.queryBranchData(dynamicObjects);

        // 锁定不可编辑行
        this.setLockRows();
    }

    /**
     * 是否锁行
     */
    private void setLockRows() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        // 仅第3项可编辑，其它不可编辑
        int index = 0;
        // index follows the collection's row order, which is the row index setEnable expects.
        for (DynamicObject dynamicObject : entryEntity) {
            if ("3".equals(dynamicObject.getString(ITEM_NO))) {
                this.getView().setEnable(Boolean.TRUE, index, new String[] {SUM_AMOUNT});
            } else {
                this.getView().setEnable(Boolean.FALSE, index, new String[] {SUM_AMOUNT});
            }
            index++;
        }
    }

    /**
     * 查询分支机构汇总信息
     */
    private void queryBranchData(DynamicObject[] query) {
        // Clears all rows first so that each recalculation replaces the tree instead of adding to
        // it.
        this.getModel().deleteEntryData(ENTITY_NAME);

        for (String itemType : branchItemTypes) {// 业务项
            DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
            DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();

            // Each of the five item types must exist in the built array; otherwise get() throws
            // NoSuchElementException.
            DynamicObject object = Arrays.stream(query)
                .filter(s -> s.getString("itemType").equals(itemType)).findFirst().get();

            DynamicObject keyObject = new DynamicObject(dynamicObjectType);
            // id and pid come from mypkid and myparentid, which link each row to its parent in the
            // tree.
            keyObject.set("id", object.getLong("mypkid"));
            keyObject.set("pid", object.getLong("myparentid"));
            this.getModel().createNewEntryRow(ENTITY_NAME, keyObject);
            // The remaining fields are set on the same object after it is added as a row.
            keyObject.set(ITEM_NO, object.getString(ITEM_NO));
            keyObject.set(NAME, object.getString(NAME));
            keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
        }

    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        String orgid = (String)customParams.get("orgid");
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        String businesstype = DeclareCompanyTypeUtils
            .getBusinesstype(orgid, skssqq, skssqz);// 查询出分支机构汇总对应的策略
        customParams.put("businesstype", businesstype);
        // The built result is not shown here; only the service build runs.
        branchCalcPageService.buildBranchOfficeSummary(customParams);
    }

    /**
     * 将本次更改回退，恢复成原值
     *
     * @param args 更改参数
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // The old value is written back to the row of the first change.
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name, oldValue, rowIndex);
    }

}
