// Replacement of the base tax module: extension point: checks a change of a report cell before it is made, and what follows it.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;

public interface DeclareReportChangeDataService {
    CheckResult checkDataCustomBeforeChange(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo);

    /** Further cell values that follow the change, by cell key. */
    Map<String, String> afterChangeData(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo);
}
