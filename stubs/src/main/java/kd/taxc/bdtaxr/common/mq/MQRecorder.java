// Replacement of the base tax module: where the senders put their messages. There is no message broker here: a sent
// message is kept as a record of entity bdtaxr_mq_message (type, event, entity, billid, billno, org, startdate, enddate, sendtime).
package kd.taxc.bdtaxr.common.mq;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MQRecorder {
    public static final String ENTITY = "bdtaxr_mq_message";

    /** Records the message about the bill. */
    public static void send(String type, String event, DynamicObject bill, Date startDate, Date endDate) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        message.set("type", type);
        message.set("event", event);
        message.set("entity", bill.getDataEntityType().getName());
        message.set("billid", bill.getPkValue());
        message.set("billno", bill.getString("billno"));
        message.set("org", bill.getString("org"));
        message.set("startdate", startDate);
        message.set("enddate", endDate);
        message.set("sendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{message});
    }
}
