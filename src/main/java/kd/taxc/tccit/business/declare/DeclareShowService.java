/*
 * Two lookups of taxpayer header data for a template type, organisation and tax period; each
 * returns null at once if the organisation or either date is blank. queryNsrxx delegates to
 * YbnsrService with no extra parameters, while queryHistoryNsrxx reads the archived return table
 * directly.
 */
package kd.taxc.tccit.business.declare;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报展示服务类
 */
public class DeclareShowService {
    /**
     * 默认从底稿查询纳税人信息
     */
    public static DynamicObject queryNsrxx(String templateType, String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        }
        // An empty parameter map means the working-paper lookup applies no extra conditions such
        // as declaration status.
        return YbnsrService.queryYbnsr(orgId, templateType, startdate, enddate, Collections.emptyMap());
    }

    /**
     * 查询申报表归档历史纳税人信息
     *
     * @param templateType
     * @param orgId
     * @param startdate
     * @param enddate
     * @return
     */
    public static DynamicObject queryHistoryNsrxx(String templateType, String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        }
        // orgId must be numeric. Both period bounds and the template type must match exactly.
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgId))
                .and("skssqq", "=", DateUtils.stringToDate(startdate)).and("skssqz", "=", DateUtils.stringToDate(enddate))
                .and("type", "=", templateType);
        // Returns one archived row or null, limited to the template, id, modify time, creator and
        // data type columns.
        return QueryServiceHelper.queryOne("bdtaxr_history_sbb"
                , "templateid, id,modifytime, creator, datatype", qFilter.toArray());
    }
}
