// Replacement of the base tax module: reads cell values of a saved declaration.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * A cell key is {@code entity#row#field}: the value of {@code field} in the row of the
 * declaration's table {@code entity} whose {@code sbbid} is the declaration id and whose row
 * number {@code ewblxh} is {@code row}. Cells that are not there are left out of the result.
 */
public class DeclareCellServiceHelper {

    @SuppressWarnings("rawtypes")
    public static TaxResult<Map> getDeclareCellValueStr(DeclareCellDataParamsDto params) {
        Map<String, String> values = new HashMap<>();
        for (String key : params.getCellKeys()) {
            String[] parts = key.split("#");
            if (parts.length != 3) {
                continue;
            }
            DynamicObject row = QueryServiceHelper.queryOne(parts[0], parts[2],
                    new QFilter[]{new QFilter("sbbid", "=", params.getSbbId()), new QFilter("ewblxh", "=", parts[1])});
            if (row != null) {
                values.put(key, row.getString(parts[2]));
            }
        }
        return TaxResult.success(values);
    }
}
