/*
 * Runs one declaration through the QueryOrSaveDeclareHandler that the factory picks for the
 * request's template id. The handler's query computes the data, save stores it, and savePost
 * finishes with the same response.
 */
package kd.taxc.tccit.business.batch.impl;

import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class HjBatchDeclareService implements IBatchDeclareService {

	@Override
	public Map<String, String> createNsrxxCalcAndSave(DeclareRequestModel declareModel) {
		QueryOrSaveDeclareHandler handler = QueryOrSaveDeclareServiceFactory.create(declareModel.getTemplateId());
		DeclareResponseModel responseModel = handler.query(declareModel);
		// The query result map is passed to save as both of its data arguments. That same map is
		// returned to the caller after savePost.
		handler.save(declareModel, responseModel.getData(), responseModel.getData(), responseModel.getMetaDataMap());
		handler.savePost(declareModel, responseModel);
		return responseModel.getData();
	}

	@Override
	public DataResultVo isGenerateDeclare(long orgid, String templateType, Date startDate, Date endDate) {
		return null;
	}

}
