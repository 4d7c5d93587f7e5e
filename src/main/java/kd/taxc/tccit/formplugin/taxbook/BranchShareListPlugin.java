/*
 * Drives the list of branch three-factor share bills (entity tccit_branch_share_bill) for one or
 * more summary schemes and one tax period. afterCreateNewData copies the launch parameters into
 * the page cache, and every later handler reads the scheme ids, period and root flag back from
 * there. Before each data bind, the bills of each scheme's organizations are created, updated or
 * flagged unusable for the period's year. The list provider then shows only usable, sharing bills
 * of permitted organizations in that year. Hyperlinks open a detail ledger dialog or a share-rate
 * form, and closedCallBack writes results back and refreshes the list.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.taxbook.BranchShareDialogService;
import kd.taxc.tccit.business.taxbook.BranchShareServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Keeps no per-page state in fields: scheme ids, period, root flag, focused bill id and clicked
 * field name all live in the page cache, so each event handler must read them back from there.
 */
public class BranchShareListPlugin extends AbstractListPlugin {


    private static final Log LOGGER = LogFactory.getLog(BranchShareListPlugin.class);

    /**
     * Page-cache keys, also used as the custom-parameter names this list is opened with; NODEIDS
     * holds a comma-separated list of summary-scheme ids.
     */
    private static final String PERIOD = "period";
    private static final String NODEIDS = "nodeIds";
    private static final String IS_ROOT = "isRoot";

    private static final String FILTERORG = "filterOrg";

    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    private static final String BRANCH_SHARE_DIALOG = "tccit_branch_share_dialog";
    private static final String TCCIT_SHARERATE_ADJUST = "tccit_sharerate_adjust";
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    /**
     * Maps a factor field name (after any "str" suffix is removed) to the item number passed to
     * the detail dialog and used to filter detail rows. Each key ending in "_" maps to its plain
     * key's value with "_" appended. closedCallBack also builds that underscored variant itself by
     * appending "_".
     */
    private Map<String, String> ITEMNUMBERMAP = new HashMap<String, String>() {
        {
            put("asset", "2021-SWTZ-ZFJGSYS-0001");
            put("asset_", "2021-SWTZ-ZFJGSYS-0001_");
            put("income", "2021-SWTZ-ZFJGSYS-0002");
            put("income_", "2021-SWTZ-ZFJGSYS-0002_");
            put("salary", "2021-SWTZ-ZFJGSYS-0003");
            put("salary_", "2021-SWTZ-ZFJGSYS-0003_");
        }
    };

    /**
     * Operation keys for which non-participating head-organization rows are removed from the
     * selection before the operation continues.
     */
    private final List<String> workFlowOperationList = Arrays.asList("submit", "unsubmit", "audit", "unaudit");


    /**
     * One instance shared by every plugin instance; it supplies the organization lists used by
     * both the hyperlink handler and the detail-dialog callback.
     */
    private static BranchShareDialogService branchShareDialogService = new BranchShareDialogService();

    @Override
    public void initialize() {
        // 数据包处理
        BillList billlist = this.getControl("billlistap");
        // packageData then runs for each list cell as it is formatted, which is where masking and
        // link suppression happen.
        billlist.addPackageDataListener(this::packageData);
    }

    /**
     * Runs once when the list is created; the values are copied into the page cache because the
     * later events (bind, operations, callbacks) only read the cache.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String nodeIds = (String) customParams.get(NODEIDS);
        String periodStr = (String) customParams.get(PERIOD);
        Boolean isRoot = (Boolean) customParams.get(IS_ROOT);
        this.getPageCache().put(NODEIDS, nodeIds);
        this.getPageCache().put(PERIOD, periodStr);
        if (customParams.get(FILTERORG)!=null)
            this.getPageCache().put(FILTERORG, (String) customParams.get(FILTERORG));
        if (isRoot != null) {
            // Stored as the text "true" or "false"; getQFilters and beforeBindData compare against
            // these exact strings, and a missing flag leaves the key unset.
            this.getPageCache().put(IS_ROOT, isRoot.toString());
        }
    }

    /**
     * Every operation is cancelled while the scheme ids or the period are missing, because each
     * branch below depends on them.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String nodeIds = this.getPageCache().get(NODEIDS);
        String periodStr = this.getPageCache().get(PERIOD);
        if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
            args.setCancel(true);
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Data collection is handled entirely here and super.beforeDoOperation is not called for
        // it.
        if ("datacollect".equals(operateKey)) {
            // 如果是数据采集，就单独处理
            this.doDataCollect(nodeIds, periodStr, operateKey);
        } else if (workFlowOperationList.contains(operateKey)) {
            // 工作流操作，剔除不参与分摊的总机构
            filterSelectedRows(args);
            // Cancels when filtering leaves nothing selected, for example when the only selected
            // row was a non-participating head organization.
            if (EmptyCheckUtils.isEmpty(args.getListSelectedData())) {
                args.setCancel(true);
                return;
            }
            super.beforeDoOperation(args);
        } else {
            super.beforeDoOperation(args);
        }
    }

    /**
     * Edits the operation's selection in place. It reads declaration and participation for the
     * selected ids and drops each row whose declaration is "2" and whose participation flag is
     * false. Rows whose bill is not found by the query are kept. If two query rows share an id,
     * the first one is used.
     */
    private void filterSelectedRows(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        // 根据选中行生成查询
        DynamicObjectCollection collection = QueryServiceHelper.query("tccit_branch_share_bill", "id,declaration,participation", new QFilter[]{
                new QFilter("id", "in", primaryKeyValues)
        });
        Map<Long, DynamicObject> map = collection.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (k, v) -> k));
        listSelectedData.removeIf(row -> {
            DynamicObject bill = map.get(row.getPrimaryKeyValue());
            if (bill != null) {
                String declaration = bill.getString("declaration");
                boolean participation = bill.getBoolean("participation");
                return "2".equals(declaration) && !participation;
            }
            return false;
        });
    }


    /**
     * Validates the rows currently selected in the list control one by one and builds an
     * OperationResult from the outcome. If any bill passes, it logs the collection and opens the
     * collection dialog in modal mode with only the passing bill ids. Bills are loaded sorted by
     * declaration, so passing bills keep that order in the pkids parameter.
     */
    private void doDataCollect(String nodeIds, String periodStr, String operateKey) {
        if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
            return;
        }
        BillList billList = this.getControl("billlistap");
        Object[] pkids = billList.getSelectedRows().getPrimaryKeyValues();
        // 加载数据
        String selectFields = "id,org,unifiedsocialcode,taxoffice,sumscheme,declaration,period,income,salary,asset,sharerate,billstatus,auditor,auditdate,datasource,shareid,datastatus,nsrmc,taxorg,billno,hbfnszt,orgname,participation,operator,operatetime,refreshtime,initsharerate,org_id,taxoffice_id,sumscheme_id,auditor_id,taxorg_id";
        DynamicObject[] bills = BusinessDataServiceHelper.load("tccit_branch_share_bill", selectFields, new QFilter[]{
                new QFilter("id", "in", pkids)
        }, "declaration");
        OperationResult operationResult = new OperationResult();
        // Starts at the number of loaded bills. validate lowers it for each silently skipped head
        // row. Example: three bills loaded with one non-participating head row gives a bill count
        // of 2.
        operationResult.setBillCount(bills.length);
        // 校验
        List<DynamicObject> showBillList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (this.validate(operationResult, bill)) {
                showBillList.add(bill);
                operationResult.getSuccessPkIds().add(bill.getPkValue());
            }
        }
        // 取出校验错误信息
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        // 没有通过校验的单据时给出提示
        if (showBillList.size() == 0) {
            // With error messages, shows the whole result on the parent view. With none, nothing
            // was selected or every row was skipped silently, so a plain "select organizations"
            // notice is shown instead.
            if (allErrorInfo.size() > 0) {
                this.getView().getParentView().showOperationResult(operationResult);
            } else {
                // 未选择组织时进行提示
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择需要采集数据的组织", "BranchShareListPlugin_8", "taxc-tccit", new Object[]{}));
            }
            return;
        }
        // 记录采集日志
        BranchShareServiceHelper.addDataCollectLog(showBillList);
        // 显示数据采集表单
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String caption = ResManager.loadKDString("分支机构三因素数据采集", "BranchShareListPlugin_2", "taxc-tccit", new Object[]{});
        customParams.put("caption", caption);
        String text = ResManager.loadKDString("请确认已勾选的税务组织：", "BranchShareListPlugin_3", "taxc-tccit", new Object[]{});
        customParams.put("text", text);
        customParams.put("operateKey", operateKey);
        customParams.put("pkids", showBillList.stream().map(b -> b.get("id")).collect(Collectors.toList()));
        customParams.put("period", periodStr);
        // The dialog receives the validation result, so it can show the failures next to the
        // successful bill ids.
        customParams.put("operationResult", operationResult);
        // closedCallBack reacts to an action id equal to this form id and shows a success tip when
        // the dialog returns true.
        PageShowCommon.showForm(OperationStatus.VIEW, ShowType.Modal, BRANCH_SHARE_DIALOG, this.getView(), customParams, this);
    }

    /**
     * Called for each cell. For the three factor columns, share rate and bill status, a row whose
     * declaration is "2" with participation false shows "*" instead of its value, and the four
     * value columns lose their links. For the datasource column, a row whose data source is "3"
     * also loses the links on the three factor columns.
     */
    public void packageData(PackageDataEvent e) {
        ColumnDesc columnDesc = (ColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        DynamicObject d = e.getRowData();
        if ("income".equals(key) || "salary".equals(key) || "asset".equals(key) || "sharerate".equals(key) || "billstatus".equals(key)) {
            boolean participation = d.getBoolean("participation");
            String declaration = d.getString("declaration");
            if ("2".equals(declaration) && !participation) {
                // setNoLinkKey replaces the row's list, while the datasource branch below adds to
                // the existing list; the two therefore behave differently when both apply to a
                // row.
                e.setNoLinkKey(Arrays.asList("income", "salary", "asset", "sharerate"));
                e.setFormatValue("*");
            }
        }
        if ("datasource".equals(key)) {
            if ("3".equals(e.getRowData().getString("datasource"))) {
                // 数据来源为3的行不允许点开
                e.getNoLinkKey().addAll(Arrays.asList("income", "salary", "asset"));
            }
        }
    }

    /**
     * 修改查询，根据总机构过滤有权限的组织
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider adds extra fields so getData can rename rows, and it builds the filters
        // that restrict the list to the cached schemes, permitted organizations and the period's
        // year.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                // Adds "org" so the related org.name value is available to getData.
                ListField declaration = new ListField("org");
                declaration.setListFieldKey("org");
                declaration.setFieldName("org");
                declaration.setEntityName("tccit_branch_share_bill");
                listFields.add(declaration);

                ListField participation = new ListField("orgname");
                participation.setListFieldKey("orgname");
                participation.setFieldName("orgname");
                participation.setEntityName("tccit_branch_share_bill");
                listFields.add(participation);

                // Adds "hbfnszt" because getData decides per row from this value whether the
                // stored organization name is kept.
                ListField hbfnszt = new ListField("hbfnszt");
                hbfnszt.setListFieldKey("hbfnszt");
                hbfnszt.setFieldName("hbfnszt");
                hbfnszt.setEntityName("tccit_branch_share_bill");
                listFields.add(hbfnszt);

                super.setListFields(listFields);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows whose hbfnszt is not "0" have orgname replaced by the organization's own
                // name. Rows with "0" keep the stored label that fnsztOrgHandler writes, which
                // ends in the "independent production department" suffix.
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject datum : data) {
                    if (!Objects.equals("0", datum.get("hbfnszt"))) {
                        datum.set("orgname", datum.get("org.name"));
                    }
                }

                return data;
            }

            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilters = super.getQFilters();

                String nodeIds = BranchShareListPlugin.this.getPageCache().get(NODEIDS);
                String periodStr = BranchShareListPlugin.this.getPageCache().get(PERIOD);
                String isRoot=BranchShareListPlugin.this.getPageCache().get(IS_ROOT);
                // Without cached scheme ids or period, the list is limited to id 0 and no scheme
                // lookup is done.
                if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
                    QFilter id = new QFilter("id", "=", 0L);
                    qFilters.add(id);
                    return qFilters;
                }
                //汇总方案下机构列表
                List<Long> collect = Arrays.stream(nodeIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
                // 查询汇总方案
                DynamicObject[] orgGroups = BranchTaxbookBusinessService.queryOrgGroup(collect);
                boolean findOrg = false;
                // Stays empty when no schemes are found or there is no parent view; the org filter
                // below is still added with this empty list.
                List<Long> orgIdList = new ArrayList<>(16);
                if (orgGroups != null && orgGroups.length > 0 && BranchShareListPlugin.this.getView().getParentView() != null) {
                    // 有权限的组织结果集
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(BranchShareListPlugin.this.getView().getParentView());
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    for (DynamicObject orgGroup : orgGroups) {
                        DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
                        // Checks whether the scheme has a declaration-"2" row whose organization
                        // the user has permission for. When it does, every declaration "2" or "3"
                        // organization of the scheme is listed regardless of permission. Otherwise
                        // only permitted ones are listed, or all of them when the user has
                        // permission for every organization. Example: head A ("2"), branches B and
                        // C ("3"). Permission on A alone lists A, B and C; permission on B alone
                        // lists only B.
                        Optional<DynamicObject> isExsitOrg = orgrows.stream().filter(e -> hasPermOrgs.contains(e.getDynamicObject("orgid").getLong("id")))
                                .filter(e -> "2".equals(e.getString("declaration"))).findAny();
                        for (DynamicObject orgrow : orgrows) {
                            DynamicObject org = orgrow.getDynamicObject("orgid");
                            long orgId = org.getLong("id");
                            String declaration = orgrow.getString("declaration");
                            if (isExsitOrg.isPresent()) {
                                if ("2".equals(declaration) || "3".equals(declaration)) {
                                    orgIdList.add(orgId);
                                }
                            } else {
                                if (("2".equals(declaration) || "3".equals(declaration)) && (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgs.contains(orgId))) {
                                    orgIdList.add(orgId);
                                }
                            }
                        }
                    }
                    // A scheme filter is added only when the root flag is exactly "false"; with
                    // "true" or no flag, bills are matched by organization, period and flags
                    // alone.
                    if ("false".equals(isRoot)) {
                        qFilters.add(new QFilter("sumscheme", "in", collect));
                    }
                }

                QFilter org = new QFilter("org", "in", orgIdList);
                qFilters.add(org);

                // Matches any bill whose period falls within the calendar year of the cached
                // period, not only the exact period.
                Date period = DateUtils.stringToDate(periodStr);
                Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
                Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
                QFilter periodFilter = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);
                qFilters.add(periodFilter);
                // Only bills flagged as sharing and still usable are listed; beforeBindData and
                // its helpers set the usable flag.
                QFilter isShareFilter = new QFilter("shareid", "=", "true");
                qFilters.add(isShareFilter);
                QFilter usableFilter = new QFilter("usable", "=", "1");
                qFilters.add(usableFilter);

                return qFilters;
            }
        });
    }

    /**
     * 数据绑定前，按汇总方案新增或更新三因素数据，并缓存台账数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        String nodeIds = this.getPageCache().get(NODEIDS);
        String periodStr = this.getPageCache().get(PERIOD);
        // 根据汇总方案查询出来的组织，存在更新和新增数据
        if (StringUtil.isBlank(periodStr)) return;
        Date period = DateUtils.stringToDate(periodStr);
        if (StringUtil.isBlank(nodeIds)) return;
        List<Long> nodeList = Arrays.stream(nodeIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] orgGroups = BranchTaxbookBusinessService.queryOrgGroup(nodeList);
        if (orgGroups == null) return;
        List<DynamicObject> saveList = new ArrayList<>(16);
        List<DynamicObject> updateList = new ArrayList<>(16);
        for (DynamicObject orgGroup : orgGroups) {
            orgGroupDataHandle(period, saveList, updateList, orgGroup);
        }
        if (CollectionUtils.isNotEmpty(saveList))
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(updateList))
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        String isRoot = this.getPageCache().get(IS_ROOT);
        // For a single non-root scheme, stores that scheme's taxbook data for the year in the
        // parent view's page cache under "oldTaxbook". The value is a Base64-serialized map keyed
        // by scheme id text. Entries of other schemes already in the map are kept, and this
        // scheme's entry is overwritten.
        if (!"true".equals(isRoot) && orgGroups.length == 1) {
            long id = orgGroups[0].getLong("id");
            String oldTaxbookStr = Optional.ofNullable(this.getView())
                    .map(IFormView::getParentView).map(IFormView::getPageCache)
                    .map(s -> s.get("oldTaxbook")).orElseGet(() -> "");
            Map<String, List<DynamicObject>> oldTaxbook = StringUtil.isNotBlank(oldTaxbookStr) ? (Map<String, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(oldTaxbookStr)
                    : new HashMap<String, List<DynamicObject>>();
            DynamicObjectCollection taxbookData = BranchTaxbookBusinessService.getTaxbookData(period, id);
            // Deserialization can give null, so a fresh map is used then.
            if (oldTaxbook == null) {
                oldTaxbook = new HashMap<String, List<DynamicObject>>();
            }
            oldTaxbook.put(String.valueOf(id), taxbookData);
            oldTaxbookStr = SerializationUtils.serializeToBase64(oldTaxbook);
            this.getView().getParentView().getPageCache().put("oldTaxbook", oldTaxbookStr);
        }

    }

    /**
     * Prepares one scheme's bills for the year. Rows are narrowed to organizations enabled at the
     * start of the year. If that check returns no organizations, every row is kept instead. Order
     * matters: bills outside the narrowed set are flagged unusable first, then existing bills are
     * queried, and the taxpayer pass decides whether fnsztOrgHandler needs an
     * independent-department bill.
     */
    private List<Long> orgGroupDataHandle(Date period, List<DynamicObject> saveList, List<DynamicObject> updateList, DynamicObject orgGroup) {
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(period);
        long groupId = orgGroup.getLong("id");
        boolean participation = orgGroup.getBoolean("participation");
        DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
        List<Long> orgGroupOrgList = orgrows.stream().map(orgrow -> orgrow.getDynamicObject("orgid")).map(org -> org.getLong("id")).collect(Collectors.toList());
        List<Long> enableOrgList = BranchTaxbookBusinessService.filterEnableOrg(orgGroupOrgList, firstDateOfYear);
        List<DynamicObject> orgRowList = new ArrayList<>(orgrows);
        if (CollectionUtils.isNotEmpty(enableOrgList)) {
            orgRowList = orgrows.stream().filter(org -> enableOrgList.contains((org.getDynamicObject("orgid").getLong("id")))).collect(Collectors.toList());
        }
        deleteNonExistentDataAndUpdate(firstDateOfYear, lastDateOfYear, groupId, participation, orgRowList);
        // Looks up existing bills by every organization of the scheme, not only the enabled ones,
        // and not by scheme id, so a bill for the same organization and year under another scheme
        // is also found.
        DynamicObjectCollection inDbOrg = QueryServiceHelper.query("tccit_branch_share_bill", "id,org,hbfnszt", new QFilter[]{
                new QFilter("org", "in", orgGroupOrgList), new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear)
        });
        boolean haveFnsztorg = nsztOrgHandler(firstDateOfYear, lastDateOfYear, saveList, updateList, groupId, participation, orgRowList, inDbOrg);
        fnsztOrgHandler(firstDateOfYear, lastDateOfYear, saveList, updateList, groupId, orgRowList, inDbOrg, haveFnsztorg);
        return enableOrgList;
    }

    /**
     * The third parameter receives the caller's saveList, and new bills are appended to it. The
     * method returns true when some organization of the scheme is found in bastax_taxorg with
     * istaxpayer "0" and its row shares. Such an organization's bills for the year, except hbfnszt
     * "0" bills, are flagged unusable immediately. Other declaration "2" or "3" rows get a new
     * bill or an updated existing one.
     */
    private boolean nsztOrgHandler(Date firstDateOfYear, Date lastDateOfYear, List<DynamicObject> orgRowList, List<DynamicObject> updateList, long groupId, boolean participation, List<DynamicObject> orgrows, DynamicObjectCollection inDbOrg) {
        boolean haveFnsztorg = false;
        // Only existing bills with hbfnszt "1" are matched; when an organization has more than
        // one, the first id is used.
        Map<Long, Long> inDbMap = inDbOrg.stream().filter(s -> Objects.equals("1", s.getString("hbfnszt"))).collect(Collectors.toMap(k -> k.getLong("org"), v -> v.getLong("id"), (v1, v2) -> v1));
        DynamicObject dyo;
        for (DynamicObject orgrow : orgrows) {
            DynamicObject org = orgrow.getDynamicObject("orgid");
            long orgId = org.getLong("id");
            final boolean currentOrgIsfnszt = QueryServiceHelper.exists(BASTAX_TAXORG, new QFilter[]{new QFilter("org.number", "=", org.get("number")), new QFilter("istaxpayer", "=", "0")});
            if (currentOrgIsfnszt && Boolean.TRUE.equals(orgrow.getBoolean("shareid"))) {
                haveFnsztorg = true;
                updateDataUsable(orgId, firstDateOfYear, lastDateOfYear);
            }
            String declaration = orgrow.getString("declaration");
            // 只处理申报类型为2或3且为纳税主体的组织
            if (!"2".equals(declaration) && !"3".equals(declaration) || currentOrgIsfnszt)
                continue;
            // A new bill starts in status "A", dated at the first day of the year, with hbfnszt
            // "1" and usable "1"; its id doubles as the bill number.
            if (!inDbMap.containsKey(orgId)) {
                dyo = BusinessDataServiceHelper.newDynamicObject("tccit_branch_share_bill");
                long longId = DBUtils.getLongId("tccit_branch_share_bill");
                dyo.set("id", longId);
                dyo.set("billno", String.valueOf(longId));
                dyo.set("org", org);
                dyo.set("sumscheme", groupId);
                dyo.set("period", firstDateOfYear);
                dyo.set("billstatus", "A");
                dyo.set("datastatus", "2");
                dyo.set("datasource", "1");
                dyo.set("hbfnszt", "1");
                dyo.set("usable", "1");
                orgRowList.add(dyo);
            } else {
                dyo = BusinessDataServiceHelper.loadSingle(inDbMap.get(orgId), "tccit_branch_share_bill");
                dyo.set("sumscheme", groupId);
                String billno = dyo.getString("billno");
                // Older bills without a bill number get their id as the number.
                if (StringUtil.isBlank(billno)) {
                    dyo.set("billno", dyo.getString("id"));
                }
                dyo.set("usable", "1");
                updateList.add(dyo);
            }
            // Tax organization and tax office are filled only when the main-data query succeeds
            // with data; otherwise the previous values stay.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                dyo.set("taxorg", result.getData().get("taxorg.id"));
                dyo.set("taxoffice", result.getData().get("taxoffice.id"));
            }
            dyo.set("shareid", orgrow.get("shareid"));
            // Participation comes from the scheme, not from the row, so every bill of the scheme
            // gets the same value.
            dyo.set("participation", participation);
            dyo.set("refreshtime", new Date());
            // Both new bills and bills loaded through inDbMap carry hbfnszt "1" at this point, so
            // the declaration is copied in each case.
            if (Objects.equals("1", dyo.get("hbfnszt"))) {
                dyo.set("declaration", orgrow.get("declaration"));
            }
        }
        return haveFnsztorg;
    }

    /**
     * Keeps one hbfnszt "0" bill per scheme and year, named after the scheme's first
     * declaration-"2" organization with the "independent production department" suffix. When a
     * sharing istaxpayer-"0" organization exists and no such bill is stored, a new one is added to
     * saveList for that organization with declaration "3". Existing "0" bills are renamed and
     * flagged usable or unusable to match haveFnsztorg.
     */
    private void fnsztOrgHandler(Date firstDateOfYear, Date lastDateOfYear, List<DynamicObject> saveList, List<DynamicObject> updateList, long groupId, List<DynamicObject> orgrows, DynamicObjectCollection inDbOrg, boolean haveFnsztorg) {
        List<DynamicObject> collect = inDbOrg.stream().filter(s -> Objects.equals("0", s.get("hbfnszt"))).collect(Collectors.toList());
        // Picks the first row with declaration "2". Without such a row, no new bill can be made
        // and existing ones are named from an empty organization name.
        Optional<DynamicObject> declaration = orgrows.stream().filter(s -> "2".equals(s.get("declaration"))).findFirst();
        String firstLevelOrgName = "";
        Long firstLevelOrgId = 0L;
        if (declaration.isPresent()) {
            firstLevelOrgName = declaration.get().getString("orgid.name");
            firstLevelOrgId = declaration.get().getLong("orgid.id");
        }
        if (haveFnsztorg && CollectionUtils.isEmpty(collect)) {
            // 生成一个独立生产经营部门数据
            if (declaration.isPresent()) {
                DynamicObject object = declaration.get();
                DynamicObject org1 = object.getDynamicObject("orgid");
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("tccit_branch_share_bill");
                long longId = DBUtils.getLongId("tccit_branch_share_bill");
                dyo.set("id", longId);
                dyo.set("billno", String.valueOf(longId));
                dyo.set("org", org1);
                dyo.set("sumscheme", groupId);
                dyo.set("period", firstDateOfYear);
                dyo.set("billstatus", "A");
                dyo.set("datastatus", "2");
                dyo.set("datasource", "1");
                dyo.set("hbfnszt", "0");
                dyo.set("refreshtime", new Date());
                saveList.add(dyo);
                TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org1.getLong("id"));
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    dyo.set("taxorg", result.getData().get("taxorg.id"));
                    dyo.set("taxoffice", result.getData().get("taxoffice.id"));
                }
                dyo.set("declaration", "3");
                dyo.set("usable", "1");
                dyo.set("shareid", object.get("shareid"));
                dyo.set("orgname", String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareListPlugin_4", "taxc-tccit", new Object[]{}), firstLevelOrgName));
            }
        } else if (CollectionUtils.isNotEmpty(collect)) {
            // Existing "0" bills are reloaded in full, because the earlier query only read id, org
            // and hbfnszt.
            Set<Object> ids = collect.stream().map(a -> a.get("id")).collect(Collectors.toSet());
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType("tccit_branch_share_bill"));
            for (final DynamicObject dynamicObject : load) {
                dynamicObject.set("orgname", String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareListPlugin_4", "taxc-tccit", new Object[]{}), firstLevelOrgName));
                dynamicObject.set("refreshtime", new Date());
                dynamicObject.set("usable", haveFnsztorg ? "1" : "0");
                updateList.add(dynamicObject);
            }
        }
        // 没有参与分摊的非法人纳税主体组织时，将已有的独立生产经营部门数据置为不可用
        if (!haveFnsztorg && collect.size() > 0) {
            updateDataUsable(collect.get(0).getLong("id"));
        }
    }

    /**
     * 将不在方案中的三因素数据置为不可用，总机构不参与分摊时清零其三因素数据
     */
    private void deleteNonExistentDataAndUpdate(Date firstDateOfYear, Date lastDateOfYear, long groupId, boolean participation, List<DynamicObject> orgrows) {
        List<Long> orgGroupOrgList = orgrows.stream().map(orgrow -> orgrow.getDynamicObject("orgid")).map(org -> org.getLong("id")).collect(Collectors.toList());
        updateDataUsable(orgGroupOrgList, groupId, firstDateOfYear, lastDateOfYear);
        if (!participation) {
            List<Long> collect = orgrows.stream().filter(o -> "2".equals(o.getString("declaration"))).map(orgrow -> orgrow.getDynamicObject("orgid")).map(org -> org.getLong("id")).collect(Collectors.toList());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tccit_branch_share_bill", "id,sharerate,initsharerate,income,salary,asset,billstatus", new QFilter[]{
                    new QFilter("sumscheme", "=", groupId),
                    new QFilter("declaration", "=", "2"),
                    new QFilter("org", "in", collect),
                    new QFilter("usable", "=", "1"),
                    new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear)
            });
            // Returns when no such bill exists, for example in the first year before one has been
            // created.
            if (dynamicObject == null) return;
            dynamicObject.set("sharerate", BigDecimal.ZERO);
            dynamicObject.set("initsharerate", BigDecimal.ZERO);
            dynamicObject.set("income", "0");
            dynamicObject.set("salary", "0");
            dynamicObject.set("asset", "0");
            dynamicObject.set("billstatus", "A");
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * 打开分配比例调整页面
     */
    private void toShareRateUpdate(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "tccit_branch_share_bill");
        BigDecimal sharerate = dyo.getBigDecimal("sharerate");
        BigDecimal initsharerate = dyo.getBigDecimal("initsharerate");
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("sharerate", sharerate);
        customParams.put("initsharerate", initsharerate);
        customParams.put("id", row.getPrimaryKeyValue());
        FormShowParameter param = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "sharerate");
        param.setCloseCallBack(closeCallBack);
        param.setFormId(TCCIT_SHARERATE_ADJUST);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.NonModal);
        this.getView().showForm(param);
    }

    /**
     * 点击超链接打开明细台账或分配比例调整页面
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String nodeIds = this.getPageCache().get(NODEIDS);
        String periodStr = this.getPageCache().get(PERIOD);
        // 校验
        if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
            return;
        }
        Date period = DateUtils.stringToDate(periodStr);
        // 从上一年获取参数，上年度 1到12月
        period = DateUtils.addYear(period, -1);
        Date skssqq = DateUtils.getFirstDateOfYear(period);
        Date skssqz = DateUtils.getLastDateOfYear(period);
        BillList billList = this.getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        // Must be cached before any dialog opens, since closedCallBack reloads the bill from this
        // id.
        this.getPageCache().put("detailId", String.valueOf(focusRowPkId));
        String fieldName = args.getFieldName();
        if (fieldName.equals("sharerate")) {
            // 分配比例修改按钮逻辑
            toShareRateUpdate(args);
            return;
        }
        // 字段名以str结尾时去掉后缀
        if (fieldName.endsWith("str")) {
            // Example: "incomestr" becomes "income", which is a key of ITEMNUMBERMAP.
            fieldName = fieldName.substring(0, fieldName.lastIndexOf("str"));
        }
        this.getPageCache().put("fieldName", fieldName);
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(focusRowPkId, "tccit_branch_share_bill");
        customParams.put("orgid", dyo.getString("org.id"));
        customParams.put(RuleTypeEnum.STANDBOOK.getName(), "1");
        // The launch-parameter map is reused on each click, so values from an earlier click are
        // removed before this row's values are added.
        customParams.remove("orgList");
        customParams.remove("hbfnszt");
        if (Objects.equals("0", dyo.get("hbfnszt"))) {
            // Rows with hbfnszt "0" get the independent and subordinate organizations plus 0,
            // matching the tax-organization filter closedCallBack uses for adjustments.
            List<Long> independentAndSubOrg = branchShareDialogService.getIndependentAndSubOrg(dyo.get("sumscheme.id"), skssqq);
            independentAndSubOrg.add(0L);
            customParams.put("orgList", independentAndSubOrg);
            customParams.put("hbfnszt", dyo.getString("hbfnszt"));
        }
        // A declaration-"2" row uses the head organization's list and overrides any list set just
        // above.
        if ("2".equals(dyo.getString("declaration"))) {
            List<Long> zjgFtzzList = branchShareDialogService.getZjgFtzzList(dyo.get("sumscheme.id"), skssqq);
            customParams.put("orgList", zjgFtzzList);
        }
        customParams.put("declaration", dyo.getString("declaration"));
        customParams.put("skssqq", DateUtils.format(skssqq));
        customParams.put("skssqz", DateUtils.format(skssqz));
        customParams.put("columnType", fieldName);
        customParams.put("entrytype", fieldName);
        // A field name that is not a map key puts null here.
        customParams.put("itemnumber", ITEMNUMBERMAP.get(fieldName));
        customParams.put("entryname", "tccit_branch_share_detail");
        String billstatus = dyo.getString("billstatus");
        customParams.put("billstatus", billstatus);
        // Status "B" or "C" opens the dialog read-only and asks it to show why editing is blocked;
        // any other status opens it for editing.
        boolean notEditAble = "B".equals(billstatus) || "C".equals(billstatus);
        OperationStatus operationStatus = notEditAble ? OperationStatus.VIEW : OperationStatus.EDIT;
        //单据状态为提交中或审核完成增加业务限制提示文案
        customParams.put("showNotEditableTips", notEditAble);
        PageShowCommon.showForm(operationStatus, ShowType.Floating, TCCIT_DETAIL_TZ_DIALOG, this.getView(), customParams, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (TCCIT_DETAIL_TZ_DIALOG.equals(actionId)) {
            String detailId = this.getPageCache().get("detailId");
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(Long.parseLong(detailId), "tccit_branch_share_bill");
            String fieldName = this.getPageCache().get("fieldName");
            // 获取当前页面的信息
            QFilter orgFilter = new QFilter("org", "=", dyo.getLong("org.id"));
            // 获取当前页面的时间数据
            String periodStr = this.getPageCache().get(PERIOD);

            Date period = DateUtils.stringToDate(periodStr);
            // 从上一年获取参数
            period = DateUtils.addYear(period, -1);
            Date skssqq = DateUtils.getFirstDateOfYear(period);
            QFilter startFilter = new QFilter("skssqq", "=", skssqq);
            Date skssqz = DateUtils.getLastDateOfYear(period);
            QFilter endFilter = new QFilter("skssqz", "=", skssqz);
            // 对应字段
            QFilter entrytypeFilter = new QFilter("entrytype", "=", fieldName);
            // Matches both the plain item number and its variant with "_" appended.
            QFilter itemnumberFilter = new QFilter("itemnumber", "=", ITEMNUMBERMAP.get(fieldName)).or(new QFilter("itemnumber", "=", ITEMNUMBERMAP.get(fieldName) + "_"));
            List<Long> independentAndSubOrg = branchShareDialogService.getIndependentAndSubOrg(dyo.get("sumscheme.id"), skssqq);
            List<Long> zjgFtzzList = branchShareDialogService.getZjgFtzzList(dyo.get("sumscheme.id"), skssqq);
            QFilter[] adjustFilter;
            // The adjustment query is narrowed by tax organization: independent and subordinate
            // organizations plus 0 for hbfnszt "0" bills, the head organization's list for
            // declaration "2", and no narrowing otherwise.
            if ("0".equals(dyo.getString("hbfnszt"))) {
                ArrayList<Long> taxorgList = new ArrayList<>();
                taxorgList.addAll(independentAndSubOrg);
                taxorgList.add(0L);
                QFilter taxorgFilter = new QFilter("taxorg", "in", taxorgList);
                adjustFilter = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
            } else if ("2".equals(dyo.getString("declaration"))) {
                QFilter taxorgFilter = new QFilter("taxorg", "in", zjgFtzzList);
                adjustFilter = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
            } else {
                adjustFilter = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
            }
            String selectPrope = "ruleid,entrytype,adjustamount,totalamount";
            DynamicObject[] adjustDetails = BusinessDataServiceHelper.load("tccit_adjust_detail", selectPrope, adjustFilter);
            BigDecimal amount;
            if (adjustDetails.length == 0) {
                // The fallback detail query drops the organization filter for hbfnszt "0" and
                // declaration-"2" bills and relies on the tax-organization list alone. For "0"
                // bills that list does not include the extra 0 used in the adjustment query.
                QFilter[] detailFilter;
                if (Objects.equals("0", dyo.get("hbfnszt"))) {
                    QFilter taxorgFilter = new QFilter("taxorg", "in", independentAndSubOrg);
                    detailFilter = new QFilter[]{taxorgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
                } else if ("2".equals(dyo.getString("declaration"))) {
                    QFilter taxorgFilter = new QFilter("taxorg", "in", zjgFtzzList);
                    detailFilter = new QFilter[]{startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
                } else {
                    detailFilter = adjustFilter;
                }
                // 若无相关调整数据，则显示为填列数据。
                DynamicObject[] deductTzDetails = BusinessDataServiceHelper.load("tccit_branch_share_detail", "amount,fetchamount", detailFilter);
                amount = Arrays.stream(deductTzDetails).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                // 取调整表的合计列作为三因素的取值
                amount = Arrays.stream(adjustDetails).map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            // Writes the amount into the column that was clicked, for example "income".
            dyo.set(fieldName, amount);
            RequestContext context = RequestContext.get();
            Date update = new Date();
            // The operator and operation time are recorded only when the dialog returns the text
            // "true"; the recomputed amount is saved in either case.
            if ("true".equals(evt.getReturnData())) {
                dyo.set("operator", context.getUserName());
                dyo.set("operatetime", DateUtils.formatHMS(update));
            }
            SaveServiceHelper.update(dyo);
        }
        if ("sharerate".equals(actionId)) {
            // The form returns the sum of the share rates; compareTo ignores scale, so 1.0000
            // counts as equal to 1, while a null result shows nothing.
            BigDecimal sumRate = (BigDecimal) evt.getReturnData();
            if (null != sumRate) {
                if (sumRate.compareTo(BigDecimal.ONE) != 0) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前分配比例合计值为%s，不等于1，请检查并修改分配比例明细数据", "BranchShareListPlugin_5", "taxc-tccit", new Object[]{}), sumRate.toPlainString()));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("当前分配比例合计值等于1，满足税法要求", "BranchShareListPlugin_6", "taxc-tccit", new Object[]{}));
                }
            }
        }
        // 数据采集回调
        if (BRANCH_SHARE_DIALOG.equals(actionId) && evt.getReturnData() != null) {
            Boolean success = (Boolean) evt.getReturnData();
            // Only a true result shows the tip; false leaves just the refresh below.
            if (success) {
                this.getView().showTipNotification(ResManager.loadKDString("采集成功，请重新计算分配比例！", "BranchShareListPlugin_7", "taxc-tccit", new Object[]{}));
            }
        }
        // Refreshes after every callback, so the list always shows saved values and rerunning
        // beforeBindData resynchronizes the bills.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 数据采集校验
     */
    private boolean validate(OperationResult operationResult, DynamicObject bill) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObject org = bill.getDynamicObject("org");
        collection.add(org);
        // 组织权限校验
        if (OrgCheckUtil.orgAuth(org.getString("id"), this.getView().getParentView(), collection, false)) {
            OperateErrorInfo ob = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            ob.setMessage(String.format(ResManager.loadKDString("%s:您暂无该组织权限，请重新选择组织", "BranchShareListPlugin_9", "taxc-tccit", new Object[]{}), org.getString("name")));
            operationResult.addErrorInfo(ob);
            return false;
        }
        if (OrgCheckUtil.orgEnable(null, collection, false)) {
            OperateErrorInfo ob = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            ob.setMessage(String.format(ResManager.loadKDString("%s:该组织未启用", "BranchShareListPlugin_10", "taxc-tccit", new Object[]{}), org.getString("name")));
            operationResult.addErrorInfo(ob);
            return false;
        }
        String billstatus = bill.getString("billstatus");
        if ("B".equals(billstatus)) {
            OperateErrorInfo ob = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            ob.setMessage(String.format(ResManager.loadKDString("%s:当前组织数据已提交，不支持数据采集", "BranchShareListPlugin_11", "taxc-tccit", new Object[]{}), org.getString("name")));
            operationResult.addErrorInfo(ob);
            return false;
        }
        if ("C".equals(billstatus)) {
            OperateErrorInfo ob = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            ob.setMessage(String.format(ResManager.loadKDString("%s:当前组织数据已审核，不支持数据采集", "BranchShareListPlugin_12", "taxc-tccit", new Object[]{}), org.getString("name")));
            operationResult.addErrorInfo(ob);
            return false;
        }
        String declaration = bill.getString("declaration");
        boolean participation = bill.getBoolean("participation");
        // Lowering the bill count keeps the head row out of the totals shown with the result,
        // since it produces no error message.
        if ("2".equals(declaration) && !participation) {
            operationResult.setBillCount(operationResult.getBillCount() - 1);
            return false;
        }
        String shareid = bill.getString("shareid");
        // The flag is compared as the text "false".
        if ("false".equals(shareid)) {
            OperateErrorInfo ob = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            ob.setMessage(String.format(ResManager.loadKDString("%s:当前分支机构不参与税款分摊，无需采集数据", "BranchShareListPlugin_14", "taxc-tccit", new Object[]{}), org.getString("name")));
            operationResult.addErrorInfo(ob);
            return false;
        }
        return true;
    }

    /**
     * Flags one bill unusable by id and saves it immediately.
     */
    private void updateDataUsable(long id) {
        DynamicObject usables = BusinessDataServiceHelper.loadSingle("tccit_branch_share_bill", new QFilter[]{
                new QFilter("id", "=", id)
        });
        usables.set("usable", "0");
        SaveServiceHelper.update(usables);
    }

    /**
     * Flags unusable every bill of the organization in the year except hbfnszt "0" bills, saved
     * immediately; nsztOrgHandler uses it for istaxpayer-"0" organizations that share.
     */
    private void updateDataUsable(long orgId, Date firstDateOfYear, Date lastDateOfYear) {
        QFilter qFilter1 = new QFilter("org", "=", orgId);
        QFilter qFilter2 = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);
        QFilter qFilter = new QFilter("hbfnszt", "!=", "0");
        DynamicObject[] usables = BusinessDataServiceHelper.load("tccit_branch_share_bill", "usable", new QFilter[]{
                qFilter1, qFilter2, qFilter
        });
        Arrays.stream(usables).forEach(e -> e.set("usable", "0"));
        SaveServiceHelper.update(usables);
    }

    /**
     * Flags unusable the scheme's bills in the year whose organization is outside the given list;
     * bills that are still in the list are set usable again later in the batch update.
     */
    private void updateDataUsable(List<Long> orgGroupOrgList, long groupId, Date firstDateOfYear, Date lastDateOfYear) {
        QFilter groupFilter = new QFilter("sumscheme", "=", groupId);
        QFilter orgFilter = new QFilter("org", "not in", orgGroupOrgList);
        QFilter periodFilter = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);
        DynamicObject[] usables = BusinessDataServiceHelper.load("tccit_branch_share_bill", "usable", new QFilter[]{
                orgFilter, groupFilter, periodFilter
        });
        Arrays.stream(usables).forEach(e -> e.set("usable", "0"));
        SaveServiceHelper.update(usables);
    }

}
