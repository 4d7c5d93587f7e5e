/*
 * Declares the declaration-side batch steps: building and saving the profit carryover calculation
 * from a request model, and reporting whether a declaration already exists for an org, category
 * and period.
 */
package kd.taxc.tccit.business.batch;

import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tccit.business.pojo.DataResultVo;

public interface IBatchDeclareService {
    /**
     * 创建申报利润表结转并保存
     * @param requestModel
     */
    public Map<String, String> createNsrxxCalcAndSave(DeclareRequestModel requestModel);

    /**
     * 根据条件判断有没有生成底稿
     * @return
     */
    public DataResultVo isGenerateDeclare(long orgid, String category, Date skssqq, Date skssqz);




}
