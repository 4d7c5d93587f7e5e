/*
 * Backs the list page of the asset depreciation and amortization ledger. Toolbar operations load
 * the selected ledger rows, set one marker field on each and save them. Data sync opens an
 * organization picker; for each chosen org, closedCallBack submits a pool task that rebuilds that
 * org's ledger rows from the diff-result entity, keeps a few user-maintained fields and links the
 * diff rows back through parentid. The per-org futures are parked in the static map under the page
 * id, and clientCallBack, which must run after closedCallBack stores them, waits on them before
 * refreshing the list. The plugin also narrows the asset-type F7 filter and drops every status
 * filter from the list query.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 汇缴资产折旧摊销台账
 */
public class GatherAssetsZjTxListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(GatherAssetsZjTxListPlugin.class);

    /**
     * Ledger entity whose rows are marked, deleted and rebuilt here; its metadata is also used to
     * load the selected rows.
     */
    private static final String TCCIT_HJZCZJTX_ACCOUNT = "tccit_hjzczjtx_account";
    /**
     * Source entity read per org during sync; its rows are grouped by org id and asset number, and
     * each group yields one ledger row.
     */
    private static final String DIFF_RESULT_ENTITY = "tccit_tax_acce_diff";

    private static final String TOOLBARAP = "toolbarap";
    private static final String BILLLISTAP = "billlistap";

    private static final String JSZJTXLXBN = "jszjtxlxbn";
    private static final String DATASYNBN = "datasynbn";
    private static final String SYQZC = "syqzc";
    private static final String BZSRXCDZC = "bzsrxcdzc";
    private static final String NO_YFXCDWXZC = "noyfxcdwxzc";
    private static final String YES_YFXCDWXZC = "yesyfxcdwxzc";

    /**
     * Operate keys that need a selection and go through load-then-update; JSZJTXLXBN is validated
     * and saved too but changes no field and skips the refresh.
     */
    private static final Set<String> bnts = Sets.newHashSet(SYQZC, BZSRXCDZC, NO_YFXCDWXZC, YES_YFXCDWXZC,JSZJTXLXBN);

    /**
     * Passed as a custom parameter to the F7 of the asset-type filter field.
     */
    private static final List<String> suzclbNumber = Lists.newArrayList("701020101", "701020102", "701020103", "701020104", "701020105"
            , "701020106", "701020201", "701020202", "701020301", "701020302", "701020303", "701020304"
            , "701020305", "701020306", "701020307", "701020308", "701020401", "701020402", "701020403"
            , "701020404", "701020405", "701020501", "701020502");

    /**
     * Shared by every instance of this list plugin; each data sync puts one future per chosen
     * org under its page id, and clientCallBack of that page takes them out and waits on them.
     */
    private static final Map<String, List<Future>> futuresByPage = new ConcurrentHashMap<>();

    @Override
    public void registerListener(EventObject e) {
        // The operations triggered from this toolbar reach afterDoOperation under their operate
        // keys.
        addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();

        BillList billlist = this.getControl(BILLLISTAP);
        ListSelectedRowCollection list = billlist.getSelectedRows();

        if (bnts.contains(key)) {
            // 部分功能按钮校验
            if (CollectionUtils.isEmpty(list)) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条数据", "GatherAssetsZjTxListPlugin_0", "taxc-tccit"));
                return;
            }
            // Loads full objects for the selected primary keys so that the later update writes
            // complete rows.
            DynamicObject[] totalassetsMes = BusinessDataServiceHelper.load(list.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType(TCCIT_HJZCZJTX_ACCOUNT));

            // Each key below writes one value to the same field on every loaded row; for example
            // SYQZC stores the key string itself in glqtnstzsx.
            if (SYQZC.equals(key)) {
                Arrays.stream(totalassetsMes).forEach(i -> i.set("glqtnstzsx", SYQZC));
            }
            if (BZSRXCDZC.equals(key)) {
                Arrays.stream(totalassetsMes).forEach(i -> i.set("glqtnstzsx", BZSRXCDZC));
            }
            if (NO_YFXCDWXZC.equals(key)) {
                Arrays.stream(totalassetsMes).forEach(i -> i.set("yfxcdwxzc", '0'));
            }
            if (YES_YFXCDWXZC.equals(key)) {
                Arrays.stream(totalassetsMes).forEach(i -> i.set("yfxcdwxzc", '1'));
            }
            // Runs for all five keys in bnts, including JSZJTXLXBN, which set nothing above.
            SaveServiceHelper.update(totalassetsMes);

            if (!JSZJTXLXBN.equals(key)) {
                // 清除选中并刷新列表
                billlist.clearSelection();
                billlist.refresh();
            }
        }
        // 处理数据同步功能
        if (DATASYNBN.equals(key)) {
            // 弹出组织选择列表
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
            // The chosen orgs come back in closedCallBack under action id DATASYNBN through the
            // close callback set below.
            showParameter.setCustomParam("orgViewSchemeNumber", "40");
            showParameter.getCustomParams().put("orgFuncId", "40");
            showParameter.setCaption(ResManager.loadKDString("选择组织进行数据同步", "GatherAssetsZjTxListPlugin_1", "taxc-tccit"));
            showParameter.setCloseCallBack(new CloseCallBack(this, DATASYNBN));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        // Custom params are set only for the asset-type field; other fields keep whatever the
        // event already had.
        Map<String, Object> newHashMap = Maps.newHashMap();
        // 资产类别
        if ("taxassetstype.name".equals(name)) {
            newHashMap.put("type", "zcajust");
            newHashMap.put("suzclbNumber", suzclbNumber);
            args.setCustomParams(newHashMap);
        }

    }

    /**
     * 数据同步页面组织返回的参数，进行数据数据同步
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // 数据同步回调
        if (DATASYNBN.equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
            this.getView().showSuccessNotification(ResManager.loadKDString("数据同步开始，请稍候", "GatherAssetsZjTxListPlugin_2", "taxc-tccit"), 3000);

            // Collects only this run's per-org tasks for this page so clientCallBack waits on them;
            // the nested parentid tasks are never added here, so they may still be
            // running when the list refreshes.
            List<Future> pageFutures = new ArrayList<>();

            for (Object primaryKeyValue : primaryKeyValues) {
                // One task per chosen org; tasks for different orgs may run at the same time.
                Future<Object> futrue = ThreadPoolsService.getInstance().submitFutrue(() -> {
                    // The same org filter is reused for the diff load, the backup query and the
                    // ledger delete.
                    QFilter[] filters = {new QFilter("org", "=", primaryKeyValue)};
                    DynamicObject[] load = BusinessDataServiceHelper.load(DIFF_RESULT_ENTITY, "id,parentid,org,assetsnumber,assetsname,postingdate,taxassetstype,zctype", filters);
                    if (ArrayUtils.isNotEmpty(load)) {
                        // 先把parentid置空
                        Arrays.stream(load).forEach(i -> i.set("parentid", 0));
                        SaveServiceHelper.save(load);
                    }
                    // 在删除前将账表中部分不同步的字段进行备份
                    DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_HJZCZJTX_ACCOUNT, "assetsnumber,buytime,glqtnstzsx,yfxcdwxzc,jszjtxlx", filters);
                    // Keyed by asset number alone because the filter already limits the query to
                    // one org. Collectors.toMap throws on a repeated asset number, which fails the
                    // task before the delete runs, so that org's ledger rows stay in place.
                    Map<String, DynamicObject> map = query.stream().collect(Collectors.toMap(d -> d.getString("assetsnumber"), d -> d));

                    // Removes every ledger row of the org; if the org has no diff rows, it is left
                    // with none.
                    DeleteServiceHelper.delete(TCCIT_HJZCZJTX_ACCOUNT, filters);

                    if (ArrayUtils.isNotEmpty(load)) {
                        Map<String, List<DynamicObject>> diffDyos = new HashMap<>();
                        List<DynamicObject> gatherAssetsObjects = Lists.newArrayList();

                        // The first diff row for a key creates the ledger row from its fields;
                        // later rows only join the group. Three diff rows for org 10 and asset A
                        // share key "10_A" and give one ledger row with a group of three.
                        for (DynamicObject dyo : load) {
                            String mapKey = dyo.getString("org.id") + "_" + dyo.getString("assetsnumber");
                            List<DynamicObject> values = diffDyos.get(mapKey);
                            if (CollectionUtils.isEmpty(values)) {
                                diffDyos.put(mapKey, Lists.newArrayList(dyo));
                                DynamicObject gatherAssets = BusinessDataServiceHelper.newDynamicObject(TCCIT_HJZCZJTX_ACCOUNT);
                                // The backup may be null for a new asset; setProperty then leaves
                                // the kept fields at their defaults.
                                setProperty(dyo, gatherAssets, map.get(dyo.getString("assetsnumber")));
                                gatherAssetsObjects.add(gatherAssets);
                            } else {
                                values.add(dyo);
                                diffDyos.put(mapKey, values);
                            }
                        }
                        // 持久化数据
                        SaveServiceHelper.save(gatherAssetsObjects.toArray(new DynamicObject[]{}));
                        // 更新差异分录,处理子表与主表关系
                        for (DynamicObject gatherAssets : gatherAssetsObjects) {
                            // One task per ledger row writes its pk into parentid on that row's
                            // own group; the groups share no rows, and diffDyos is only read from
                            // here on.
                            ThreadPoolsService.getInstance().submitFutrue(() -> {
                                // setProperty copied org and assetsnumber from the group's first
                                // diff row, so this key matches the one built during grouping.
                                String mapKey = gatherAssets.getString("org.id") + "_" + gatherAssets.getString("assetsnumber");
                                List<DynamicObject> dynamicObjects = diffDyos.get(mapKey);
                                dynamicObjects.forEach(i -> i.set("parentid", gatherAssets.getPkValue()));
                                SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[]{}));
                                return null;
                            });
                        }
                    }
                    return null;
                });
                pageFutures.add(futrue);
            }
            // A second sync on the same page before clientCallBack runs replaces the earlier list
            // under the same page id.
            futuresByPage.put(this.getView().getPageId(), pageFutures);
            // clientCallBack later receives this name and collects the futures stored just above.
            this.getView().addClientCallBack("datasync_callback");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("datasync_callback".equals(e.getName())) {
            // remove lets each stored list be consumed once; when nothing is stored, the list is
            // still refreshed and success is shown.
            List<Future> pageFutures = futuresByPage.remove(this.getView().getPageId());
            boolean failed = false;
            if (pageFutures != null) {
                // Every future is awaited even after one fails, so the refresh waits for all
                // per-org tasks; any exception, including the task's own wrapped failure, marks
                // the run as failed.
                for (Future future : pageFutures) {
                    try {
                        future.get();
                    } catch (Exception exception) {
                        failed = true;
                        logger.error("同步汇缴资产折旧摊销台账时错误：", exception);
                    }
                }
            }
            BillList billlist = this.getControl(BILLLISTAP);
            billlist.clearSelection();
            billlist.refresh();
            if (failed) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据同步失败", "GatherAssetsZjTxListPlugin_4", "taxc-tccit"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("数据同步完成", "GatherAssetsZjTxListPlugin_3", "taxc-tccit"), 3000);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider removes every filter whose property is "status" before the query;
        // setQFilters keeps the provider's stored filters equal to the returned list.
        args.setListDataProvider(
                new ListDataProvider() {
                    @Override
                    public List<QFilter> getQFilters() {
                        List<QFilter> qFilters = super.getQFilters();
                        List<QFilter> collect = qFilters.stream().filter(qf -> !("status".equals(qf.getProperty()))).collect(Collectors.toList());
                        super.setQFilters(collect);
                        return collect;
                    }
                }
        );
    }

    /**
     * Copies the identity fields from the first diff row of a group, enables the row, then
     * restores the fields backed up from the deleted ledger row when there is one.
     */
    private void setProperty(DynamicObject dyo, DynamicObject gatherAssets, DynamicObject dynamicObject) {
        gatherAssets.set("org", dyo.get("org"));
        gatherAssets.set("assetsnumber", dyo.get("assetsnumber"));
        gatherAssets.set("assetsname", dyo.get("assetsname"));
        gatherAssets.set("postingdate", dyo.get("postingdate"));
        gatherAssets.set("taxassetstype", dyo.get("taxassetstype"));
        gatherAssets.set("zctype", dyo.get("zctype"));
        gatherAssets.set("enable", "1");
        // When there is no backup, buytime, glqtnstzsx, yfxcdwxzc and jszjtxlx stay at the new
        // object's defaults.
        if (dynamicObject != null){
            gatherAssets.set("buytime", dynamicObject.get("buytime"));
            gatherAssets.set("glqtnstzsx", dynamicObject.get("glqtnstzsx"));
            gatherAssets.set("yfxcdwxzc", dynamicObject.get("yfxcdwxzc"));
            gatherAssets.set("jszjtxlx", dynamicObject.get("jszjtxlx"));
        }
    }
}
