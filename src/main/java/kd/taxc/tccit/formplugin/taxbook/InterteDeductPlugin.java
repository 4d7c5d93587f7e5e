/*
 * Form plugin for interest-deduction maintenance. It fills the org field on a new record, and it
 * clears the field again whenever a newly chosen org fails the license check for the tccit
 * application.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * 利息扣除维护表单
 */
public class InterteDeductPlugin extends ExtendAbstractBillPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// Falls back to the permission default org only when the request context carries none.
		Long orgId = RequestContext.get().getOrgId();
		if (orgId == null) {
			orgId = PermissionUtils.getDefaultOrgId();
		}
		getModel().setValue("org",orgId);
		super.afterCreateNewData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		ChangeData[] changeSet = args.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		if ("org".equals(name)&&newValue!=null) {
			boolean notAuthorize = LicenseCheckServiceHelper.check(((DynamicObject)newValue).getLong("id"),getView(),"tccit");
			// A true result from the license check means the org is not allowed, so the field is
			// reset to null.
			if (notAuthorize) {
				getModel().setValue("org",null);
				return;
			}
		}
	}



}
