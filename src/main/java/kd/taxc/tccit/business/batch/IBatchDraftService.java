/*
 * Declares the draft-side batch steps for an org and period: building the draft main record,
 * checking earlier-period data and existing drafts, and by default publishing a draft save
 * message. The two policy methods are optional hooks.
 */
package kd.taxc.tccit.business.batch;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.tccit.business.pojo.DataResultVo;

public interface IBatchDraftService {
    /**
     * 生成减免政策并汇总
     * @param orgid
     * @param startdate
     * @param enddate
     * @return
     */
    default DynamicObject createPolicy(Long orgid, Date startdate, Date enddate, Date lastStartDate, Date lastEndDate) {
        // Implementations that do not override this return null, so callers must treat null as no
        // policy result.
        return null;
    }

    /**
     * 生成减免政策并汇总
     * @param orgid
     * @param startdate
     * @param enddate
     * @return
     */
    default DataResultVo createPolicyNew(Long orgid, Date startdate, Date enddate, Date lastStartDate, Date lastEndDate) {
        return null;
    }

    /**
     * 生成底稿主表
     * @param orgId
     * @param sbqq
     * @param sbqz
     * @return
     */
    DynamicObject createDraftMain(Long orgId, String category, Date sbqq, Date sbqz);

    default void sendDraftSaveMQ(DynamicObject entity, Date startDate, Date endDate) {
        // Publishes a message of type DRAFT with event SAVE for the entity and the given period.
        DraftMQSender.sendMQ(entity, startDate, endDate, DeclareMQType.DRAFT.name(), DeclareMQEvent.SAVE.name());
    }

    DataResultVo isExistLastData(Long orgId, Date sbqq, Date sbqz, Date lastStartDate, Date lastEndDate);

    Boolean draftIsExists(Long orgId, String category, Date sbqq, Date sbqz);



}
