/*
 * Edits the branch policy settings of the annual return, kept in tccit_branch_confpolicy, for one
 * organization and period. On creation it sets up the record through initCommonData, defaults the
 * tax period, and shows suittype only when a qualification row of type 1 exists. Changing
 * prepaytype, illegal or suittype saves the record at once, updates the annual draft status and
 * the parent page's steps, and reports the outcome on the parent view. deleteData removes the
 * period's policy records when the engine asks.
 */
package kd.taxc.tccit.formplugin.branch;

import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.formplugin.policy.AbstractPolicyPlugin;

import org.apache.commons.collections.CollectionUtils;

public class YearBranchPolicyEdit extends AbstractPolicyPlugin {
    private static final String RULE_CONFIG = "tccit_rule_config";
    private static final String POLICY_ENTITY = "tccit_branch_confpolicy";
    /**
     * Only changes to these fields save the record from propertyChanged.
     */
    private Set<String> changeFields = new LinkedHashSet<String>() {{
        add("prepaytype");
        add("illegal");
        add("suittype");
    }};

    @Override
    public void initCustom(String orgId, String startDate, String endDate) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals(RULE_CONFIG)) {
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing orgid becomes 0; the dates are passed on as strings and may be null.
        String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        initCommonData(POLICY_ENTITY, orgid, startDate, endDate, Boolean.FALSE);
        //起止日期在同一月份时，默认带出所属期
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // The end date here is read from skssnewqz, not skssqz; taxperiod is set to the start date
        // only when both dates parse and getMonthOfDate returns the same value for each.
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssnewqz"));
        if (skssqq != null && skssqz != null && DateUtils.getMonthOfDate(skssqq) == DateUtils.getMonthOfDate(skssqz)) {
            getModel().setValue("taxperiod", DateUtils.stringToDate((String) customParams.get("skssqq")));
        }

        // Runs after initCommonData so it sees the qualification rows present at that point.
        initSuitType();
        setChildVisible();
    }


    private void initSuitType() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("apitudeentryentity");
        // An empty or null entry collection counts as no match, hiding suittype and making it
        // optional.
        boolean exists = !CollectionUtils.isEmpty(entryEntity) && entryEntity.stream().anyMatch(s -> "1".equals(s.getString("apitudetype")));
        getView().setVisible(exists, new String[]{"suittype"});
        FieldEdit control = this.getControl("suittype");
        // Required input is set on both the edit control and the field property so the client
        // marker and the model's check agree.
        control.setMustInput(exists);
        FieldProp property = (FieldProp) getModel().getProperty("suittype");
        property.setMustInput(exists);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (changeFields.contains(name)) {
            // Saves the whole current data entity through the save operation, so the change is
            // validated and persisted immediately.
            OperationResult result = OperationServiceHelper.executeOperate("save", POLICY_ENTITY, new DynamicObject[]{getModel().getDataEntity(true)}, OperateOption.create());
            if (result.isSuccess()) {
                // Reads the period again from this form's parameters for the status update.
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
                String startDate = (String) customParams.get("skssqq");
                String endDate = (String) customParams.get("skssqz");
                // Sets the annual draft back to this step (6, the branch policy) for the period; the
                // next step resets the parent steps using the size of the annual step list.
                StatusUtils.updateStatus("draft_qysdsnb", orgid, startDate, endDate, "6", "nssb");
                // Notices go to the parent view, which hosts this form.
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。","YearBranchPolicyEdit_0","taxc-tccit", new Object[0]));
                DeclareStepsUtils.resetParentSteps(
                        TaxStepsConstant.getTccitYear().size(),
                        "6",
                        "6",
                        getView());
            } else {
                // Shows only the first message of the first validation error; a failed result is
                // expected to carry at least one.
                getView().getParentView().showErrorNotification(result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
            }
        }
        // Runs on every property change, tracked or not, sending the parent view's pending actions
        // such as the notices above.
        getView().sendFormAction(getView().getParentView());
    }

    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        // Matches policy records on the engine model's org id and date strings exactly.
        QFilter q1 = new QFilter("orgid", "=", orgId);
        QFilter q2 = new QFilter("startdate", "=", startDate);
        QFilter q3 = new QFilter("enddate", "=", endDate);
        // Deletes every matching record for that org and period.
        DeleteServiceHelper.delete(POLICY_ENTITY, new QFilter[]{q1, q2, q3});
    }

}
