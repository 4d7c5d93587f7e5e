// Replacement of the base tax module: reads org groups (summary schemes of head office and branches).
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Entity {@code tctb_org_group_latest}, with its {@code orgrow} entry. */
public class TaxcOrgGroupDataServiceHelper {
    public static final String ENTITY = "tctb_org_group_latest";

    /** The whole groups of the ids whose {@code status} is the given one. */
    public static TaxResult<List<DynamicObject>> queryOrgGroupByIds(List<Long> ids, String status) {
        DynamicObject[] groups = BusinessDataServiceHelper.load(ENTITY, "id",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("status", "=", status)});
        return TaxResult.success(Arrays.asList(groups));
    }
}
