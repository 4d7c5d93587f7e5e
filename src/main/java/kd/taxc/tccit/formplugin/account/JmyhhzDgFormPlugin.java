/*
 * Builds the tax-reduction summary rows for one organization and period, stores them in
 * tccit_jmyhhz_summary and shows them in the form's entry grid. afterCreateNewData puts the
 * taxable income from tccit_dg_a100000_7_sum into the header, may recalculate, and then loads the
 * stored rows. calc deletes the period's rows and reads the policy-confirmation record. It keeps
 * the qualifying preference cards, and for each card it writes a row with apportionment rate,
 * apportioned income (income × rate), reduction ratio and reduction amount (apportioned income ×
 * ratio). When the declare type passes the "210" check, it also adds rows for each tax org in the
 * apportionment summary. The engine reaches the same logic through calcSummery, and deleteData
 * clears the period.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.BastaxTaxOrgService;

/**
 * @Description 减免优惠汇总表
 */
public class JmyhhzDgFormPlugin extends AbstractEngine implements Observer {

    private final static String TAXORGNAME = "taxorgname";
    private final static String COMPANYTYPE = "companytype";
    private final static String FTRATE = "ftrate";
    private final static String FTSDE = "ftsde";
    private final static String JMRATE = "jmrate";
    private final static String JMSE = "jmse";
    private final static String YNSSDE = "ynssde";
    private final static String POLICY_CONFIRM = "tccit_policy_confirm";
    /**
     * Table behind the whole form: calc saves rows to it, clearCurrentPeriod deletes from it and
     * initData reads from it, all keyed by orgid, skssqq and skssqz.
     */
    private final static String ENTITY = "tccit_jmyhhz_summary";
    private final static String ORGID = "orgid";
    private final static String TCCIT_POLICY_CONFIRM = "tccit_policy_confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The form must be opened with orgid, skssqq and skssqz as strings; Long.parseLong throws
        // if orgid is missing or not numeric.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));


        //应纳所得额
        BigDecimal ynssde = getYnssde(orgid, skssqq, skssqz);
        // The header income is set even when the period has no card rows.
        getModel().setValue(YNSSDE, ynssde);


        //是否可以重算
        if (canReCalc(customParams)) {
            calc(customParams);
        }

        //初始化数据
        initData();
    }
    
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
		//组织
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		//开始日期
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		//结束日期
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

		// Deleting first makes a recalculation replace rows rather than add to them; if no policy
		// or no cards are found, the period is left with no rows.
		clearCurrentPeriod(orgid, skssqq, skssqz);

		//查询定性表
		DynamicObject tccitPolicy = findTccitPolicy(orgid, skssqq, skssqz);
		// Stays empty when no policy record matches or the declare type fits neither branch, so
		// nothing is saved.
		DynamicObjectCollection sum = new DynamicObjectCollection();
		if (tccitPolicy != null) {
			String declaretype = tccitPolicy.getString("declaretype");
			if (Lists.newArrayList("100", "220", "230").contains(declaretype)) {
				//分摊系数为1
                List<DynamicObject> cards = findCard(tccitPolicy);
				// The whole income goes to this org, so each row's ftsde equals ynssde.
				sum = createRow(orgid,skssqq,skssqz,orgid, getTaxOrgName(tccitPolicy.getDynamicObject("orgid").getLong("id")),cards,new BigDecimal("1"));

			} else if ("210".contains(declaretype)) {
				//总机构及分支机构
                List<DynamicObject> cards = findCard(tccitPolicy);

                //本机构分摊系数，分支机构分摊系数
                DynamicObjectCollection apportionSummary = findBranchOrgId(orgid, skssqq);
                
                // Looks for the org's own row among the apportionment rows; its rate, or 0 when
                // the rate is null, becomes the head-office rate.
                Optional<DynamicObject> org = apportionSummary.stream()
                        .filter(e -> e.getLong("taxorg") == orgid).findFirst();

                BigDecimal rate;
                if (org.isPresent()) {
                    rate = org.get().getBigDecimal("rate") != null ? org.get().getBigDecimal("rate") : BigDecimal.ZERO;
                } else {
                    // Without such a row the rate is zjgftbl plus czjzfpbl from the policy; with
                    // no matching policy record the defaults give 0.5 + 0.25 = 0.75.
                    rate = getRate(orgid, skssqz, "zjgftbl")
                            .add(getRate(orgid, skssqz, "czjzfpbl"));
                }
				sum = createRow(orgid,skssqq,skssqz,orgid,getTaxOrgName(tccitPolicy.getDynamicObject("orgid").getLong("id")),cards,rate);

                if (!CollectionUtils.isEmpty(apportionSummary)) {
                    List<Long> branchOrgId = apportionSummary.stream().map(s -> s.getLong("taxorg")).collect(Collectors.toList());
                    //分支机构明细
                    for (Long fzOrgId : branchOrgId) {
                        List<DynamicObject> listCard;
                        // A taxorg of 0 reuses the head office's cards from the policy record; any
                        // other id loads that org's own qualification entries valid for the
                        // period.
                        if (fzOrgId == 0) {
                            listCard = findCard(tccitPolicy);
                        } else {
                            listCard = listCard(fzOrgId, skssqq, skssqz);
                        }
                        Optional<DynamicObject> o = apportionSummary.stream()
                                .filter(s -> s.getLong("taxorg") == fzOrgId.longValue()).findFirst();
                        if (o.isPresent()) {
                            DynamicObject filterObj = o.get();
                            String taxorgname = filterObj.getString("taxorgname");

                            BigDecimal ftrate;
                            // The branch rate is used as stored only when the head office had its
                            // own row; otherwise it is rescaled below.
                            if (org.isPresent()) {
                                ftrate = filterObj.getBigDecimal("rate") != null ? filterObj.getBigDecimal("rate") : BigDecimal.ZERO;
                            } else {
                                // Rescaling halves the stored rate and multiplies by twice
                                // fzjgftbl, e.g. stored 0.4 → 0.2 → 0.2 × (0.25 × 2) = 0.1 with
                                // the default fzjgftbl.
                                ftrate = filterObj.getBigDecimal("rate") != null ? filterObj.getBigDecimal("rate").divide(new BigDecimal("2"), 10, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                                 ftrate = ftrate.multiply(getRate(orgid, skssqz, "fzjgftbl")
                                        .multiply(new BigDecimal(2)));
                            }
                            // Branch rows are dated to the whole calendar year of skssqq, so
                            // createRow reads income for the year range, not the declared period.
                            Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
                            Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                            //生成分支机构明细数据
                            DynamicObjectCollection fzSum = createRow(orgid, firstDateOfYear, lastDateOfYear, fzOrgId, taxorgname, listCard, ftrate);
                            //主机构及分支机构明细数据
                            sum.addAll(fzSum);
                        }
                    }
                }
            }
        }
		
		if (!CollectionUtils.isEmpty(sum)) {
			// One save writes the head-office and branch rows together.
			SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
		}
		return sum;
	}
    
    /**
     * Gives the tax org's taxpayer name, or an empty string when no tax-org record is found.
     */
    private String getTaxOrgName(Long orgId) {
        String taxOrgName = "";
        DynamicObject bastaxTaxorg = BastaxTaxOrgService.getBastaxTaxorg(orgId);
        if (bastaxTaxorg != null) {
            taxOrgName = bastaxTaxorg.getString("taxpayer");
        }
        return taxOrgName;
    }


	/**
	 * Removes only rows whose orgid, skssqq and skssqz all match exactly; rows stored under other
	 * dates are kept.
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		QFilter filter_org = new QFilter(ORGID, "=", orgid);
		QFilter filter_period_skssqq = new QFilter("skssqq", "=", skssqq);
		QFilter filter_period_skssqz = new QFilter("skssqz", "=", skssqz);
		QFilter filter_period = filter_period_skssqq.and(filter_period_skssqz);
		DeleteServiceHelper.delete(
				ENTITY,
				new QFilter[]{filter_org, filter_period}
		);
	}

	/**
	 * 查找定性表
	 *
	 * @param orgid
	 * @param skssqq 查询开始日期
	 * @param skssqz 查询结束日期
	 * @return DynamicObject 定性表对象
	 */
	private DynamicObject findTccitPolicy(Long orgid, Date skssqq, Date skssqz) {
		// Only policy records whose start and end dates both fall inside the period match;
		// queryOne yields one match or null.
		QFilter filter_org = new QFilter(ORGID, "=", orgid);
		QFilter filter_skssqq = new QFilter("startdate", ">=", skssqq);
		QFilter filter_skssqz = new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz));

		DynamicObject dynamicObject = QueryServiceHelper.queryOne(
				TCCIT_POLICY_CONFIRM,
				"id,orgid",
				new QFilter[]{filter_org, filter_skssqq, filter_skssqz}
		);
		DynamicObject loadSingle = null;
		if (dynamicObject != null) {
			// The query fetches just the id; the full object is then loaded so callers can read
			// declaretype, orgid and the qualification entries.
			loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCCIT_POLICY_CONFIRM);
		}
		return loadSingle;
	}

	/**
	 * 创建分录数据行
	 *
	 * @param orgid          组织ID
	 * @param skssqq         申报开始日期
	 * @param skssqz         申报结束日期
	 * @param taxOrgId       税务机构ID
	 * @param taxOrgOrg      税务机构名称
	 * @param cards          优惠资质
	 * @param ftrate         分摊系数
	 * @return 行数据
	 */
	private DynamicObjectCollection createRow(Long orgid, Date skssqq, Date skssqz,  Long taxOrgId,String taxOrgOrg, List<DynamicObject> cards, BigDecimal ftrate) {
	    // No cards means no rows for this org, even when it has income.
	    if (CollectionUtils.isEmpty(cards)) {
	        return new DynamicObjectCollection();
        }
		DynamicObjectCollection sum = new DynamicObjectCollection();
		DynamicObject dgEntry = null;
		// Item numbers restart at 0 on every call, so head-office and branch rows in the same save
		// can share numbers.
		int itemNo=0;

		// Income is read once per call for orgid and this call's dates, not for taxOrgId, so
		// branch rows apportion the head office's income.
		BigDecimal value = getYnssde(orgid, skssqq, skssqz);
		for (DynamicObject card : cards) {
			dgEntry = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			dgEntry.set("itemno", itemNo);
			// 优惠类型
			dgEntry.set(COMPANYTYPE, card.getDynamicObject(COMPANYTYPE).get("id"));
			// 分支机构id
			dgEntry.set("taxorg",taxOrgId);
			//分支机构名称
			dgEntry.set("taxorgname",taxOrgOrg);
			// 分摊系数
            dgEntry.set(FTRATE, ftrate);
			// 分摊所得额

            BigDecimal ftsde = value.multiply(ftrate);
            // E.g. income 1,000,000 × ftrate 0.75 gives ftsde 750,000; with jmrate 0.125 the jmse
            // set below is 93,750.
            dgEntry.set(FTSDE,ftsde);
            
			// Years of preference are counted from the year of this row's start date.
			int declareyear = DateUtils.getYearOfDate(skssqq);
			// 优惠比例
            BigDecimal jmrate = getJmrate(declareyear, card, cards);
			dgEntry.set(JMRATE, jmrate);

            // 组织
            dgEntry.set(ORGID, orgid);
            dgEntry.set("skssqq", skssqq);
            dgEntry.set("skssqz", skssqz);
			// 优惠金额
			dgEntry.set(JMSE, ftsde.multiply(jmrate));
            itemNo++;
            
            sum.add(dgEntry);
		}
		return sum;
	}
    
    private BigDecimal getJmrate(int declareyear, DynamicObject card, List<DynamicObject> list) {
        //减免比例，按获利年度计算年限
        Integer profitmYear = Integer.valueOf(StringUtils.isEmpty(card.getString("profitmyear")) ? "0" : card.getString("profitmyear"));
        int diff = declareyear - profitmYear;
        DynamicObject companytype = card.getDynamicObject(COMPANYTYPE);
        // A card with no preference type gets ratio 0.
        if (companytype == null) {
            return BigDecimal.ZERO;
        }
        // For FTA001 on its own the ratio is 0.1. Next to an FTA002 card it follows that card's
        // profit year: 0 for years 0–1, 0.05 for years 2–4, and 0.1 otherwise. With other cards
        // but no FTA002, it falls through the later checks and returns 0.
        if ("FTA001".equals(companytype.getString("number"))) {
            //只有一种优惠类型时按10%
            if (list.size() == 1) {
                return new BigDecimal("0.1");
            } else {
                //同时存在FTA002时，按其获利年度计算
                Optional<DynamicObject> first = list.stream().filter(s -> s.getDynamicObject(COMPANYTYPE).getString("number").equals("FTA002")).findFirst();
                if (first.isPresent()) {
                    DynamicObject dynamicObject = first.get();
                    Integer profitmYear2 = Integer.valueOf(StringUtils.isEmpty(dynamicObject.getString("profitmyear")) ? "0" : dynamicObject.getString("profitmyear"));
                    if (0 <= declareyear - profitmYear2 && declareyear - profitmYear2 < 2) {
                        return new BigDecimal("0");
                    } else if (2 <= declareyear - profitmYear2 && declareyear - profitmYear2 <= 4) {
                        return new BigDecimal("0.05");
                    } else {
                        return new BigDecimal("0.1");
                    }
                }
            }
        }

        //获利年度起前两年25%，第三至五年12.5%
        if ("FTA002".equals(companytype.getString("number"))) {
            // E.g. profit year P and declare year P+1 give diff 1 and 0.25; P+3 gives 0.125; P+5,
            // or a year before P, gives 0.
            if (0 <= diff && diff < 2) {
                return new BigDecimal("0.25");
            } else if (2 <= diff && diff <= 4) {
                return new BigDecimal("0.125");
            } else {
                return BigDecimal.ZERO;
            }
        }

        if ("FTA003".equals(companytype.getString("number"))) {
            return new BigDecimal("0.25");
        }

        if (Lists.newArrayList("FTA004", "FTA005", "FTA006").contains(companytype.getString("number"))) {
            return new BigDecimal("0.1");
        } else {
            return BigDecimal.ZERO;
        }
    }

	 /**
     * 获取分支机构
     * 按申报所属年度查询
     */
    private DynamicObjectCollection findBranchOrgId(Long orgid, Date skssqq) {
        // Only the year of skssqq is used, so any period within a year reads the same
        // apportionment rows.
        int year = DateUtils.getYearOfDate(skssqq);
        // The org's own taxorg is excluded, so only other tax orgs filed under it come back.
        QFilter filter_taxorg = new QFilter("taxorg", "!=", orgid);
        QFilter filter_org = new QFilter("org", "=", orgid);

        //取分摊系数表第四季度或12月的分摊系数
        QFilter filter_skssqq = new QFilter("skssqq", "=", DateUtils.stringToDate(year + "-10-01")).and(new QFilter("skssqz", "=", DateUtils.stringToDate(year + "-12-31")));
        QFilter filter_skssqq_year = new QFilter("skssqq", "=", DateUtils.stringToDate(year + "-12-01")).and(new QFilter("skssqz", "=", DateUtils.stringToDate(year + "-12-31")));

        DynamicObjectCollection apportionSummary = QueryServiceHelper.query("tccit_apportion_summary",
                "org, taxorg,taxorgname1,taxorgname,unifiedsocialcode1,unifiedsocialcode,income,emolument,totalassets,rate,year ",
                new QFilter[]{filter_org, filter_taxorg, filter_skssqq.or(filter_skssqq_year)});
        return apportionSummary;
    }

	
	private List<DynamicObject> findCard(DynamicObject dynamicObject){
        List<DynamicObject> list = new ArrayList<>();
        // Reloads the policy by id, so the object passed in only needs its id.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCCIT_POLICY_CONFIRM);
        DynamicObjectCollection apitudeentryentity = loadSingle.getDynamicObjectCollection("apitudeentryentity");
        if (CollectionUtils.isEmpty(apitudeentryentity)) {
            return list;
        }
        // Keeps qualification entries whose apitudetype is "3" and whose yxsy flag is set.
        List<DynamicObject> collect = apitudeentryentity.stream().filter(s -> s.getString("apitudetype").equals("3")).filter(s ->s.getBoolean("yxsy")).collect(Collectors.toList());
        list = removeDuplicate(collect);
        return list;
    }

	 /**
     * 类型去重
     * @param collect
     */
    private List<DynamicObject> removeDuplicate(List<DynamicObject> collect) {
        List<DynamicObject> list = new ArrayList<>();
        // Groups by the companytype string and keeps the first entry of each group; groupingBy
        // builds a HashMap, so the result order need not follow the input.
        Map<String, List<DynamicObject>> companytype = collect.stream().collect(Collectors.groupingBy(s -> s.getString("companytype")));
        for (Map.Entry<String, List<DynamicObject>> entry : companytype.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            if (!CollectionUtils.isEmpty(value)) {
                //暂时取第一条
                list.add(value.get(0));
            }
        }
        return list;
    }
	
    /**
     * 查询资质信息
     */
    public List<DynamicObject> listCard(Long orgId, Date startdate, Date enddate) {
        List<DynamicObject> list = new ArrayList<>();
        // Uses the same type and yxsy filter as findCard, but reads the org's entries through
        // ApitudeService and also checks date coverage.
        DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgId);
        if(CollectionUtils.isEmpty(apitudeEntryEntity)){
            return list;
        }
        List<DynamicObject> collect = apitudeEntryEntity.stream().filter(s -> s.getString("apitudetype").equals("3")).filter(s ->s.getBoolean("yxsy")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return list;
        }
        list = collect.stream().filter(s -> {
            Date apitudestartdate = s.getDate("apitudestartdate");
            Date apitudeenddate = s.getDate("apitudeenddate");
            if (apitudeenddate == null) {
                // An entry with no end date qualifies once it has started on or before the period
                // start.
                return !apitudestartdate.after(startdate);
            }
            // With an end date, the entry must also last until at least the period end, e.g. an
            // entry ending mid-period is dropped.
            return !apitudestartdate.after(startdate) && !apitudeenddate.before(enddate);
        }).collect(Collectors.toList());
        list = removeDuplicate(list);
        return list;
    }
	
	/**
	 * 获取应纳所得额
	 *
	 * @param orgid  组织
	 * @param skssqq 申报期间开始日期
	 * @param skssqz 申报期间结束日期
	 * @return
	 */
	private BigDecimal getYnssde(Long orgid, Date skssqq, Date skssqz) {
		QFilter filter_org = new QFilter(ORGID, "=", orgid);
		QFilter filter_period_skssqq = new QFilter("skssqq", "=", skssqq);
		QFilter filter_period_skssqz = new QFilter("skssqz", "=", skssqz);
		QFilter filter_period = filter_period_skssqq.and(filter_period_skssqz);

		//取A100000_7表数据
		DynamicObjectCollection query = QueryServiceHelper.query(
				"tccit_dg_a100000_7_sum",
				"zzqcurrent",
				new QFilter[]{filter_org, filter_period},
				"id"
		);
		// Takes the first row ordered by id, or 0 when the period has no row.
		return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("zzqcurrent");
	}

	private void initData() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

		QFilter filter_org = new QFilter(ORGID, "=", orgid);
		QFilter filter_period_skssqq = new QFilter("skssqq", "=", skssqq);
		QFilter filter_period_skssqz = new QFilter("skssqz", "=", skssqz);
		QFilter filter_period = filter_period_skssqq.and(filter_period_skssqz);


		DynamicObjectCollection list = QueryServiceHelper.query(
				ENTITY,
				"itemno,companytype,taxorg,taxorgname,ftrate,ftsde,jmrate,jmse",
				new QFilter[]{filter_org, filter_period});
		// When there are no stored rows it returns before clearing the grid, so existing entries
		// stay.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		//创建新分录
		IDataModel model = this.getModel();
        // Clearing before the batch create keeps row indexes 0 to n−1 aligned with the list
        // positions.
        model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", list.size());
		int rowIndex = 0;
		for (int i = 0; i < list.size(); i++) {
			DynamicObject dynamicObject = list.get(i);
			//企业类型
			model.setValue("companytype", dynamicObject.getLong("companytype"), rowIndex);
			//税务机构为0时取汇总表中的名称
			if (0 == dynamicObject.getLong("taxorg")) {
				model.setValue("taxorgname", dynamicObject.getString("taxorgname"), rowIndex);
			} else {
				//否则取税务组织的纳税人名称
				QFilter qFilter = new QFilter("org", "=", dynamicObject.getLong("taxorg"));
				// One tax-org query runs per row to fetch the taxpayer name.
				DynamicObjectCollection taxpayers = QueryServiceHelper.query("bastax_taxorg", "taxpayer", new QFilter[]{qFilter});
				model.setValue("taxorgname", taxpayers.get(0).getString("taxpayer"), rowIndex);
			}

			model.setValue("ftrate", dynamicObject.getBigDecimal("ftrate"), rowIndex);
			model.setValue("ftsde", dynamicObject.getBigDecimal("ftsde"), rowIndex);
			model.setValue("jmrate", dynamicObject.getBigDecimal("jmrate"), rowIndex);
			model.setValue("jmse", dynamicObject.getBigDecimal("jmse"), rowIndex);
			rowIndex=rowIndex+1;
			
		}
	}

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Engine path: it recalculates and saves but does not refresh the form grid.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // The engine model supplies the same org and period as strings, so the same rows are
        // cleared that calc writes.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    /**
     * @param orgid
     * @param endDate 申报截止日期
     * @param type    分摊比例字段
     * @return 分摊系数
     */
    private BigDecimal getRate(Long orgid, Date endDate,String type) {
        // Matches the policy record whose enddate equals endDate exactly. When no record matches
        // or the field is null, each ratio falls back to a default: 0.5 for zjgftbl and 0.25 for
        // the other two. Any type other than the first two returns fzjgftbl.
        QFilter qFilter = new QFilter("orgid", "=", orgid);
        QFilter qFilter1 = new QFilter("enddate", "=", endDate);
        DynamicObject dyo = QueryServiceHelper.queryOne("tccit_policy_confirm", "zjgftbl,czjzfpbl,fzjgftbl",
                new QFilter[]{qFilter, qFilter1});
        Optional<BigDecimal> zjgftblOptional = Optional.ofNullable(dyo).map(s -> s.getBigDecimal("zjgftbl"));
        Optional<BigDecimal> czjzfpblOptional = Optional.ofNullable(dyo).map(s -> s.getBigDecimal("czjzfpbl"));
        Optional<BigDecimal> fzjgftblOptional = Optional.ofNullable(dyo).map(s -> s.getBigDecimal("fzjgftbl"));
        if("zjgftbl".equals(type)){
        return zjgftblOptional.isPresent() ? zjgftblOptional.get() : new BigDecimal("0.5");
        }else if("czjzfpbl".equals(type)){
            return czjzfpblOptional.isPresent() ? czjzfpblOptional.get() : new BigDecimal("0.25");
        }else{
            return fzjgftblOptional.isPresent()?fzjgftblOptional.get(): new BigDecimal("0.25");
        }

    }
    
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
		// Registers this node under its class simple name with DkynssdeTZFormPlugin as its single
		// dependency.
		return new HashMap<String, List<String>>() {
			{
				put(JmyhhzDgFormPlugin.class.getSimpleName(), Collections.singletonList(DkynssdeTZFormPlugin.class.getSimpleName()));
			}
		};
	}
}
