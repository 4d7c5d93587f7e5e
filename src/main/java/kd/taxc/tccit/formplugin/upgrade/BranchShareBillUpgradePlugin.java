/*
 * Copies each branch share record's fsharerate and finitsharerate into fnewsharerate and
 * fnewinitsharerate, for rows whose two new columns are both null or both zero, as an upgrade
 * step. beforeExecuteSqlWithResult calls update, which sets the shared upgradeFailed field and
 * returns the text used as the log. The method then reads that field to set the result's success
 * flag.
 */
package kd.taxc.tccit.formplugin.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class BranchShareBillUpgradePlugin implements IUpgradeService {

    /**
     * Written only by update and read afterwards by beforeExecuteSqlWithResult, so it is
     * meaningful only once update has run on this instance.
     */
    private boolean upgradeFailed;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A failed copy marks the result unsuccessful, with the exception message used as the log
        // text.
        result.setLog(ResManager.loadKDString(update(),"BranchShareBillUpgradePlugin_0", "BranchShareBillUpgradePlugin_0",new Object[0]));
        // The update call in the argument above has already run, so this reads the flag for the
        // current run rather than a previous one.
        result.setSuccess(!upgradeFailed);
        return result;
    }

    private String update(){
        // Reset on each call so that a failure in an earlier run on the same instance does not
        // carry over.
        upgradeFailed = false;
        try {
            String selectSql = "select fid,fsharerate,finitsharerate from t_tccit_branch_share WHERE (fnewsharerate is null and fnewinitsharerate is null) or (fnewsharerate = 0 and fnewinitsharerate = 0);";
            // Repeats the select's condition, so a row whose new columns were filled in after the
            // select is not overwritten.
            String updateSql = "UPDATE t_tccit_branch_share set fnewsharerate = ?, fnewinitsharerate = ? WHERE fid = ? and ((fnewsharerate is null and fnewinitsharerate is null) or (fnewsharerate = 0 and fnewinitsharerate = 0));";
            List<Map<String, Object>> tcretEntrys = DBUtils.query("taxc",selectSql);
            if (!CollectionUtils.isEmpty(tcretEntrys)){
                //fnewsharerate,fnewinitsharerate,fid
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : tcretEntrys){
                    // fid
                    Object fid = row.get("FID");
                    // fsharerate
                    Object fsharerate = row.get("FSHARERATE");
                    // A null or blank value becomes zero. For example, 0.35 becomes 0.35 and null
                    // becomes 0. Text that is not numeric throws and goes to the catch below.
                    BigDecimal fnewsharerate = fsharerate != null && StringUtil.isNotBlank(String.valueOf(fsharerate)) ? new BigDecimal(String.valueOf(fsharerate)) : BigDecimal.ZERO;
                    // finitsharerate
                    Object finitsharerate = row.get("FINITSHARERATE");
                    BigDecimal fnewinitsharerate = finitsharerate != null && StringUtil.isNotBlank(String.valueOf(finitsharerate)) ? new BigDecimal(String.valueOf(finitsharerate)) : BigDecimal.ZERO;
                    // The order matches the update's placeholders: the new rate, the new initial
                    // rate, then fid.
                    Object[] param = new Object[]{fnewsharerate, fnewinitsharerate,fid};
                    paramList.add(param);
                }
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    // 更新
                    DBUtils.executeBatch("taxc",updateSql, paramList);
                }
            }
            return  ResManager.loadKDString("三因素台账比例字段数据同步成功","BranchShareBillUpgradePlugin_1","taxc-tccit");
        }
        catch (Exception e){
            upgradeFailed = true;
            // The message can be null, and that null is then passed on as the log text.
            return e.getLocalizedMessage();
        }
    }
}
