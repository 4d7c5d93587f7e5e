// Replacement of the base tax module: tells other modules that an accrual draft was saved (recorded, see MQRecorder).
package kd.taxc.bdtaxr.common.mq.accrual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.MQRecorder;

/** The accrual draft ({@code tpo_declare_main_tsd}) carries its period in skssqq/skssqz. */
public class AccrualMQSender {

    public static void sendMQ(DynamicObject accrual) {
        MQRecorder.send("ACCRUAL", "SAVE", accrual, accrual.getDate("skssqq"), accrual.getDate("skssqz"));
    }
}
