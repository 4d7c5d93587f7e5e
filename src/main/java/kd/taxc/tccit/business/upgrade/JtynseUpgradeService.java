/*
 * Backfills a zero fjtynsesum on declaration main rows whose bill number starts with EITACCURE.
 * The new value is the bqybtse entry value of the tccit_sjjt_list record with the same id, and all
 * values are written back in one batch update. beforeExecuteSqlWithResult runs update; an
 * exception makes the result unsuccessful and puts the stack trace in the error info.
 */
package kd.taxc.tccit.business.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class JtynseUpgradeService extends AbstractUpgradeFormPlugin {

	private static final String QUERY_UPDATE_DATA = "select fid from t_tpo_declare_main_tsd where fbillno like 'EITACCURE%' and fjtynsesum = 0 ";

    private static final String UPDATE_JTYNSE = "update t_tpo_declare_main_tsd set fjtynsesum = ? where fid  = ?;";

	private static final Log LOGGER = LogFactory.getLog(JtynseUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;

        String log = ResManager.loadKDString("底稿体系主表计提应纳税额历史数据开始升级。","JtynseUpgradeService_0","taxc-tccit",new Object[0]);
        // On success the error info simply repeats the start message.
        String info = log;
        try {
            update();
        }catch (Exception e){
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO,e);
        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    public void update() {
		// Where the taxc route has no such table, the whole backfill is skipped and reported as a
		// success.
		boolean exits = DB.exitsTable(DBRoute.of("taxc"), "t_tpo_declare_main_tsd");
		if (exits) {
			List<Map<String, Object>> modifyList = new ArrayList<>();
			try {
				// A failed query is only logged; the list stays empty and the method returns
				// without updating anything.
				modifyList = DBUtils.query(QUERY_UPDATE_DATA);
			} catch (Exception e) {
				LOGGER.error("update data fail for query!", e);
			}
			if (CollectionUtils.isEmpty(modifyList)) {
				return;
			}
			List<Object[]> paramsList = new ArrayList<>(modifyList.size());
			for (Map<String, Object> payMap : modifyList) {
				// The id comes back under the upper-case key FID and is parsed from its string
				// form.
				long id = Long.parseLong(String.valueOf(payMap.get("FID")));
				DynamicObject sjjtDyo = QueryServiceHelper.queryOne("tccit_sjjt_list", "entryentity.bqybtse as bqybtse",
						new QFilter[] { new QFilter("id", "=", id) });
				// Rows with no matching tccit_sjjt_list record get no parameters and keep their
				// zero total.
				if (null != sjjtDyo) {
					BigDecimal bqybtse = sjjtDyo.getBigDecimal("bqybtse");
					paramsList.add(new Object[] { bqybtse, id });
				}
			}
			if (CollectionUtils.isEmpty(paramsList)){
				return;
			}
			// Each parameter pair binds the new total first and the id second, matching the order
			// of the statement's placeholders.
			DBUtils.executeBatch(UPDATE_JTYNSE, paramsList);
		}
	}

	@Override
	protected IUpgradeService getService() {
		return this;
	}

	@Override
	protected Log getLogger() {
		return LOGGER;
	}
}
