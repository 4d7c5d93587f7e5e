// Replacement of the base tax module: tells other modules that a draft changed (recorded, see MQRecorder).
package kd.taxc.bdtaxr.common.mq.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.MQRecorder;

public class DraftMQSender {

    public static void sendMQ(DynamicObject draft, Date startDate, Date endDate, String type, String event) {
        MQRecorder.send(type, event, draft, startDate, endDate);
    }
}
