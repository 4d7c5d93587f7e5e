/*
 * Builds the yearly drafts for one organisation. createPolicy fills and saves a policy
 * confirmation record in tccit_policy_confirm, and createDraftMain creates and saves the draft
 * status record. If a confirmation already exists for the period, createPolicy returns it
 * unchanged. Otherwise it builds a new one from the tax main record found by OrgHelperService,
 * last year's confirmation, the shareholder list, the organisation group tree and the declaration
 * table types. The declare type read from the group tree decides how the split ratios and the tree
 * rows are filled. draftIsExists lets a caller check for a draft status record before creating
 * one.
 */
package kd.taxc.tccit.business.batch.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.draft.TypesProviderService;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class HjBatchDraftService implements IBatchDraftService {

	/**
	 * Entity name used both to look up existing confirmations and to create new ones.
	 */
	private static final String POLICY_ENTRY = "tccit_policy_confirm";
	private OrgHelperService orgHelperService = new OrgHelperService();

	@Override
	public DynamicObject createPolicy(Long orgid, Date startdate, Date enddate, Date lastStartDate, Date lastEndDate) {
		// 判断是否生成草稿 组织信息是否补充,不存在不生成草稿
		DynamicObject taxMain = orgHelperService.findTaxMain(orgid);
		// Without a tax main record no confirmation is built and null is returned, because later
		// steps read registration type, industry and accounting standard from it.
		if (taxMain == null)
			return null;

		// A confirmation whose start date falls in this period is returned as it is, so repeated
		// batch runs do not add a second record.
		DynamicObject currentPolicy = getPolicy(orgid, startdate, enddate);
		// 草稿
		if (currentPolicy != null) {
			return currentPolicy;
		}
		// 所得税优惠确认表-主信息
		DynamicObject policy = BusinessDataServiceHelper.newDynamicObject(POLICY_ENTRY);
		// 草稿表中的优惠类字段,都取上期优惠确认表
		DataEntityPropertyCollection properties = policy.getDynamicObjectType().getProperties();
		// 上年确认信息 优惠页签
		DynamicObject lastPolicy = getPolicy(orgid, DateUtils.addYear(startdate, -1), DateUtils.addYear(enddate, -1));
		// Every boolean field is copied from last year's confirmation, or set to true when there
		// is none. Last year is found by shifting both dates back one year.
		properties.stream().filter(s -> s instanceof BooleanProp)
				.forEach(s -> policy.set(s.getName(), lastPolicy != null ? lastPolicy.get(s.getName()) : true));
		// The declare type is the kdqjyqylx of the organisation's own group row at the period end,
		// or 100 when it has no row. It steers the ratios and the tree below.
		String declareType = getDeclareType(String.valueOf(orgid), DateUtils.format(enddate));
		// 属性赋值
		policy.set("orgid", orgid);
		policy.set("startdate", startdate);
		policy.set("enddate", enddate);
		policy.set("status", "1");
		policy.set("registertype", taxMain.getDynamicObject("registertype"));
		policy.set("accountingstandards", taxMain.getDynamicObject("accountingstandards"));
		policy.set("declaretype", declareType);
		policy.set("deductway", "");
		// 所属行业及名称
		policy.set("codeandname", taxMain.getDynamicObject("codeandname"));
		policy.set("softtype", "110");
		policy.set("illegal", "false");
		policy.set("mbkstype", "100");

		policy.set("curryeardividendsum", BigDecimal.valueOf(0.0));
		// 总机构分摊、财政集中分配、分支机构分摊比例,仅210相关
		if ("210".equals(declareType)) {
			// Ratios are carried over only when last year's confirmation was also type 210.
			// Otherwise the defaults 0.25, 0.25 and 0.5 are used, which add up to 1.
			if (lastPolicy != null && "210".equals(lastPolicy.getString("declaretype"))) {
				policy.set("zjgftbl", lastPolicy.getString("zjgftbl"));
				policy.set("czjzfpbl", lastPolicy.getString("czjzfpbl"));
				policy.set("fzjgftbl", lastPolicy.getString("fzjgftbl"));
			} else {
				policy.set("zjgftbl", BigDecimal.valueOf(0.25));
				policy.set("czjzfpbl", BigDecimal.valueOf(0.25));
				policy.set("fzjgftbl", BigDecimal.valueOf(0.5));
			}
		} else {
			// Every declare type other than 210 stores zero for all three ratios.
			policy.set("zjgftbl", BigDecimal.ZERO);
			policy.set("czjzfpbl", BigDecimal.ZERO);
			policy.set("fzjgftbl", BigDecimal.ZERO);
		}
		// 赋值ID
		policy.set("registertype_id", taxMain.getDynamicObject("registertype").get("id"));
		policy.set("codeandname_id", taxMain.getDynamicObject("codeandname").get("id"));
		policy.set("accountingstandards_id", taxMain.getDynamicObject("accountingstandards").get("id"));
		// 资质信息
		DynamicObjectCollection policyApitudeentryentity = policy.getDynamicObjectCollection("apitudeentryentity");
		DynamicObjectCollection taxMainApitudeentryentity = taxMain.getDynamicObjectCollection("apitudeentryentity");
		// Each qualification row on the tax main record is copied field by field into a new row on
		// the confirmation.
		if (taxMainApitudeentryentity != null) {
			taxMainApitudeentryentity.forEach(taxApitude -> {
				DynamicObject policyApitude = policyApitudeentryentity.addNew();
				// 赋值
				policyApitude.set("apitudetype", taxApitude.get("apitudetype"));
				policyApitude.set("companytype", taxApitude.get("companytype"));
				policyApitude.set("profitmyear", taxApitude.get("profitmyear"));
				policyApitude.set("profittype", taxApitude.get("profittype"));
				policyApitude.set("apitudestartdate", taxApitude.get("apitudestartdate"));
				policyApitude.set("apitudeenddate", taxApitude.get("apitudeenddate"));
				policyApitude.set("yxsy", taxApitude.get("yxsy"));

			});
		}
		// 股东前10
		DynamicObjectCollection gdentryentity = policy.getDynamicObjectCollection("gdentryentity");
		List<DynamicObject> collects = getShareHolderEntryEntity(orgid);
		// Sums investrate over the holders returned by getShareHolderEntryEntity, which are the
		// ten largest at most.
		BigDecimal suminvestrate = collects.stream().map(s -> s.getBigDecimal("investrate"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		Boolean less100 = suminvestrate.compareTo(new BigDecimal("100")) < 0;
		for (DynamicObject object : collects) {
			DynamicObject item = gdentryentity.addNew();
			item.set("gdname", object.getString("name"));
			item.set("fidtype", object.getString("fidtype"));
			item.set("idnumber", object.getString("idnumber"));
			item.set("investrate", object.getBigDecimal("investrate"));
			item.set("nationality", object.getDynamicObject("nationality"));

		}
		// When the listed holders total less than 100, one extra row of type count takes the
		// remainder. For example, ten holders summing to 85 give a remainder row of 15. At 100 or
		// more, no extra row is added.
		if (less100) {
			DynamicObject item = gdentryentity.addNew();
			item.set("gdname", ResManager.loadKDString("其余股东合计", "HjBatchDraftService_0", "taxc-tccit"));
			item.set("fidtype", "count");
			item.set("idnumber", "");
			item.set("investrate", new BigDecimal("100").subtract(suminvestrate));
			item.set("nationality", 0L);
		}
		// 填报主体
		DynamicObjectCollection treeentryentity = policy.getDynamicObjectCollection("treeentryentity");
		// 主体
		DynamicObjectCollection objects = getTreeentryentity(String.valueOf(orgid), DateUtils.format(enddate),
				declareType);
		// Tree rows come only for declare types 210, 220 and 230. For every other type, objects is
		// null and the tree stays empty.
		if (objects != null) {
			// Ids are generated up front so that a child row can point its pid at its parent's new
			// id rather than at the source row id.
			long[] pks = DBServiceHelper.genLongIds("tccit_policy_confirm.treeentryentity", objects.size());
			Map<Long, Integer> map = new HashMap<>(pks.length);
			for (int i = 0; i < pks.length; i++) {
				// 当前行id,下标号
				map.put(objects.get(i).getLong("orgrow.id"), i);
				// 子公司
				DynamicObject object = treeentryentity.addNew();
				object.set("taxorg", objects.get(i).getLong("orgrow.orgid"));
				object.set("declaration", objects.get(i).getString("declare"));
				object.set("shareid", objects.get(i).getString("share"));
				object.set("kdqjyqylx", objects.get(i).getString("kdqjyqylx"));

				Integer pidIndex = map.get(objects.get(i).getLong("orgrow.pid"));
				// Example: source rows A (id 5, no parent) and B (id 7, pid 5) get pks[0] and
				// pks[1], so B's pid becomes pks[0]. A parent not yet seen leaves pid null.
				object.set("pid", pidIndex == null ? null : pks[pidIndex]);
				object.set("id", pks[i]);
			}
		}
		// 申报表
		DynamicObjectCollection entryentity = policy.getDynamicObjectCollection("entryentity");
		// 申报表
		List<DynamicObject> declare = getDeclareSbbId(policy);
		// One entry row is added per declaration table type. If getDeclareSbbId returns null, the
		// entry stays empty.
		if (declare != null) {
			declare.forEach(s -> {
				DynamicObject object = entryentity.addNew();
				object.set("declareid", s.getLong("id"));
			});
		}
		// The record is saved once, after all of its entries are filled.
		SaveServiceHelper.save(new DynamicObject[] { policy});
		return policy;
	}

	/**
	 * 获取优惠确认草稿
	 * 
	 * @param orgid
	 * @param startdate
	 * @param enddate
	 * @return
	 */
	private DynamicObject getPolicy(Long orgid, Date startdate, Date enddate) {
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter startFilter = new QFilter("startdate", ">=", startdate);
		// Both bounds apply to the startdate column, so a record matches when its start date lies
		// within the given period. queryOne fetches only the id, and loadSingle then loads the
		// full record with its entries.
		QFilter endFilter = new QFilter("startdate", "<=", enddate);
		DynamicObject policy = QueryServiceHelper.queryOne(POLICY_ENTRY, "id",
				new QFilter[] { orgFilter, startFilter, endFilter });
		return Optional.ofNullable(policy)
				.map(s -> BusinessDataServiceHelper.loadSingle(s.getLong("id"), POLICY_ENTRY)).orElse(null);
	}

	@Override
	public DynamicObject createDraftMain(Long orgid, String templatetype, Date skssqq, Date skssqz) {
		DynamicObject object = StatusUtils.createStatus("draft_qysdsnb", String.valueOf(orgid),
				DateUtils.format(skssqq), DateUtils.format(skssqz), "5", "nssb", null);
		// If createStatus returns null, nothing is saved and null is returned.
		if (object != null) {
			String billType = DeclareCompanyTypeUtils.getDgType(String.valueOf(orgid), DateUtils.format(skssqz), "year");
			// Each X in the generated bill number is replaced by CIT- plus the company type from
			// DeclareCompanyTypeUtils. That same type is also stored in the type field.
			object.set("billno", object.getString("billno").replace("X", "CIT-" + billType));
			object.set("type", billType);
			SaveServiceHelper.save(new DynamicObject[] { object });
			// The message is sent after the save and uses the dates stored on the saved record.
			sendDraftSaveMQ(object, object.getDate("startdate"), object.getDate("enddate"));
			return object;
		}
		return null;
	}

	@Override
	public DataResultVo isExistLastData(Long orgid, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
		return DataResultVo.ok();
	}

	@Override
	public Boolean draftIsExists(Long orgid, String templatetype, Date startdate, Date enddate) {
		// A draft exists when StatusUtils finds a status record for the template, the organisation
		// and the exact formatted period under nssb.
		DynamicObject object = StatusUtils.queryOne(templatetype, String.valueOf(orgid), DateUtils.format(startdate),
				DateUtils.format(enddate), "nssb");
		return object != null ? true : false;
	}

	/**
	 * 获取组织树
	 * 
	 * @param orgid
	 * @param endDate
	 * @param declaretype
	 * @return
	 */
	private DynamicObjectCollection getTreeentryentity(String orgid, String endDate, String declaretype) {

		// The period end is parsed back from its formatted string to build the group
		// effective-date filter.
		Date date1 = DateUtils.stringToDate(endDate);
		// 存在集团下属公司:1.总机构申报,判断有分支机构；2.跨地区合并申报,判断有分支机构
		if (!"210".equals(declaretype) && !"220".equals(declaretype) && !"230".equals(declaretype)) {
			return null;
		}
		// Selects rows whose collecting organisation is the given one, in qysds groups with status
		// 2 and billstatus C that are effective at the end date. Rows are ordered by seq so that
		// parents can come before their children.
		QFilter orgFilter = new QFilter("orgrow.collectorg", "=", orgid);
		QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
		QFilter statusFilter = new QFilter("status", "=", "2");
		QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
		return QueryServiceHelper.query("tctb_org_group_latest",
				"orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx",
				new QFilter[] { taxtypeFilter, orgFilter, statusFilter, billstatusFilter, OrgUtils.getQFilter(date1)},
				"orgrow.seq asc");
	}

	/**
	 * 获取申报类型
	 * 
	 * @param orgid
	 * @param endDate
	 * @return
	 */
	private String getDeclareType(String orgid, String endDate) {

		Date date1 = DateUtils.stringToDate(endDate);

		// Unlike the tree query, this one matches the organisation's own row, not the rows it
		// collects.
		QFilter orgFilter = new QFilter("orgrow.orgid", "=", Long.valueOf(orgid));
		QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
		QFilter statusFilter = new QFilter("status", "=", "2");
		QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
		DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest",
				"orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx",
				new QFilter[] { taxtypeFilter, orgFilter, statusFilter, billstatusFilter, OrgUtils.getQFilter(date1)});
		if (!CollectionUtils.isEmpty(objects)) {
			// Only the first matching row is read.
			DynamicObject dynamicObject = objects.get(0);
			String kdqjyqylx = dynamicObject.getString("kdqjyqylx");
			return kdqjyqylx;
		}
		// An organisation with no group row gets declare type 100.
		return "100";
	}

	/**
	 * 股东取前10
	 * 
	 * @param orgid
	 * @return
	 */
	private List<DynamicObject> getShareHolderEntryEntity(Long orgid) {
		DynamicObjectCollection entrys = ApitudeService.getShareHolderEntry(orgid);
		// 股东排序,取前10
		entrys.sort(Comparator.comparing((DynamicObject d) -> d.getBigDecimal("investrate")).reversed());
		// 股权信息为空时返回空集合
		if (CollectionUtils.isEmpty(entrys)) {
			return new ArrayList<>();
		}
		return entrys.stream().limit(10).collect(Collectors.toList());
	}

	/**
	 * 申报表
	 * 
	 * @param policy
	 * @return
	 */
	private List<DynamicObject> getDeclareSbbId(DynamicObject policy) {
		DynamicObjectCollection deList = TypesProviderService.getTypes(policy, null, "sbb", "number");
		if (!deList.isEmpty()) {
			// Two fixed type ids are left out of the list. An empty type list returns null rather
			// than an empty list.
			return deList.stream()
					.filter(s -> s.getLong("id") != 22000001L && s.getLong("id") != 22000002L)
					.collect(Collectors.toList());
		}
		return null;
	}

}
