/*
 * Checks each imported contribution payment row before the default batch save. A row whose org
 * number is not a tax main org is logged as failed at its start index and dropped. The remaining
 * rows go to the standard save.
 */
package kd.taxc.tccit.formplugin.taxbook.contribute;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class ContributePayImportPlugin extends BatchImportPlugin {
	
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// An explicit iterator lets failing rows be removed while looping, so they are excluded
		// from super.save.
		Iterator<ImportBillData> it = rowdatas.iterator();
		while (it.hasNext()) {
			ImportBillData data = it.next();
			StringBuilder message = validBillData(data);
			if (StringUtils.isNotBlank(message.toString())) {
				logger.log(data.getStartIndex(), message.toString()).fail();
				it.remove();
			}
		}
		return super.save(rowdatas, logger);
	}

	private StringBuilder validBillData(ImportBillData data) {
		StringBuilder message = new StringBuilder();
		JSONObject importData = data.getData();
		JSONObject orgJsonObject = importData.getJSONObject("org");
		// A row with no org object passes without checks.
		if (Objects.isNull(orgJsonObject)) {
			return message;
		}
		String orgNumber = orgJsonObject.getString("number");
		TaxResult<Boolean> isEnable = TaxcMainDataServiceHelper.isTaxcMainByOrgNum(orgNumber);
		// A row fails when the service call is unsuccessful or reports false, and the service's
		// own message becomes the log text.
		if (!isEnable.isSuccess() || !isEnable.getData()) {
			message.append(isEnable.getMessage());
		}
		return message;
	}

}
