package kd.taxc.tccit.business.batch;

import java.util.Date;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * @Description 接口定义服务
 */
public interface IBatchHandler {
    /**
     * 校验
     * @return
     */
    DataResultVo checkBeforeRun(String orgId, String category, String batchType);

    /**
     * 初始化所属期和类型
     * @return
     */
    DataResultVo initDateAndType(String orgId, Date sbqq, Date sbqz, Date startDate);

    /**
     * 初始化数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param lastStartDate
     * @return
     */
    DataResultVo initData(String orgId, Date skssqq, Date skssqz, Date lastStartDate);

    /**
     * Runs the batch task described by the engine model.
     */
    void runTask(EngineModel engineModel);





}
