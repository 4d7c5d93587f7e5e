/*
 * Runs AccountingCaliberService for year-account rules in small batches. getValue splits ruleList
 * into chunks of two, and executor handles one chunk: it computes the detail rows for each rule
 * that has an item and a target entity, then appends them to the shared saveDetails list. executor
 * itself returns an empty list, so results reach the caller only through saveDetails.
 */
package kd.taxc.tccit.business.engine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.AccountingCaliberService;

public class YearAccGetDataTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(YearAccGetDataTask.class);

    private List<DynamicObject> ruleList;

    /**
     * This list is shared with the caller; each processed rule appends one list of detail rows,
     * and CopyOnWriteArrayList supports adds from several threads at once.
     */
    private CopyOnWriteArrayList<List<DynamicObject>> saveDetails;

    private EngineModel model;

    private Long taxOrgid;

    private YearAccEngine yearAccEngine;

    /**
     * Sets the chunk size used by getValue; for example, five rules become chunks of 2, 2 and 1.
     */
    private static final int SQL_SIZE = 2;

    public YearAccGetDataTask(List<DynamicObject> ruleList,
            CopyOnWriteArrayList<List<DynamicObject>> saveDetails, EngineModel model, Long taxOrgid,
            YearAccEngine yearAccEngine) {
        this.ruleList = ruleList;
        this.saveDetails = saveDetails;
        this.model = model;
        this.taxOrgid = taxOrgid;
        this.yearAccEngine = yearAccEngine;
    }

    /**
     * Lists.partition returns consecutive sublist views of ruleList, so the chunks follow the rule
     * order.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(ruleList, SQL_SIZE);
    }

    //核算口径
    @Override
    public List<DynamicObject> executor(List<DynamicObject> list) {
        // One service instance is reused for all the rules in this chunk.
        AccountingCaliberService accountingCaliber = new AccountingCaliberService();
        for (DynamicObject rule : list) {
            String serialno = UUID.randomUUID().toString();
            String type = rule.getString("type");
            DynamicObject item = rule.getDynamicObject("item");
            // Rules without an item are skipped, because both the entity name and the calculation
            // depend on the item number.
            if (item == null) {
                continue;
            }
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            //计算年度表
            String entityname = yearAccEngine.getEntityName(rule.getDynamicObject("item").getString("number"), type);
            if (StringUtil.isNotBlank(entityname)) {
                saveDetails.add(accountingCaliber.execute(model, taxOrgid, entryentity, serialno, entityname));
            }

        }
        // Always returns an empty list; the computed rows are available only through saveDetails.
        return new ArrayList<>(0);
    }
}
