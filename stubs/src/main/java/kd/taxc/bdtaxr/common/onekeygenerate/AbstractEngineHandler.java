// Replacement of the base tax module: base of the one-key generation handlers: clears, creates the draft bill, runs the steps.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * The default run: every step clears its data for the period, the draft bill of the declare
 * type is created (numbered) or, when there is one, brought to the final status, then every step
 * computes, in list order. The draft purpose comes from custom "draftpurpose" ("nssb" by default).
 */
public abstract class AbstractEngineHandler implements EngineHandler {

    /** The draft bill's status once every step has run (the number of steps, as text). */
    protected abstract String getStatus();

    @Override
    public void execute(EngineModel engineModel) {
        String draftpurpose = draftpurpose(engineModel);
        getEngineList().forEach(e -> e.deleteData(engineModel));
        String draftType = TemplateEnum.getEnumByDeclareType(engineModel.getDeclareType(), draftpurpose).getDraftType();
        String orgId = engineModel.getOrgId();
        if (StatusUtils.queryOne(draftType, orgId, engineModel.getStartDate(), engineModel.getEndDate(), draftpurpose) == null) {
            StatusUtils.createStatus(draftType, orgId, engineModel.getStartDate(), engineModel.getEndDate(), getStatus(), draftpurpose, orgId);
            updateDraftCodeNumber(engineModel, draftType);
        } else {
            StatusUtils.updateStatus(draftType, orgId, engineModel.getStartDate(), engineModel.getEndDate(), getStatus(), draftpurpose);
        }
        getEngineList().forEach(e -> e.runEngine(engineModel));
    }

    /** The text that takes the place of the "X" in a new draft bill's number. */
    public String getDraftNumberPrefix(EngineModel model, String draftType) {
        return model.getDeclareType().toUpperCase();
    }

    /**
     * Gives the period's draft bill a new number that starts with {@link #getDraftNumberPrefix}
     * and, where the prefix has a dash, the type after it.
     */
    protected void updateDraftCodeNumber(EngineModel engineModel, String draftType) {
        String draftpurpose = draftpurpose(engineModel);
        DynamicObject row = StatusUtils.queryOne(draftType, engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), draftpurpose);
        if (row == null) {
            return;
        }
        String entity = StatusUtils.entity(draftpurpose);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
        String prefix = getDraftNumberPrefix(engineModel, draftType);
        bill.set("billno", DeclareServiceHelper.generateSBBNo(entity).replace("X", prefix));
        // a prefix "CIT-WP11" also names the bill's draft type ("WP11"), as the app's own draft numbering does
        if (prefix.contains("-")) {
            bill.set("type", prefix.split("-")[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Override
    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
        view.showErrorNotification(exception.getMessage());
    }

    private static String draftpurpose(EngineModel engineModel) {
        return (String) engineModel.getCustom().getOrDefault("draftpurpose", "nssb");
    }
}
