/*
 * Lets the user pick an organization and a year, then pushes that year's annual income tax filing
 * data into the loss-offset account bills (tccit_mbyqks_acc). Pressing OK checks, in order, that
 * an org is chosen, that the org passes OrgCheckUtil.orgEnable, that a year is chosen and that a
 * matching annual report exists. It then looks up the taxpayer record for that year and passes its
 * id to MbksTaxbookSyncHandle, returns a message to the parent view and closes. The org picker is
 * limited to orgs the parent view's user may access. A second path in confirmCallBack reads the
 * prior year's summary rows from tccit_dg_b105060_sum. It updates matching bills in one batch save
 * or creates and saves new ones.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.sync.MbksTaxbookSyncHandle;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MbyqksAccountDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Summary entity read only by getDgB105060Sum, one row per loss record for an org and period
     * start.
     */
    private static final String TCCIT_DG_B105060_SUM = "tccit_dg_b105060_sum";

    /**
     * Loss-offset account bill entity; queried by org, created with a code-rule number, and saved.
     */
    private static final String TCCIT_MBYQKS_ACC = "tccit_mbyqks_acc";

    /**
     * Callback id that confirmCallBack must see, together with a Yes answer, before it runs its
     * sync.
     */
    private static final String SYNDATABT = "syndatabt";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click runs its sync flow without checking which control
        // fired.
        addClickListeners("btnok");
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A caller may preset the org through the custom param "org"; without it the field keeps
        // its default.
        Object org = getView().getFormShowParameter().getCustomParam("org");
        if (Objects.nonNull(org)) {
            this.getModel().setValue("org", org);
        }
        // The year defaults to one year before today, e.g. run in 2024 it holds a 2023 date; later
        // queries reduce it to January 1 of that year.
        this.getModel().setValue("year", DateUtils.addYear(new Date(), -1));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Permissions are computed from the parent view, not from this dialog.
        HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(this.getView().getParentView());

        // The filter applies only when a result exists, the user lacks all-org permission and the
        // permitted list is non-empty; in any other case the picker shows every org.
        if (!(EmptyCheckUtils.isNotEmpty(permOrgResult) && !permOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(permOrgResult.getHasPermOrgs()))) {
            return;
        }
        List<Long> orgList = permOrgResult.getHasPermOrgs();
        QFilter idsFilter = new QFilter("id", QCP.in, orgList);
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(idsFilter);

    }

    @Override
    public void click(EventObject evt) {
        // Returned to the parent on close; replaced by a warning when no work paper exists, but
        // the sync still runs.
        String msg = "success";
        // Null when no org is selected, which the blank check below catches.
        String orgid = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getString("id")).orElse(null);
        if (StringUtil.isBlank(orgid)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要数据同步的组织", "MbyqksAccountDialogPlugin_0", "taxc-tccit", new Object[]{}));
            return;
        }
        // The first row's name is used in the missing-report error below.
        DynamicObjectCollection orgList = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgid));
        // A true result from orgEnable ends the click here.
        if (OrgCheckUtil.orgEnable(getView(), orgList, true)) return;
        Object year = this.getModel().getValue("year");
        if (Objects.isNull(year)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要数据同步的年度", "MbyqksAccountDialogPlugin_1", "taxc-tccit", new Object[]{}));
            return;
        }
        // Needs a tccit_quarterly_report row of type qysdsnb with status C whose skssqq equals
        // January 1 of the chosen year.
        if (!isYearReportExists(Long.valueOf(orgid), (Date) year)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("%s当前不存在可以同步的申报表数据", "MbyqksAccountDialogPlugin_2", "taxc-tccit", new Object[]{}), orgList.get(0).getString("name")));
            return;
        }
        // A missing work paper only changes the returned message; it does not stop the sync.
        if (!isYearDgBillExists(Long.valueOf(orgid), (Date) year)) {
            msg = ResManager.loadKDString("查询年度不存在底稿，同一亏损年度存在多条亏损台账数据的场景可能更新失败，请先编制底稿。", "MbyqksAccountDialogPlugin_3", "taxc-tccit", new Object[]{});
        }
        // The dialog closes even when syncHjData finds no taxpayer record and returns after its
        // tip.
        syncHjData(orgid, (Date) year);
        closeDialogBox(msg);
    }

    /**
     * Turns the year into its first and last dates, e.g. 2023 gives 2023-01-01 and 2023-12-31, and
     * looks up the qysdsnb taxpayer record for that range. The record id goes to syncData as a
     * one-element list.
     */
    private void syncHjData(String orgid, Date year) {
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(year);
        DynamicObject ybnsrObject = YbnsrService.queryYbnsr(orgid, "qysdsnb", DateUtils.format(firstDateOfYear), DateUtils.format(lastDateOfYear), null);
        if (Objects.isNull(ybnsrObject)) {
            getView().showTipNotification(ResManager.loadKDString("该年度没有可同步的申报表数据", "MbyqksAccountDialogPlugin_4", "taxc-tccit", new Object[]{}));
            return;
        }
        Object id = ybnsrObject.getString("id");
        MbksTaxbookSyncHandle mbksTaxbookSyncHandle = new MbksTaxbookSyncHandle();
        mbksTaxbookSyncHandle.syncData(Collections.singletonList(id));

    }

    /**
     * Copies the loss fields from a summary row onto an existing bill and resets jydmbje to zero.
     * It sets syjnsdmb as the offset amount for firstDateOfYear on every mbks entry row whose mbnd
     * equals that date exactly; with no such row, it adds one. The bill is only queued in
     * needUpdate; the caller saves it.
     */
    private void addUpdateData(Date firstDateOfYear, DynamicObjectCollection needUpdate, DynamicObject dgObject, DynamicObject mbyqksAcc, Date happenyear) {
        mbyqksAcc.set("happenyear", happenyear);
        mbyqksAcc.set("losstype", dgObject.getString("losstype"));
        mbyqksAcc.set("lossqiyetype", dgObject.get("lossqiyetype"));
        mbyqksAcc.set("yjjznx", dgObject.get("yjjznx"));
        // ksdqnd holds an integer year, stored as January 1 of that year, e.g. 2028 becomes
        // 2028-01-01.
        mbyqksAcc.set("ksdqnd", DateUtils.stringToDate(dgObject.getInt("ksdqnd") + "-01-01", "yyyy-MM-dd"));
        mbyqksAcc.set("lossmoney", dgObject.get("lossmoney"));
        mbyqksAcc.set("jydmbje", BigDecimal.ZERO);
        DynamicObjectCollection entryentity = mbyqksAcc.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream()
                .filter(s -> s.getDate("mbnd") != null && s.getDate("mbnd").compareTo(firstDateOfYear) == 0 && "mbks".equals(s.getString("mbkslx"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(list)) {
            list.stream().forEach(s -> s.set("mbzcksje", dgObject.getBigDecimal("syjnsdmb")));
        } else {
            DynamicObject addNew = entryentity.addNew();
            addNew.set("mbnd", firstDateOfYear);
            addNew.set("mbkslx", "mbks");
            addNew.set("mbzcksje", dgObject.getBigDecimal("syjnsdmb"));
        }
        needUpdate.add(mbyqksAcc);

    }

    /**
     * Builds one new bill for the first org in the collection, numbers it through the code rule
     * for this entity and org, and saves it at once, unlike addUpdateData, which defers saving.
     */
    private void save(String orgid, Date firstDateOfYear, DynamicObjectCollection org, DynamicObject dgObject) {
        DynamicObject mbyqksAcc = BusinessDataServiceHelper.newDynamicObject(TCCIT_MBYQKS_ACC);
        mbyqksAcc.set("org", org.get(0));
        String readNumber = CodeRuleServiceHelper.getNumber(TCCIT_MBYQKS_ACC, mbyqksAcc, orgid);
        mbyqksAcc.set("billno", readNumber);
        mbyqksAcc.set("billstatus", "A");
        mbyqksAcc.set("happenyear", firstDateOfYear);
        mbyqksAcc.set("losstype", dgObject.getString("losstype"));
        mbyqksAcc.set("lossqiyetype", dgObject.get("lossqiyetype"));
        mbyqksAcc.set("yjjznx", dgObject.get("yjjznx"));
        mbyqksAcc.set("ksdqnd", DateUtils.stringToDate(dgObject.getInt("ksdqnd") + "-01-01", "yyyy-MM-dd"));
        mbyqksAcc.set("lossmoney", dgObject.get("lossmoney"));
        mbyqksAcc.set("jydmbje", BigDecimal.ZERO);
        DynamicObjectCollection entryentity = mbyqksAcc.getDynamicObjectCollection("entryentity");
        DynamicObject entryRow = entryentity.addNew();
        entryRow.set("mbnd", firstDateOfYear);
        entryRow.set("mbkslx", "mbks");
        entryRow.set("mbzcksje", dgObject.getBigDecimal("syjnsdmb"));
        SaveServiceHelper.save(new DynamicObject[]{mbyqksAcc});
    }


    /**
     * Queries ids by org first, then loads full bills with their entry rows; returns an empty
     * array when none exist, so callers can stream it without a null check.
     */
    private DynamicObject[] getMbyqksAcc(String orgid) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                TCCIT_MBYQKS_ACC, "id", new QFilter[]{new QFilter("org", QCP.equals, Long.valueOf(orgid))});
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            return BusinessDataServiceHelper.load(dynamicObjects.stream().map(s -> s.get("id")).toArray(), MetadataServiceHelper.getDataEntityType(TCCIT_MBYQKS_ACC));
        }
        return new DynamicObject[0];
    }

    /**
     * Rows for the org whose skssqq equals the given January 1 date; the select list adds
     * lossqiyetype to all fields.
     */
    private DynamicObjectCollection getDgB105060Sum(String orgid, Date firstDateOfYear) {
        QFilter orgidFilter = new QFilter("orgid", QCP.equals, Long.valueOf(orgid));
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, firstDateOfYear);
        return QueryServiceHelper.query(
                TCCIT_DG_B105060_SUM, " *,lossqiyetype ", new QFilter[]{skssqqFilter, orgidFilter});
    }

    /**
     * True when at least one tccit_year_dg_bill of type WP01 with template draft_qysdsnb and
     * status other than A starts on January 1 of the year.
     */
    private boolean isYearDgBillExists(Long orgId, Date year) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter typeFilter = new QFilter("type", QCP.equals, "WP01");
        QFilter billstatusFilter = new QFilter("billstatus", QCP.not_equals, "A");
        QFilter templatetypeFilter = new QFilter("templatetype", QCP.equals, "draft_qysdsnb");
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
        QFilter dateFilter = new QFilter("startdate", QCP.equals, firstDateOfYear);

        return QueryServiceHelper.exists("tccit_year_dg_bill", new QFilter[]{orgFilter, typeFilter, billstatusFilter, templatetypeFilter,dateFilter});
    }

    private boolean isYearReportExists(Long orgId, Date year) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
        QFilter sbbTypeFilter = new QFilter("type", QCP.in, Lists.newArrayList("qysdsnb"));
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, firstDateOfYear);
        QFilter declareStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        return QueryServiceHelper.exists("tccit_quarterly_report", new QFilter[]{orgFilter, sbbTypeFilter, skssqqFilter, declareStatusFilter});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // orgid comes from the message box's custom value, not from the dialog's org field.
        if (SYNDATABT.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgid = e.getCustomVaule();
            DynamicObjectCollection orgList = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgid));
            // Always the year before the current date, whatever the year field holds, e.g. in
            // March 2024 this is 2023-01-01.
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(DateUtils.addMonth(new Date(), -12));
            DynamicObjectCollection dgObjects = getDgB105060Sum(orgid, firstDateOfYear);
            DynamicObject[] tccitMbyqksAccs = getMbyqksAcc(orgid);
            DynamicObjectCollection needUpdate = new DynamicObjectCollection();
            for (DynamicObject dgObject : dgObjects) {
                List<DynamicObject> resultTem;
                // Rows with a positive lossmoney are skipped, so only zero or negative amounts go
                // on.
                if (BigDecimal.ZERO.compareTo(dgObject.getBigDecimal("lossmoney")) < 0) {
                    continue;
                }
                // With a bill number, only the first bill with that number is updated, and its
                // happenyear comes from the row's integer year; with no match the row is ignored.
                String billno = dgObject.getString("billno");
                if (StringUtils.isNotEmpty(billno)) {
                    // 按单据号匹配台账数据
                    resultTem = Arrays.stream(tccitMbyqksAccs)
                            .filter(s -> s.getString("billno").equals(billno)).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(resultTem)) {
                        addUpdateData(firstDateOfYear, needUpdate, dgObject, resultTem.get(0), DateUtils.stringToDate(dgObject.getInt("happenyear") + "-01-01", "yyyy-MM-dd"));
                    }
                } else {
                    // Without a bill number, the row also needs a number. Bills are matched by
                    // happenyear equal to firstDateOfYear: none creates and saves a new bill, one
                    // is updated, and more than one shows a tip and is left alone.
                    if (BigDecimal.ZERO.compareTo(dgObject.getBigDecimal("lossmoney")) >= 0
                            && !StringUtils.isEmpty(dgObject.getString("number"))) {
                        // 只同步亏损金额不大于零且有编号的数据
                        List<DynamicObject> collect = Arrays.stream(tccitMbyqksAccs)
                                .filter(s -> s.getDate("happenyear").compareTo(firstDateOfYear) == 0).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(collect)) {
                            // 台账中不存在该数据
                            save(orgid, firstDateOfYear, orgList, dgObject);
                        } else if (collect.size() == 1) {
                            addUpdateData(firstDateOfYear, needUpdate, dgObject, collect.get(0), firstDateOfYear);
                        } else {
                            getView().showTipNotification(String.format(ResManager.loadKDString("台账中存在多条【%s（发生年度）】数据，请手动更新台账中该部分数据",
                                    "MbyqksAccountDialogPlugin_5", "taxc-tccit", new Object[]{}),
                                    DateUtils.getYearOfDate(firstDateOfYear)));
                        }
                    }
                }
            }

            // Updated bills are saved in one call, and only then does the dialog close; a run that
            // only creates new bills leaves it open.
            if (CollectionUtils.isNotEmpty(needUpdate)) {
                SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
                closeDialogBox("success");
            }

        }

    }

    /**
     * Hands msg to the parent view before closing, so the parent receives it.
     */
    private void closeDialogBox(String msg) {
        this.getView().returnDataToParent(msg);
        this.getView().close();
    }
}
