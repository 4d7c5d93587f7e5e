/*
 * Counts, for the org and filing period held in the parent view's page cache, how many taxpayer
 * records are being edited or have been declared, and writes five totals to labels. It reads the
 * cache keys "orgList", "org" and "period_<org id>", which match the keys TccitAppHomePlugin
 * writes to its own page cache. A record whose org is a collecting org in the latest org groups
 * counts once for each grouped row. Outside the first month of a quarter, every figure is forced
 * to zero.
 */
package kd.taxc.tccit.formplugin.apphome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 首页按照组织统计申报状态
 */
@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public class OrganizationCorporatePlugin extends AbstractFormPlugin {

	private static final String SELECT_FIELDS = "orgrow.orgid as orgid,orgrow.collectorg as collectorg";

	private IPageCache parentPageCache;

	// Fetches the parent view's page cache on first use and reuses it after that, so it needs a
	// live view and is only called from event handlers.
	private IPageCache getParentPageCache() {
		if (parentPageCache == null) {
			parentPageCache = getView().getParentView().getService(IPageCache.class);
		}
		return parentPageCache;
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		String orgListJson = getParentPageCache().get("orgList");

		List<Long> idList = new ArrayList<Long>();
		// The target type is the raw ArrayList class, so the element types come from the JSON
		// parser; this is why the class suppresses unchecked and rawtypes warnings.
		idList = SerializationUtils.fromJsonString(orgListJson, idList.getClass());
		// 组织ID
		String orgid = getParentPageCache().get("org");
		// 所属期
		String period = getParentPageCache().get("period" + "_" + orgid);

		// When no period is cached for the org, both counters stay zero, so every permitted org is
		// shown as unstarted.
		int editting = 0;
		int declared = 0;
		if (period != null) {
			// 组织ID
			QFilter filter = new QFilter("org", "in", idList);
			// 主类型
			QFilter typefilter = new QFilter("type", "=", "zzsybnsr");

			// The period string is parsed as yyyy-MM and widened to that month's first and last
			// day, so only records whose skssqq and skssqz fall inside the month match.
			Date perioddate = DateUtils.stringToDate(period, "yyyy-MM");
			Date startdate =  DateUtils.getFirstDateOfMonth(perioddate);
			Date enddate =  DateUtils.getLastDateOfMonth(perioddate);

			// 开始日期
			QFilter skssqq = new QFilter("skssqq", ">=", startdate);
			// 结束日期
			QFilter skssqz = new QFilter("skssqz", "<=", enddate);

			QFilter q1 = new QFilter("status", "=", "2");
			QFilter q3 = new QFilter("taxtype", "=", "qysds");
			// 查询组织分组，按汇总组织归类
			DynamicObjectCollection dcoll = QueryServiceHelper.query("tctb_org_group_latest", SELECT_FIELDS,
					new QFilter[] { q1,OrgUtils.getQFilter(enddate), q3});
			// Groups org-group rows by collectorg, so a taxpayer record belonging to a collecting
			// org can be weighted by how many member rows that org collects.
			Map<String, List<DynamicObject>> orgMap = new HashMap<>();
			for (DynamicObject object : dcoll) {
				String collectorg = object.getString("collectorg");
				if (!orgMap.containsKey(collectorg)) {
					List<DynamicObject> list = new ArrayList<>();
					orgMap.put(collectorg, list);
				}
				orgMap.get(collectorg).add(object);
			}
			// 纳税人信息
			DynamicObjectCollection nsrxxs = QueryServiceHelper.query("tcvat_nsrxx", "id,declarestatus,org",
					 new QFilter[] { filter,typefilter, skssqq,skssqz});

			for(DynamicObject nsrxx:nsrxxs ){
				// 所属组织（主）
				String org = nsrxx.getString("org");
				// 申报状态
				String declarestatus = nsrxx.getString("declarestatus");

				// For example, if the record's org collects three rows and the status is
				// "editing", editting grows by 3; if the org collects no rows it adds 1; any other
				// status adds nothing.
				List<DynamicObject> dynamicObjectList = orgMap.get(org);
				if (null != dynamicObjectList) {
					if("editing".equals(declarestatus)) {
						editting = editting + dynamicObjectList.size();
					}else if("declared".equals(declarestatus)) {
						declared = declared + dynamicObjectList.size();
					}
				}else {

					if("editing".equals(declarestatus)) {
						editting = editting + 1;
					}else if("declared".equals(declarestatus)) {
						declared = declared + 1;
					}
				}
			}

		}

		SimpleDateFormat format = new SimpleDateFormat("MM");
		String date = format.format(new Date());
		// In every month except 01, 04, 07 and 10, the list and both counters are cleared, so all
		// five labels show 0.
		if (!date.equals("01") && !date.equals("04") && !date.equals("07") && !date.equals("10")) {//判断现在是不是季度第一个月
			idList.clear();
			declared =0;
			editting =0;
		}

		Label total = this.getControl("total");
		total.setText(String.valueOf(idList.size()));
		Label total1 = this.getControl("total1");
		// The not-declared count is the list size minus declared, for example 10 orgs with 3
		// declared gives 7; unstarted also subtracts the edited count.
		total1.setText(String.valueOf(idList.size() - declared));
		Label doing = this.getControl("doing");
		doing.setText(String.valueOf(editting));
		Label done = this.getControl("done");
		done.setText(String.valueOf(declared));
		Label unstart = this.getControl("unstart");
		unstart.setText(String.valueOf(idList.size() - editting - declared ));
	}

}
