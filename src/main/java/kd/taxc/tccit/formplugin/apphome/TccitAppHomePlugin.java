/*
 * Drives the corporate income tax home page. On open it picks an org the user may access, then
 * caches the permitted org ids and the selected org id. It also caches a filing period per org,
 * derived from the tax calendar for the org's registered region. The code finds the region's
 * province and city, reads the deadline for the current month for this year, and picks the current
 * or previous month. Changing the org refreshes that cache and asks the grid container to refresh.
 */
package kd.taxc.tccit.formplugin.apphome;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 企业所得税应用主页
 */
public class TccitAppHomePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TccitAppHomePlugin.class);

    /**
     * Maps month numbers 1–12 to the tax-calendar column names, so the query below can select the
     * current month's deadline column.
     */
    private Map<Integer, String> monthMap = new HashMap<Integer, String>(){
        {
            put(1, "january");
            put(2, "february");
            put(3, "march");
            put(4, "april");
            put(5, "may");
            put(6, "june");
            put(7, "july");
            put(8, "august");
            put(9, "september");
            put(10, "october");
            put(11, "november");
            put(12, "december");
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The permitted ids are cached as JSON under "orgList", the same key
        // OrganizationCorporatePlugin reads from its parent cache.
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        List<Long> hasPermOrgList = OrgCheckUtil.hasPermOrgList(hasPermOrgs);
        getPageCache().put("orgList", SerializationUtils.toJsonString(hasPermOrgList));
        Object object = getModel().getValue("org");
        Long orgid = null;
        if (object == null) {
            // With no org on the model, a default is chosen from the request's current org among
            // the permitted ones; a null result leaves the org unset and skips refreshCache.
            orgid = OrgCheckUtil.setDefaultOrg(getView(), Long.valueOf(RequestContext.get().getOrgId()), hasPermOrgList);
            if(null == orgid){
                return;
            }
            //没有所选组织权限或作用域时，默认不选组织
            if(OrgCheckUtil.check(getView(), String.valueOf(orgid), "tccit", "qysds")) {
                orgid = null;
            }
        } else {
            orgid = ((DynamicObject) object).getLong("id");
        }
        getModel().setValue("org", orgid);
        refreshCache();
    }

    /**
     * Keeps the cached "org" id in step with the model and fills "period_<pk>" for the org; an
     * already cached period returns early, so the calendar is queried at most once per org for
     * this page cache.
     */
    private void refreshCache() {
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            getPageCache().remove("org");
            return;
        } else {
            getPageCache().put("org", org.getString("id"));
            if (getPageCache().get("period" + "_" + org.getPkValue()) != null) {
                return;
            }
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
                // A registeraddress of 0 means no region is set, so no period is cached and the
                // counts page shows zeros.
                if (result.getData().getLong("registeraddress") != 0) {
                    DynamicObject cityObject = getAdmindivision(
                            result.getData().getLong("registeraddress"));
                    if (cityObject == null) {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("请在基础资料设置维护该组织（%s）注册登记区域",
                                        "TccitAppHomePlugin_0", "taxc-tccit", new Object[0]),
                                        org.getString("name")));
                    } else {
                        // basedatafield is read as the division level: at level 1 the division is
                        // the province and cityid stays -1, which the city filter then compares
                        // against. At level 2 the parent is the province, and at level 3 two
                        // parents are climbed. Any other level leaves provinceid at 0.
                        long level = cityObject.getLong("basedatafield");
                        long provinceid = 0;
                        long cityid = -1;
                        if (level == 1) {
                            provinceid = cityObject.getLong("id");
                        } else if (level == 2) {
                            cityid = cityObject.getLong("id");
                            provinceid = cityObject.getLong("parent");
                        } else if (level == 3) {
                            cityid = cityObject.getLong("parent");
                            DynamicObject city = getAdmindivision(cityid);
                            provinceid = city.getLong("parent");
                        }
                        QFilter provinceFilter = new QFilter("entryentity.provinces", "=", provinceid);
                        QFilter cityFilter = new QFilter("entryentity.city", "=", cityid);
                        QFilter taxtypeFilter = new QFilter("entryentity.taxtype", "=", "2");
                        QFilter methodsFilter = new QFilter("entryentity.methods", "=", "1");
                        Date now = new Date();
                        // Date.getYear counts from 1900 and getMonth is zero-based, hence the
                        // additions to get the calendar year and the month 1–12.
                        int year = now.getYear() + 1900;
                        int month = now.getMonth() + 1;
                        QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));
                        // Looks for one calendar row matching the province, the city, taxtype "2",
                        // methods "1" and this year, and reads the current month's column as
                        // "date".
                        DynamicObject dynamicObjects = QueryServiceHelper.queryOne("tpo_tax_calendar",
                                "id, entryentity." + monthMap.get(month) + " as date",
                                new QFilter[]{provinceFilter, cityFilter, taxtypeFilter, methodsFilter, yearFilter});
                        if (dynamicObjects == null) {
                            // If no city-specific row exists, the query retries with the province
                            // alone.
                            dynamicObjects = QueryServiceHelper.queryOne("tpo_tax_calendar",
                                    "id, entryentity." + monthMap.get(month) + " as date",
                                    new QFilter[]{provinceFilter, taxtypeFilter, methodsFilter, yearFilter});
                        }
                        if (dynamicObjects != null) {
                            String datestr = dynamicObjects.getString("date");
                            try {
                                // Prefixes the year to the calendar's date string through a
                                // localized pattern and parses it in the Chinese year-month-day
                                // format; any parse failure is logged and no period is cached.
                                Date date = DateUtils.stringToDate(String.format(ResManager.loadKDString("%1$s年%2$s", "TccitAppHomePlugin_1","taxc-tccit",new Object[0]),year,datestr), DateUtils.YYYYMMDD_CHINESE);

                                String period;
                                // Once now is past the parsed deadline, taken as midnight of that
                                // day, the period is the current month; before it, the period is
                                // the previous month, both as yyyy-MM.
                                if (now.after(date)) {
                                    period = DateUtils.formatMonth(now);
                                } else {
                                    period = DateUtils.getLastMonthFirstDateStr("yyyy-MM");
                                }
                                getPageCache().put("period" + "_" + org.getPkValue(), period);
                            } catch (Exception e) {
                                logger.error("发生异常", e);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Reads the id, parent and level field of one administrative division; it returns null when no
     * row has that id.
     */
    private DynamicObject getAdmindivision(Long id) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject cityDynamicObject = QueryServiceHelper.queryOne("bd_admindivision",
                "id, parent, basedatafield", new QFilter[]{idFilter});
        return cityDynamicObject;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                // Only the first change entry is examined.
                DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                // Clearing the org is undone by restoring the cached org id, and the handler
                // returns without refreshing the cache or the view.
                if(null ==newOrg){
                    getView().getModel().setValue("org", getPageCache().get("org"));
                    return;
                }
                String neworgid = newOrg.getString("id");
                String appid = getView().getFormShowParameter().getAppId();
                // A true check rejects the new org, and the previously cached id is put back
                // before the cache and view refresh.
                if (OrgCheckUtil.check(getView(), neworgid, appid, "qysds")) {
                    getView().getModel().setValue("org", getPageCache().get("org"));
                }
            }
            refreshCache();
            refreshView();
        }
    }

    private void refreshView() {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap<String, Object>();
        // Calls the client-side "trigger" method of the gridcontainerap control with an empty
        // argument map.
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Lets the grid container request the same view refresh through a custom event.
        if ("refreshFromGridContainer".equals(e.getKey())) {
            refreshView();
        }
    }
}
