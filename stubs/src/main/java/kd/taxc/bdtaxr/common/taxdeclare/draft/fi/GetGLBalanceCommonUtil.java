// Replacement of the base tax module: the general-ledger accounts an org's balances are read by.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

/** Entity {@code bd_accountview}: the accounts ({@code id, number, name}) of an org ({@code org}). */
public class GetGLBalanceCommonUtil {

    /** The org's accounts by account number. */
    public static Map<String, BdAccountVO> create(Long orgId) {
        Map<String, BdAccountVO> accounts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,number,name",
                new QFilter[]{new QFilter("org", "=", orgId)}, "number")) {
            accounts.put(row.getString("number"), new BdAccountVO(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return accounts;
    }
}
