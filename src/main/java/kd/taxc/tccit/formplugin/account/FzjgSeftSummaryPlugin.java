/*
 * Builds and shows, for one organization and tax period, how corporate income tax is split across
 * branch offices. calc clears the period's branch summary and finds the latest filed declaration
 * through getYjLastSbbid. It multiplies each branch row of that declaration by a total from the
 * consolidated summary and saves the result as a new branch summary. buildForm then copies the
 * saved summary into the form grid. If a branch row is marked as the independent production
 * department, its share is also written back into the consolidated summary's "3d" row.
 * getNodeDependentOn declares HznsqySeftSummaryPlugin as this node's prerequisite, because calc
 * reads that plugin's summary.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.DraftService;

public class FzjgSeftSummaryPlugin extends AbstractEngine implements HyperLinkClickListener , Observer {
    private static final String ENTRYENTITY = "entryentity";
    private static final String ITEMNO = "itemno";
    private static final String AMOUNT = "amount";
    private static final String ORGID = "orgid";
    private static final String TCCIT_SEFT_FZJG_SUMMARY = "tccit_seft_fzjg_summary";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TCCIT_QYSDS_FZJGXX = "tccit_qysds_fzjgxx_dyn";
    private static final String TCCIT_SEFT_HZNSQY_SUMMARY = "tccit_seft_hznsqy_summary";

    /**
     * Recalculates only when canReCalc allows it. The grid is then loaded from whatever summary is
     * stored, which may come from an earlier calculation.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)){
            calc(customParams);
        }
        buildForm();
    }

    /**
     * Observer entry point: it recalculates and saves without touching the form.
     */
    @Override
    public void calcSummery(Map<String, Object> params) {
        calc(params);
    }

    /**
     * Nothing happens if no summary matches the org and the exact period bounds, and the grid and
     * header totals are also left as they are when the summary has no entries.
     */
    private void buildForm() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        DynamicObject zjgSummary = QueryServiceHelper.queryOne(TCCIT_SEFT_FZJG_SUMMARY, "id", new QFilter[]{orgFilter, dateFilter});
        if(zjgSummary == null){
            return;
        }
        // queryOne fetched only the id, so the full object is loaded to reach its entry rows.
        zjgSummary = BusinessDataServiceHelper.loadSingle(zjgSummary.get("id"), TCCIT_SEFT_FZJG_SUMMARY);
        DynamicObjectCollection query = zjgSummary.getDynamicObjectCollection(ENTRYENTITY);
        if (query.size()>0){
            IDataModel model = this.getModel();
            // Clearing the grid and then creating exactly one row per saved entry keeps grid row i
            // paired with entry i in the loop below.
            model.deleteEntryData(ENTRYENTITY);
            model.batchCreateNewEntryRow(ENTRYENTITY,query.size());
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
            DynamicObjectType dot = entryEntity.getDynamicObjectType();
            model.setValue("fzjgdydynssdse", zjgSummary.get("fzjgdydynssdse"));
            model.setValue("ynssdse", zjgSummary.get("ynssdse"));
            int rowIndex=0;
            for (DynamicObject object : query){
                DynamicObject data = entryEntity.get(rowIndex);
                // Item numbers are renumbered 1..n from the row position and are not copied from
                // the stored entry.
                dot.getProperty(ITEMNO).setValueFast(data,(rowIndex+1)+"");
                dot.getProperty("yysr").setValueFast(data,object.get("yysr"));
                dot.getProperty("zgxc").setValueFast(data,object.get("zgxc"));
                dot.getProperty("zcze").setValueFast(data,object.get("zcze"));
                dot.getProperty("fpbl").setValueFast(data,object.get("fpbl"));
                dot.getProperty("fpsdse").setValueFast(data,object.get("fpsdse"));
                dot.getProperty("tyshxydm").setValueFast(data,object.get("tyshxydm"));
                dot.getProperty("fzjgmc").setValueFast(data,object.get("fzjgmc"));
                rowIndex++;
            }
            this.getView().updateView(ENTRYENTITY);
        }

    }

    /**
     * The org id and both period bounds arrive as strings in the params. Dates are parsed here,
     * but getYjLastSbbid receives the raw strings.
     */
    private void calc(Map<String, Object> customParams){
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        Object sbbId = getYjLastSbbid((String) customParams.get(ORGID),(String) customParams.get(SKSSQQ),(String) customParams.get(SKSSQZ));
        // The old summary is cleared before the declaration check, so if no declaration is found
        // the period ends up with no summary and buildForm shows nothing.
        DraftService.clearCurrentPeriod(TCCIT_SEFT_FZJG_SUMMARY,orgid, skssqq, skssqz);
        if (sbbId!=null){
            // Skips branch rows whose name is "0" or a single space, and keeps only rows of the
            // found declaration.
            QFilter qFilter = new QFilter("fzjgmc", "!=", "0").and("fzjgmc", "!=", " ").and(new QFilter("sbbid", "=", String.valueOf(sbbId)));
            DynamicObjectCollection fzobjs = QueryServiceHelper.query(TCCIT_QYSDS_FZJGXX, "id,ewblxh,ewblname,sbbid,fzjgnsrsbh,fzjgmc,fzjgsrze,fzjggzze,fzjgzcze,fpbl,fpse,rownumber,xsmzdfjmfd,xsmzdfyhje,fzjgxsqyxyhqk", qFilter.toArray());
            // Only the participation flag of this share bill is read below. It chooses which total
            // the ratios multiply.
            QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", new Object[]{orgid, skssqq, skssqz, "2"});
            DynamicObject rate = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate,participation", new QFilter[]{filter});
            DynamicObject zjgSummary = BusinessDataServiceHelper.newDynamicObject(TCCIT_SEFT_FZJG_SUMMARY);
            zjgSummary.set(ORGID,orgid);
            zjgSummary.set(SKSSQQ,skssqq);
            zjgSummary.set(SKSSQZ,skssqz);
            // fzjgdydYnsdse is the consolidated summary's "3c" amount, and ynssdse is its "3"
            // amount rounded to 2 places. Each is zero when that row is missing.
            BigDecimal fzjgdydYnsdse = getFzjgdydYnsdse(orgid, skssqq, skssqz);
            zjgSummary.set("fzjgdydynssdse",fzjgdydYnsdse);
            BigDecimal ynssdse = getFzjgdydYnsdse(orgid, skssqq, skssqz,new BigDecimal("1"));
            zjgSummary.set("ynssdse", ynssdse);
            DynamicObjectCollection sum = zjgSummary.getDynamicObjectCollection(ENTRYENTITY);
            int index=0;
            // Localized marker text. A branch name containing it gets the "3d" write-back below.
            String fzjgmc=ResManager.loadKDString("（独立生产经营部门）","FzjgSeftSummaryPlugin_0", "taxc-tccit",new Object[0]);
            int size = fzobjs.size();
            BigDecimal ftseSum=BigDecimal.ZERO;
            for (DynamicObject item : fzobjs){
                DynamicObject dynamicObject = sum.addNew();
                dynamicObject.set("fzjgmc",item.get("fzjgmc"));
                dynamicObject.set("tyshxydm",item.get("fzjgnsrsbh"));
                dynamicObject.set("yysr",item.get("fzjgsrze"));
                dynamicObject.set("zgxc",item.get("fzjggzze"));
                dynamicObject.set("zcze",item.get("fzjgzcze"));
                dynamicObject.set("fpbl",item.get("fpbl"));
                BigDecimal multiply;
                // Example: a total of 1000.00 and fpbl 0.3333 give 333.33. A null fpbl counts as
                // zero, so that row's share is 0.00.
                if (Objects.nonNull(rate) && rate.getBoolean("participation")) {
                     multiply = ynssdse.multiply(item.get("fpbl")==null? BigDecimal.ZERO :item.getBigDecimal("fpbl")).setScale(2, BigDecimal.ROUND_HALF_UP);
                }else {
                     multiply = fzjgdydYnsdse.multiply(item.get("fpbl")==null? BigDecimal.ZERO :item.getBigDecimal("fpbl")).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                dynamicObject.set("fpsdse",multiply);
                // This receives the multiplied share before any last-row adjustment, so a marked
                // branch in the last position passes its product, not the remainder.
                if (item.getString("fzjgmc")!=null && item.getString("fzjgmc").contains(fzjgmc)){
                    updateZjgRow3d(dynamicObject.getBigDecimal("fpsdse"),customParams);
                }
                dynamicObject.set("itemno",(index+1)+"");
                // the last row takes the remainder so the rows add up to the total
                if (size-1==index){
                    dynamicObject.set("fpsdse", fzjgdydYnsdse.subtract(ftseSum));
                }else{
                    ftseSum=multiply.add(ftseSum);
                }
                index++;
            }
            // The summary is saved even when no branch rows matched, giving a record with an empty
            // entry list.
            SaveServiceHelper.save(new DynamicObject[]{zjgSummary});
        }

    }

    /**
     * Returns the "3c" amount as stored, without rounding, or zero when that row is missing.
     */
    private BigDecimal getFzjgdydYnsdse(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        QFilter qFilter = new QFilter("itemtype","=","3c");
        DynamicObject hznsqy_summary = QueryServiceHelper.queryOne(TCCIT_SEFT_HZNSQY_SUMMARY, "itemtype,id,amount", new QFilter[]{orgFilter, dateFilter,qFilter});
        return Objects.isNull(hznsqy_summary)? BigDecimal.ZERO : hznsqy_summary.getBigDecimal(AMOUNT);
    }

    /**
     * Returns the "3" amount times rate, rounded half up to 2 places, or zero when that row is
     * missing. calc passes 1, so only the rounding applies.
     */
    private BigDecimal getFzjgdydYnsdse(Long orgid, Date skssqq, Date skssqz,BigDecimal rate) {
        BigDecimal amount=BigDecimal.ZERO;
        QFilter orgFilter = new QFilter(ORGID,"=",orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        QFilter qFilter = new QFilter("itemtype","=","3");
        DynamicObject hznsqy_summary = QueryServiceHelper.queryOne(TCCIT_SEFT_HZNSQY_SUMMARY, "itemtype,id,amount", new QFilter[]{orgFilter, dateFilter,qFilter});
        if (hznsqy_summary!=null){
            amount=hznsqy_summary.getBigDecimal(AMOUNT).multiply(rate).setScale(2,BigDecimal.ROUND_HALF_UP);
        }
        return amount;
    }

    /**
     * Loads every consolidated summary row matching DraftService.getQfilters and keys them by
     * itemtype, so a later duplicate replaces an earlier one. It sets "3d" to the branch share and
     * recomputes "5" as 3a + 3b + 3d + 4, counting missing rows as zero.
     */
    private void updateZjgRow3d(BigDecimal fpsdse,Map<String, Object> customParams) {
        ArrayList<QFilter> qfilters = DraftService.getQfilters(customParams);
        Object[] ids = QueryServiceHelper.query(TCCIT_SEFT_HZNSQY_SUMMARY, "id", qfilters.toArray(new QFilter[qfilters.size()])).stream().map(s -> s.getLong("id")).toArray();
        DynamicObject[] zjgSummarys = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TCCIT_SEFT_HZNSQY_SUMMARY));
        if (zjgSummarys!=null && zjgSummarys.length>0){
            Map<String, DynamicObject> collect = Arrays.stream(zjgSummarys).collect(Collectors.toMap(a -> a.getString("itemtype"), b -> b, (m, n) -> n));
            DynamicObject object = collect.get("3d");
            if (object!=null){
                object.set(AMOUNT,fpsdse);
            }
            BigDecimal amount3a = collect.get("3a")==null?BigDecimal.ZERO: collect.get("3a").getBigDecimal(AMOUNT);
            BigDecimal amount3b = collect.get("3b")==null?BigDecimal.ZERO: collect.get("3b").getBigDecimal(AMOUNT);
            // Read after the set above, so this is the new share whenever a "3d" row exists.
            BigDecimal amount3d = collect.get("3d")==null?BigDecimal.ZERO: collect.get("3d").getBigDecimal(AMOUNT);
            BigDecimal amount4 = collect.get("4")==null?BigDecimal.ZERO: collect.get("4").getBigDecimal(AMOUNT);
            // A row with itemtype "5" must be among the loaded rows, because set is called without
            // a null check.
            collect.get("5").set(AMOUNT, amount3a.add(amount3d).add(amount3b).add(amount4));
            SaveServiceHelper.save(zjgSummarys);
        }
    }

    /**
     * Moves the search start to the first day of the quarter containing the period end when the
     * tax limit is "ajsb", or of its month when it is "aysb", and otherwise keeps skssqq. It
     * returns the id of the "qysdsjb" declaration found in that range, or null.
     */
    private Object getYjLastSbbid(String orgid, String skssqq, String skssqz) {
        String taxLimit = TaxBaseDataUtils.getTaxLimit("qysds", Long.valueOf(orgid));
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        if (StringUtil.equals(taxLimit, "ajsb")) {
            start = DateUtils.getFirstDateOfSeason(end);
        } else if (StringUtil.equals(taxLimit, "aysb")) {
            start = DateUtils.getFirstDateOfMonth(end);
        }
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(orgid, "qysdsjb", DateUtils.format(start), skssqz, null);
        return dynamicObject==null?null:dynamicObject.get("id");
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        DraftService.clearCurrentPeriod(TCCIT_SEFT_FZJG_SUMMARY, orgid, skssqq, skssqz);
    }


    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>() {{
            put(FzjgSeftSummaryPlugin.class.getSimpleName(), Collections.singletonList(HznsqySeftSummaryPlugin.class.getSimpleName()));
        }};
    }
}
