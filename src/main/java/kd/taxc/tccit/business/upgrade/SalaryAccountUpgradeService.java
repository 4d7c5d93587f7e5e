/*
 * Migrates salary ledger rows from tccit_salary_account into tccit_salary_intededuct records, 300
 * source rows at a time in id order. Each source row yields one actual-payment record, plus one
 * more for each of its last-year bonus, benefit allowance and untaxed salary amounts that is
 * non-zero. The source row is then marked migrated, so later batches and the final check skip it.
 * Saves run under one new transaction handle that is committed after each batch. An exception
 * marks the handle for rollback and becomes the returned message.
 */
package kd.taxc.tccit.business.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class SalaryAccountUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is set only when the run returns its success message; any other text is a failure.
        String message = update();
        result.setSuccess(ResManager.loadKDString("工资薪金台账数据迁移成功", "SalaryAccountUpgradeService_0", "taxc-tccit", new Object[] {}).equals(message));
        result.setLog(message);
        return result;
    }

    
    public String update() {
        TXHandle h = TX.requiresNew();
        try {
        	DynamicObject[] load=getCollection(0L);
        	// The loop ends once a batch load returns no unmigrated rows.
        	while(load.length>0) {
        		//源数据
        		List<DynamicObject> oldList=new ArrayList<>(300);
        		//新数据
        		List<DynamicObject> newList=new ArrayList<>(300*4);
        		// Holds the last row of the batch, whose id is where the next load starts.
        		DynamicObject end=null;
        		for(DynamicObject dynamicObject:load) {
        			DynamicObject newDynamicObject0 = createNewDynamicObject(dynamicObject);
        			//实际发放工资薪金
        			newDynamicObject0.set("money", dynamicObject.get("actualpay"));
        			// Example: a row with actualpay 100, lastyearpay 0, givemoney 20 and
        			// actualpaynotax 80 yields three records: sjzf with pay type 1 for 100, sjzf
        			// with pay type 3 for 20, and bksqkc for 80.
        			newDynamicObject0.set("accounttype","sjzf");
        			newDynamicObject0.set("salarypaytype", "1");
					newDynamicObject0.set("pretaxdeductdate", dynamicObject.getDate("accountyear"));
        			//源数据移植
        			dynamicObject.set("migration", "1");
        			oldList.add(dynamicObject);
    				newList.add(newDynamicObject0);
        			//上一纳税年度应抵扣的年终奖
        			if(dynamicObject.getBigDecimal("lastyearpay").compareTo(BigDecimal.ZERO)!=0) {
        				DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
            			//实际发放工资薪金
            			newDynamicObject.set("money", dynamicObject.get("lastyearpay"));
            			newDynamicObject.set("accounttype","sjzf");
            			newDynamicObject.set("salarypaytype", "2");
						newDynamicObject.set("pretaxdeductdate", dynamicObject.getDate("accountyear"));
        				newList.add(newDynamicObject);
        			}
        			//次年度1-2月已向实际支付人提供学费、住房补贴等福利性质的货币补贴金额
        			if(dynamicObject.getBigDecimal("givemoney").compareTo(BigDecimal.ZERO)!=0) {
        				DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
            			//实际发放工资薪金
            			newDynamicObject.set("money", dynamicObject.get("givemoney"));
            			newDynamicObject.set("accounttype","sjzf");
        				newDynamicObject.set("salarypaytype", "3");
						newDynamicObject.set("pretaxdeductdate", dynamicObject.getDate("accountyear"));
        				newList.add(newDynamicObject);
        			}
        			//不考虑其他因素的工资薪金金额（不含税）
        			if(dynamicObject.getBigDecimal("actualpaynotax").compareTo(BigDecimal.ZERO)!=0) {
        				DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
            			newDynamicObject.set("money", dynamicObject.get("actualpaynotax"));
            			// Records of type bksqkc get neither a salarypaytype nor a
            			// pretaxdeductdate.
            			newDynamicObject.set("accounttype","bksqkc");
        				newList.add(newDynamicObject);
        			}
        			end=dynamicObject;
        		}
        		// The source rows are saved with their migrated flag before the new records, and
        		// the handle is committed once per batch.
        		if(!oldList.isEmpty()) {
        			//源数据移植
        			SaveServiceHelper.save(oldList.toArray(new DynamicObject[0]));
        			//新数据
        			SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
					h.commit();
        		}
        		if(null == end) {
        			load = new DynamicObject[0];
				}else{
					// The load filter is id >= last id, but the last row was just saved as
					// migrated, so the next batch starts after it.
					load=getCollection(end.getLong("id"));
				}
        	}
        	//检测是否还有未移植的数据
        	DynamicObject result = QueryServiceHelper.queryOne("tccit_salary_account", "id", 
        			new QFilter[] {new QFilter("migration","!=","1")});
        	// Any row still not marked migrated turns the run into a failure through the exception
        	// below.
        	if(null != result){
        		throw new Exception(ResManager.loadKDString("工资薪金台账部分数据迁移失败", "SalaryAccountUpgradeService_1", "taxc-tccit", new Object[] {}));
            }
            return ResManager.loadKDString("工资薪金台账数据迁移成功", "SalaryAccountUpgradeService_0", "taxc-tccit", new Object[] {});
        } catch (Exception e) {
        	h.markRollback();
        	// The exception text becomes the log, and because it differs from the success text the
        	// upgrade is reported as failed.
        	return e.toString();
        } finally {
        	h.close();
        }
    }
    
    /**
     * Loads at most 300 unmigrated rows with an id of at least num, sorted by id, reading only the
     * fields the migration uses or sets.
     */
    public DynamicObject[] getCollection(Long num) {
    	DynamicObject[] load = BusinessDataServiceHelper.load("tccit_salary_account","id,org,projectorpart,accountyear,actualpay,lastyearpay,"
    			+ "givemoney,actualpaynotax,remarks,migration",
    			new QFilter[] {new QFilter("migration","!=","1").and("id",">=",num)},
    			"id",0,300);
    	return load;
    }
    
    /**
     * Fills the fields every record type shares: a fresh id, a code-rule bill number, status A,
     * the localized salary project name, cost type gzxj, and the source's org id, cost center,
     * accounting date and remarks.
     */
    public DynamicObject createNewDynamicObject(DynamicObject dynamicObject) {
    	DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_salary_intededuct");
		long id = DBUtils.getLongId("tccit_salary_intededuct");
		newDynamicObject.set("id", id);
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("tccit_salary_intededuct"));
		newDynamicObject.set("billno", getNumber(bill));
		newDynamicObject.set("billstatus", "A");
		newDynamicObject.set("org", dynamicObject.getLong("org.id"));
		newDynamicObject.set("projectname",ResManager.loadKDString("工资薪金","SalaryAccountUpgradeService_2","taxc-tccit",new Object[0]));
		newDynamicObject.set("costtype","gzxj");
		newDynamicObject.set("costcenter",dynamicObject.get("projectorpart"));
		newDynamicObject.set("accountdate",dynamicObject.getDate("accountyear"));
		newDynamicObject.set("remarks",dynamicObject.get("remarks"));
		return newDynamicObject;
    }
    
    /**
     * Asks the code rule service for the next tccit_salary_intededuct number, passing the blank
     * bill built by the caller.
     */
    public String getNumber(DynamicObject bill) {
		ICodeRuleService codeRuleService=ServiceFactory.getService(ICodeRuleService.class);
		return codeRuleService.getNumber("tccit_salary_intededuct", bill, null);
	}
    
}
