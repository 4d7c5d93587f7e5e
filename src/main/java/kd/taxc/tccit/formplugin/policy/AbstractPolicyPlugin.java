package kd.taxc.tccit.formplugin.policy;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * Base of the policy confirmation pages (annual, quarterly, branch). A new policy gets the data
 * they share: org and period, the declaration type of the org at the period end, the
 * registration type and the qualifications in effect during the period from the org's tax main
 * record; the annual policy also gets the accounting standard and industry, and takes its
 * yes/no items from last year's policy (yes when there is none). Each page then adds its own data
 * in initCustom. As an engine the page computes nothing here; the annual page makes its policy
 * when the one-key generation runs it.
 */
public abstract class AbstractPolicyPlugin extends AbstractFormPlugin implements IEngine {

    private static final String APITUDE_ENTRY = "apitudeentryentity";

    private static final List<String> APITUDE_FIELDS = Arrays.asList("apitudetype", "companytype", "profitmyear", "profittype",
            "apitudestartdate", "apitudeenddate", "yxsy");

    /** The icon shown beside a branch qualification row, by qualification type ("1" to "5"). */
    protected static final Map<String, String> ICONS = new HashMap<String, String>() {{
        put("1", "/icons/pc/apitude/rjjcdlqy.png");
        put("2", "/icons/pc/apitude/jsxjxfwqy.png");
        put("3", "/icons/pc/apitude/ssyhqylx.png");
        put("4", "/icons/pc/apitude/gxjsqylx.png");
        put("5", "/icons/pc/apitude/qtzzqylx.png");
    }};

    /** Declaration types of a head office that collects a summary group. */
    private static final List<String> GROUP_TYPES = Arrays.asList("210", "220", "230");

    /**
     * Fills the shared data of a new policy of the entity for the org (id as text) and period
     * (dates as text), then the page's own data.
     */
    protected void initCommonData(String entity, String orgid, String startDate, String endDate, Boolean isYear) {
        // The dates are text here and Date after this. The declaration type lookup gets the text
        // endDate, not the parsed end.
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        IDataModel model = getModel();
        // Every value up to endInit is set as initialisation. initCustom runs after endInit and
        // the view refresh, so what it sets is outside this block.
        model.beginInit();
        model.setValue("orgid", Long.parseLong(orgid));
        model.setValue("startdate", start);
        model.setValue("enddate", end);
        // The declaration type is the org's type at the period end, not at the start.
        model.setValue("declaretype", DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate));
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(orgid);
        // Without a tax main record, the registration type, the annual fields and the
        // qualification entry are left untouched; the entry is not even cleared.
        if (taxMain != null) {
            model.setValue("registertype", taxMain.getDynamicObject("registertype"));
            if (Boolean.TRUE.equals(isYear)) {
                model.setValue("accountingstandards", taxMain.getDynamicObject("accountingstandards"));
                model.setValue("codeandname", taxMain.getDynamicObject("codeandname"));
            }
            initApitude(model, taxMain, start, end);
        }
        if (Boolean.TRUE.equals(isYear)) {
            initLastYearItems(model, entity, orgid, start, end);
        }
        model.endInit();
        getView().updateView();
        initCustom(orgid, startDate, endDate);
    }

    /**
     * Fills the page's own data of a new policy.
     */
    public abstract void initCustom(String orgid, String startDate, String endDate);

    /**
     * Shows the summary group of the policy only to a head office that collects one.
     */
    protected void setChildVisible() {
        // A null declaration type is not in the list, so the group stays hidden.
        getView().setVisible(GROUP_TYPES.contains((String) getModel().getValue("declaretype")), "treeentryentity");
    }

    @Override
    public void runEngine(EngineModel model) {
    }

    /**
     * Copies the tax main record's qualifications whose validity overlaps the period.
     */
    private void initApitude(IDataModel model, DynamicObject taxMain, Date start, Date end) {
        // Cleared first, so running this again does not add the same qualifications twice.
        model.deleteEntryData(APITUDE_ENTRY);
        for (DynamicObject apitude : taxMain.getDynamicObjectCollection(APITUDE_ENTRY)) {
            Date apitudeStart = apitude.getDate("apitudestartdate");
            Date apitudeEnd = apitude.getDate("apitudeenddate");
            // A qualification is kept when its validity overlaps the period, ends included: for
            // 2024-01-01 to 2024-12-31, one ending 2024-01-01 is copied. A missing start or end
            // counts as open.
            if (apitudeStart != null && apitudeStart.compareTo(end) > 0 || apitudeEnd != null && apitudeEnd.compareTo(start) < 0) {
                continue;
            }
            int row = model.createNewEntryRow(APITUDE_ENTRY);
            for (String field : APITUDE_FIELDS) {
                // The entry rows use the same field names as the tax main record's entry.
                model.setValue(field, apitude.get(field), row);
            }
        }
    }

    /**
     * Takes every yes/no item from last year's policy of the org, yes when there is none.
     */
    private void initLastYearItems(IDataModel model, String entity, String orgid, Date start, Date end) {
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        // Last year's policy must have exactly this period shifted back one year. One of another
        // length is not found, and every item then becomes yes.
        QFilter dateFilter = new QFilter("startdate", QCP.equals, DateUtils.addYear(start, -1))
                .and(new QFilter("enddate", QCP.equals, DateUtils.addYear(end, -1)));
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{orgFilter, dateFilter});
        // queryOne reads only the id, so the whole policy is loaded to read its yes/no values.
        DynamicObject lastPolicy = found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), entity);
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof BooleanProp) {
                // Every boolean property of the model's main entity type is set, not only the
                // policy items.
                model.setValue(property.getName(), lastPolicy == null ? Boolean.TRUE : lastPolicy.get(property.getName()));
            }
        }
    }
}
