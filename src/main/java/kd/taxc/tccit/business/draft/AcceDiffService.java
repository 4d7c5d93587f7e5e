/*
 * Looks up a single accelerated-depreciation difference row for one asset code within one
 * organization and returns five selected fields, or null when no row matches both filters.
 */
package kd.taxc.tccit.business.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AcceDiffService {

    /**
     * 按资产编码和组织查询加速折旧差异数据
     */
    public static DynamicObject getAcceDiff(String assetcode, long orgId)	{
        QFilter q1 = new QFilter("assetsnumber", "=", assetcode);
        QFilter q2 = new QFilter("org", "=", orgId);
        return QueryServiceHelper.queryOne("tccit_tax_acce_diff", "assetsvalue,assetsname,zctype,swjsljzjtxe,acceleratedepretype", new QFilter[]{q1,q2});
    }
}
