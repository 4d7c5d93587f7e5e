// Replacement of the base tax module: creates tax provision bills from the requests other apps send by name.
package kd.taxc.bdtaxr.business.bizservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * A request is a JSON list of bill values (taxorg, accountorg, provistonitem, total, startdate,
 * enddate, entitytype, entitynumber, ...); each becomes a new provision bill
 * ({@code itp_proviston_taxes}, status "A", numbered "JT..."). The answer is a {@link BaseResult}
 * as JSON whose data lists each bill's id and billno.
 */
public class TaxprovisionService {

    public String createTaxprovision(String requests) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object request : JSON.parseArray(requests)) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("itp_proviston_taxes");
            ((JSONObject) request).forEach(bill::set);
            bill.set("startdate", DynamicObject.toDate(bill.get("startdate")));
            bill.set("enddate", DynamicObject.toDate(bill.get("enddate")));
            bill.set("entrydate", DynamicObject.toDate(bill.get("entrydate")));
            bill.set("billno", DeclareServiceHelper.generateSBBNo("itp_proviston_taxes").replace("X", "JT"));
            bill.set("billstatus", "A");
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        List<Map<String, String>> created = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Map<String, String> one = new HashMap<>();
            one.put("id", String.valueOf(bill.getPkValue()));
            one.put("billno", bill.getString("billno"));
            created.add(one);
        }
        BaseResult result = new BaseResult();
        result.setCode(BaseResult.OK);
        result.setData(created);
        return SerializationUtils.toJsonString(result);
    }
}
